/*
 * Exercises AutoFlyActivity against DroneRule's drone and camera. It covers taps on the video view
 * for photos and recording, the automatic mission that reacts to a face and then shoots and lands,
 * face tracking, the altitude alarm, the throw hold, the camera switch and the cleanup on close.
 * Each test opens the screen through FlightScreensTest.start, and tearDown closes it through
 * FlightScreensTest.close, so the waits in those helpers apply here as well. Progress is read from
 * the messages the drone receives and the request strings the camera logs, polled with
 * DroneRule.await or by running the main looper in real time.
 */
package com.melnovio.airduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.dalrorio.drone.DroneRule;
import com.melnovio.aeeduo.R;
import com.melnovio.settings.AppSettings;
import com.melnovio.widget.EventBar;
import com.tclib.TcLink;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AutoFlyTest {
    @Rule
    public DroneRule rule = new DroneRule();
    /**
     * Set back to null by a test that closes the screen itself, so tearDown does not close it a
     * second time.
     */
    private ActivityController<AutoFlyActivity> controller;
    /**
     * The shared settings instance is read, so the expected photo request carries whatever shot
     * count is stored.
     */
    private final AppSettings config = AppSettings.getInstance(RuntimeEnvironment.getApplication());

    /** Opens Auto fly as the Devices tab does. */
    private AutoFlyActivity open() throws Exception {
        // Passes 0 as single_hand_mode, which start puts into the intent.
        controller = FlightScreensTest.start(AutoFlyActivity.class, 0);
        return controller.get();
    }

    @After
    public void tearDown() throws InterruptedException {
        if (controller != null) {
            FlightScreensTest.close(controller);
        }
    }

    private void awaitRequests(final String request, final int count) throws Exception {
        // Counts exact matches, so a test can wait for a second identical request, for example a
        // mission burst after the one a tap sent.
        DroneRule.await(() -> rule.camera.requests.stream().filter(request::equals).count() >= count);
    }

    /** Flies in status mode 2 (hovering) with a face in the middle of the picture, and waits for landing. */
    private void flyWithAFace(AutoFlyActivity screen) throws Exception {
        // setFlight(1) and a status message with mode 2 put the screen into hovering. The face box
        // from 280,200 to 360,280 is centred at 320,240, which is the middle of the 640x480 frame.
        rule.drone.setFlight(1);
        rule.drone.send("20 flight=1 mode=2 battery=87 batt_cap=87");
        final ViewGroup video = screen.findViewById(R.id.video_view);
        DroneRule.await(() -> video.getChildAt(0) instanceof TcLink);
        ((TcLink) video.getChildAt(0)).reportFace(new Rect(280, 200, 360, 280), Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
    }

    /** Runs the main looper in real time until the landing command reaches the drone. */
    private boolean landed(long ms) throws Exception {
        // Each pass advances the looper 10 ms and sleeps 10 ms, so looper time keeps pace with
        // wall time; the message check uses a zero wait.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (rule.drone.awaitMessage("FILL 3 0 0 0 0 0 0 0 0 4 ", 0)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void photoAndRecordingByTappingTheView() throws Exception {
        final AutoFlyActivity screen = open();
        final View video = screen.findViewById(R.id.video_view);
        video.performClick();
        // A tap in photo mode sends request 1 with the stored shot count.
        awaitRequests("1 " + config.getContinuousShot(), 1);
        // The next tap waits until the view is clickable again and the camera is allowed.
        DroneRule.await(() -> video.isClickable() && screen.cameraAllowed);

        // the camera in video mode, as another screen leaves it
        screen.applyPendingMode(1);
        DroneRule.await(() -> screen.currentMode == 1);
        video.performClick();
        DroneRule.await(() -> screen.recording);
        assertTrue(video.isClickable());
        video.performClick();
        DroneRule.await(() -> !screen.recording);
        awaitRequests("4", 1);

        // the card runs low (a start, as the remote shutter asks, is refused), then has room again:
        // the view and the toggle record once more
        screen.onCommandResult(9, 100, 50L);
        screen.checkStorage();
        assertTrue(screen.findViewById(R.id.recordimg).getVisibility() != View.VISIBLE);
        screen.onCommandResult(9, 100, 5000L);
        assertTrue(screen.findViewById(R.id.camcorder_toggle).isEnabled());
        video.performClick();
        DroneRule.await(() -> screen.recording);
    }

    @Test
    public void autoMissionTakesTheBurstThenLands() throws Exception {
        AutoFlyActivity screen = open();
        flyWithAFace(screen);
        // The mission sends 28 10,2 and a second photo request, then lands within 2 s.
        awaitRequests("28 10,2", 1);
        awaitRequests("1 " + config.getContinuousShot(), 2);
        assertTrue(landed(2000));
    }

    @Test
    public void autoMissionInVideoModeRecordsThenLands() throws Exception {
        AutoFlyActivity screen = open();
        screen.findViewById(R.id.switch1).performClick();
        assertEquals(1, config.getCameraMode());
        assertEquals(View.GONE, screen.findViewById(R.id.photonum).getVisibility());
        flyWithAFace(screen);
        awaitRequests("3", 1);
        // In video mode the mission starts recording with 3; the 12 s clip is why up to 14 s is
        // allowed for landing, and stop request 4 must also have been sent.
        assertTrue(landed(14000));
        assertTrue(rule.camera.requests.contains("4"));
    }

    @Test
    public void autoMissionRecordsItsWholeClipWhenTheFaceComesLate() throws Exception {
        AutoFlyActivity screen = open();
        screen.findViewById(R.id.switch1).performClick();
        rule.drone.setFlight(1);
        rule.drone.send("20 flight=1 mode=2 battery=87 batt_cap=87");
        // Hovering for 6 s with no face reported must not lead to a landing.
        assertTrue(!landed(6000));
        flyWithAFace(screen);
        awaitRequests("3", 1);
        // 15 s of hovering pass while the 12 s clip still runs
        assertTrue(!landed(10000));
        // No stop request yet, because the late-started clip is still running.
        assertTrue(!rule.camera.requests.contains("4"));
    }

    /** Tracking without the mission (status mode 0): a face in the middle holds the height, a face low in the picture brings the drone down. */
    @Test
    public void faceTrackingHoldsACentredFaceAndDescendsToALowOne() throws Exception {
        final AutoFlyActivity screen = open();
        rule.drone.setFlight(1);
        rule.drone.send("20 flight=1 mode=0 battery=87 batt_cap=87");
        // Tracking is driven only once the screen has read the status and sees the motors on.
        DroneRule.await(() -> screen.motorState == screen.motorOn && screen.statusLoaded);
        TcLink preview = (TcLink) ((ViewGroup) screen.findViewById(R.id.video_view)).getChildAt(0);
        // Both face boxes are built from the preview's real size: a 40-pixel box at the centre,
        // then one touching the bottom edge.
        int w = preview.getWidth(), h = preview.getHeight();
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        preview.reportFace(new Rect(w / 2 - 20, h / 2 - 20, w / 2 + 20, h / 2 + 20), frame);
        screen.trackFace();
        // A centred face gives vertical state 2; a low face gives state 3, and after it a negative
        // throttle reaches the drone.
        assertEquals(2, screen.overlayView.getVerticalState());
        preview.reportFace(new Rect(w / 2 - 20, h - 40, w / 2 + 20, h), frame);
        screen.trackFace();
        assertEquals(3, screen.overlayView.getVerticalState());
        DroneRule.await(() -> rule.drone.lastSticks()[3] < 0);
    }

    /** The drone keeps reporting its altitude alarm (status bit 22): the screen keeps showing it. */
    @Test
    public void theAltitudeAlarmStaysWhileTheDroneReportsIt() throws Exception {
        final AutoFlyActivity screen = open();
        final EventBar bar = screen.findViewById(R.id.event_bar);
        final String alarm = screen.getString(R.string.rc_elevation_too_high);
        // 1 << 22 is 4194304, the sensor field with only bit 22 set.
        rule.drone.send("20 flight=0 battery=87 batt_cap=87 sensor=" + (1 << 22));
        DroneRule.await(() -> bar.getEvents().toString().contains(alarm));
        // The alarm is first let stand for 1.5 s of real time and a looper run; then a status with
        // the bit cleared is sent and the list is checked right away.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        rule.drone.send("20 flight=0 battery=87 batt_cap=87 sensor=0");
        assertTrue(bar.getEvents().toString().contains(alarm));
    }

    @Test
    public void aCancelledThrowStaysDownAndTheCameraSwitchLeavesTheScreenRunning() throws Exception {
        AutoFlyActivity screen = open();
        View hold = screen.findViewById(R.id.btn_throw);
        // A down followed by a cancel on the same event ends the hold without a release; after 2.6
        // s of looper time, throw command 13 must not have been sent.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        hold.dispatchTouchEvent(touch);
        touch.setAction(MotionEvent.ACTION_CANCEL);
        hold.dispatchTouchEvent(touch);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertTrue(!rule.drone.awaitMessage("FILL 3 0 0 0 0 0 0 0 0 13 ", 500));

        final ViewGroup video = screen.findViewById(R.id.video_view);
        long start = System.currentTimeMillis();
        screen.findViewById(R.id.btncamswitch).performClick();
        // The click must return within 1 s, so the switch does not hold the main thread; request
        // 44 1 and the new preview arrive afterwards.
        assertTrue(System.currentTimeMillis() - start < 1000);
        DroneRule.await(() -> rule.camera.requests.contains("44 1") && video.getChildAt(0) instanceof TcLink);
    }

    @Test
    public void closingTheScreenEndsItsFlightTimer() throws Exception {
        AutoFlyActivity screen = open();
        // activityTimer is private, so it is read by reflection before the screen closes.
        Field field = AutoFlyActivity.class.getDeclaredField("activityTimer");
        field.setAccessible(true);
        Timer timer = (Timer) field.get(screen);
        FlightScreensTest.close(controller);
        controller = null;
        // Reaching fail() would mean the timer still accepted work after the screen closed.
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            fail();
        } catch (IllegalStateException cancelled) {
            // a cancelled timer takes no task
        }
    }
}
