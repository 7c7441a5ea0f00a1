package com.galdelia.android;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads and resets GaldeliaSdk's private and static state for the tests.
 */
final class SdkState {
    private SdkState() {
    }

    /** A fresh start: no instance, not connected, no deeplink handed out, no store set. */
    static void reset() throws Exception {
        set(null, "instance", null);
        set(null, "installStore", null);
        ((AtomicBoolean) get(null, "connected")).set(false);
        ((AtomicBoolean) get(null, "deeplinkRequested")).set(false);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> pending(GaldeliaSdk sdk) throws Exception {
        return (Map<String, Object>) get(sdk, "pendingEvents");
    }

    static Object get(GaldeliaSdk sdk, String name) throws Exception {
        return field(name).get(sdk);
    }

    static void set(GaldeliaSdk sdk, String name, Object value) throws Exception {
        field(name).set(sdk, value);
    }

    private static Field field(String name) throws Exception {
        Field field = GaldeliaSdk.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
