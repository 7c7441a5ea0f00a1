/*
 * Reads the HMS ads install referrer through reflection and hands it to a HuaweiReferrerCallback.
 * fetch stores the callback and calls connect, which, under the lock, ends any earlier client and
 * builds a new one. It then registers a dynamic proxy of the state-listener interface that routes
 * to invoke. The setup response code in invoke picks reading, retrying or failing. After a read,
 * referrerFetched stops later connects and retries, and each retry waits one second before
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
 * Fetches the Huawei install referrer data through reflection on the HMS ads install referrer client.
 */
public class HuaweiReferrerFetcher implements InvocationHandler {
    private final Context context;
    /**
     * The reflected install referrer client, replaced on every connect and set to null by
     * disconnect.
     */
    private Object client;
    public HuaweiReferrerCallback callback;
    /**
     * Number of retries so far; scheduleRetry increments it before comparing it with three.
     */
    private int retryCount = 0;
    private final Object lock;
    /**
     * Once true, connect returns false and scheduleRetry returns without acting, so no further
     * client is built.
     */
    private boolean referrerFetched;

    public HuaweiReferrerFetcher(Context context) {
        this.context = context;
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

        // Only the two listener callbacks are handled; any other method called on the proxy
        // returns null.
        if (name.equals("onInstallReferrerSetupFinished")) {
            if (args.length != 1) {
                Log.d("HuaweiInstallReferrer", "InstallReferrer onInstallReferrerSetupFinished responseCode no result");
                return null;
            }

            final Object responseCodeObj = args[0];
            if (!(responseCodeObj instanceof Integer)) {
                Log.d("HuaweiInstallReferrer", "InstallReferrer onInstallReferrerSetupFinished responseCode not int");
                return null;
            }

            handleResponseCode((Integer) responseCodeObj);
        } else if (name.equals("onInstallReferrerServiceDisconnected")) {
            Log.d("HuaweiInstallReferrer", "InstallReferrer onInstallReferrerServiceDisconnected");
        }

        return null;
    }

    /**
     * 0 reads the referrer, -1 retries, 1 to 3 report failure and drop the client, and any other
     * code only drops the client without telling the callback.
     */
    private void handleResponseCode(int responseCode) {
        Log.d("HuaweiInstallReferrer", "installReferrer client response: " + responseCode);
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
     * A failed query gives a null response, which parseReferrer turns into a null referrer and
     * deliverReferrer reports as onFailure, with no retry. Only a thrown exception, from
     * parseReferrer or the callback, leads to scheduleRetry.
     */
    private void onReferrerSuccess() {
        try {
            Object response = queryInstallReferrer();
            ReferrerDetails referrer = parseReferrer(response);
            deliverReferrer(referrer);

            // Set even when a null referrer was reported as a failure, which stops any later
            // retry.
            synchronized (lock) {
                referrerFetched = true;
            }
            disconnect();
        } catch (Exception e) {
            scheduleRetry();
        }
    }

    /**
     * Logs and forwards a non-null referrer and reports a null one as onFailure; nothing is called
     * when no callback is set.
     */
    private void deliverReferrer(ReferrerDetails referrer) {
        if (referrer != null) {
            Log.d("HuaweiInstallReferrer", "installReferrer: " + referrer.installReferrer);
            Log.d("HuaweiInstallReferrer", "clickTime: " + referrer.clickTimestamp);
            Log.d("HuaweiInstallReferrer", "installBeginTime: " + referrer.installBeginTimestamp);
        }

        if (callback != null) {
            if (referrer != null) {
                callback.onReferrerReceived(referrer.installReferrer, referrer.clickTimestamp, referrer.installBeginTimestamp);
            } else {
                callback.onFailure();
            }
        }
    }

    /**
     * This sleeps on the calling thread, which is the listener's callback thread. At most three
     * reconnects follow the first attempt, then the client is dropped and the callback told of the
     * failure. retryCount is not guarded by the lock.
     */
    private void scheduleRetry() {
        synchronized (lock) {
            if (referrerFetched) {
                return;
            }
        }

        // Pre-increment: the first three calls give 1 to 3 and reconnect, and the fourth gives 4
        // and reports failure.
        if (++retryCount > 3) {
            disconnect();
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        try {
            // If the sleep is interrupted, no reconnect happens and the callback is not told.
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
    public boolean fetch(HuaweiReferrerCallback fetchCallback) {
        if (fetchCallback == null) {
            Log.e("HuaweiInstallReferrer", "getInstallReferrer callback is null");
            return false;
        }

        this.callback = fetchCallback;
        return connect();
    }

    public boolean connect() {
        Log.d("HuaweiInstallReferrer", "Attempting to retrieve Huawei referral info, attempt " + retryCount);

        synchronized (lock) {
            // Ends the current client first, so a reconnect from scheduleRetry drops the client it
            // replaces.
            disconnect();

            if (referrerFetched) {
                return false;
            }
            if (this.context == null) {
                return false;
            }

            this.client = buildClient(this.context);
            // A false return after this point keeps the built client in this.client until the next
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
     * Clears client even when endConnection throws, and returns at once when there is no client,
     * so repeated calls are harmless.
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
     * Calls InstallReferrerClient.newBuilder(Context), sets setTest to false and builds. A null
     * builder or any exception yields null, which makes connect return false.
     */
    private Object buildClient(Context context) {
        try {
            Object builder = Reflector.invokeStaticMethod(
                    "com.huawei.hms.ads.installreferrer.api.InstallReferrerClient",
                    "newBuilder",
                    new Class[]{Context.class},
                    context
            );

            if (builder == null) {
                return null;
            }

            // getDeclaredMethod finds only methods declared on the builder's own runtime class,
            // not inherited ones.
            builder.getClass().getDeclaredMethod("setTest", Boolean.TYPE)
                    .invoke(builder, false);

            return Reflector.invokeInstanceMethod(builder, "build", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the HMS listener interface cannot be loaded.
     */
    private Class loadListenerClass() {
        try {
            return Class.forName("com.huawei.hms.ads.installreferrer.api.InstallReferrerStateListener");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The proxy implements the listener interface and routes each of its calls to invoke on this
     * object.
     */
    private Object createListenerProxy(Class listenerClass) {
        try {
            ClassLoader classLoader = listenerClass.getClassLoader();
            return Proxy.newProxyInstance(classLoader, new Class[]{listenerClass}, this);
        } catch (IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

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
     * A timestamp getter returning null fails the unboxing cast with an exception, which
     * onReferrerSuccess turns into a retry.
     */
    private ReferrerDetails parseReferrer(Object response) throws Exception {
        if (response == null) {
            return null;
        }

        String installReferrer = (String) Reflector.invokeInstanceMethod(response, "getInstallReferrer", null);
        long clickTimestamp = (long) Reflector.invokeInstanceMethod(response, "getReferrerClickTimestampSeconds", null);
        long installBeginTimestamp = (long) Reflector.invokeInstanceMethod(response, "getInstallBeginTimestampSeconds", null);

        return new ReferrerDetails(
                installReferrer,
                installBeginTimestamp,
                clickTimestamp
        );
    }

    /**
     * onFailure follows codes 1 to 3, retries running out or a null referrer. onReferrerReceived
     * gets the referrer, the click time, then the install-begin time.
     */
    public interface HuaweiReferrerCallback {
        void onFailure();

        void onReferrerReceived(String installReferrer, long clickTimestamp, long installBeginTimestamp);
    }
}
