// Stand-in for the Google Play Store's install referrer service on the device: it installs into
// Robolectric a Play Store package and a bound service that answers the real referrer client with the
// referrer given here. Not the real Play Store.
package com.galdelia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public final class PlayStore {
    private static final String PACKAGE = "com.android.vending";
    private static final String SERVICE_ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    private static final ComponentName SERVICE =
            new ComponentName(PACKAGE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    private PlayStore() {
    }

    /** Installs the Play Store, whose referrer service answers with this referrer and times (seconds). */
    public static void install(Application app, String referrer, long clickSeconds, long installBeginSeconds) {
        PackageInfo store = new PackageInfo();
        store.packageName = PACKAGE;
        store.versionCode = 80837300;
        store.setLongVersionCode(80837300);
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(SERVICE);
        shadowOf(app.getPackageManager()).addIntentFilterForService(SERVICE, new IntentFilter(SERVICE_ACTION));
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle answer = new Bundle();
                answer.putString("install_referrer", referrer);
                answer.putLong("referrer_click_timestamp_seconds", clickSeconds);
                answer.putLong("install_begin_timestamp_seconds", installBeginSeconds);
                return answer;
            }
        });
    }
}
