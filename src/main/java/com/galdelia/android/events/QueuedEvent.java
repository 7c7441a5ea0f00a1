/*
 * Holds one deferred call as a type tag plus the fields that the type uses. Each constructor fixes
 * the tag and fills only its own fields, leaving the others null or zero. The replaying code
 * branches on getType and reads the matching getters. A callback is held as a plain
 * ConnectCallback and cast back by getDeeplinkCallback or getAttributionCallback. No setters
 * exist, so an event can't change after it is built.
 */
package com.galdelia.android.events;

import com.galdelia.android.AttributionCallback;
import com.galdelia.android.ConnectCallback;
import com.galdelia.android.DeeplinkCallback;

import org.json.JSONObject;

/**
 * An event or request held while the SDK is not connected; its type tells how it is replayed.
 */
public class QueuedEvent {
    /**
     * The tag is set by the constructors, from fixed strings or the caller's string, and the
     * replay branches on it.
     */
    private final String type;
    private String name;
    private String stringValue;
    /**
     * Stays 0 when unset, so the type, not this value, tells an int event from the others.
     */
    private int intValue;
    private String productId;
    private String currencyCode;
    private int quantity;
    private double unitPrice;
    private String receipt;
    private String signature;
    private ConnectCallback callback;

    public QueuedEvent(String name) {
        this.type = "eventName";
        this.name = name;
    }

    public QueuedEvent(String name, String stringValue) {
        this.type = "eventNameValue";
        this.name = name;
        this.stringValue = stringValue;
    }

    public QueuedEvent(String name, int intValue) {
        this.type = "eventNameIntValue";
        this.name = name;
        this.intValue = intValue;
    }

    /**
     * A request of the given type, such as "requestConversionUpdate", held under its key.
     */
    public QueuedEvent(String name, String type, int intValue) {
        // Unlike the other constructors, the caller chooses the type here.
        this.type = type;
        this.name = name;
        this.intValue = intValue;
    }

    /**
     * A callback request, whose type is its own name ("eventGetDeeplink", "eventGetAttributionInfo").
     */
    public QueuedEvent(String requestName, ConnectCallback callback) {
        // The type and the name both hold the request name.
        this.type = requestName;
        this.name = requestName;
        this.callback = callback;
    }

    public QueuedEvent(String productId, String currencyCode, int quantity, double unitPrice) {
        // A purchase leaves name null and keeps its product in productId.
        this("eventNameTransaction", productId, currencyCode, quantity, unitPrice);
    }

    public QueuedEvent(String productId, String currencyCode, int quantity, double unitPrice, String receipt,
                       String signature) {
        this("eventNameTransactionData", productId, currencyCode, quantity, unitPrice);
        // Set after delegating, because the shared private constructor takes no receipt or
        // signature.
        this.receipt = receipt;
        this.signature = signature;
    }

    private QueuedEvent(String type, String productId, String currencyCode, int quantity, double unitPrice) {
        this.type = type;
        this.productId = productId;
        this.currencyCode = currencyCode;
        this.quantity = quantity;
        this.unitPrice = unitPrice;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getStringValue() {
        return stringValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public String getProductId() {
        return productId;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getSignature() {
        return signature;
    }

    public DeeplinkCallback getDeeplinkCallback() {
        // Returns null when no callback was set. Throws ClassCastException if the held callback is
        // not a DeeplinkCallback, for example when called on an attribution request.
        return (DeeplinkCallback) callback;
    }

    public AttributionCallback getAttributionCallback() {
        // Same rule as getDeeplinkCallback, for AttributionCallback.
        return (AttributionCallback) callback;
    }

    /** Ad impressions are sent at once and never queued, so no queued event has a network. */
    public String getMediationNetwork() {
        return null;
    }

    public JSONObject getAdData() {
        // Always null, for the same reason as getMediationNetwork.
        return null;
    }
}
