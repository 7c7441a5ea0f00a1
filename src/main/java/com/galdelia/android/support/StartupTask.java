package com.galdelia.android.support;

import android.content.Context;
import android.util.Log;

import com.galdelia.android.attribution.AdIdProvider;
import com.galdelia.android.attribution.AttributionFetcher;
import com.galdelia.android.prefs.KeyValueStore;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Gathers two startup results in parallel, an attribution fetch and an advertising id load, then
 * marks itself finished and hands both to an optional listener. startRetrieval makes its calling
 * thread wait until both worker threads are joined. The finished flag lets other code poll for
 * completion instead of relying on the listener.
 */
public class StartupTask {

    /**
     * Carries the ad id out of the worker thread, since the anonymous thread cannot assign a local
     * variable; join makes the stored value visible to the caller.
     */
    private class AdIdHolder {
        private AdIdProvider adId;

        public AdIdProvider getAdId() {
            return adId;
        }

        public void setAdId(AdIdProvider adId) {
            this.adId = adId;
        }
    }

    private final Context context;
    private final AtomicBoolean finished = new AtomicBoolean(false);
    private final AttributionFetcher attributionFetcher;

    public StartupTask(Context context, KeyValueStore prefs) {
        this.context = context;
        this.attributionFetcher = new AttributionFetcher(context, prefs);

    }

    public AtomicBoolean getFinished() {
        return finished;
    }

    public void startRetrieval() {
        final AdIdHolder adIdHolder = new AdIdHolder();
        Thread attributionRetrieval = new Thread() {
            @Override
            public void run() {
                Log.d("GaldeliaStartup", "Starting attribution retrieval");
                attributionFetcher.fetchAttribution();
                Log.d("GaldeliaStartup", "Completed attribution retrieval");
            }
        };
        Thread adIdThread = new Thread() {
            @Override
            public void run() {
                Log.d("GaldeliaStartup", "Starting advertising id retrieval");
                try {
                    // If loading throws, adId stays null and the listener receives null.
                    adIdHolder.setAdId(AdIdProvider.load(context));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d("GaldeliaStartup", "Completed advertising id retrieval");
            }
        };


        // Both retrievals run in parallel; wait for both before notifying the listener
        try {
            adIdThread.start();
            attributionRetrieval.start();
            // If the wait is interrupted, the flag is still set and the listener still called,
            // possibly before both threads have ended.
            adIdThread.join();
            attributionRetrieval.join();
        } catch (Exception e) {
            Log.d("GaldeliaStartup", "Error on retrieving ad id + referral " + e.getLocalizedMessage());
        }
        Log.d("GaldeliaStartup", "Set complete");
        finished.set(true);
        // Read once into a local so a concurrent reassignment of the public field cannot change it
        // between the null check and the call. A listener set after this point is never notified.
        Listener startupListener = listener;
        if (startupListener != null) {
            startupListener.onComplete(attributionFetcher, adIdHolder.getAdId());
        }
    }


    public Listener listener;

    public interface Listener {
        void onComplete(AttributionFetcher attributionFetcher, AdIdProvider adId);
    }
}
