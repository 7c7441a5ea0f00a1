// Stand-in for Huawei's HMS ads install referrer client, which no registry here serves: the device's
// referrer is whatever its player (a test, the example) set. Not the real SDK.
package com.huawei.hms.ads.installreferrer.api;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

public class InstallReferrerClient {
    private static final int OK = 0;
    private static final int FEATURE_NOT_SUPPORTED = 2;

    private static ReferrerDetails deviceReferrer;
    private static final Deque<Integer> answers = new ArrayDeque<>();
    /** Plays an SDK whose builder inherits setTest instead of declaring it. */
    public static boolean inheritedSetTest;

    /**
     * Plays the device: the referrer it holds (null: the service is not there) and the setup answers
     * it gives first; after those it answers OK with a referrer, else FEATURE_NOT_SUPPORTED.
     */
    public static synchronized void playDevice(ReferrerDetails referrer, Integer... firstAnswers) {
        deviceReferrer = referrer;
        answers.clear();
        answers.addAll(Arrays.asList(firstAnswers));
        inheritedSetTest = false;
    }

    public static Builder newBuilder(Context context) {
        return inheritedSetTest ? new Builder() { } : new Builder();
    }

    public static class Builder {
        public Builder setTest(boolean test) {
            return this;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    /** Answers at once, on the caller's thread. */
    public void startConnection(InstallReferrerStateListener listener) {
        int answer;
        synchronized (InstallReferrerClient.class) {
            Integer first = answers.poll();
            answer = first != null ? first : deviceReferrer != null ? OK : FEATURE_NOT_SUPPORTED;
        }
        listener.onInstallReferrerSetupFinished(answer);
    }

    public synchronized ReferrerDetails getInstallReferrer() {
        return deviceReferrer;
    }

    /**
     * Does nothing in this stub; the real client unbinds from the referrer service here.
     */
    public void endConnection() {
    }
}
