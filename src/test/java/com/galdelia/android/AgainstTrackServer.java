package com.galdelia.android;

import android.app.Application;

import com.galdelia.android.support.StartupTask;
import com.galdelia.stubs.TrackServer;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs a test class against the tracking server stand-in, each test with a fresh SDK.
 */
public abstract class AgainstTrackServer {
    protected static TrackServer server;
    protected Application app;
    private String session;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves the whole class, and setUp clears its log before each test.
        server = TrackServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Clears the static instance and flags, so each test builds a fresh SDK.
        SdkState.reset();
        server.requests().clear();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The SDK as an app gets it, once its startup has read the device; what it sends is this test's.
     */
    protected GaldeliaSdk sdk() throws InterruptedException {
        GaldeliaSdk sdk = GaldeliaSdk.getInstance(app, "test-key");
        session = (String) SdkState.get(sdk, "sessionId");
        StartupTask startup = (StartupTask) SdkState.get(sdk, "startup");
        // Waits until startup has read the device, so its referrer and ids are in place before the
        // test acts.
        SdkState.await(() -> startup.getFinished().get());
        return sdk;
    }

    protected GaldeliaSdk connected(String gdpr) throws Exception {
        GaldeliaSdk sdk = sdk();
        sdk.connect(null, gdpr);
        // connect returns before the server answers, so the test waits for the connected flag.
        SdkState.await(SdkState::connected);
        return sdk;
    }

    /** What this test's SDK sent to the path, oldest first. */
    protected List<Map<String, String>> sent(String path) {
        // Filtering on session_id leaves out requests from earlier tests' SDKs that are still in
        // flight.
        return server.requests().stream().filter(r -> r.path.equals(path) && session.equals(r.fields.get("session_id")))
                .map(r -> r.fields).collect(Collectors.toList());
    }

    protected List<Map<String, String>> awaitSent(String path, int count) throws Exception {
        SdkState.await(() -> sent(path).size() >= count);
        return sent(path);
    }
}
