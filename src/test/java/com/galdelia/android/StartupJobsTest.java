package com.galdelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.galdelia.android.support.Utils;
import com.galdelia.stubs.PlayStore;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.huawei.hms.ads.installreferrer.api.InstallReferrerClient;
import com.huawei.hms.ads.installreferrer.api.ReferrerDetails;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The install referrer and advertising id that startup reads from the device, as the connect sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest extends AgainstTrackServer {
    @Test
    public void playReferrerReachesTheConnectAndIsKeptForTheNextStart() throws Exception {
        PlayStore.install(app, "utm_source=some_network&utm_campaign=spring", 10, 20);
        GaldeliaSdk sdk = connected(null);
        assertEquals("utm_source=some_network&utm_campaign=spring", sent("/v0/event").get(0).get("referrer"));
        // Waits for the SDK's galdeliaInstallReferrerSent preference before asking for
        // attribution.
        SdkState.await(() -> app.getSharedPreferences("galdeliaInstallPreferences", Context.MODE_PRIVATE)
                .getBoolean("galdeliaInstallReferrerSent", false));
        AtomicReference<Map<String, String>> attribution = new AtomicReference<>();
        sdk.getAttributionInfo(attribution::set);
        SdkState.await(() -> attribution.get() != null);
        // The server's attribution answer names the network given as utm_source in the referrer.
        assertEquals("some_network", attribution.get().get("ad_network"));

        // reset clears the instance and installStore but not the app's shared preferences, so the
        // stored referrer survives as it would across restarts.
        SdkState.reset();
        PlayStore.install(app, "utm_source=asked_again", 30, 40);
        connected(null);
        // Still the first referrer: AttributionFetcher finds the stored one and never asks the
        // Play stub for the new one.
        assertEquals("utm_source=some_network&utm_campaign=spring", sent("/v0/event").get(0).get("referrer"));
    }

    @Test
    public void aConnectRightAfterGetInstanceWaitsForStartup() throws Exception {
        PlayStore.install(app, "utm_source=busy_net", 10, 20);
        CountDownLatch busy = new CountDownLatch(1);
        // Parks a task on Utils.post's worker until busy is released, holding back work posted
        // after it during the 300 ms sleep.
        Utils.post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        GaldeliaSdk.getInstance(app, "busy-key").connectDefault();
        Thread.sleep(300);
        busy.countDown();
        SdkState.await(SdkState::connected);
        // Filtered by api key rather than by session, because sdk() was not used to record this
        // instance's session.
        assertEquals("utm_source=busy_net", server.requests().stream()
                .filter(r -> r.apiKey.equals("busy-key")).findFirst().get().fields.get("referrer"));
    }

    @Test
    public void aSecondGetInstanceStartsNoSecondStartup() throws Exception {
        GaldeliaSdk sdk = sdk();
        Object startup = SdkState.get(sdk, "startup");
        assertSame(sdk, sdk());
        // Calling sdk() a second time returns the same instance with the same startup object.
        assertSame(startup, SdkState.get(sdk, "startup"));
    }

    @Test
    public void withoutPlayStoreTheHuaweiReferrerIsSent() throws Exception {
        // No Play install here, so AttributionFetcher gets no Play referrer and asks Huawei.
        InstallReferrerClient.playDevice(new ReferrerDetails("utm_source=huawei_network", 10, 20));
        connected(null);
        assertEquals("utm_source=huawei_network", sent("/v0/event").get(0).get("referrer"));
    }

    @Test
    public void theDevicesAdvertisingIdIsSent() throws Exception {
        AdvertisingIdClient.playDevice("huawei-oaid", false);
        connected(null);
        // AdIdProvider adds the id under advertising_id.
        assertEquals("huawei-oaid", sent("/v0/event").get(0).get("advertising_id"));
    }
}
