/*
 * Reads galdelia_id from the store in the constructor, creating a random UUID and storing it the
 * first time. It then adds the same id to every payload for the life of the object.
 */
package com.galdelia.android.params;

import com.galdelia.android.params.listener.ParamsListener;
import com.galdelia.android.prefs.KeyValueStore;

import java.util.Map;
import java.util.UUID;

/**
 * Adds galdelia_id, an id made once per install and kept in the store.
 */
public class AdvertisingParams implements ParamsListener {
    private static final String GALDELIA_ID_KEY = "galdeliaIdKey";

    private final String galdeliaId;

    public AdvertisingParams(KeyValueStore store) {
        String id = store.getString(GALDELIA_ID_KEY, null);
        // Only a missing key creates a new id. Each later construction reads back the stored one.
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.put(GALDELIA_ID_KEY, id);
        }
        this.galdeliaId = id;
    }

    @Override
    public void addParams(Map<String, String> params) {
        // ParamsProcessor removes this key again when the user has opted out.
        params.put("galdelia_id", galdeliaId);
    }
}
