// Stand-in for the MSA device identifier SDK, which no registry here serves: the device's OAID is
// whatever its player (a test, the example) set; unset, the device does not support it. Not the real SDK.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class MdidSdkHelper {
    private static String deviceOaid;

    /** Plays the device: its OAID, or null for a device without one. */
    public static synchronized void playDevice(String oaid) {
        deviceOaid = oaid;
    }

    /** Answers the listener at once; returns 0, or 1 when the device does not support OAID. */
    public static int InitSdk(Context context, boolean isDebug, IIdentifierListener listener) {
        final String oaid;
        synchronized (MdidSdkHelper.class) {
            oaid = deviceOaid;
        }
        listener.OnSupport(oaid != null, oaid == null ? null : new DeviceIdSupplier(oaid));
        return oaid == null ? 1 : 0;
    }

    public static class DeviceIdSupplier implements IdSupplier {
        private final String oaid;

        DeviceIdSupplier(String oaid) {
            this.oaid = oaid;
        }

        @Override
        public String getOAID() {
            return oaid;
        }
    }
}
