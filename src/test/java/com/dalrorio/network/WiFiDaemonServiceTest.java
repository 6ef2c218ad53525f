package com.dalrorio.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.dalrorio.camera.CameraClient;
import com.dalrorio.device.DeviceModelTest;
import com.dalrorio.drone.DroneStandIn;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WiFiDaemonServiceTest {
    private final DroneStandIn drone = new DroneStandIn();
    private ServiceController<WiFiDaemonService> service;

    @Before
    public void setUp() throws Exception {
        CameraClient.cameraIp = "127.0.0.1";
        drone.start();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        drone.stop();
    }

    private boolean broadcastWithin(String action, long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (action.equals(intent.getAction())) {
                    return true;
                }
            }
            Thread.sleep(10);
        }
        return false;
    }

    @Test
    public void probesTheDroneThenReportsTheLinkAndItsLoss() throws Exception {
        // The phone joins the AirDuo network before the service is created.
        DeviceModelTest.joinWifi("AirDuo_1234");
        service = Robolectric.buildService(WiFiDaemonService.class).create();
        DaemonBinder binder = (DaemonBinder) service.get().onBind(new Intent());

        assertTrue(broadcastWithin("com.dalrorio.broadcast.connection_established", 8000));
        assertTrue(binder.isConnected());
        assertTrue(drone.awaitMessage("PROBE", 100));

        drone.setSilent(true);
        Thread.sleep(400);
        assertTrue(broadcastWithin("com.dalrorio.broadcast.connection_lost", 8000));
        assertFalse(binder.isConnected());
    }
}
