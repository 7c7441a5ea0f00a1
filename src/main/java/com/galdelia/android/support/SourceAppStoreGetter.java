/*
 * Picks the app store the install is attributed to. It prefers the store set on GaldeliaSdk, then
 * the GALDELIA_APP_STORE manifest meta-data, and finally InstallStore.unspecified; the choice is
 * made once in the constructor.
 */
package com.galdelia.android.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.galdelia.android.GaldeliaSdk;
import com.galdelia.android.GaldeliaSdk.InstallStore;

public class SourceAppStoreGetter {

    private InstallStore appStore = null;

    public SourceAppStoreGetter(Context context) {
        if (context == null) {
            Log.e("Galdelia", "invalid input param");
            return;
        }
        appStore = GaldeliaSdk.getInstallStore();
        if (appStore == null) loadFromManifest(context);
        if (appStore == null) {
            appStore = InstallStore.unspecified;
        }
        Log.d("SourceAppStoreGetter", "sourceAppStore = " + appStore.name());
    }

    /**
     * Makes the meta-data comparable to enum constant names, e.g. "My Store" becomes "mystore";
     * null becomes the empty string.
     */
    private static String normalize(String orig) {
        if (orig == null) return "";
        return orig.toLowerCase().replaceAll("\\s", "");
    }

    private void loadFromManifest(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            String storeName = ai.metaData.getString("GALDELIA_APP_STORE");
            Log.d("SourceAppStoreGetter", "store metadata value = " + storeName);
            // valueOf throws when no constant matches exactly, and a manifest without meta-data
            // throws on the line above. Both land in the catch, which resets appStore to null so
            // the constructor falls back.
            appStore = InstallStore.valueOf(normalize(storeName));
        } catch (Exception e) {
            Log.e("SourceAppStoreGetter", "Unable to load app store type from manifest: " + e.getMessage());
            appStore = null;
        }
    }

    /**
     * appStore is non-null only when the constructor received a context.
     */
    public String getStoreName() {
        return appStore.name();
    }

}
