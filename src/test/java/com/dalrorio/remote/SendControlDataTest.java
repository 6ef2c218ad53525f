package com.dalrorio.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalrorio.camera.CameraClient;
import com.dalrorio.drone.DroneStandIn;
import com.dalrorio.network.AEElink;
import com.dalrorio.network.Telemetry;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendControlDataTest {
    private final DroneStandIn drone = new DroneStandIn();
    /**
     * Opened once by the listener; the first test waits on it for up to five seconds.
     */
    private final CountDownLatch flying = new CountDownLatch(1);
    private Telemetry telemetry;

    private final Telemetry.TelemetryListener listener = new Telemetry.TelemetryListener() {
        @Override
        public void onTelemetryEvent(int id) {
            // telemetry is assigned in setUp before any test adds this listener, so it is set by
            // the time an event arrives.
            if (id == Telemetry.MSG_FLIGHT_STATUS && telemetry.getFlightStatus().flight == 2) {
                flying.countDown();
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
    public void commandsChangeTheFlightStatusThatComesBack() throws Exception {
        telemetry.addTelemetryCallback(listener);
        telemetry.start();
        SendControlData control = ControlDataFactory.getControlData(1);
        control.initialize("app=AirDuo");
        assertTrue(drone.awaitMessage("INIT rc=elan", 5000));

        // Command 3 goes out as a FILL 3 message, and the drone then reports flight 2, which the
        // listener picks up from telemetry.
        control.sendCommand(3);
        assertTrue(drone.awaitMessage("FILL 3 ", 5000));
        assertEquals(2, drone.getFlight());
        assertTrue(flying.await(5, TimeUnit.SECONDS));

        // Stick values travel as a FILL 0 message and arrive in the order given, with the negative
        // value kept.
        control.sendStickData(100, 200, -300, 400);
        assertTrue(drone.awaitMessage("FILL 0 ", 5000));
        assertArrayEquals(new int[] {100, 200, -300, 400}, drone.lastSticks());
    }

    @Test
    public void elinkSendsFindMyDroneAndAeelinkHeartbeatAndCalibration() throws Exception {
        // This test never starts telemetry; each call still reaches the drone as its own text
        // message: mode 32, heartbeat 5 and calibration 20.
        SendControlData elink = ControlDataFactory.getControlData(3);
        elink.initialize("x");
        assertTrue(elink.setControlMode(32) > 0);
        assertTrue(drone.awaitMessage("MODE 32", 5000));

        AEElink.getInstance().GetHeartMsg(5);
        assertTrue(drone.awaitMessage("HEARTBEAT 5", 5000));
        AEElink.getInstance().SetCalibationRequest(20);
        assertTrue(drone.awaitMessage("CALIB 20", 5000));
    }

    @Test
    public void factoryTypes() {
        // Type 1 gives the same object on each call, types 2 and 3 give their own classes, and
        // type 7 throws IllegalArgumentException.
        assertSame(ControlDataFactory.getControlData(1), ControlDataFactory.getControlData(1));
        assertTrue(ControlDataFactory.getControlData(2) instanceof NullControlData);
        assertTrue(ControlDataFactory.getControlData(3) instanceof ElinkControlData);
        assertThrows(IllegalArgumentException.class, new ThrowingRunnable() {
            @Override
            public void run() {
                ControlDataFactory.getControlData(7);
            }
        });
    }
}
