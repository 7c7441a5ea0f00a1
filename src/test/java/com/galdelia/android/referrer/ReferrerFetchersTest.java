package com.galdelia.android.referrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galdelia.stubs.PlayStore;
import com.huawei.hms.ads.installreferrer.api.InstallReferrerClient;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReferrerFetchersTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();

    /** Records each answer: "failure", or the referrer with its click and install-begin times. */
    private class Recorder implements PlayReferrerFetcher.PlayReferrerCallback,
            HuaweiReferrerFetcher.HuaweiReferrerCallback {
        @Override
        public void onFailure() {
            answers.add("failure");
        }

        @Override
        public void onReferrerReceived(String installReferrer, long clickTimestamp, long installBeginTimestamp) {
            answers.add(installReferrer + " click=" + clickTimestamp + " begin=" + installBeginTimestamp);
        }
    }

    @Before
    public void setUp() {
        InstallReferrerClient.playDevice(null);
    }

    @Test
    public void playReferrerComesFromThePlayStoreAndFailsWithout() {
        assertTrue(new PlayReferrerFetcher(app).fetch(new Recorder()));
        PlayStore.install(RuntimeEnvironment.getApplication(), "utm_source=play", 11, 22);
        assertTrue(new PlayReferrerFetcher(app).fetch(new Recorder()));
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("failure", "utm_source=play click=11 begin=22"), answers);
    }

    @Test
    public void huaweiReferrerComesFromItsServiceAndFailsOnAnErrorAnswer() {
        InstallReferrerClient.playDevice(new com.huawei.hms.ads.installreferrer.api.ReferrerDetails("utm_source=hw", 11, 22));
        assertTrue(new HuaweiReferrerFetcher(app).fetch(new Recorder()));
        InstallReferrerClient.playDevice(null, 3);
        assertTrue(new HuaweiReferrerFetcher(app).fetch(new Recorder()));

        assertEquals(List.of("utm_source=hw click=11 begin=22", "failure"), answers);
    }

    @Test
    public void aDisconnectedAnswerRetriesAndTheLaterReferrerIsDeliveredOnce() {
        InstallReferrerClient.playDevice(new com.huawei.hms.ads.installreferrer.api.ReferrerDetails("utm_source=hw", 1, 2), -1);
        new HuaweiReferrerFetcher(app).fetch(new Recorder());

        assertEquals(List.of("utm_source=hw click=1 begin=2"), answers);
    }

    @Test
    public void aHuaweiBuilderWithoutItsOwnSetTestMakesNoClient() {
        InstallReferrerClient.playDevice(new com.huawei.hms.ads.installreferrer.api.ReferrerDetails("utm_source=hw", 1, 2));
        InstallReferrerClient.inheritedSetTest = true;

        assertFalse(new HuaweiReferrerFetcher(app).fetch(new Recorder()));
        assertTrue(answers.isEmpty());
    }

    @Test
    public void withoutTheClientLibrariesFetchReturnsFalse() throws Exception {
        // The fetchers, loaded again from target/classes where neither client library can be seen:
        // an app that bundles neither.
        ClassLoader sandbox = getClass().getClassLoader();
        ClassLoader withoutLibraries = new ClassLoader(null) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("com.galdelia.") || name.startsWith("com.android.installreferrer.")
                        || name.startsWith("com.huawei.")) {
                    throw new ClassNotFoundException(name);
                }
                return sandbox.loadClass(name);
            }
        };
        try (URLClassLoader loader = new URLClassLoader(new URL[]{new File("target/classes").toURI().toURL()},
                withoutLibraries)) {
            for (String fetcher : new String[]{"PlayReferrerFetcher", "HuaweiReferrerFetcher"}) {
                Class<?> fetcherClass = loader.loadClass("com.galdelia.android.referrer." + fetcher);
                Class<?> callback = fetcherClass.getDeclaredClasses()[0];
                Object instance = fetcherClass.getConstructor(Context.class).newInstance(app);
                Object recorder = Proxy.newProxyInstance(loader, new Class<?>[]{callback}, (proxy, method, args) -> null);

                assertEquals(false, fetcherClass.getMethod("fetch", callback).invoke(instance, recorder));
            }
        }
    }
}
