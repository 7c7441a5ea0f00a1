package com.galdelia.android.params.listener;

import java.util.Map;

/**
 * Adds its parameters to every payload that the SDK sends.
 */
public interface ParamsListener {
    /**
     * Puts into the given map, so listeners that write the same key overwrite each other.
     */
    void addParams(Map<String, String> params);
}
