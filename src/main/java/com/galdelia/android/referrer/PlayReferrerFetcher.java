/*
 * Reads the Google Play install referrer through reflection and hands it to a
 * PlayReferrerCallback. fetch stores the callback and calls connect, which, under the lock, ends
 * any earlier client and builds a new one from the application context. It then registers a
 * dynamic proxy of the state-listener interface that routes to invoke and starts the connection.
 * The setup response code in invoke picks reading, retrying or failing. After a read,
 * referrerFetched stops further connects and retries, and each retry waits one second before
 * reconnecting.
 */
package com.galdelia.android.referrer;

import android.content.Context;
import android.util.Log;

import com.galdelia.android.support.Reflector;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Fetches the Google Play install referrer information, if available.
 */
public class PlayReferrerFetcher implements InvocationHandler {
    /**
     * Holds the application context rather than the one passed in; a null argument throws in the
     * constructor.
     */
    private final Context context;
    /**
     * Reflected install referrer client, replaced by each connect and cleared by disconnect.
     */
    private Object client;
    public PlayReferrerCallback callback;
    private int retryCount = 0;
    private final Object lock;
    /**
     * Once true, connect returns false and scheduleRetry does nothing.
     */
    private boolean referrerFetched;

    public PlayReferrerFetcher(Context context) {
        this.context = context.getApplicationContext();
        this.lock = new Object();
        this.referrerFetched = false;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] methodArgs) throws Throwable {
        if (method == null) {
            return null;
        }

        final String name = method.getName();
        if (name == null) {
            return null;
        }

        final Object[] args = methodArgs == null ? new Object[0] : methodArgs;

        // Only the two listener callbacks are handled; other calls on the proxy return null.
        if (name.equals("onInstallReferrerSetupFinished")) {
            // The setup callback must carry exactly one argument, the boxed response code.
            if (args.length != 1) {
                Log.d("Galdelia", "InstallReferrer onInstallReferrerSetupFinished responseCode no result");
                return null;
            }

            final Object responseCodeObj = args[0];
            if (!(responseCodeObj instanceof Integer)) {
                Log.d("Galdelia", "InstallReferrer onInstallReferrerSetupFinished responseCode not int");
                return null;
            }

            handleResponseCode((Integer) responseCodeObj);
        } else if (name.equals("onInstallReferrerServiceDisconnected")) {
            Log.d("Galdelia", "InstallReferrer onInstallReferrerServiceDisconnected");
        }

        return null;
    }

    /**
     * 0 reads the referrer, -1 retries, 1 to 3 report failure and drop the client, and any other
     * code only drops the client without telling the callback.
     */
    private void handleResponseCode(int responseCode) {
        Log.d("Galdelia", "installReferrer client response: " + responseCode);
        switch (responseCode) {
            case 0:
                onReferrerSuccess();
                break;
            case -1:
                scheduleRetry();
                break;
            case 1:
            case 2:
            case 3:
                disconnect();
                if (callback != null) {
                    callback.onFailure();
                }
                break;
            default:
                disconnect();
                break;
        }
    }

    /**
     * A failed query gives a null response and parseReferrer returns null, so the first log line
     * throws and the catch schedules a retry. An exception from the callback also ends in a retry.
     */
    private void onReferrerSuccess() {
        try {
            final Object response = queryInstallReferrer();
            final ReferrerDetails referrer = parseReferrer(response);

            Log.d("Galdelia", "installReferrer: " + referrer.installReferrer);
            Log.d("Galdelia", "clickTime: " + referrer.clickTimestamp);
            Log.d("Galdelia", "installBeginTime: " + referrer.installBeginTimestamp);

            if (callback != null) {
                callback.onReferrerReceived(referrer.installReferrer, referrer.clickTimestamp, referrer.installBeginTimestamp);
            }

            // Set only after the callback returns normally, so later connects and retries stop.
            synchronized (this.lock) {
                referrerFetched = true;
            }
            disconnect();
        } catch (Exception e) {
            scheduleRetry();
        }
    }

    /**
     * This blocks the calling thread for one second per try. There are at most three reconnects
     * after the first attempt, then the client is dropped and the callback told of the failure.
     * retryCount is unsynchronised.
     */
    private void scheduleRetry() {
        synchronized (this.lock) {
            if (referrerFetched) {
                return;
            }
        }

        // Counts retries: calls one to three reconnect, and the fourth, at count 4, ends the
        // client and reports failure.
        this.retryCount++;

        if (this.retryCount > 3) {
            disconnect();
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        try {
            // An interrupted sleep skips the reconnect and leaves the callback uncalled.
            Thread.sleep(1000);
            connect();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rejects a null callback without connecting. The return value only says whether the
     * connection was started; the referrer comes later through invoke.
     */
    public boolean fetch(PlayReferrerCallback fetchCallback) {
        if (fetchCallback == null) {
            Log.e("Galdelia", "getInstallReferrer callback is null");
            return false;
        }

        this.callback = fetchCallback;
        return connect();
    }

    public boolean connect() {
        // Logged attempt numbers start at 1, one ahead of retryCount.
        Log.d("Galdelia", "Attempting to retrieve Play Store referral info, attempt " + (this.retryCount + 1));

        synchronized (this.lock) {
            // Ends the current client before building a new one, so a retry replaces rather than
            // adds a client.
            disconnect();

            if (this.referrerFetched) {
                return false;
            }
            if (this.context == null) {
                return false;
            }

            this.client = buildClient(this.context);
            // A false return after building keeps that client in this.client until the next
            // connect or disconnect ends it.
            if (client == null) {
                return false;
            }

            final Class listenerClass = loadListenerClass();
            if (listenerClass == null) {
                return false;
            }

            final Object listener = createListenerProxy(listenerClass);
            if (listener == null) {
                return false;
            }

            return startConnection(listenerClass, listener);
        }
    }

    /**
     * Clears client even if endConnection throws, and returns at once when there is none, so it
     * can be called repeatedly.
     */
    private void disconnect() {
        if (this.client == null) {
            return;
        }
        try {
            Reflector.invokeInstanceMethod(this.client, "endConnection", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.client = null;
    }

    /**
     * Calls InstallReferrerClient.newBuilder(Context) then build; any exception yields null, and
     * connect then returns false.
     */
    private Object buildClient(Context applicationContext) {
        try {
            final Object builder = Reflector.invokeStaticMethod(
                    "com.android.installreferrer.api.InstallReferrerClient",
                    "newBuilder",
                    new Class[]{Context.class},
                    applicationContext
            );
            return Reflector.invokeInstanceMethod(builder, "build", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the Play install referrer listener interface cannot be loaded.
     */
    private Class loadListenerClass() {
        try {
            return Class.forName("com.android.installreferrer.api.InstallReferrerStateListener");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each call on the returned proxy is routed to invoke on this object.
     */
    private Object createListenerProxy(Class listenerClass) {
        try {
            final ClassLoader classLoader = listenerClass.getClassLoader();
            return Proxy.newProxyInstance(classLoader, new Class[]{listenerClass}, this);
        } catch (IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only means the startConnection call did not throw; the outcome arrives through invoke.
     */
    private boolean startConnection(Class listenerClass, Object listener) {
        try {
            Reflector.invokeInstanceMethod(
                    this.client,
                    "startConnection",
                    new Class[]{listenerClass},
                    listener
            );
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Null when there is no client or the reflective call throws; onReferrerSuccess then retries.
     */
    private Object queryInstallReferrer() {
        if (this.client == null) {
            return null;
        }

        try {
            return Reflector.invokeInstanceMethod(this.client, "getInstallReferrer", null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The timestamp casts unbox the getters' results, so a null value throws and onReferrerSuccess
     * retries.
     */
    private ReferrerDetails parseReferrer(Object response) throws Exception {
        if (response == null) {
            return null;
        }

        final String installReferrer = (String) Reflector.invokeInstanceMethod(response, "getInstallReferrer", null);
        final long clickTimestamp = (long) Reflector.invokeInstanceMethod(response, "getReferrerClickTimestampSeconds", null);
        final long installBeginTimestamp = (long) Reflector.invokeInstanceMethod(response, "getInstallBeginTimestampSeconds", null);

        return new ReferrerDetails(
                installReferrer,
                installBeginTimestamp,
                clickTimestamp
        );
    }

    /**
     * onFailure follows codes 1 to 3 or retries running out. onReferrerReceived gets the referrer,
     * the click time, then the install-begin time.
     */
    public interface PlayReferrerCallback {
        void onFailure();

        void onReferrerReceived(String installReferrer, long clickTimestamp, long installBeginTimestamp);
    }
}
