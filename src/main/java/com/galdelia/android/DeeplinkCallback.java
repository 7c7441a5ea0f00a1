package com.galdelia.android;

import java.util.Map;

/**
 * Receives the deferred deeplink data, see GaldeliaSdk.getDeeplink.
 */
public interface DeeplinkCallback extends ConnectCallback {
    /**
     * One call carries both flags and the data. The example logs all three together.
     */
    void onDeeplink(boolean referrerSent, boolean firstLaunch, Map<String, String> deeplinkData);
}
