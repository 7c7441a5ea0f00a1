/*
 * Collects app events, purchases, conversion values and ad-impression revenue and posts them as
 * parameter maps to a tracking server, one background AsyncTask per request. getInstance builds a
 * process-wide singleton and starts a startup retrieval. ConnectTask waits on startupLock until
 * that retrieval finishes, sends a connect payload and, on success, sets the shared connected flag
 * and replays pendingEvents. Each track call first checks the lastSentTimes throttle. While not
 * connected, it queues the event and starts a connect. Once connected, it sends at once, and a
 * failed send re-queues the event and clears connected. Deeplink and attribution requests use the
 * same queue-or-dispatch path and report back through callbacks posted to the main thread.
 */
package com.galdelia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import com.galdelia.android.config.ConfigStore;
import com.galdelia.android.config.Currencies;
import com.galdelia.android.config.FeatureFlag;
import com.galdelia.android.events.EventKeys;
import com.galdelia.android.events.QueuedEvent;
import com.galdelia.android.attribution.AdIdProvider;
import com.galdelia.android.params.AdvertisingParams;
import com.galdelia.android.attribution.AttributionFetcher;
import com.galdelia.android.params.ContextParams;
import com.galdelia.android.params.ParamsProcessor;
import com.galdelia.android.params.listener.ParamsListener;
import com.galdelia.android.prefs.SharedPrefsStore;
import com.galdelia.android.support.StartupTask;
import com.galdelia.android.support.Utils;

/**
 * The primary interface for the Galdelia SDK
 */
public class GaldeliaSdk {
    public static String wrapperName = "";
    /**
     * Set by the first getInstance call whose arguments are both non-null; every later call
     * returns this object and ignores the context and key it was given.
     */
    private static GaldeliaSdk instance;
    /**
     * Static, so the value set through any instance's setInstallStore is the one getInstallStore
     * reports.
     */
    private static InstallStore installStore;
    /**
     * optIn and optOut toggle it, and fillParams passes every outgoing payload through its process
     * method before signing.
     */
    private final ParamsProcessor paramsProcessor = new ParamsProcessor();
    /**
     * Every payload is built by running each listener's addParams on the same map. It is a
     * CopyOnWriteArrayList because the startup listener appends to it while tasks may be
     * iterating.
     */
    private final List<ParamsListener> paramsListeners;
    /**
     * Monitor shared by ConnectTask, which waits on it, and the startup runnable, which holds it
     * during retrieval and then calls notifyAll.
     */
    private final Object startupLock;
    private String apiKey;
    private String secretKey;
    /**
     * getInstance passes null here, so addAppSubversion adds nothing on that path.
     */
    private Integer appSubversion;
    /**
     * Taken from connect's referrer argument and sent on every later payload as deeplink_url,
     * after normalizeUrl.
     */
    private String deeplinkUrl = null;
    private Context context;
    /**
     * Non-null while a connect is in flight; ConnectTask.onPostExecute resets it. Track calls read
     * it to avoid starting a second connect.
     */
    private AsyncTask connectTask = null;
    /**
     * Pending sends keyed by the same event key used for throttling, so an identical event is
     * queued at most once. Insertion order is kept, so the flush replays events in the order they
     * were queued.
     */
    private Map<String, QueuedEvent> pendingEvents = Collections.synchronizedMap(new LinkedHashMap<String, QueuedEvent>());
    /**
     * Event key to the time in milliseconds at which isThrottled last recorded it.
     */
    private Map<String, Long> lastSentTimes = Collections.synchronizedMap(new LinkedHashMap<String, Long>());
    /**
     * Last value handed to a deeplink callback: read from preferences, then overridden by the
     * response's ad_network when one is present.
     */
    private boolean referrerSent = false;
    private Map<String, String> installReferrerData = new HashMap<String, String>();
    private Map<String, String> attributionData = new HashMap<String, String>();
    /**
     * Minimum spacing between two sends with the same key; connect uses connectThrottleMs instead.
     */
    private long throttleMs = 1000;
    private long connectThrottleMs = 30000;
    private StartupTask startup;
    /**
     * New random value per instance. It goes on every payload and is also part of each
     * ad-impression key, so identical impression data counts as the same event only within one
     * session.
     */
    private String sessionId;
    /**
     * Static, so handleDeeplink delivers a callback at most once per process.
     */
    private static final AtomicBoolean deeplinkRequested = new AtomicBoolean(
            false);
    private DeeplinkCallback pendingDeeplinkCallback;
    /**
     * Static and shared by all tasks: true after a successful connect, set back to false by any
     * failed event or conversion send.
     */
    private static final AtomicBoolean connected = new AtomicBoolean(
            false);
    /**
     * Queried only for the ILRD flag that gates the per-network impression methods.
     */
    private ConfigStore featureFlags;

    /**
     * To use this class:
     * <ol>
     * <li>Get the instance of GaldeliaSdk with your context and api key.</li>
     * <li>Call this instance's connect method </li>
     * <li>Call other methods as desired</li>
     * </ol>
     * @param context Usually just CurrentActivity.this
     * @return Galdelia SDK instance
     */
    public static GaldeliaSdk getInstance(Context context, String apiKey) {
        // Null context or key returns null without creating or touching the singleton.
        if (context == null || apiKey == null) {
            return null;
        }

        if (instance == null) {
            instance = new GaldeliaSdk(context, apiKey, null, null);
            // Started after construction so startStartup can use the application context the
            // constructor has just stored.
            instance.startStartup();
        }

        return instance;
    }

    /**
     * The store from which this app was installed.
     */
    public enum InstallStore {
        unspecified,
        googleplay,
        amazon,
        other
    }

    public static InstallStore getInstallStore() {
        return installStore;
    }

    /**
     * Instance method, but it writes the static field, so it affects what every caller of
     * getInstallStore sees.
     */
    public void setInstallStore(InstallStore installStore) {
        GaldeliaSdk.installStore = installStore;
    }


    ////////////////////////////////////////////
    //                Constructor             //
    ////////////////////////////////////////////

    /**
     * Constructs a new instance of the Galdelia SDK
     *
     * @param context   The Android context (usually your main activity, eg MainActivity.this)
     * @param apiKey    the default api key
     * @param secretKey the secret key
     */
    private GaldeliaSdk(Context context, String apiKey, String secretKey, Integer appSubversion) {
        // The listeners are built from the context as passed; only the stored field below is
        // switched to the application context.
        this(createListeners(context), apiKey, secretKey, appSubversion);
        // Holding the application context rather than the passed one keeps an activity from being
        // retained for the singleton's lifetime.
        this.context = context.getApplicationContext();
    }

