/*
 * Drives the flight-control screens (DualHandsRCActivity, SingleHandRCActivity and
 * AutoFlyActivity, all FlyActivity subclasses) under Robolectric against DroneRule's drone and
 * camera. It checks that touches, clicks and sensor events become stick values and commands at the
 * drone and requests at the camera, and that drone status messages change icons, alerts and screen
 * state. start and close are shared with AutoFlyTest: start waits until the screen has the drone's
 * status and the camera's permission, and close lets the camera's last replies land before pausing
 * and destroying the screen. The main looper is paused, so helpers such as idle and sent pair real
 * waits with looper runs.
 */
package com.melnovio.airduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.melnovio.settings.AppSettings;
import com.melnovio.widget.EventBar;
import com.melnovio.widget.VideoOverlayView;
import com.tclib.TcLink;
import com.dalrorio.device.DeviceModelTest;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.FrameLayout;
import org.robolectric.shadows.ShadowToast;
import com.melnovio.widget.FlightInfoView;
import java.lang.reflect.Field;
import java.time.Duration;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.dalrorio.drone.DroneRule;
import com.melnovio.aeeduo.R;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FlightScreensTest {
    @Rule
    public DroneRule rule = new DroneRule();
    /**
     * Set by open so tearDown can close it; screens opened with start are closed by the test that
     * opened them.
     */
    private ActivityController<? extends FlyActivity> controller;

    /** Opens a flight screen with the Devices tab's intent and waits for the drone's status and the camera's SD reply. */
    static <T extends FlyActivity> ActivityController<T> start(Class<T> type, int singleHandMode) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // A negative value leaves the extra out; the tests pass -1 for the dual-hands screen and 0
        // or 1 for the others.
        if (singleHandMode >= 0) {
            intent.putExtra("single_hand_mode", singleHandMode);
        }
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        final T screen = c.get();
        // Tests begin only after this wait, so no click runs ahead of the first status or the SD
        // reply.
        DroneRule.await(() -> screen.statusLoaded && screen.cameraAllowed);
        return c;
    }

    private <T extends FlyActivity> T open(Class<T> type, int singleHandMode) throws Exception {
        ActivityController<T> c = start(type, singleHandMode);
        controller = c;
        return c.get();
    }

    @After
    public void tearDown() throws InterruptedException {
        close(controller);
    }

    /** Closes a flight screen once the camera's last replies have arrived. */
    static void close(ActivityController<? extends FlyActivity> controller) throws InterruptedException {
        // Half a second of real time plus a looper run lets replies already on their way reach the
        // screen; the looper is idled again after pause, so work posted by pause runs before stop
        // and destroy.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        controller.stop().destroy();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both the current uptime, and recycle returns the event to
        // the pool once it has been dispatched.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Waits for a datagram, then for the control thread to have cleared what it sent. */
    private boolean sent(String prefix) throws Exception {
        boolean sent = rule.drone.awaitMessage(prefix, 5000);
        final FlyActivity screen = controller.get();
        // The wait for actionPending to clear runs whether or not the message came, so the next
        // step always starts from an idle control thread.
        DroneRule.await(() -> !screen.actionPending);
        return sent;
    }

    private void awaitRequest(final String request) throws Exception {
        DroneRule.await(() -> rule.camera.requests.contains(request));
    }

    /** Runs the main looper for ms after as long a real wait, so its clock never runs ahead of the drone's status, which comes in real time. */
    private static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        // For example, idle(2400) sleeps 2.4 s and then advances the looper by the same 2.4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(FlyActivity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static int image(FlyActivity screen, int id) {
        // getCreatedFromResId gives the drawable's resource id, so icons can be compared with
        // R.drawable constants.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean shows(FlyActivity screen, int text) {
        EventBar bar = screen.findViewById(R.id.event_bar);
        // An event matches when its text contains the string, so a longer alert that includes the
        // string still counts.
        for (EventBar.Event event : bar.getEvents()) {
            if (event.toString().contains(screen.getString(text))) {
                return true;
            }
        }
        return false;
    }

    /** The link carries roll, pitch, yaw and throttle, in that order, as FlyActivity sends them. */
    @Test
    public void dualHandsSticksAndTiltReachTheDrone() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added to the sensor manager before the screen opens, so the screen
        // finds it when it starts listening.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        final DualHandsRCActivity screen = open(DualHandsRCActivity.class, -1);
        rule.drone.setFlight(1);
        View right = screen.findViewById(R.id.right_stick);
        // Laid out at 400x400, the stick is centred at 200,200; the drag to y = -50 goes 250 px
        // up, past the top edge, and the throttle read back is 700.
        right.layout(0, 0, 400, 400);
        touch(right, MotionEvent.ACTION_DOWN, 200, 200);
        touch(right, MotionEvent.ACTION_MOVE, 200, -50);
        DroneRule.await(() -> rule.drone.lastSticks()[3] == 700);
        touch(right, MotionEvent.ACTION_UP, 200, -50);
        // On release, the throttle at index 3 drops back to 0.
        DroneRule.await(() -> rule.drone.lastSticks()[3] == 0);

        // the RC mode switch: tilt while the stick is held
        click(screen, R.id.switch_mode_rc);
        // One tap sets remote-control mode 2, the tilt mode; a second tap further down returns to
        // the sticks.
        idle(100);
        assertEquals(2, AppSettings.getInstance(screen).getRemoteControlMode());
        View stick = screen.findViewById(R.id.joyStickView);
        stick.layout(0, 0, 400, 400);
        touch(stick, MotionEvent.ACTION_DOWN, 200, 200);
        // Ten readings with x = 3 and then one with x = 6, all with 9.8 on z, each timestamped
        // now; the wait then expects a nonzero roll or pitch.
        for (int i = 0; i < 11; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(new float[]{i < 10 ? 3f : 6f, 0f, 9.8f}).build());
        }
        DroneRule.await(() -> rule.drone.lastSticks()[0] != 0 || rule.drone.lastSticks()[1] != 0);

        // back to the sticks: the joystick replaces the tilt control, which stops listening
        touch(stick, MotionEvent.ACTION_UP, 200, 200);
        click(screen, R.id.switch_mode_rc);
        idle(100);
        // A single child in control_fragment shows the tilt control was replaced rather than added
        // to, and an empty listener list shows it stopped listening.
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.control_fragment)).getChildCount());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void singleHandMotionStickTiltAndDoubleTap() throws Exception {
        final SingleHandRCActivity screen = open(SingleHandRCActivity.class, 1);
        rule.drone.setFlight(1);
        // The stick is moved only once the screen has seen the motors on.
        DroneRule.await(() -> screen.motorState == screen.motorOn);
        View stick = screen.findViewById(R.id.joyStickView);
        stick.layout(0, 0, 400, 400);
        touch(stick, MotionEvent.ACTION_DOWN, 200, 200);
        // From the centre 200,200 to 310,90 is 110 px right and 110 px up, which should give a
        // positive throttle and a nonzero yaw.
        touch(stick, MotionEvent.ACTION_MOVE, 310, 90);
        DroneRule.await(() -> rule.drone.lastSticks()[3] > 0 && rule.drone.lastSticks()[2] != 0);
        touch(stick, MotionEvent.ACTION_UP, 310, 90);
        DroneRule.await(() -> rule.drone.lastSticks()[3] == 0);
        idle(400);
        // Two quick down-and-up pairs at the centre make the double tap, which sends request 28
        // 15,1 to the camera.
        for (int i = 0; i < 2; i++) {
            touch(stick, MotionEvent.ACTION_DOWN, 200, 200);
            touch(stick, MotionEvent.ACTION_UP, 200, 200);
        }
        awaitRequest("28 15,1");
        // the drone reports its face turned: the screen leaves it so
        rule.drone.send("20 flight=1 battery=87 batt_cap=87 head_forward=1");
        DroneRule.await(() -> screen.getHeadForward() == 1);
        // A 300 ms pause leaves room for any request that would turn the face back; none may
        // appear.
        Thread.sleep(300);
        assertTrue(!rule.camera.requests.contains("28 15,0"));
    }

    @Test
    public void selfieButtonsSendTheirPresetWhileHeld() throws Exception {
        final SingleHandRCActivity screen = open(SingleHandRCActivity.class, 0);
        rule.drone.setFlight(1);
        View up = screen.findViewById(R.id.btn_up);
        touch(up, MotionEvent.ACTION_DOWN, 1, 1);
        // Holding Up sends a positive throttle and releasing it returns 0; Turn left sends yaw,
        // and a CANCEL ends it just as UP does.
        DroneRule.await(() -> rule.drone.lastSticks()[3] > 0);
        touch(up, MotionEvent.ACTION_UP, 1, 1);
        DroneRule.await(() -> rule.drone.lastSticks()[3] == 0);
        View turn = screen.findViewById(R.id.btn_turn_left);
        touch(turn, MotionEvent.ACTION_DOWN, 1, 1);
        DroneRule.await(() -> rule.drone.lastSticks()[2] != 0);
        touch(turn, MotionEvent.ACTION_CANCEL, 1, 1);
        DroneRule.await(() -> rule.drone.lastSticks()[2] == 0);
    }

    @Test
    public void takeOffLandThrowStopAnd360() throws Exception {
        final DualHandsRCActivity screen = open(DualHandsRCActivity.class, -1);
        click(screen, R.id.btn_take_off);
        // Take-off asks for a slide in a dialog; sent then waits for command 3.
        slide(ShadowDialog.getLatestDialog());
        assertTrue(sent("FILL 3 0 0 0 0 0 0 0 0 3 "));
        // The drone moves to flight 2 and the button switches to the land image, so the next click
        // sends landing command 4.
        DroneRule.await(() -> rule.drone.getFlight() == 2 && image(screen, R.id.btn_take_off) == R.drawable.rc_goto_land_port_normal);
        click(screen, R.id.btn_take_off);
        assertTrue(sent("FILL 3 0 0 0 0 0 0 0 0 4 "));
        DroneRule.await(() -> image(screen, R.id.btn_take_off) == R.drawable.rc_takeoff_land);
        assertEquals(0, rule.drone.getFlight());

        View hold = screen.findViewById(R.id.btn_throw);
        // Holding throw for 2.4 s of real and looper time sends command 13, and only then is the
        // button released.
        touch(hold, MotionEvent.ACTION_DOWN, 1, 1);
        idle(2400);
        assertTrue(sent("FILL 3 0 0 0 0 0 0 0 0 13 "));
        touch(hold, MotionEvent.ACTION_UP, 1, 1);

        // Emergency stop sends 10; the 360 button, pressed once the drone flies, sends 11, and the
        // camera also receives requests 6 1 and 3.
        click(screen, R.id.btn_emergency_stop);
        assertTrue(sent("FILL 3 0 0 0 0 0 0 0 0 10 "));

        rule.drone.setFlight(1);
        DroneRule.await(() -> screen.isFlying());
        click(screen, R.id.btn_360);
        assertTrue(sent("FILL 3 0 0 0 0 0 0 0 0 11 "));
        awaitRequest("6 1");
        awaitRequest("3");
    }

    @Test
    public void cameraInFlight() throws Exception {
        AppSettings config = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // With an interval of 2, the photo click first shows the delay hint, and the photo request
        // arrives after 2 s of idle.
        config.setTimeLapseInterval(2);
        final DualHandsRCActivity screen = open(DualHandsRCActivity.class, -1);
        click(screen, R.id.camcorder_progress);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.delay_hint).getVisibility());
        idle(2000);
        awaitRequest("1 " + config.getContinuousShot());
        DroneRule.await(() -> screen.findViewById(R.id.camcorder_progress).isEnabled() && screen.cameraAllowed);

        // Switching to video sends 6 1 and shows the record toggle; one touch on the toggle starts
        // recording with 3, and the next stops it with 4.
        click(screen, R.id.switch_mode_cam);
        awaitRequest("6 1");
        final ToggleButton toggle = screen.findViewById(R.id.camcorder_toggle);
        DroneRule.await(() -> toggle.getVisibility() == View.VISIBLE);
        touch(toggle, MotionEvent.ACTION_DOWN, 1, 1);
        touch(toggle, MotionEvent.ACTION_UP, 1, 1);
        awaitRequest("3");
        DroneRule.await(() -> toggle.isChecked());
        idle(2000);
        // Two seconds of idle show 00:02 on the record timer.
        assertEquals("00:02", ((TextView) screen.findViewById(R.id.camcorder_time)).getText().toString());
        touch(toggle, MotionEvent.ACTION_DOWN, 1, 1);
        touch(toggle, MotionEvent.ACTION_UP, 1, 1);
        awaitRequest("4");
        DroneRule.await(() -> !toggle.isChecked());
        // a recording stopped within its first second leaves the toggle unchecked too
        touch(toggle, MotionEvent.ACTION_DOWN, 1, 1);
        touch(toggle, MotionEvent.ACTION_UP, 1, 1);
        DroneRule.await(() -> toggle.isChecked());
        touch(toggle, MotionEvent.ACTION_DOWN, 1, 1);
        touch(toggle, MotionEvent.ACTION_UP, 1, 1);
        DroneRule.await(() -> !toggle.isChecked());

        // The camera switch, obstacle-sensing and head buttons send requests 44 1, 27 1 and 28
        // 15,1.
        click(screen, R.id.btncamswitch);
        awaitRequest("44 1");
        click(screen, R.id.btntof);
        awaitRequest("27 1");
        click(screen, R.id.header);
        awaitRequest("28 15,1");
    }

    @Test
    public void flightStatusAlertsPanelsBackAndGallery() throws Exception {
        final SingleHandRCActivity screen = open(SingleHandRCActivity.class, 1);
        // The single-hand screen opens with a dialog that has a don't-show-again control.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dont_show_again) != null);
        // RSSI -75 and a battery of 15 put both icons at level 2, raise the low-battery alert and
        // start the vibrator.
        rule.drone.send("22 mRSSI=-75");
        rule.drone.send("20 flight=0 battery=15 batt_cap=15");
        DroneRule.await(() -> shows(screen, R.string.rc_low_battery));
        assertEquals(2, ((ImageView) screen.findViewById(R.id.status_signal_icon)).getDrawable().getLevel());
        assertEquals(2, ((ImageView) screen.findViewById(R.id.status_battery_icon)).getDrawable().getLevel());
        // the drone's card is empty: the storage shows its highest level
        assertEquals(4, ((ImageView) screen.findViewById(R.id.status_storage_icon)).getDrawable().getLevel());
        Vibrator vibrator = (Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        rule.drone.setFlight(1);
        DroneRule.await(() -> screen.motorState == screen.motorOn);
        // Back does not finish the screen while the motors run; once they stop, the recent photo
        // opens MainActivity on its Gallery tab.
        screen.onBackPressed();
        assertTrue(!screen.isFinishing());
        rule.drone.setFlight(0);
        DroneRule.await(() -> screen.motorState == screen.motorOff);
        click(screen, R.id.recent_photo);
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("Gallery", gallery.getStringExtra("current_fragment"));
    }

    @Test
    public void autoFlyThrowLandStopPhotoAndVideo() throws Exception {
        final AutoFlyActivity screen = open(AutoFlyActivity.class, 0);
        View hold = screen.findViewById(R.id.btn_throw);
        touch(hold, MotionEvent.ACTION_DOWN, 1, 1);
        // On the auto screen the throw also sends 28 10,1 to the camera, and the take-off button
        // sends landing command 4.
        idle(2400);
        assertTrue(sent("FILL 3 0 0 0 0 0 0 0 0 13 "));
        awaitRequest("28 10,1");
        touch(hold, MotionEvent.ACTION_UP, 1, 1);
        click(screen, R.id.btn_take_off);
        assertTrue(sent("FILL 3 0 0 0 0 0 0 0 0 4 "));
        click(screen, R.id.btn_emergency_stop);
        assertTrue(sent("FILL 3 0 0 0 0 0 0 0 0 10 "));

    }

    @Test
    public void burstSizeCycles() throws Exception {
        AutoFlyActivity screen = open(AutoFlyActivity.class, 0);
        ImageView burst = screen.findViewById(R.id.photonum);
        // Each click moves the burst size on, from 1 to 2, then 3, then back to 1, and the icon's
        // level is the size minus 1.
        for (int expected : new int[] {2, 3, 1}) {
            burst.performClick();
            assertEquals(expected, AppSettings.getInstance(screen).getPhotoCount());
            assertEquals(expected - 1, burst.getDrawable().getLevel());
        }
    }

    @Test
    public void theControlThreadSendsOneCommandPerTarget() throws Exception {
        final DualHandsRCActivity screen = open(DualHandsRCActivity.class, -1);
        // Target modes 0 to 4 map to commands 10, 3, 4, 11 and 13; the trailing space ends each
        // number, so a prefix for 1 cannot match 13.
        int[] commands = {10, 3, 4, 11, 13};
        for (int target = 0; target < 5; target++) {
            screen.setTargetMode(target);
            assertTrue(sent("FILL 3 0 0 0 0 0 0 0 0 " + commands[target] + " "));
        }
    }

    @Test
    public void faceTrackingAndTheTofAndHeadIconsFollowTheDrone() throws Exception {
        final DualHandsRCActivity screen = open(DualHandsRCActivity.class, -1);
        rule.drone.send("20 flight=0 battery=87 batt_cap=87 tof=1 head_forward=1");
        // tof=1 and head_forward=1 in the status switch the two icons to their open and front
        // images.
        DroneRule.await(() -> image(screen, R.id.btntof) == R.drawable.obstacle_icon_open
                && image(screen, R.id.header) == R.drawable.lens_front_icon);

        // Cancel leaves tracking off, so the next tap asks again
        click(screen, R.id.btnface);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();
        click(screen, R.id.btnface);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_confirm).performClick();
        final VideoOverlayView overlay = screen.findViewById(R.id.video_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        rule.drone.setFlight(1);
        DroneRule.await(() -> screen.motorState == screen.motorOn && screen.statusLoaded);
        // the face seen moving from the middle of the picture to its left: the drone turns left
        TcLink preview = (TcLink) ((FrameLayout) screen.findViewById(R.id.video_view)).getChildAt(0);
        Bitmap frame = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        int top = preview.getHeight() / 2 - 20;
        // Moves the face left by one sixteenth of the width every 150 ms until yaw turns negative
        // or the face reaches the left edge; for example, a 640-wide preview starts at x = 320 and
        // steps 40 px.
        for (int x = preview.getWidth() / 2; x > 0 && rule.drone.lastSticks()[2] >= 0; x -= preview.getWidth() / 16) {
            preview.reportFace(new Rect(x - 20, top, x + 20, top + 40), frame);
            Thread.sleep(150);
        }
        // Horizontal state 1 goes with the left turn, seen as a negative yaw.
        assertEquals(1, overlay.getHorizontalState());
        assertTrue(rule.drone.lastSticks()[2] < 0);
    }

    @Test
    public void theRecordTimerStopsRecordingAt895Seconds() throws Exception {
        final DualHandsRCActivity screen = open(DualHandsRCActivity.class, -1);
        final ToggleButton toggle = startRecording(screen);
        // the camera's count of recorded seconds, as it replies after a reconnection
        screen.onCommandResult(5, 100, 893);
        idle(1000);
        assertTrue(!rule.camera.requests.contains("4"));
        idle(1000);
        awaitRequest("4");
        DroneRule.await(() -> !toggle.isChecked());
    }

    @Test
    public void eventListSpeedAndTonePanelsAndFlightInfo() throws Exception {
        // Debug mode is stored before the screen opens, which the flight-info check below relies
        // on.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setDebugMode(true);
        final DualHandsRCActivity screen = open(DualHandsRCActivity.class, -1);
        rule.drone.send("20 flight=0 battery=15 batt_cap=15");
        DroneRule.await(() -> ((EventBar) screen.findViewById(R.id.event_bar)).getEvents().size() > 1);
        // Each panel is found by its fragment tag after the idle lets the transaction run; opening
        // the speed panel hides the event list frame.
        click(screen, R.id.event_bar);
        idle(100);
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("EventList").isAdded());
        click(screen, R.id.flying_speed);
        idle(1000);
        assertEquals(View.GONE, screen.findViewById(R.id.event_list_frame).getVisibility());
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("FlyingSpeed").isAdded());
        click(screen, R.id.btn_camera_tone);
        idle(1000);
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("CameraTone").isAdded());

        // flight info shows the attitude in debug mode
        View info = screen.findViewById(R.id.flight_info);
        assertEquals(View.VISIBLE, info.getVisibility());
        rule.drone.send("1 mPhi=10 mTheta=5 mPsi=90");
        // roll is private in FlightInfoView, so it is read by reflection; the wait expects the
        // message's mPhi=10 to appear there.
        Field roll = FlightInfoView.class.getDeclaredField("roll");
        roll.setAccessible(true);
        DroneRule.await(() -> roll.getFloat(info) == 10f);

        // compass interference (status bit 16) shows as such, not as a crash
        rule.drone.send("20 flight=0 battery=15 batt_cap=15 sensor=65536");
        // 65536 is 1 << 16; the alert must be the interference text, not the crash text.
        DroneRule.await(() -> shows(screen, R.string.rc_mag_interfered));
        assertTrue(!shows(screen, R.string.rc_drone_crashed));
    }

    @Test
    public void takeOffConfirmOnAFunModelAndTheOrientationHint() throws Exception {
        // With this network name, the heart slide is followed by a second dialog whose
        // confirm_slider is swiped across its 400 px, from x = 5 to x = 399.
        DeviceModelTest.joinWifi("UAV_1234");
        final SingleHandRCActivity screen = open(SingleHandRCActivity.class, 1);
        click(screen, R.id.btn_take_off);
        slide(ShadowDialog.getLatestDialog());
        View slider = ShadowDialog.getLatestDialog().findViewById(R.id.confirm_slider);
        slider.layout(0, 0, 400, 60);
        touch(slider, MotionEvent.ACTION_DOWN, 5, 30);
        touch(slider, MotionEvent.ACTION_UP, 399, 30);
        assertTrue(sent("FILL 3 0 0 0 0 0 0 0 0 3 "));

        // the drone ends its take-off turn: the screen swaps the drone's face and shows it
        final int face = AppSettings.getInstance(screen).getDroneFace();
        // flightCode must reach 2 before the drone reports flight 1, which ends the take-off turn.
        DroneRule.await(() -> screen.flightCode == 2);
        rule.drone.setFlight(1);
        DroneRule.await(() -> AppSettings.getInstance(screen).getDroneFace() != face);
        // The orientation hint is shown as a toast whose view is an image.
        assertTrue(ShadowToast.getLatestToast().getView() instanceof ImageView);
    }

    /** The camera reports photo mode and no recording mid-recording, as after a reconnection: the record toggle is unchecked. */
    @Test
    public void theRecordToggleIsClearedWhenTheCameraLeavesVideoMode() throws Exception {
        final DualHandsRCActivity screen = open(DualHandsRCActivity.class, -1);
        final ToggleButton toggle = startRecording(screen);
        // Results 34 and 5 with a value of 0 are applied directly on the test thread, so the
        // toggle state can be checked at once, with no wait.
        screen.onCommandResult(34, 100, 0);
        screen.onCommandResult(5, 100, 0);
        assertTrue(!toggle.isChecked());
    }

    /** Switches the dual-hands screen to video and starts a recording with its toggle. */
    private static ToggleButton startRecording(DualHandsRCActivity screen) throws Exception {
        click(screen, R.id.switch_mode_cam);
        final ToggleButton toggle = screen.findViewById(R.id.camcorder_toggle);
        // The toggle appears only after the switch to video, so the touch waits until it is
        // visible.
        DroneRule.await(() -> toggle.getVisibility() == View.VISIBLE);
        touch(toggle, MotionEvent.ACTION_DOWN, 1, 1);
        touch(toggle, MotionEvent.ACTION_UP, 1, 1);
        DroneRule.await(() -> toggle.isChecked());
        return toggle;
    }

    /** Slides the take-off slider's heart to the end. */
    private static void slide(Dialog dialog) throws InterruptedException {
        View layout = dialog.findViewById(R.id.sliderLayout);
        // Measuring and laying out at 800x120 gives the heart a position; it is grabbed 2 px
        // inside its top-left corner and dragged to x = 799.
        layout.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 800, 120);
        View heart = dialog.findViewById(R.id.loveView);
        float x = heart.getLeft() + 2, y = heart.getTop() + 2;
        touch(layout, MotionEvent.ACTION_DOWN, x, y);
        touch(layout, MotionEvent.ACTION_MOVE, 799, y);
        touch(layout, MotionEvent.ACTION_UP, 799, y);
        idle(100);
    }

    /** Cancel, by its button or by Back, leaves face tracking off: the next tap asks again. */
    @Test
    public void faceTrackingCancelledStaysOff() throws Exception {
        ActivityController<DualHandsRCActivity> dual = start(DualHandsRCActivity.class, -1);
        click(dual.get(), R.id.btnface);
        // cancel() dismisses the dialog the same way Back does.
        ShadowDialog.getLatestDialog().cancel();
        idle(100);
        click(dual.get(), R.id.btnface);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dual-hands screen is closed before the single-hand one opens.
        close(dual);
        SingleHandRCActivity screen = open(SingleHandRCActivity.class, 1);
        click(screen, R.id.btnface);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();
        click(screen, R.id.btnface);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().cancel();
        idle(100);
        click(screen, R.id.btnface);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The camera switch waits without holding the screen; a closed screen leaves no timer thread. */
    @Test
    public void cameraSwitchKeepsTheScreenLiveAndNoTimerOutlivesItsScreen() throws Exception {
        // Counts threads whose names start with Timer-, the default name of java.util.Timer
        // threads, before any screen opens.
        long timers = timerThreads();
        ActivityController<DualHandsRCActivity> dual = start(DualHandsRCActivity.class, -1);
        assertTrue(clickTakes(dual.get(), R.id.btncamswitch) < 1000);
        awaitRequest("44 1");
        close(dual);
        close(start(SingleHandRCActivity.class, 1));
        // After both screens close, the count must fall back to the starting value.
        DroneRule.await(() -> timerThreads() == timers);
        // This last screen is opened with open, so tearDown closes it.
        assertTrue(clickTakes(open(SingleHandRCActivity.class, 1), R.id.btncamswitch) < 1000);
    }

    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private static long clickTakes(FlyActivity screen, int id) {
        long start = System.currentTimeMillis();
        click(screen, id);
        return System.currentTimeMillis() - start;
    }
}
