package com.galdelia.android.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OaidRequesterTest {
    @Test
    public void huaweiIdWinsThenMsaThenNone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AdvertisingIdClient.playDevice("huawei-id", false);
        MdidSdkHelper.playDevice("msa-id");
        assertEquals("huawei-id", new OaidRequester(app).getOaid());

        AdvertisingIdClient.playDevice(null, false);
        assertEquals("msa-id", new OaidRequester(app).getOaid());

        MdidSdkHelper.playDevice(null);
        assertNull(new OaidRequester(app).getOaid());
    }
}
