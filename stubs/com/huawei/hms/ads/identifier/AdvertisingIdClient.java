// Stand-in for Huawei's HMS ads identifier client, which no registry here serves: the device's
// advertising id is whatever its player (a test, the example) set; unset, there is none. Not the real SDK.
package com.huawei.hms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {
    private static Info deviceInfo;

    /** Plays the device: its advertising id, or null for a device without one. */
    public static synchronized void playDevice(String id, boolean limitAdTracking) {
        deviceInfo = id == null ? null : new Info(id, limitAdTracking);
    }

    public static synchronized Info getAdvertisingIdInfo(Context context) {
        return deviceInfo;
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