    private static List<ParamsListener> createListeners(Context context) {
        // A list that can be appended to safely during iteration, because startStartup's listener
        // adds to it from the startup callback.
        List<ParamsListener> listeners = new CopyOnWriteArrayList<ParamsListener>();
        listeners.add(new ContextParams(context));
        listeners.add(new AdvertisingParams(new SharedPrefsStore(context)));
        return listeners;
    }

    /**
     * @param listeners List of ParamsListeners
     * @param apiKey    The api key of your app
     * @param secretKey The secret key obtained from Galdelia
     */
    private GaldeliaSdk(List<ParamsListener> listeners,
                      String apiKey, String secretKey, Integer appSubversion) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        this.appSubversion = appSubversion;
        startupLock = new Object();
        // Fixed for the object's life, and the object is a singleton, so one session id covers the
        // whole process.
        sessionId = UUID.randomUUID().toString();
        featureFlags = new ConfigStore();

        paramsListeners = listeners;

        // Record this for starting throttle/connect timer
        Utils.lastTimestamp = (new Date()).getTime();
    }

    /*- This section is for public methods ------------------------------------------------------- */


    public void connectDefault() {
        connect(null, null);
    }

    /**
     * A non-null gdpr of "optin" or "optout", in any letter case, switches tracking before the
     * connect; any other value is ignored. A non-null referrer is stored even when the connect
     * itself is then dropped.
     */
    public void connect(String referrer, String gdpr) {
        Log.d("GaldeliaSDK", "Connecting...");
        // Check the GDPR
        if (gdpr != null) {
            if (gdpr.toLowerCase().equals("optin")) {
                optIn();
            } else if (gdpr.toLowerCase().equals("optout")) {
                optOut();
            }
        }
        if (referrer != null) {
            this.deeplinkUrl = referrer;
        }
        // If duplicate, drop it
        if (isThrottled(CONNECT_EVENT) || connectTask != null) {
            Log.d("GaldeliaSDK", "Dropping duplicate connect call");
            return;
        }
        // Runs on the thread pool, so it can run in parallel with event tasks.
        connectTask = new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Track impressions on Applovin mediation network
     *
     * @param adData A JSON object storing the impression data
     */
    public void trackApplovinImpression(JSONObject adData) {
        // Sent only when the ILRD feature flag is on; otherwise the data is dropped with a log
        // line.
        if (isIlrdEnabled()) {
            trackAdImpression("applovin", adData);
        }
    }

    /**
     * Track impressions on Ironsource mediation network
     *
     * @param adData A JSON object storing the impression data
     */
    public void trackIronSourceImpression(JSONObject adData) {
        if (isIlrdEnabled()) {
            trackAdImpression("ironsource", adData);
        }
    }

    public void trackHyperbidImpression(JSONObject adData) {
        if (isIlrdEnabled()) {
            trackAdImpression("hyperbid", adData);
        }
    }

    public void trackAdMobImpression(JSONObject adData) {
        if (isIlrdEnabled()) {
            trackAdImpression("admob", adData);
        }
    }

    public void trackToponImpression(JSONObject adData) {
        if (isIlrdEnabled()) {
            trackAdImpression("topon", adData);
        }
    }

    /**
     * Track impressions on a mediation network
     *
     * @param mediationNetwork name of the mediation network. If it's a supported one, the
     *                         call will route to the corresponding endpoint.
     * @param adData           JSON object storing impression data from a mediation network
     */
    public void trackAdImpression(String mediationNetwork, JSONObject adData) {
        // Unlike the other track calls, this one does not throttle, queue or check connected. It
        // also sends regardless of the ILRD flag. On failure resendEvent has no case for
        // impression types, so the impression is not queued again; only connected is cleared.
        new EventTask(mediationNetwork, adData).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * String only event call.
     */
    public void trackEvent(String eventName) {
        // Null and empty names are both rejected, and nothing is recorded in the throttle map.
        if (TextUtils.isEmpty(eventName)) {
            Log.d("GaldeliaSDK",
                    "Galdelia WARNING: Your event was not sent because the eventName was not valid.");
            return;
        }

        EventKeys.validateName(eventName);

        // A send with the same key within throttleMs is dropped, unless the key is still in
        // pendingEvents. A queued key may pass even when the throttle is active.
        if (isThrottled(eventName) && !isQueued(eventName)) {
            return;
        }

        // Offline, the event is always queued. A connect is started only when none is in flight,
        // and the flush after that connect succeeds sends it.
        if (!connected.get()) {
            if (connectTask != null) {
                queueEvent(eventName);
            } else {
                queueEvent(eventName);
                connectDefault();
            }
            return;
        }

        new EventTask(eventName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This method allows you to send purchase events to Galdelia.
     */
    public void trackPurchase(String productId, String currencyCode, int quantity, double unitPrice) {
        // Requires a non-empty product and currency, a currency in Currencies.codes and a positive
        // quantity; unitPrice is not checked.
        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(currencyCode) ||
                !(Currencies.codes.contains(currencyCode)) || quantity <= 0) {
            Log.d("GaldeliaSDK",
                    "Galdelia WARNING: Your purchase was not sent because you didn't have valid parameters.");
            return;
        }

        String key = EventKeys.purchaseKey(productId, currencyCode, quantity, unitPrice);

        // There is no queued exception here, so a replayed purchase relies on flushPendingEvents
        // clearing its throttle first.
        if (isThrottled(key)) {
            return;
        }

        if (!connected.get()) {
            if (connectTask != null) {
                queuePurchase(productId, currencyCode, quantity, unitPrice);
            } else {
                queuePurchase(productId, currencyCode, quantity, unitPrice);
                connectDefault();
            }
            return;
        }

        new EventTask(productId, currencyCode, quantity, unitPrice).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same as above, but also include receipt and signature
     */

    public void trackPurchaseData(String productId, String currencyCode, int quantity, double unitPrice, String receipt,
                                  String signature) {
        // Encoding happens before validation and key building, so the throttle key, the queued
        // copy and the sent fields all hold the URL-encoded receipt and signature. If UTF-8 is
        // unsupported, a plain purchase is sent instead.
        try {
            receipt = URLEncoder.encode(receipt, "UTF-8");
            signature = URLEncoder.encode(signature, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            trackPurchase(productId, currencyCode, quantity, unitPrice);
            return;
        }

        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(currencyCode) ||
                !(Currencies.codes.contains(currencyCode)) || quantity <= 0) {
            Log.d("GaldeliaSDK",
                    "Galdelia WARNING: Your purchase was not sent because you didn't have valid parameters.");
            return;
        }

        String key = EventKeys.transactionKey(productId, currencyCode, quantity, unitPrice, receipt, signature);

        // The key includes the encoded receipt and signature, so the same purchase with a
        // different receipt is a different event.
        if (isThrottled(key)) {
            return;
        }

        if (!connected.get()) {
            if (connectTask != null) {
                queueTransactionData(productId, currencyCode, quantity, unitPrice, receipt, signature);
            } else {
                queueTransactionData(productId, currencyCode, quantity, unitPrice, receipt, signature);
                connectDefault();
            }
            return;
        }

        new EventTask(productId, currencyCode, quantity, unitPrice, receipt, signature).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * The key combines the fixed name requestConversionUpdate with the value, so each distinct
     * value is throttled and queued separately.
     */
    public void updateConversionValue(int value) {
        Log.d("GaldeliaSDK", "update conversion value " + value);
        String key = EventKeys.intKey("requestConversionUpdate", value);
        if (isThrottled(key) && !isQueued(key)) {
            return;
        }
        // Offline, the value is queued, and a connect starts only when none is in flight. After a
        // successful connect, the flush calls this method again with connected true.
        if (connected.get() == false) {
            queueConversionUpdate(value);
            if (connectTask == null) {
                connectDefault();
            }
            return;
        }
        new ConversionTask(value).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Integer event.
     */
    public void trackIntEvent(String eventName, int eventValue) {
        // Only the name is checked. A value of 0 passes, but EventTask then sends no value field
        // for it.
        if (TextUtils.isEmpty(eventName)) {
            Log.d("GaldeliaSDK",
                    "Galdelia WARNING: Your event was not sent because the eventName or eventValue is not valid.");
            return;
        }

        String key = EventKeys.intKey(eventName, eventValue);

        if (isThrottled(key) && !isQueued(key)) {
            return;
        }

        if (!connected.get()) {
            if (connectTask != null) {
                queueIntEvent(eventName, eventValue);
            } else {
                queueIntEvent(eventName, eventValue);
                connectDefault();
            }
            return;
        }

        new EventTask(eventName, eventValue).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * String event.
     */
    public void trackValueEvent(String eventName, String eventValue) {
        // Both name and value must be non-empty; the key combines them, so the same name with a
        // different value is throttled on its own.
        if (TextUtils.isEmpty(eventName) || TextUtils.isEmpty(eventValue)) {
            Log.d("GaldeliaSDK",
                    "Galdelia WARNING: Your event was not sent because the eventName or eventValue was not valid.");
            return;
        }

        String key = EventKeys.stringKey(eventName, eventValue);

        if (isThrottled(key) && !isQueued(key)) {
            return;
        }

        if (!connected.get()) {
            if (connectTask != null) {
                queueValueEvent(eventName, eventValue);
            } else {
                queueValueEvent(eventName, eventValue);
                connectDefault();
            }
            return;
        }

        new EventTask(eventName, eventValue).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Get attribution information for the install.
    public void getAttributionInfo(AttributionCallback callback) {
        // Throttled, queued and replayed under the bare name eventGetAttributionInfo, so only one
        // attribution request can be pending at a time.
        requestWithCallback("eventGetAttributionInfo", callback);
    }

    /**
     * This method retrieves deeplink data if set
     *
     * @param callback The callback that receives the deferred deeplink data
     */
    public void getDeeplink(DeeplinkCallback callback) {
        // Shares the same path as getAttributionInfo under the key eventGetDeeplink; the callback
        // is held in the queued entry until a connect succeeds.
        requestWithCallback("eventGetDeeplink", callback);
    }

    /**
     * Opts the user out of tracking.
     */
    public void optOut() {
        paramsProcessor.disable();
    }

    /**
     * Opts the user in to tracking.
     */
    public void optIn() {
        paramsProcessor.enable();
    }


    private void addSessionParams(Map<String, String> payload) {
        // Every payload carries the session id and its build time in epoch milliseconds.
        payload.put("session_id", sessionId);
        payload.put("sent_at", String.valueOf((new Date()).getTime()));
    }


    /**
     * Maps a failed task back to the queue method for its type. It returns true only when a new
     * entry was queued; impression types and already-queued keys return false.
     */
    private boolean resendEvent(EventTask task) {
        switch (task.eventType) {
            case "eventName":
                return queueEvent(task.eventName);
            case "eventNameValue":
                return queueValueEvent(task.eventName, task.stringValue);
            case "eventNameIntValue":
                return queueIntEvent(task.eventName, task.intValue);
            case "eventNameTransaction":
                return queuePurchase(task.productId, task.currency, task.quantity, task.price);
            case "eventNameTransactionData":
                return queueTransactionData(task.productId, task.currency, task.quantity, task.price,
                        task.receipt, task.signature);
        }
        return false;
    }


    ////////////////////////////////////////////
    //                Queue                   //
    ////////////////////////////////////////////

    /**
     * Queue a simple string event (if we don't have an internet connection)
     */
    private boolean queueEvent(String eventName) {
        // The containsKey and put run under the map's own lock as one step. If the key is already
        // queued, the first entry stays and this call returns false.
        synchronized (pendingEvents) {
            EventKeys.validateName(eventName);
            if (pendingEvents.containsKey(eventName)) {
                return false;
            }

            QueuedEvent event = new QueuedEvent(eventName);
            pendingEvents.put(eventName, event);
            return true;
        }
    }

    /**
     * Queue an integer event (if we don't have an internet connection)
     */
    private boolean queueIntEvent(String eventName, int value) {
        synchronized (pendingEvents) {
            String key = EventKeys.intKey(eventName, value);

            if (pendingEvents.containsKey(key)) {
                return false;
            }

            QueuedEvent event = new QueuedEvent(eventName, value);
            pendingEvents.put(key, event);
            return true;
        }
    }

    private boolean queueConversionUpdate(int value) {
        synchronized (pendingEvents) {
            // The entry's name is this combined key rather than the bare event name, so
            // flushPendingEvents can clear the throttle by calling getName.
            String key = EventKeys.intKey("requestConversionUpdate", value);

            if (pendingEvents.containsKey(key)) {
                return false;
            }

            QueuedEvent event = new QueuedEvent(key, "requestConversionUpdate", value);
            pendingEvents.put(key, event);
            return true;
        }
    }

    private boolean queueWithCallback(String eventName, ConnectCallback callback) {
        synchronized (pendingEvents) {
            // Keyed by the bare request name, so a second request made while one is queued is
            // dropped along with its callback.
            if (pendingEvents.containsKey(eventName)) {
                return false;
            }

            QueuedEvent event = new QueuedEvent(eventName, callback);
            pendingEvents.put(eventName, event);
            return true;
        }
    }

    /**
     * Queue a string event (if we don't have an internet connection)
     */
    private boolean queueValueEvent(String eventName, String eventValue) {
        synchronized (pendingEvents) {
            String key = EventKeys.stringKey(eventName, eventValue);

            if (pendingEvents.containsKey(key)) {
                return false;
            }

            QueuedEvent event = new QueuedEvent(eventName, eventValue);
            pendingEvents.put(key, event);
            return true;
        }
    }

    /**
     * Queue a purchase event (if we don't have an internet connection)
     */
    private boolean queuePurchase(String productId, String currencyCode, int quantity, double unitPrice) {
        synchronized (pendingEvents) {
            String key = EventKeys.purchaseKey(productId, currencyCode, quantity, unitPrice);

            if (pendingEvents.containsKey(key)) {
                return false;
            }

            QueuedEvent event = new QueuedEvent(productId, currencyCode, quantity, unitPrice);
            pendingEvents.put(key, event);
            return true;
        }
    }

    /**
     * Queue a purchase data event (if we don't have an internet connection)
     */
    private boolean queueTransactionData(String productId, String currencyCode, int quantity, double unitPrice, String receipt,
                                         String signature) {
        synchronized (pendingEvents) {
            String key = EventKeys.transactionKey(productId, currencyCode, quantity, unitPrice, receipt, signature);

            if (pendingEvents.containsKey(key)) {
                return false;
            }

            QueuedEvent event = new QueuedEvent(productId, currencyCode, quantity, unitPrice, receipt, signature);
            pendingEvents.put(key, event);
            return true;
        }
    }


    ////////////////////////////////////////////
    //              Helpers                   //
    ////////////////////////////////////////////

    private void addListenerParams(Map<String, String> payload) {
        // Listeners run in list order on the same map: the two created at construction first, then
        // any added when startup completes.
        for (ParamsListener listener : paramsListeners) {
            listener.addParams(payload);
        }
    }

    private void addSignature(Map<String, String> payload) {
        // The signature covers the map as it stands after processing. getInstance passes a null
        // secret, so nothing is added on that path. For purchases, EventTask's own signature field
        // later replaces this key.
        if (secretKey != null) {
            payload.put("signature", Utils.signPayload(payload, secretKey));
        }
    }

    private void addAppSubversion(Map<String, String> payload) {
        // Null and zero are both treated as absent.
        if (appSubversion != null && appSubversion != 0) {
            payload.put("app_subversion", String.valueOf(appSubversion));
        }
    }

    private void addDeeplink(Map<String, String> payload) {
        if (deeplinkUrl != null) {
            payload.put("deeplink_url", normalizeUrl(deeplinkUrl));
        }
    }

    /**
     * Decodes up to three times and re-encodes the first level that no longer changes, so the url
     * is encoded exactly once. Example: "a%2520b" decodes to "a%20b", then "a b", then "a b"; the
     * last two match, so "a+b" is returned. A url that still changes after three decodes is
     * encoded as given.
     */
    private String normalizeUrl(String url) {
        try {
            // URLDecoder throws IllegalArgumentException on a malformed escape at any of the three
            // passes. That is not caught here; fillParams catches it, and the payload then has no
            // deeplink_url.
            String decode1 = URLDecoder.decode(url, "UTF-8");
            String decode2 = URLDecoder.decode(decode1, "UTF-8");
            String decode3 = URLDecoder.decode(decode2, "UTF-8");
            if (url.equals(decode1)) {
                return URLEncoder.encode(decode1, "UTF-8");
            } else if (decode1.equals(decode2)) {
                return URLEncoder.encode(decode2, "UTF-8");
            } else if (decode2.equals(decode3)) {
                return URLEncoder.encode(decode3, "UTF-8");
            }
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Used by every task except ConversionTask, which starts from its own map so conversion_value
     * is in place before processing and signing.
     */
    private Map<String, String> newParams() {
        return fillParams(new HashMap<String, String>());
    }

    /**
     * The order matters. Listener, session, subversion and deeplink params are added first, then
     * paramsProcessor.process runs, which may return a different map. The signature is added last
     * so it covers the final processed payload. Any exception stops filling; whatever was added up
     * to that point is still processed and signed.
     */
    private Map<String, String> fillParams(Map<String, String> payload) {
        try {
            addListenerParams(payload);
            addSessionParams(payload);
            addAppSubversion(payload);
            addDeeplink(payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
        payload = paramsProcessor.process(payload);
        addSignature(payload);
        return payload;
    }

    /**
     * Null, empty, unparsable, non-object and "{}" responses all count as no content.
     */
    private boolean hasJsonContent(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return false;
        }
        try {
            return new JSONObject(jsonStr).length() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A non-empty JSON object removes the pending request. Anything else re-queues it with the
     * same callback, so the next successful connect's flush runs it again.
     */
    private void handleResponse(String response, String name, ConnectCallback callback) {
        if (hasJsonContent(response)) {
            removePending(name);
        } else {
            queueWithCallback(name, callback);
        }
    }

    private boolean isQueued(String name) {
        // Exact key match, so event names must be turned into the same combined key the queue
        // methods use.
        return pendingEvents.containsKey(name);
    }

    private boolean isIlrdEnabled() {
        if (!featureFlags.getBoolean(FeatureFlag.ILRD)) {
            Log.d("GaldeliaSDK", "Received ILRD data, but ILRD feature is not enabled");
            return false;
        }
        return true;
    }

    /**
     * False until startStartup has run and the StartupTask has set its finished flag.
     */
    private boolean isStartupReady() {
        if (startup == null) {
            return false;
        }

        return startup.getFinished().get();
    }

    /**
     * Runs in ConnectTask.onPostExecute on the main thread after connected is set true. Each entry
     * has its throttle cleared and is then re-issued through its public method, so it is sent
     * immediately instead of queued again.
     */
    private void flushPendingEvents() {
        synchronized (pendingEvents) {
            // The lock is re-entrant, so the track and queue methods called below can take it
            // again on this same thread.
            for (QueuedEvent event : pendingEvents.values()) {
                String eventType = event.getType();
                if (eventType.equals("eventName")) {
                    String name = event.getName();
                    EventKeys.validateName(name);
                    clearThrottle(name);
                    trackEvent(event.getName());
                } else if (eventType.equals("eventNameValue")) {
                    clearThrottle(EventKeys.stringKey(event.getName(), event.getStringValue()));
                    trackValueEvent(event.getName(), event.getStringValue());
                } else if (eventType.equals("eventNameIntValue")) {
                    clearThrottle(EventKeys.intKey(event.getName(), event.getIntValue()));
                    trackIntEvent(event.getName(), event.getIntValue());
                } else if (eventType.equals("eventNameTransaction")) {
                    clearThrottle(EventKeys.purchaseKey(event.getProductId(), event.getCurrencyCode(), event.getQuantity(), event.getUnitPrice()));
                    trackPurchase(event.getProductId(), event.getCurrencyCode(), event.getQuantity(), event.getUnitPrice());
                } else if (eventType.equals("eventNameTransactionData")) {
                    clearThrottle(EventKeys.transactionKey(event.getProductId(), event.getCurrencyCode(), event.getQuantity(),
                            event.getUnitPrice(), event.getReceipt(), event.getSignature()));
                    // The queued receipt and signature are already URL-encoded: they go to the
                    // task as they are, so the replay sends what the online call sends.
                    new EventTask(event.getProductId(), event.getCurrencyCode(), event.getQuantity(),
                            event.getUnitPrice(), event.getReceipt(), event.getSignature())
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (eventType.equals("eventGetDeeplink")) {
                    clearThrottle("eventGetDeeplink");
                    getDeeplink(event.getDeeplinkCallback());
                } else if (eventType.equals("eventGetAttributionInfo")) {
                    clearThrottle("eventGetAttributionInfo");
                    getAttributionInfo(event.getAttributionCallback());
                } else if (eventType.equals("eventAdImpressionDataAppLovin")) {
                    clearThrottle(EventKeys.adImpressionKey(event.getMediationNetwork(), event.getAdData(), sessionId));
                    trackApplovinImpression(event.getAdData());
                } else if (eventType.equals("eventAdImpressionDataIronSource")) {
                    clearThrottle(EventKeys.adImpressionKey(event.getMediationNetwork(), event.getAdData(), sessionId));
                    trackIronSourceImpression(event.getAdData());
                } else if (eventType.equals("eventAdImpressionDataHyperBid")) {
                    clearThrottle(EventKeys.adImpressionKey(event.getMediationNetwork(), event.getAdData(), sessionId));
                    trackHyperbidImpression(event.getAdData());
                } else if (eventType.equals("eventAdImpressionDataAdMob")) {
                    clearThrottle(EventKeys.adImpressionKey(event.getMediationNetwork(), event.getAdData(), sessionId));
                    trackAdMobImpression(event.getAdData());
                } else if (eventType.equals("eventAdImpressionDataTopOn")) {
                    clearThrottle(EventKeys.adImpressionKey(event.getMediationNetwork(), event.getAdData(), sessionId));
                    trackToponImpression(event.getAdData());
                } else if (eventType.equals("eventAdImpressionData") && event.getMediationNetwork() != null) {
                    clearThrottle(EventKeys.adImpressionKey(event.getMediationNetwork(), event.getAdData(), sessionId));
                    trackAdImpression(event.getMediationNetwork(), event.getAdData());
                } else if (eventType.equals("requestConversionUpdate")) {
                    String name = event.getName();
                    EventKeys.validateName(name);
                    clearThrottle(name);
                    updateConversionValue(event.getIntValue());
                }
            }
            // Clearing everything is safe because every onPostExecute also runs on the main
            // thread. A replayed task that fails can only re-queue after this method has returned.
            pendingEvents.clear();
        }
    }

    /**
     * Posts one conversion_value with the standard payload to its own endpoint. On failure it
     * re-queues the value and clears connected, but it does not start a connect itself.
     */
    private class ConversionTask extends AsyncTask<Void, Void, Boolean> {

        private Integer conversionValue;
        private Map<String, String> signedParams;
        private String eventKey;

        private ConversionTask(Integer conversionValue) {
            this.conversionValue = conversionValue;
            this.eventKey = EventKeys.intKey("requestConversionUpdate", conversionValue);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d("GaldeliaSDK", "Starting conversion task");

            boolean retVal = false;

            try {
                // Build header
                String basicAuth = "Basic " + Base64.encodeToString(apiKey.getBytes(),
                        Base64.NO_WRAP | Base64.URL_SAFE);
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("Authorization", basicAuth);
                Map<String, String> payload = new HashMap<String, String>();
                payload.put("conversion_value", conversionValue.toString());
                // Fill custom parameters
                signedParams = fillParams(payload);

                HttpClient client = new HttpClient();
                retVal = client.send("https://track.galdelia.com/v0/conversion-values",
                        signedParams, extraHeaders);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return retVal;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On failure the value goes back into the queue, and the next connect's flush resends
            // it through updateConversionValue.
            if (success) {
                removePending(eventKey);
            } else {
                queueConversionUpdate(conversionValue);
                connected.set(false);
            }
        }
    }

    /**
     * Sends the connect payload once startup is ready. The connectTask field ensures only one runs
     * at a time.
     */
    private class ConnectTask extends AsyncTask<Void, Void, Boolean> {

        private Map<String, String> sentParams;

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d("GaldeliaSDK", "Starting connect task");
            boolean retVal = false;

            try {
                // Build header
                String basicAuth = "Basic " + Base64.encodeToString(apiKey.getBytes(),
                        Base64.NO_WRAP | Base64.URL_SAFE);
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("Authorization", basicAuth);

                Log.d("GaldeliaSDK", "Ready to connect - lock available? " + isStartupReady());

                // Waits until the startup retrieval has finished and released the lock
                synchronized (startupLock) {
                    // The readiness check comes before waiting, so a notifyAll that fired before
                    // this task arrived does not leave it blocked. The loop also re-checks after
                    // any wakeup.
                    while (!isStartupReady()) {
                        startupLock.wait();
                    }
                    Log.d("GaldeliaSDK", "Acquired startup lock, sending connect.");
                    // Fill custom parameters
                    sentParams = newParams();
                    HttpClient client = new HttpClient();
                    retVal = client.send("https://track.galdelia.com/v0/event", sentParams, extraHeaders);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return retVal;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The referrer field is present only if a listener added one. After the first
            // confirmed send, the preference flag stays true for later launches.
            if (success && sentParams != null) {
                if (sentParams.containsKey("referrer")) {
                    SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    if (!prefs.getBoolean(PREF_REFERRER_SENT, false)) {
                        Log.d("GaldeliaSDK", "Confirmed referral sent");
                        prefs.edit().putBoolean(PREF_REFERRER_SENT, true).apply();
                    }
                }
            }

            synchronized(connected) {
                // After a failure connected is false and connectTask is null, so the next track
                // call starts another connect, subject to the 30-second connect throttle.
                connected.set(success);
            }
            // Cleared before the flush, so a track call made during the flush does not see a
            // connect in flight.
            connectTask = null;
            if (success) {
                flushPendingEvents();
            }
        }
    }

    /**
     * One task class serves every event kind. eventType picks the queue method on failure,
     * eventKey names the pending and throttle entries, and endpoint chooses the general event,
     * purchase or impression URL.
     */
    private class EventTask extends AsyncTask<Void, Void, Boolean> {

        private String eventName;
        private String eventType;
        private String endpoint = "https://track.galdelia.com/v0/event";
        private String stringValue;
        /**
         * 0 doubles as "no value": doInBackground sends an int value only when it is non-zero.
         */
        private int intValue = 0;
        private String productId;
        private String currency;
        private int quantity;
        private double price;
        private String signature;
        private String receipt;
        private String eventKey;
        private String mediationNetwork;
        private JSONObject adData;

        private EventTask(String eventName) {
            this.eventType = "eventName";
            EventKeys.validateName(eventName);
            this.eventKey = eventName;
            this.eventName = eventName;
        }

        private EventTask(String eventName, String stringValue) {
            this.eventType = "eventNameValue";
            this.eventKey = EventKeys.stringKey(eventName, stringValue);
            this.eventName = eventName;
            this.stringValue = stringValue;
        }

        private EventTask(String eventName, int intValue) {
            this.eventType = "eventNameIntValue";
            this.eventKey = EventKeys.intKey(eventName, intValue);
            this.eventName = eventName;
            this.intValue = intValue;
        }

        //purchase without receipt
        private EventTask(String productId, String currencyCode, int quantity, double unitPrice) {
            this.eventType = "eventNameTransaction";
            this.eventKey = EventKeys.purchaseKey(productId, currencyCode, quantity, unitPrice);
            // Both purchase constructors use this endpoint, and doInBackground adds the purchase
            // fields by comparing against it.
            this.endpoint = "https://track.galdelia.com/v0/purchase";
            this.productId = productId;
            this.currency = currencyCode;
            this.quantity = quantity;
            this.price = unitPrice;
        }

        //purchase with receipt
        private EventTask(String productId, String currencyCode, int quantity, double unitPrice, String receipt,
                          String signature) {
            this.eventType = "eventNameTransactionData";
            this.eventKey = EventKeys.transactionKey(productId, currencyCode, quantity, unitPrice, receipt, signature);
            this.endpoint = "https://track.galdelia.com/v0/purchase";
            this.productId = productId;
            this.currency = currencyCode;
            this.quantity = quantity;
            this.price = unitPrice;
            this.receipt = receipt;
            this.signature = signature;
        }

        private EventTask(String mediationNetwork, JSONObject adData) {
            // Each of the five known network names gets its own type and endpoint; any other name
            // falls to the generic ones. A null name makes the String switch throw
            // NullPointerException in the caller's thread.
            switch (mediationNetwork) {
                case "ironsource":
                    this.eventType = "eventAdImpressionDataIronSource";
                    this.endpoint = "https://track.galdelia.com/v0/ad_impressions/ironsource";
                    break;

                case "applovin":
                    this.eventType = "eventAdImpressionDataAppLovin";
                    this.endpoint = "https://track.galdelia.com/v0/ad_impressions/max";
                    break;

                case "hyperbid":
                    this.eventType = "eventAdImpressionDataHyperBid";
                    this.endpoint = "https://track.galdelia.com/v0/ad_impressions/hyperbid";
                    break;

                case "admob":
                    this.eventType = "eventAdImpressionDataAdMob";
                    this.endpoint = "https://track.galdelia.com/v0/ad_impressions/admob";
                    break;

                case "topon":
                    this.eventType = "eventAdImpressionDataTopOn";
                    this.endpoint = "https://track.galdelia.com/v0/ad_impressions/topon";
                    break;

                default:
                    this.eventType = "eventAdImpressionData";
                    this.endpoint = "https://track.galdelia.com/v0/ad_impression";
            }

            this.mediationNetwork = mediationNetwork;
            // Including the session id keeps identical impression data from different sessions
            // under different keys.
            this.eventKey = EventKeys.adImpressionKey(mediationNetwork, adData, sessionId);
            this.adData = adData;
        }

        @Override
        protected Boolean doInBackground(Void... v) {
            String eventName;
            Map<String, String> params;
            try {
                eventName = this.eventName;
                if (eventName == null) {
                    eventName = "";
                }
                // If building the base payload fails, the task reports failure, and onPostExecute
                // runs the re-queue path.
                params = newParams();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            try {
                params.put("event", eventName);

                // An int value is sent only when no string value is set and it is non-zero; a
                // string value always wins.
                if (stringValue == null && intValue != 0) {
                    params.put("value", Integer.toString(intValue));
                }

                if (stringValue != null) {
                    params.put("value", stringValue);
                }

                if (this.endpoint.equals("https://track.galdelia.com/v0/purchase")) {
                    params.put("currency", currency);
                    params.put("product_id", productId);
                    params.put("quantity", String.valueOf(quantity));
                    // String.valueOf on the double gives forms such as "0.99" or "1.0".
                    params.put("price", String.valueOf(price));
                    if (signature != null) {
                        params.put("signature", signature);
                    }
                    if (receipt != null) {
                        params.put("receipt", receipt);
                    }
                }

                // This is set if we are tracking an ad impression from a mediation network
                if (!TextUtils.isEmpty(mediationNetwork) && adData != null) {
                    // Chooses the bracket prefix for the parameter names and the adData field that
                    // holds revenue. For "applovin" the prefix is "max", matching its endpoint;
                    // unknown networks use their own name and publisher_revenue.
                    String paramPrefix = "";
                    String revenueKey = "";
                    switch (mediationNetwork) {
                        case "applovin":
                            paramPrefix = "max";
                            revenueKey = "revenue";
                            break;
                        case "ironsource":
                            paramPrefix = "ironsource";
                            revenueKey = "revenue";
                            break;
                        case "hyperbid":
                            paramPrefix = "hyperbid";
                            revenueKey = "publisher_revenue";
                            break;
                        case "admob":
                            paramPrefix = "admob";
                            revenueKey = "value_micros";
                            break;
                        case "topon":
                            paramPrefix = "topon";
                            revenueKey = "publisher_revenue";
                            break;
                        default:
                            paramPrefix = mediationNetwork;
                            revenueKey = "publisher_revenue";
                            break;
                    }
                    params.put("ad_revenue_mediation", mediationNetwork);
                    try {
                        Double decimalValue;
                        Double microValue;
                        // Only one network reports revenue in micros, so it is divided by a
                        // million; the others are multiplied. Example: value_micros 1500000 gives
                        // decimal 1.5, and revenue 0.0025 gives micro 2500.
                        if ("admob".equals(mediationNetwork)) {
                            microValue = adData.getDouble(revenueKey);
                            decimalValue = microValue / MICROS_MULTIPLIER;
                        } else {
                            decimalValue = adData.getDouble(revenueKey);
                            microValue = decimalValue * MICROS_MULTIPLIER;
                        }

                        // Locale.ENGLISH keeps "." as the decimal separator on every device. The
                        // all-# pattern prints no grouping separators, no trailing zeros and no
                        // exponent, with many fraction digits kept.
                        NumberFormat formatter = DecimalFormat.getInstance(Locale.ENGLISH);
                        ((DecimalFormat) formatter).applyPattern("################################################.###########################################");

                        String decimal = formatter.format(decimalValue);
                        if(decimal != null) {
                            params.put(paramPrefix + "[publisher_revenue_decimal]", decimal);
                        }

                        String micro = formatter.format(microValue);
                        if(micro != null) {
                            params.put(paramPrefix + "[publisher_revenue_micro]", micro);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Every top-level adData field is also sent as prefix[field], including the
                    // revenue field itself. If getString throws, the outer catch reports the whole
                    // event as unsent.
                    Iterator<String> iterator = adData.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        params.put(paramPrefix + "[" + key + "]", adData.getString(key));
                    }
                }

                // Build header
                String basicAuth = "Basic " + Base64.encodeToString(apiKey.getBytes(),
                        Base64.NO_WRAP | Base64.URL_SAFE);
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("Authorization", basicAuth);

                HttpClient client = new HttpClient();
                // The task's result is exactly what send reports, and onPostExecute uses it to
                // decide between clearing and re-queueing.
                return client.send(endpoint, params, extraHeaders);

            } catch (Exception e) {
                // Any failure is reported as an unsent event
            }

            return false;
        }

        /**
         * onPostExecute runs on the main thread. On success, the pending entry and the throttle
         * are cleared so the same event can be sent again at once. On failure, the event is
         * re-queued through resendEvent, and the SDK counts as not connected, so the next track
         * call connects again and that connect's flush resends it.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                removePending(eventKey);
                clearThrottle(eventKey);
            } else {
                resendEvent(this);
                connected.set(false);
            }
        }
    }

    private class DeeplinkTask extends AsyncTask<Void, Void, String> {
        private final DeeplinkCallback callback;

        public DeeplinkTask(DeeplinkCallback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... v) {
            // firstLaunch is read before it is cleared, so only the first request after install
            // reports true. commit() writes synchronously, which is acceptable on this background
            // thread.
            SharedPreferences prefs = context
                    .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            boolean firstLaunch = prefs.getBoolean(PREF_FIRST_LAUNCH, true);
            // When startup is ready the request goes out at once. Otherwise the callback is
            // stored, the task sleeps once for 5 seconds and sends anyway, without checking
            // readiness again.
            if (isStartupReady()) {
                if (firstLaunch) {
                    prefs.edit().putBoolean(PREF_FIRST_LAUNCH, false).commit();
                }
                Map<String, String> params = newParams();
                params.put("api_key", apiKey);
                String url = "https://track.galdelia.com/v0/user";
                HttpClient client = new HttpClient();
                String result = client.get(url, params);

                // The callback is run here on the background thread's result, before
                // onPostExecute. A non-null body that is not JSON content therefore reaches
                // handleDeeplink and is also queued again.
                if (result != null) {
                    handleDeeplink(callback, result, firstLaunch);
                }

                return result;
            } else {
                pendingDeeplinkCallback = callback;
                try {
                    Thread.sleep(5 * 1000);
                    if (firstLaunch) {
                        prefs.edit().putBoolean(PREF_FIRST_LAUNCH, false).commit();
                    }
                    Map<String, String> params = newParams();
                    params.put("api_key", apiKey);
                    String url = "https://track.galdelia.com/v0/user";
                    HttpClient client = new HttpClient();
                    String result = client.get(url, params);
                    if (result != null) {
                        handleDeeplink(callback, result, firstLaunch);
                    }

                    return result;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Success here means only that the body was a non-empty JSON object; otherwise the
            // request waits in the queue for the next connect.
            handleResponse(result, "eventGetDeeplink", callback);
        }
    }

    /**
     * Polls the user endpoint up to five times, five seconds apart, and queries only when startup
     * is ready.
     */
    private class AttributionTask extends AsyncTask<Void, Void, String> {
        private final AttributionCallback callback;

        public AttributionTask(AttributionCallback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... v) {
            String result = null;
            int attempts = 5;
            int i = 0;
            // Each attempt that yields nothing sleeps, the fifth included, so a request that never
            // gets data takes about 25 seconds before returning null. An interrupt ends the loop
            // with null.
            while (i < attempts) {
                try {
                    i += 1;

                    // Sleep 5 seconds if result not available
                    Log.d("GaldeliaSDK", "Attempting to retrieve getAttributionInfo, attempt " + i + " of " + attempts);
                    if (isStartupReady()) {
                        result = fetchAttribution();
                    }
                    if (result == null) {
                        Thread.sleep(5000);
                    } else {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    result = null;
                    break;
                }
            }
            return result;
        }

        /**
         * Same endpoint and parameters as the deeplink request. Any non-null body reaches the
         * callback on this background thread before onPostExecute checks it.
         */
        private String fetchAttribution() {
            Map<String, String> params = newParams();
            params.put("api_key", apiKey);
            String url = "https://track.galdelia.com/v0/user";
            HttpClient client = new HttpClient();
            String result = client.get(url, params);

            if (result != null) {
                handleAttribution(callback, result);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result, "eventGetAttributionInfo", callback);
        }
    }

    ////////////////////////////////////////////
    //              Processing                //
    ////////////////////////////////////////////

    /**
     * Records the attribution info data, and returns that data to the user. Only accessed via calling
     * getAttributionInfo.
     *
     * @param callback The callback to fire when attribution data is returned
     * @param json     The must-be-JSON result
     */
    private void handleAttribution(final AttributionCallback callback, String json) {

        // Only four fields are kept, each null when absent. attributionData is replaced only by a
        // non-empty object, so an empty or unparsable body hands the callback the previous data or
        // the initial empty map.
        Map<String, String> refData = new HashMap<String, String>();
        if (json == null) {
            refData = null;
        } else {
            try {
                JSONObject inJson = new JSONObject(json);
                if (inJson.length() > 0) {
                    refData.put("ad_network", inJson.optString("ad_network", null));
                    refData.put("campaign_name", inJson.optString("campaign_name", null));
                    refData.put("campaign_id", inJson.optString("campaign_id", null));
                    refData.put("advertising_id", inJson.optString("advertising_id", null));
                    attributionData = refData;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Calling back to the library user on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        // Posting to the main looper runs the callback on the UI thread, whichever background
        // thread called this.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Call the callback
                callback.onAttribution(attributionData);
            }
        });
    }

    /**
     * Returns the contents of the Deeplink JSON to the caller. Can only be accessed via calling getDeeplink
     *
     * @param callback     The callback to fire when the deeplink data is returned
     * @param json         The JSON result
     * @param firstLaunch The firstLaunch value for this launch, passed on to the callback
     */

    private void handleDeeplink(final DeeplinkCallback callback, String json, final boolean firstLaunch) {
        // The static flag lets only the first response in the process reach a callback; later
        // deeplink requests return here and their callbacks are never invoked.
        if (deeplinkRequested.get()) {
            return;
        }
        deeplinkRequested.set(true);

        Map<String, String> refData = new HashMap<String, String>();
        if (json != null) {
            try {
                JSONObject inJson = new JSONObject(json);
                if (inJson.length() > 0) {
                    // Copies every top-level field as a string. If one getString throws, the copy
                    // stops partway and installReferrerData keeps its old value, since the
                    // assignment comes after the loop.
                    JSONArray keys = inJson.names();
                    for (int i = 0; i < keys.length(); i++) {
                        refData.put(keys.getString(i), inJson.getString(keys.getString(i)));
                    }
                    installReferrerData = refData;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // The stored flag is the default. A response with ad_network overrides it: "organic"
            // gives false, any other network gives true.
            referrerSent = prefs.getBoolean(PREF_REFERRER_SENT, false);

            if (refData.get("ad_network") != null) {
                referrerSent = !Objects.equals(refData.get("ad_network"), "organic");
            }
        }

        // Calling back to the library user on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The callback gets installReferrerData, which is unchanged from earlier when this
                // response was empty or failed to parse.
                callback.onDeeplink(referrerSent, firstLaunch, installReferrerData);
            }
        });
    }

    /**
     * The name decides the cast. Only the two request names are passed in by requestWithCallback
     * and handleResponse, and any other name throws.
     */
    private void dispatchCallback(String event, ConnectCallback callback) {
        switch (event) {
            case "eventGetDeeplink":
                new DeeplinkTask((DeeplinkCallback) callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case "eventGetAttributionInfo":
                new AttributionTask((AttributionCallback) callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            default:
                throw new IllegalStateException("Unexpected event name in executing request with callback: " + event);
        }
    }

    /**
     * Record that we're sending an event, so if we resend too fast, we don't.
     */
    private boolean recordSend(String eventName) {
        // Always returns true; its callers use it only for its side effect.
        lastSentTimes.put(eventName, new Date().getTime());
        return true;
    }

    /**
     * Clear the throttle timer for an event (when it's received by the server)
     */
    private boolean clearThrottle(String eventName) {
        if (lastSentTimes.containsKey(eventName)) {
            lastSentTimes.remove(eventName);
            return true;
        }
        return false;
    }

    /**
     * Remove an event from the pending events queue
     */
    private boolean removePending(String name) {
        if (pendingEvents.containsKey(name)) {
            pendingEvents.remove(name);
            return true;
        }
        return false;
    }

    /**
     * Returns true if an event was sent within its throttle interval, false if not.
     */
    private boolean isThrottled(String eventName) {
        // The first call for a key records the time and returns false. A later call within the
        // window returns true. At or after the window, the entry is removed and the call returns
        // false without recording, so the next call records again. Example with 1000 ms: t=0
        // records, t=500 dropped, t=1200 allowed, t=1300 records.
        if (lastSentTimes.containsKey(eventName)) {
            long curTimestamp = new Date().getTime();

            long lastTimestamp = lastSentTimes.get(eventName);
            long throttle = throttleMs;

            // Only the connect key uses the 30-second window; every other key uses throttleMs.
            if (eventName.equals(CONNECT_EVENT)) {
                throttle = connectThrottleMs;
            }

            long timeSince = curTimestamp - lastTimestamp;
            if (timeSince >= throttle) {
                clearThrottle(eventName);
                return false;
            } else {
                return true;
            }
        } else {
            // Set the timestamp
            recordSend(eventName);
            return false;
        }
    }

    private void requestWithCallback(String name, ConnectCallback callback) {
        // If duplicate, drop it
        if (isThrottled(name)) {
            return;
        }
        // If not connected, queue with callback and try to connect
        if (!connected.get()) {
            queueWithCallback(name, callback);
            if (connectTask == null) {
                connectDefault();
            }
        } else {
            dispatchCallback(name, callback);
        }
    }

    private void startStartup() {
        startup = new StartupTask(context, new SharedPrefsStore(context));
        // Components produced by startup are appended as extra params listeners, so every payload
        // built after completion includes their fields.
        startup.listener = new StartupTask.Listener() {
            @Override public void onComplete(AttributionFetcher attributionFetcher, AdIdProvider adIdProvider) {
                Log.d("GaldeliaStartup", "Startup completed");
                if (attributionFetcher != null) {
                    paramsListeners.add(attributionFetcher);
                }
                if (adIdProvider != null) {
                    paramsListeners.add(adIdProvider);
                }
            }
        };
        // A ConnectTask waits on the lock until this runnable has finished the retrieval.
        Utils.post(new Runnable() {
            @Override
            public void run() {
                // Holding the lock during retrieval keeps a ConnectTask from building its payload
                // before startup finishes; notifyAll then wakes any task waiting on it.
                synchronized (startupLock) {
                    startup.startRetrieval();
                    Log.d("GaldeliaSDK", "Releasing startup lock");
                    startupLock.notifyAll();
                }
            }
        });
    }

    /**
     * Scale between decimal revenue and micros; 1000000 is exact as a float.
     */
    private static final float MICROS_MULTIPLIER = 1000000;

    /**
     * Preferences file shared by the referrer-sent flag, written after a connect, and the
     * first-launch flag, cleared by the first deeplink request.
     */
    private static final String PREF_NAME = "galdeliaInstallPreferences";
    private static final String PREF_FIRST_LAUNCH = "galdeliaFirstLaunchKey";
    private static final String PREF_REFERRER_SENT = "galdeliaInstallReferrerSent";
    /**
     * Throttle key for connect calls; isThrottled gives it connectThrottleMs rather than
     * throttleMs.
     */
    private static final String CONNECT_EVENT = "connect";

}
