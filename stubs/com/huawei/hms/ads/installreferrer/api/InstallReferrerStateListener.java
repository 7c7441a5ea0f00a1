// Stand-in for Huawei's HMS ads install referrer listener (see InstallReferrerClient). Not the real SDK.
package com.huawei.hms.ads.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    /**
     * This stub's client never calls this.
     */
    void onInstallReferrerServiceDisconnected();
}
