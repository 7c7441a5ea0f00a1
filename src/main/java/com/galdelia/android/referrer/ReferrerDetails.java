/*
 * Immutable holder for a referrer and its two timestamps. The constructor takes the install-begin
 * time before the click time, the reverse of onReferrerReceived's order.
 */
package com.galdelia.android.referrer;

/**
 * An install referrer as a referrer service reports it.
 */
public class ReferrerDetails {
    public final String installReferrer;
    public final long installBeginTimestamp;
    public final long clickTimestamp;

    public ReferrerDetails(String installReferrer, long installBeginTimestamp, long clickTimestamp) {
        this.installReferrer = installReferrer;
        this.installBeginTimestamp = installBeginTimestamp;
        this.clickTimestamp = clickTimestamp;
    }
}
