/*
 * Acts as the handler behind a dynamic proxy of the MSA SDK's IIdentifierListener, which is loaded
 * by reflection. awaitOaid registers the proxy through MdidSdkHelper.InitSdk, then waits on a
 * one-shot latch. invoke, called back by the SDK, stores the OAID and releases the latch. The
 * latch can't be reset, so one instance serves one wait.
 */
package com.galdelia.android.support;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the OAID through the MSA SDK, when the app bundles it.
 */
public class MsaOaidFetcher implements InvocationHandler {
    private final Context context;
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * volatile because the SDK's callback writes it and the waiting thread reads it.
     */
    private volatile String oaid;

    public MsaOaidFetcher(Context context) {
        this.context = context;
    }

    /**
     * Starts the MSA SDK and waits up to ms for its answer; null when none came.
     */
    public String awaitOaid(long ms) throws InterruptedException {
        Class listenerClass = Reflector.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
        // A null class means the listener interface couldn't be loaded, so there is no SDK to ask.
        if (listenerClass == null) {
            return null;
        }
        try {
            Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[]{listenerClass}, this);
            Reflector.invokeStaticMethod("com.bun.miitmdid.core.MdidSdkHelper", "InitSdk",
                    new Class[]{Context.class, Boolean.TYPE, listenerClass}, context, false, listener);
        } catch (Exception e) {
            Log.d("MsaOaidFetcher", "MSA SDK failed: " + e.getLocalizedMessage());
            return null;
        }
        // The timeout's result is ignored. The method returns whatever oaid holds then, null if no
        // callback came.
        done.await(ms, TimeUnit.MILLISECONDS);
        return oaid;
    }

    /**
     * Receives IIdentifierListener.OnSupport(boolean, IdSupplier); other calls are ignored.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Calls to any other proxied method return null and leave the latch alone.
        if ("OnSupport".equals(method.getName()) && args != null && args.length == 2) {
            // A null supplier still releases the latch, so awaitOaid returns null at once instead
            // of waiting out the timeout.
            if (args[1] != null) {
                oaid = (String) Reflector.invokeInstanceMethod(args[1], "getOAID", null);
            }
            done.countDown();
        }
        return null;
    }
}
