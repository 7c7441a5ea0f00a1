/*
 * Adds the app's package name, the platform, the SDK version, the installing store and any wrapper
 * name to each payload. Nothing is cached: the context and static wrapper name are read on every
 * call.
 */
package com.galdelia.android.params;

import android.content.Context;

import com.galdelia.android.GaldeliaSdk;
import com.galdelia.android.params.listener.ParamsListener;
import com.galdelia.android.support.SourceAppStoreGetter;
import com.galdelia.android.support.Utils;

import java.util.Map;

/**
 * Parameters that describe the app and the SDK.
 */
public class ContextParams implements ParamsListener {
    public static final String SDK_VERSION = "1.0.0";

    private final Context context;

    public ContextParams(Context context) {
        this.context = context;
    }

    @Override
    public void addParams(Map<String, String> params) {
        params.put("bundle_id", context.getPackageName());
        params.put("platform", "android");
        params.put("sdk_version", SDK_VERSION);
        // A new getter for each payload, so the store name is looked up again every time.
        params.put("app_store", new SourceAppStoreGetter(context).getStoreName());
        // Read at each call, so a wrapper name set after startup shows up in later payloads.
        if (!Utils.isEmpty(GaldeliaSdk.wrapperName)) {
            params.put("sdk_wrapper", GaldeliaSdk.wrapperName);
        }
    }
}
