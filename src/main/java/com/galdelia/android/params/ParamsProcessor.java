package com.galdelia.android.params;

import java.util.HashMap;
import java.util.Map;

/**
 * Applies the user's consent to a payload: opted out, the identifiers are left out.
 */
public class ParamsProcessor {
    /**
     * Starts enabled, so payloads keep their identifiers until disable is called.
     */
    private volatile boolean enabled = true;

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    /**
     * When enabled, the same map comes back. When disabled, a copy comes back without
     * advertising_id and galdelia_id, and the input is left unchanged.
     */
    public Map<String, String> process(Map<String, String> payload) {
        if (enabled) {
            return payload;
        }
        Map<String, String> processed = new HashMap<String, String>(payload);
        processed.remove("advertising_id");
        processed.remove("galdelia_id");
        return processed;
    }
}
