/*
 * Checks GaldeliaSdk's offline handling. Each test resets the static state and gets a fresh
 * instance without connecting. It then inspects pendingEvents and connectTask by reflection
 * through SdkState.
 */
package com.galdelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GaldeliaSdkQueueTest {
    private GaldeliaSdk sdk;

    @Before
    public void setUp() throws Exception {
        SdkState.reset();
        sdk = GaldeliaSdk.getInstance(RuntimeEnvironment.getApplication(), "test-key");
    }

    /** Lets the connect that a test started end here, not in a later test. */
    @After
    public void tearDown() throws Exception {
        // Waits until connectTask is cleared, so that its result can't land after the next test's
        // SdkState.reset.
        SdkState.await(() -> SdkState.get(sdk, "connectTask") == null);
    }

    @Test
    public void offlineEventIsQueuedOnceAndStartsAConnect() throws Exception {
        sdk.trackEvent("level_up");
        sdk.trackEvent("level_up");
        sdk.trackIntEvent("level_up", 1);

        // Two entries: the two identical trackEvent calls collapse into one, while the int event
        // gets a separate key.
        assertEquals(2, SdkState.pending(sdk).size());
        assertNotNull(SdkState.get(sdk, "connectTask"));
    }

    @Test
    public void invalidPurchaseSendsNothing() throws Exception {
        // Each call breaks one rule: a code not in Currencies, a zero quantity, a lowercase code.
        // None of them queues anything or starts a connect.
        sdk.trackPurchase("gems", "XYZ", 1, 0.99);
        sdk.trackPurchase("gems", "USD", 0, 0.99);
        sdk.trackPurchaseData("gems", "usd", 1, 0.99, "receipt", "signature");

        assertTrue(SdkState.pending(sdk).isEmpty());
        assertNull(SdkState.get(sdk, "connectTask"));
    }
}
