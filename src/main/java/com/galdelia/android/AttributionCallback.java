package com.galdelia.android;

import java.util.Map;

/**
 * Receives the install's attribution data, see GaldeliaSdk.getAttributionInfo.
 */
public interface AttributionCallback extends ConnectCallback {
    /**
     * Gets the attribution as string pairs. The tests read ad_network from it.
     */
    void onAttribution(Map<String, String> attributionData);
}
