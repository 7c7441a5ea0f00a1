package com.galdelia.android.support;

import android.content.Context;

/**
 * Reads the Huawei advertising id through the HMS ads identifier SDK, when the app bundles it.
 */
public class HuaweiAdIdHelper {
    private static final String CLIENT_CLASS = "com.huawei.hms.ads.identifier.AdvertisingIdClient";

    /**
     * Asks up to attempts times; null when no info came.
     */
    public static Object requestAdIdInfo(Context context, int attempts) throws Exception {
        // Attempts of zero or less ask nothing and return null. A null answer is asked again at
        // once, with no pause.
        for (int i = 0; i < attempts; i++) {
            Object info = Reflector.invokeStaticMethod(CLIENT_CLASS, "getAdvertisingIdInfo",
                    new Class[]{Context.class}, context);
            if (info != null) {
                return info;
            }
        }
        return null;
    }

    public static String extractAdId(Object adIdInfo) throws Exception {
        // Called by name through Reflector, since AdvertisingIdClient exists only when the app
        // bundles it.
        return (String) Reflector.invokeInstanceMethod(adIdInfo, "getId", null);
    }

    public static Boolean isLimitAdTrackingEnabled(Object adIdInfo) throws Exception {
        return (Boolean) Reflector.invokeInstanceMethod(adIdInfo, "isLimitAdTrackingEnabled", null);
    }
}
