package com.dalrorio.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrorio.camera.CameraClient;
import com.dalrorio.drone.DroneRule;
import com.dalrorio.drone.DroneStandIn;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    private final DroneStandIn drone = new DroneStandIn();
    private final CountDownLatch status = new CountDownLatch(1);
    private final CountDownLatch rssi = new CountDownLatch(1);
    private final CountDownLatch version = new CountDownLatch(1);
    private Telemetry telemetry;

    private final Telemetry.TelemetryListener listener = new Telemetry.TelemetryListener() {
        @Override
        public void onTelemetryEvent(int id) {
            if (id == Telemetry.MSG_FLIGHT_STATUS) {
                status.countDown();
            } else if (id == Telemetry.MSG_WIFI_RSSI) {
                rssi.countDown();
            } else if (id == Telemetry.MSG_VERSION_RSP && "2.0.1".equals(telemetry.getVersion())) {
                version.countDown();
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        CameraClient.cameraIp = "127.0.0.1";
        drone.start();
        telemetry = Telemetry.createInstance();
    }

    @After
    public void tearDown() throws Exception {
        telemetry.removeTelemetryCallback(listener);
        telemetry.destroy();
        drone.stop();
        // the receive loop sees destroy() within one 300 ms receive and closes the link
        Thread.sleep(500);
    }

    @Test
    public void probeAnswerDeliversStatusAndGettersReturnIt() throws Exception {
        telemetry.addTelemetryCallback(listener);
        telemetry.start();
        // probe must return a positive value.
        assertTrue(telemetry.probe() > 0);
        assertTrue(status.await(5, TimeUnit.SECONDS));
        assertTrue(rssi.await(5, TimeUnit.SECONDS));
        assertEquals(87, telemetry.getFlightStatus().battery);
        assertEquals(0, telemetry.getFlightStatus().flight);
        assertEquals(-45, telemetry.getRSSI());

        drone.send("24 mVersionString=2.0.1");
        assertTrue(version.await(5, TimeUnit.SECONDS));
        assertEquals("2.0.1", telemetry.getVersion());
    }

    /** A screen that closes and the next one that opens at once share one receive loop. */
    @Test
    public void aStartRightAfterDestroyKeepsOneLoopAndAnRssiAfterItEndsIsKept() throws Exception {
        // The baseline counts link threads left by earlier tests.
        int before = DroneRule.linkThreads();
        telemetry.start();
        telemetry.destroy();
        telemetry.start();
        // After start, destroy and start, 700 ms is two 300 ms receives with room to spare.
        // Exactly one more receive thread must remain.
        Thread.sleep(700);
        assertEquals(before + 1, DroneRule.linkThreads());
        telemetry.destroy();
        Thread.sleep(500);
        assertEquals(before, DroneRule.linkThreads());
        // After the loop has ended, an RSSI passed in from outside is still stored and returned.
        telemetry.notifyRSSIExternal(-60);
        assertEquals(-60, telemetry.getRSSI());
    }
}
