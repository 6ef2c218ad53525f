package com.dalrorio.drone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import com.dalrorio.camera.CameraClient;
import com.dalrorio.device.DeviceModelTest;
import com.dalrorio.network.WiFiDaemonService;
import java.time.Duration;
import java.util.concurrent.Callable;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The drone beside the app, as a test needs it: both stand-ins on loopback, the app's settings
 * pointing at them, the phone joined to the drone's Wi-Fi, and the app's own daemon service bound
 * when a screen binds it.
 */
public class DroneRule extends ExternalResource {
    public final DroneStandIn drone = new DroneStandIn();
    public CameraStandIn camera;
    private final TemporaryFolder folder = new TemporaryFolder();
    private ServiceController<WiFiDaemonService> service;

    @Override
    protected void before() throws Throwable {
        folder.create();
        camera = new CameraStandIn(folder.getRoot());
        camera.start();
        pointAt(camera);
        drone.start();
        DeviceModelTest.joinWifi("AirDuo_1234");
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(WiFiDaemonService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WiFiDaemonService.class), service.get().onBind(new Intent()));
    }

    /** Points the app's camera settings at the camera stand-in. */
    public static void pointAt(CameraStandIn camera) {
        CameraClient.cameraIp = "127.0.0.1";
        CameraClient.cameraHttpUrl = "http://127.0.0.1:" + camera.cmdPort;
        CameraClient.photoUrl = "http://127.0.0.1:" + camera.httpPort + "/DCIM/PHOTO/";
        CameraClient.movieUrl = "http://127.0.0.1:" + camera.httpPort + "/DCIM/MOVIE/";
        CameraClient.ftpPort = camera.ftpPort;
    }

    @Override
    protected void after() {
        service.destroy();
        drone.stop();
        camera.stop();
        folder.delete();
        // The link closes on its own thread within one 300 ms receive. The test ends after that, so
        // Robolectric's reset of the loopers can't drop the closing turn and leave the link stuck.
        for (int i = 0; i < 200 && linkThreads() > 0; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /** How many receive threads of the drone link are alive. */
    public static int linkThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("UDPClient")) count++;
        }
        return count;
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds; the stand-ins answer in real time. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 800 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }
}
