package com.galdelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.galdelia.stubs.TrackServer;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each job of GaldeliaSdk, run as an app calls it, against the tracking server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest extends AgainstTrackServer {
    @Test
    public void connectSendsTheAppSessionAndDeeplink() throws Exception {
        sdk().connect("myapp://promo?id=1", "optin");

        Map<String, String> connect = awaitSent("/v0/event", 1).get(0);
        assertEquals(app.getPackageName(), connect.get("bundle_id"));
        assertEquals("android", connect.get("platform"));
        assertEquals("1.0.0", connect.get("sdk_version"));
        assertEquals("unspecified", connect.get("app_store"));
        assertNotNull(connect.get("galdelia_id"));
        assertNotNull(connect.get("session_id"));
        assertNotNull(connect.get("sent_at"));
        assertEquals(URLEncoder.encode("myapp://promo?id=1", "UTF-8"), connect.get("deeplink_url"));
        assertEquals("test-key", server.requests().stream().filter(r -> r.fields == connect).findFirst().get().apiKey);
    }

    @Test
    public void eventsTrackedOfflineAreQueuedOnceThenReplayedAfterTheConnect() throws Exception {
        GaldeliaSdk sdk = sdk();
        sdk.trackEvent("tutorial");
        sdk.trackEvent("tutorial");
        sdk.trackValueEvent("level", "gold");
        sdk.trackIntEvent("score", 7);

        List<Map<String, String>> sent = awaitSent("/v0/event", 4);
        assertFalse(sent.get(0).containsKey("event"));
        assertEquals(Map.of("tutorial", "", "level", "gold", "score", "7"), sent.subList(1, 4).stream()
                .collect(Collectors.toMap(e -> e.get("event"), e -> e.getOrDefault("value", ""))));
        SdkState.await(() -> SdkState.pending(sdk).isEmpty());
    }

    @Test
    public void purchasesReachThePurchaseEndpointAndAReplaySendsTheOnlineReceipt() throws Exception {
        GaldeliaSdk sdk = sdk();
        sdk.trackPurchaseData("pass", "EUR", 1, 4.5, "r+1/2", "s=");
        SdkState.await(SdkState::connected);
        sdk.trackPurchase("gems", "USD", 2, 0.99);
        sdk.trackPurchaseData("pass2", "EUR", 1, 4.5, "r+1/2", "s=");

        Map<String, Map<String, String>> byProduct = awaitSent("/v0/purchase", 3).stream()
                .collect(Collectors.toMap(p -> p.get("product_id"), p -> p));
        Map<String, String> replayed = byProduct.get("pass");
        Map<String, String> online = byProduct.get("pass2");
        Map<String, String> plain = byProduct.get("gems");
        assertEquals(URLEncoder.encode("r+1/2", "UTF-8"), online.get("receipt"));
        assertEquals(online.get("receipt"), replayed.get("receipt"));
        assertEquals(online.get("signature"), replayed.get("signature"));
        assertEquals("USD", plain.get("currency"));
        assertEquals("2", plain.get("quantity"));
        assertEquals("0.99", plain.get("price"));
        assertFalse(plain.containsKey("receipt"));
    }

    @Test
    public void conversionValueReachesItsEndpoint() throws Exception {
        connected(null).updateConversionValue(5);

        assertEquals("5", awaitSent("/v0/conversion-values", 1).get(0).get("conversion_value"));
    }

    @Test
    public void adImpressionsGoToTheirNetworkWithRevenueInDecimalAndMicros() throws Exception {
        GaldeliaSdk sdk = connected(null);
        sdk.trackAdMobImpression(new JSONObject("{\"value_micros\":1500000}"));
        sdk.trackApplovinImpression(new JSONObject("{\"revenue\":0.0025}"));
        sdk.trackAdImpression("custom", new JSONObject("{\"publisher_revenue\":2}"));

        Map<String, String> admob = awaitSent("/v0/ad_impressions/admob", 1).get(0);
        assertEquals("1.5", admob.get("admob[publisher_revenue_decimal]"));
        assertEquals("1500000", admob.get("admob[publisher_revenue_micro]"));
        Map<String, String> max = awaitSent("/v0/ad_impressions/max", 1).get(0);
        assertEquals("2500", max.get("max[publisher_revenue_micro]"));
        assertEquals("applovin", max.get("ad_revenue_mediation"));
        Map<String, String> custom = awaitSent("/v0/ad_impression", 1).get(0);
        assertEquals("2000000", custom.get("custom[publisher_revenue_micro]"));
    }

    @Test
    public void attributionAndDeeplinkComeFromTheConnectsReferrer() throws Exception {
        app.getSharedPreferences("galdeliaInstallPreferences", Context.MODE_PRIVATE).edit()
                .putString("galdeliaInstallReferrerKey", "utm_source=net&utm_campaign=spring&utm_id=42&deeplink=app%3A%2F%2Fsale")
                .commit();
        GaldeliaSdk sdk = connected(null);
        AtomicReference<Map<String, String>> attribution = new AtomicReference<>();
        AtomicReference<Object[]> deeplink = new AtomicReference<>();
        sdk.getAttributionInfo(attribution::set);
        sdk.getDeeplink((referrerSent, firstLaunch, data) -> deeplink.set(new Object[]{referrerSent, firstLaunch, data}));
        SdkState.await(() -> attribution.get() != null && deeplink.get() != null);

        assertEquals("net", attribution.get().get("ad_network"));
        assertEquals("spring", attribution.get().get("campaign_name"));
        assertEquals("42", attribution.get().get("campaign_id"));
        assertEquals(true, deeplink.get()[0]);
        assertEquals(true, deeplink.get()[1]);
        assertEquals("app://sale", ((Map<?, ?>) deeplink.get()[2]).get("deferred_deeplink_url"));
    }

    @Test
    public void optOutLeavesTheIdsOutAndItsEmptyUserAnswerRequeuesTheCallback() throws Exception {
        AdvertisingIdClient.playDevice("device-ad-id", false);
        GaldeliaSdk sdk = connected("optout");
        assertFalse(sent("/v0/event").get(0).containsKey("galdelia_id"));
        assertFalse(sent("/v0/event").get(0).containsKey("advertising_id"));

        sdk.getAttributionInfo(data -> { });
        SdkState.await(() -> SdkState.pending(sdk).containsKey("eventGetAttributionInfo"));

        sdk.optIn();
        sdk.trackEvent("back");
        assertNotNull(awaitSent("/v0/event", 2).get(1).get("galdelia_id"));
        assertEquals("device-ad-id", sent("/v0/event").get(1).get("advertising_id"));
    }

    @Test
    public void anUndecodableDeeplinkStillLeavesTheIdsOutWhenOptedOut() throws Exception {
        sdk().connect("myapp://sale?off=50%", "optout");

        assertFalse(awaitSent("/v0/event", 1).get(0).containsKey("galdelia_id"));
    }

    @Test
    public void installStoreIsTheOneSetElseTheManifests() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("GALDELIA_APP_STORE", "Google Play");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        GaldeliaSdk sdk = connected(null);
        assertEquals("googleplay", sent("/v0/event").get(0).get("app_store"));

        sdk.setInstallStore(GaldeliaSdk.InstallStore.amazon);
        sdk.trackEvent("store");
        assertEquals("amazon", awaitSent("/v0/event", 2).get(1).get("app_store"));
    }

    @Test
    public void aFailedSendStaysQueuedAndTheNextTrackCallReconnectsAndDeliversIt() throws Exception {
        GaldeliaSdk sdk = connected(null);
        server.stop();
        sdk.trackEvent("offline");
        sdk.updateConversionValue(3);
        SdkState.await(() -> SdkState.pending(sdk).size() == 2);

        server = TrackServer.start();
        SdkState.set(sdk, "connectThrottleMs", 0L);
        sdk.trackEvent("back");

        assertEquals(Set.of("offline", "back"), awaitSent("/v0/event", 3).stream()
                .map(e -> e.get("event")).filter(e -> e != null).collect(Collectors.toSet()));
        assertEquals("3", awaitSent("/v0/conversion-values", 1).get(0).get("conversion_value"));
    }
}
