package com.galdelia.android.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventKeysTest {
    @Test
    public void differentEventsNeverShareAKey() throws Exception {
        List<String> keys = Arrays.asList(
                "a",
                EventKeys.intKey("a", 1),
                EventKeys.stringKey("a", "1"),
                EventKeys.purchaseKey("a", "USD", 1, 1.0),
                EventKeys.purchaseKey("a", "USD", 1, 2.0),
                EventKeys.transactionKey("a", "USD", 1, 1.0, "r", "s"),
                EventKeys.adImpressionKey("a", new JSONObject("{\"revenue\":1}"), "s"),
                EventKeys.adImpressionKey("a", new JSONObject("{\"revenue\":1}"), "t"));

        assertEquals(keys.size(), new HashSet<String>(keys).size());
    }

    @Test
    public void nameValidationRejectsOnlyEmptyNames() {
        assertThrows(IllegalArgumentException.class, () -> EventKeys.validateName(null));
        assertThrows(IllegalArgumentException.class, () -> EventKeys.validateName(""));
        EventKeys.validateName(EventKeys.intKey("requestConversionUpdate", 3));
    }
}
