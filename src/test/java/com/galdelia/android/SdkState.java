package com.galdelia.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.huawei.hms.ads.installreferrer.api.InstallReferrerClient;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Reads and resets GaldeliaSdk's private and static state for the tests.
 */
final class SdkState {
    private SdkState() {
    }

    /**
     * A fresh start: no instance, not connected, no deeplink handed out, no store set, and a device
     * without Huawei or MSA services.
     */
    static void reset() {
        InstallReferrerClient.playDevice(null);
        AdvertisingIdClient.playDevice(null, false);
        MdidSdkHelper.playDevice(null);
        set(null, "instance", null);
        set(null, "installStore", null);
        ((AtomicBoolean) get(null, "connected")).set(false);
        ((AtomicBoolean) get(null, "deeplinkRequested")).set(false);
    }

    /** Idles the main looper, where AsyncTask results and callbacks land, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 s and fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling comes before the check, so results posted to the main looper have landed.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static boolean connected() {
        return ((AtomicBoolean) get(null, "connected")).get();
    }

    static Map<?, ?> pending(GaldeliaSdk sdk) {
        return (Map<?, ?>) get(sdk, "pendingEvents");
    }

    /**
     * Pass null as sdk for static fields. The names must match GaldeliaSdk's fields, or this fails
     * at run time.
     */
    static Object get(GaldeliaSdk sdk, String name) {
        try {
            return field(name).get(sdk);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(GaldeliaSdk sdk, String name, Object value) {
        try {
            field(name).set(sdk, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        // setAccessible is needed because the fields are private.
        Field field = GaldeliaSdk.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
