package com.galdelia.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.galdelia.android.GaldeliaSdk;

/**
 * What an app does with the SDK: start it, connect with the link that opened the app, track, and
 * ask for the install's attribution and deferred deeplink.
 */
public class ExampleActivity extends Activity {
    static final String TAG = "ExampleActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GaldeliaSdk sdk = GaldeliaSdk.getInstance(this, "example-api-key");
        // getDataString() is null when the app was opened without a link. The second argument is
        // the gdpr value the tests pass to connect, here left null.
        sdk.connect(getIntent().getDataString(), null);
        sdk.trackEvent("example_opened");
        sdk.trackPurchase("example_gems", "USD", 1, 0.99);
        sdk.getAttributionInfo(data -> Log.i(TAG, "attribution: " + data));
        // ExampleRunner waits for two log lines under TAG, one from each callback, so each
        // callback must log under TAG.
        sdk.getDeeplink((referrerSent, firstLaunch, data) -> Log.i(TAG,
                "deeplink: referrerSent=" + referrerSent + " firstLaunch=" + firstLaunch + " " + data));
    }
}
