package com.galdelia.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.galdelia.stubs.PlayStore;
import com.galdelia.stubs.TrackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host and the device for ExampleActivity: starts the tracking server stand-in, installs
 * the Play Store stand-in with a campaign's referrer, opens the app from a deep link, and prints what
 * the server recorded and what the app's callbacks got. Run with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    @Test
    public void run() throws Exception {
        TrackServer server = TrackServer.start();
        try {
            // Both times are in seconds like now, 60 and 30 seconds in the past, so they lie
            // before this launch.
            long now = System.currentTimeMillis() / 1000;
            PlayStore.install(RuntimeEnvironment.getApplication(),
                    "utm_source=example_network&utm_campaign=launch&deeplink=example://promo", now - 60, now - 30);
            // The intent's data string is what ExampleActivity passes to connect as the opening
            // link.
            Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("example://open?from=readme"));
            Robolectric.buildActivity(ExampleActivity.class, deepLink).setup();

            // Callbacks land on the main looper, which Robolectric runs only when idled. The wait
            // gives up after 30 s, the limit the error below names.
            long end = System.currentTimeMillis() + 30000;
            while (ShadowLog.getLogsForTag(ExampleActivity.TAG).size() < 2 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }

            System.out.println("\n=== The tracking server stand-in recorded:");
            for (TrackServer.Request request : server.requests()) {
                System.out.println("  " + request);
            }
            System.out.println("=== The app's callbacks got:");
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
                System.out.println("  " + item.msg);
            }
            // Checked only after printing, so a timeout still shows what the server recorded.
            if (ShadowLog.getLogsForTag(ExampleActivity.TAG).size() < 2) {
                throw new AssertionError("The callbacks did not come within 30 s");
            }
        } finally {
            // In finally, so the server stops even when the wait or the assertion throws.
            server.stop();
        }
    }
}
