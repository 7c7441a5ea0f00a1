package com.galdelia.android.params;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ParamsProcessorTest {
    @Test
    public void optOutDropsOnlyTheIdsAndOptInBringsThemBack() {
        Map<String, String> payload = new HashMap<String, String>();
        payload.put("advertising_id", "ad");
        payload.put("galdelia_id", "gid");
        payload.put("event", "e");
        ParamsProcessor processor = new ParamsProcessor();

        processor.disable();
        assertEquals(Map.of("event", "e"), processor.process(payload));
        assertEquals(3, payload.size());

        processor.enable();
        assertEquals(payload, processor.process(payload));
    }
}
