/*
 * Resolves the install referrer once per install and supplies it to the payloads. fetchAttribution
 * takes the stored value if there is one. Otherwise it asks the Play referrer service, then
 * Huawei's, each through its own ReferrerWait latch. What it finds is stored and published in a
 * volatile field, which addParams reads. Until fetchAttribution has run and found something,
 * addParams adds nothing.
 */
package com.galdelia.android.attribution;

import android.content.Context;
import android.util.Log;

import com.galdelia.android.params.listener.ParamsListener;
import com.galdelia.android.prefs.KeyValueStore;
import com.galdelia.android.referrer.HuaweiReferrerFetcher;
import com.galdelia.android.referrer.PlayReferrerFetcher;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Finds the install referrer (kept in the store once known) and adds it to the payload.
 */
public class AttributionFetcher implements ParamsListener {
    private static final String REFERRER_KEY = "galdeliaInstallReferrerKey";
    /**
     * Counted per service, so a device where both services start and neither answers blocks for
     * about 10 s.
     */
    private static final long WAIT_SECONDS = 5;

    private final Context context;
    private final KeyValueStore store;
    private volatile String referrer;

    public AttributionFetcher(Context context, KeyValueStore store) {
        this.context = context;
        this.store = store;
    }

    /**
     * Blocks until the referrer is known or the services had a few seconds each: the stored one,
     * else Google Play's, else Huawei's.
     */
    public void fetchAttribution() {
        String found = store.getString(REFERRER_KEY, null);
        try {
            if (found == null) {
                ReferrerWait play = new ReferrerWait();
                // fetch returns whether the service started. When it didn't, await returns null at
                // once without waiting.
                found = play.await(new PlayReferrerFetcher(context).fetch(play));
            }
            if (found == null) {
                ReferrerWait huawei = new ReferrerWait();
                found = huawei.await(new HuaweiReferrerFetcher(context).fetch(huawei));
            }
        } catch (InterruptedException e) {
            Log.d("GaldeliaStartup", "Interrupted while fetching the install referrer");
        }
        if (found != null) {
            // Once stored, later starts skip both services, so a different referrer reported later
            // is never sent.
            store.put(REFERRER_KEY, found);
        }
        // Also assigned when nothing was found, leaving addParams with nothing to add.
        referrer = found;
    }

    @Override
    public void addParams(Map<String, String> params) {
        if (referrer != null) {
            params.put("referrer", referrer);
        }
    }

    /**
     * A fresh instance per service keeps a late Play answer from releasing the Huawei wait.
     */
    private static class ReferrerWait implements PlayReferrerFetcher.PlayReferrerCallback,
            HuaweiReferrerFetcher.HuaweiReferrerCallback {
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile String referrer;

        @Override
        public void onFailure() {
            // A failure ends the wait early, with referrer still null.
            done.countDown();
        }

        @Override
        public void onReferrerReceived(String installReferrer, long clickTimestamp, long installBeginTimestamp) {
            // Only the referrer string is kept. The two timestamps are dropped.
            referrer = installReferrer;
            done.countDown();
        }

        /**
         * Waits only for a fetch that started.
         */
        String await(boolean started) throws InterruptedException {
            if (started) {
                // After a timeout the result is whatever the field holds, null unless an answer
                // came. An answer that comes later lands in an object that is no longer read.
                done.await(WAIT_SECONDS, TimeUnit.SECONDS);
            }
            return referrer;
        }
    }
}
