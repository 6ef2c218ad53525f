package com.melnovio.airduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.dalrorio.drone.DroneRule;
import com.melnovio.aeeduo.R;
import com.melnovio.settings.AppSettings;
import com.tclib.TcLink;
import java.time.Duration;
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
    private ActivityController<AutoFlyActivity> controller;
    private final AppSettings config = AppSettings.getInstance(RuntimeEnvironment.getApplication());

    /** Opens Auto fly as the Devices tab does. */
    private AutoFlyActivity open() throws Exception {
        controller = FlightScreensTest.start(AutoFlyActivity.class, 0);
        return controller.get();
    }

    @After
    public void tearDown() throws InterruptedException {
        FlightScreensTest.close(controller);
    }

    private void awaitRequests(final String request, final int count) throws Exception {
        DroneRule.await(() -> rule.camera.requests.stream().filter(request::equals).count() >= count);
    }

    /** Flies in status mode 2 (hovering) with a face in the middle of the picture, and waits for landing. */
    private void flyWithAFace(AutoFlyActivity screen) throws Exception {
        rule.drone.setFlight(1);
        rule.drone.send("20 flight=1 mode=2 battery=87 batt_cap=87");
        final ViewGroup video = screen.findViewById(R.id.video_view);
        DroneRule.await(() -> video.getChildAt(0) instanceof TcLink);
        ((TcLink) video.getChildAt(0)).reportFace(new Rect(280, 200, 360, 280), Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
    }

    /** Runs the main looper in real time until the landing command reaches the drone. */
    private boolean landed(long ms) throws Exception {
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
        awaitRequests("1 " + config.getContinuousShot(), 1);
        DroneRule.await(() -> video.isClickable() && screen.cameraAllowed);

        // the camera in video mode, as another screen leaves it
        screen.applyPendingMode(1);
        DroneRule.await(() -> screen.currentMode == 1);
        video.performClick();
        DroneRule.await(() -> screen.recording);
        video.performClick();
        DroneRule.await(() -> !screen.recording);
        awaitRequests("4", 1);
    }

    @Test
    public void autoMissionTakesTheBurstThenLands() throws Exception {
        AutoFlyActivity screen = open();
        flyWithAFace(screen);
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
        assertTrue(landed(14000));
        assertTrue(rule.camera.requests.contains("4"));
    }
}
