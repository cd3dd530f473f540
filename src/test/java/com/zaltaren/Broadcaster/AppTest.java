package com.zaltaren.Broadcaster;

import com.zaltaren.Broadcaster.api.ApiEndpoint;
import com.zaltaren.Broadcaster.config.AppConfig;
import com.zaltaren.Broadcaster.models.LiveSource;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.backend.Backend;
import standin.host.Host;

/**
 * Runs the app as the start command does: a fresh process on the device stand-in, with the
 * stand-in backend serving its data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public abstract class AppTest {
    protected Backend backend;
    protected Host host;

    @Before
    public void startDevice() throws Exception {
        Host.prepareDevice();
        // the app's statics outlive a Robolectric test: start each one as a new process would
        AppConfig.LIVE_SOURCE = new LiveSource();
        AppConfig.API_ENDPOINT = new ApiEndpoint();
        AppConfig.cameraActivity = null;
        AppConfig.setEnvironment(AppConfig.ENVIRONMENT.PRODUCTION);
        ZaltarenBroadcasterApp.setIsTablet(false);
        backend = Backend.start(Paths.get("stubs/run/data/backend.json"), Paths.get("target/tls/server.p12"));
        host = new Host(System.out);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Waits up to 10 s for the condition, as a person looking at the screen would. */
    protected void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) host.waitSeconds(0.1);
    }
}
