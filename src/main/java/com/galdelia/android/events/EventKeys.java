/*
 * Turns an event's fields into one string. Numbers are turned into text with String.valueOf, and
 * the kind's tag is put first, before everything else. The parts are then joined through
 * Utils.join with "|".
 */
package com.galdelia.android.events;

import com.galdelia.android.support.Utils;

import org.json.JSONObject;

/**
 * Builds the keys under which events are throttled and queued. Each kind of key starts with its
 * own tag, so two different events never share a key.
 */
public final class EventKeys {
    private static final String DELIMITER = "|";

    private EventKeys() {
    }

    public static void validateName(String name) {
        // Only null and "" are rejected. A name of spaces passes.
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Event name must not be empty");
        }
    }

    public static String intKey(String name, int value) {
        return key("int", name, String.valueOf(value));
    }

    public static String stringKey(String name, String value) {
        return key("string", name, value);
    }

    public static String purchaseKey(String productId, String currencyCode, int quantity, double unitPrice) {
        // For trackPurchase("gems", "USD", 1, 0.99) the parts are "purchase", "gems", "USD", "1"
        // and "0.99". So the same product at another price or quantity gets its own key.
        return key("purchase", productId, currencyCode, String.valueOf(quantity), String.valueOf(unitPrice));
    }

    public static String transactionKey(String productId, String currencyCode, int quantity, double unitPrice,
                                        String receipt, String signature) {
        return key("transaction", productId, currencyCode, String.valueOf(quantity), String.valueOf(unitPrice),
                receipt, signature);
    }

    public static String adImpressionKey(String network, JSONObject adData, String sessionId) {
        // A null adData becomes the text "null" here rather than failing.
        return key("adImpression", network, String.valueOf(adData), sessionId);
    }

    private static String key(String... parts) {
        return Utils.join(parts, DELIMITER);
    }
}
