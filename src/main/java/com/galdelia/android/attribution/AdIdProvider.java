package com.galdelia.android.attribution;

import android.content.Context;

import com.galdelia.android.params.listener.ParamsListener;
import com.galdelia.android.support.OaidRequester;

import java.util.Map;

/**
 * Adds the device's advertising id (OAID) to the payload, when the device has one.
 */
public class AdIdProvider implements ParamsListener {
    /**
     * Null when the device gave no OAID, and addParams then adds nothing.
     */
    private final String advertisingId;

    private AdIdProvider(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    /**
     * Blocks while the OAID services are asked, so it runs on the startup thread.
     */
    public static AdIdProvider load(Context context) throws Exception {
        // Any failure from OaidRequester propagates, so the caller decides whether to go on
        // without an id.
        return new AdIdProvider(new OaidRequester(context).getOaid());
    }

    @Override
    public void addParams(Map<String, String> params) {
        if (advertisingId != null) {
            params.put("advertising_id", advertisingId);
        }
    }
}
