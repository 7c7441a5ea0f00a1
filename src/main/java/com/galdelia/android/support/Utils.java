/*
 * Static helpers: array concatenation, a randomized backoff delay, an HMAC-SHA256 signature over
 * fixed payload fields, string checks and joining, and a lazily created background dispatcher that
 * runs posted work.
 */
package com.galdelia.android.support;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.galdelia.android.support.dispatch.DispatchThread;
import com.galdelia.android.support.dispatch.TaskDispatcher;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class, containing miscellaneous static functions.
 */
public class Utils {

    public static long lastTimestamp = 0;
    private static TaskDispatcher dispatchThread;

    /**
     * Concatenates two arrays.
     */
    public static <T> T[] concat(T[] a, T[] b) {
        final int alen = a.length;
        final int blen = b.length;
        // copyOf keeps a's runtime array type and pads with nulls; e.g. lengths 2 and 3 give a
        // length-5 array with b copied in from index 2.
        final T[] result = Arrays.copyOf(a, alen + blen);
        System.arraycopy(b, 0, result, alen, blen);
        return result;
    }

    public static long backoffDelay(int level) {
        // The bound is level squared capped at 3600, and the result is a random value from 0 to
        // that bound: level 3 gives 0 to 9, and level 70 gives 4900, capped to 3600.
        double maxSeconds = Math.min(60d * 60d, Math.pow(level, 2d));
        return Math.round(Math.random() * maxSeconds);
    }


    public static String signPayload(Map<String, String> payload, String secret) {
        String sign = "";
        // The fixed field order and the dot separators are part of the signed text; an absent key
        // contributes the text "null". Both secret and data are turned into bytes with the
        // platform default charset.
        String data = payload.get("bundle_id") + ".";
        data += payload.get("platform") + ".";
        data += payload.get("session_id") + ".";
        data += payload.get("galdelia_id") + ".";
        data += payload.get("sdk_version") + ".";
        data += payload.get("sent_at");
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            // Base64.DEFAULT appends a trailing newline to the output.
            sign = Base64.encodeToString(sha256_HMAC.doFinal(data.getBytes()), Base64.DEFAULT);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // On failure the initial value of sign is returned instead of a signature.
            e.printStackTrace();
        }
        return sign;
    }

    public static Boolean isEmpty(String input) {
        return input == null || input.length() == 0;
    }

    @NonNull
    public static String join(String[] array, String delimiter) {
        StringBuilder buffer = new StringBuilder();
        // Delimiters go only between elements: an empty array yields an empty string, and one
        // element yields just that element.
        for (int i=0; i< array.length; i++) {
            buffer.append(array[i]);
            if (i != array.length - 1) buffer.append(delimiter);
        }
        return buffer.toString();
    }

    public static synchronized void post(Runnable runnable) {
        // Lazily starts a single dispatch thread; the lock keeps concurrent first calls to one.
        if (dispatchThread == null) {
            DispatchThread thread = new DispatchThread("GaldeliaSDKThread");
            thread.start();
            dispatchThread = thread;
        }
        // Every call after the first reuses the same dispatcher.
        dispatchThread.post(runnable);
    }
}
