/*
 * Looks up an OAID by probing, through reflection, for two optional vendor SDK classes. The Huawei
 * identifier client is tried first, and the MSA helper only when that leaves the id null. All
 * lookups run inside the constructor, so getOaid just returns what they stored, or null when the
 * context is null or neither SDK is present.
 */
package com.galdelia.android.support;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public class OaidRequester {

    private String oaid;
    /**
     * Records which SDK classes were found; msaAvailable stays false when the Huawei path already
     * yielded a non-null id.
     */
    Boolean huaweiAvailable = false;
    Boolean msaAvailable = false;

    public OaidRequester(Context context) throws Exception {
        if (context == null) {
            Log.e("OaidRequester", "invalid input param");
            return;
        }
        loadOaid(context);
    }

    private void loadOaid(Context context) throws Exception {
        //huawei section
        huaweiAvailable = Reflector.forName("com.huawei.hms.ads.identifier.AdvertisingIdClient") != null;
        if (huaweiAvailable) {
            if (TextUtils.isEmpty(oaid)) {
                loadHuaweiOaid(context);
            }
        }
        Log.d("OaidRequester", "HUAWEI AdId: " + this.oaid);
        if (this.oaid == null) {
            loadMsaOaid(context);
        }
    }

    private void loadMsaOaid(Context context) throws InterruptedException {
        msaAvailable = Reflector.forName("com.bun.miitmdid.core.MdidSdkHelper") != null;
        if (msaAvailable) {
            MsaOaidFetcher msaFetcher = new MsaOaidFetcher(context);
            // The constructing thread can block here, bounded by the 3000 limit passed to
            // awaitOaid.
            this.oaid = msaFetcher.awaitOaid(3000);
        }
        Log.d("OaidRequester", "MSA OAID: " + this.oaid);
    }

    private void loadHuaweiOaid(Context context) throws Exception {
        Object adIdInfo = HuaweiAdIdHelper.requestAdIdInfo(context, 3);
        if (adIdInfo == null) {
            Log.d("OaidRequester", "Huawei AdId request failed");
            return;
        }
        this.oaid = HuaweiAdIdHelper.extractAdId(adIdInfo);
        HuaweiAdIdHelper.isLimitAdTrackingEnabled(adIdInfo).booleanValue();
    }

    public String getOaid() {
        return oaid;
    }
}
