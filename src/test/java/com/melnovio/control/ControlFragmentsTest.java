/*
 * Robolectric tests of the joystick, single-hand motion and selfie control fragments, each added
 * to a bare FragmentActivity, with synthetic touches and accelerometer events. The tests check the
 * throttle, yaw, pitch and roll values the fragments report. Sticks are laid out at 400 × 400 so
 * their radius, and so the expected axis values, are known. Every expected value is a fraction of
 * full travel times the 70 % speed factor.
 */
package com.melnovio.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.melnovio.aeeduo.R;
import com.melnovio.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ControlFragmentsTest {
    /**
     * A plain FragmentActivity hosts the fragments, so no app screen logic runs around them.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    private <T extends Fragment> T show(T fragment) {
        // commitNow adds the fragment synchronously, so its view exists as soon as show returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are relative to the view receiving the event, with meta state 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled after dispatch, since obtain may hand out pooled instances.
        event.recycle();
    }

    /** A stick laid out 400 × 400: radius 0.55 × 200 = 110 px (single-hand) or 0.5 × 200 = 100 px. */
    private static View stick(Fragment fragment, int id) {
        View stick = fragment.getView().findViewById(id);
        // A manual layout gives the stick a fixed size, because nothing lays out the views in
        // these tests.
        stick.layout(0, 0, 400, 400);
        return stick;
    }

    @Test
    public void stickPositionGivesAxisValuesWithDeadZoneClampAndSpeedScale() {
        // Joystick mode 1: left stick throttle and yaw, right stick pitch and roll; speed 70 %.
        AppSettings.getInstance(activity).setJoystickMode(1);
        JoyStickControlFragment sticks = show(new JoyStickControlFragment());
        View left = stick(sticks, R.id.left_stick);
        View right = stick(sticks, R.id.right_stick);

        touch(left, MotionEvent.ACTION_DOWN, 200, 200);
        touch(left, MotionEvent.ACTION_MOVE, 250, 150);
        // The drag from the centre (200, 200) to (250, 150) is 50 px right and 50 up. That is
        // 50/100 of the 100 px radius, times 0.7, giving 0.35 on both throttle and yaw.
        assertEquals(0.35f, sticks.getThrottle(), 1e-4);
        assertEquals(0.35f, sticks.getYaw(), 1e-4);
        touch(left, MotionEvent.ACTION_MOVE, 210, 190);
        // A 10 px offset, a tenth of the radius, falls inside the dead zone and reads exactly 0.
        assertEquals(0f, sticks.getThrottle(), 0);
        assertEquals(0f, sticks.getYaw(), 0);
        touch(left, MotionEvent.ACTION_MOVE, 200, -50);
        // A 250 px drag upward is clamped to full travel, giving 0.7.
        assertEquals(0.7f, sticks.getThrottle(), 1e-4);
        touch(left, MotionEvent.ACTION_UP, 200, -50);
        assertEquals(0f, sticks.getThrottle(), 0);

        touch(right, MotionEvent.ACTION_DOWN, 200, 200);
        touch(right, MotionEvent.ACTION_MOVE, 0, 200);
        // A full drag to the left gives roll -0.7 and leaves pitch at exactly 0.
        assertEquals(-0.7f, sticks.getRoll(), 1e-4);
        assertEquals(0f, sticks.getPitch(), 0);
        touch(right, MotionEvent.ACTION_MOVE, 200, 296);
        assertEquals(0f, sticks.getRoll(), 0);
        // A downward drag gives negative pitch, at full -0.7 here.
        assertEquals(-0.7f, sticks.getPitch(), 1e-4);

        // The single-hand stick moves with the finger: its centre is where it came down.
        SingleHandMotionFragment motion = show(new SingleHandMotionFragment());
        View one = stick(motion, R.id.joyStickView);
        touch(one, MotionEvent.ACTION_DOWN, 100, 300);
        touch(one, MotionEvent.ACTION_MOVE, 100, 245);
        // The stick is centred where the finger first landed, (100, 300). A 55 px drag up is
        // 55/110 of the radius, times 0.7, giving 0.35.
        assertEquals(0.35f, motion.getThrottle(), 1e-4);
    }

    @Test
    public void tiltCountsFromItsBaselineAndStaysLatchedWhileTheStickIsHeld() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor must be registered before the fragment is shown, so the fragment finds it
        // when it subscribes.
        shadowOf(sensors).addSensor(accelerometer);
        SingleHandMotionFragment motion = show(new SingleHandMotionFragment());
        View stick = stick(motion, R.id.joyStickView);

        touch(stick, MotionEvent.ACTION_DOWN, 200, 200);
        for (int i = 0; i < 10; i++) {
            tilt(sensors, accelerometer, 3f);
        }
        assertEquals("a steady tilt is the baseline", 0f, motion.getPitch(), 0);
        tilt(sensors, accelerometer, 6f);
        // Going from x = 3 to 6 gives -600/840 × 0.7, about -0.5.
        assertEquals(-600 / 840f * 0.7f, motion.getPitch(), 1e-4);
        tilt(sensors, accelerometer, 3f);
        // Back at the baseline reading, pitch only halves to about -0.25, rather than returning to
        // 0 while the stick is held.
        assertEquals("latched", -300 / 840f * 0.7f, motion.getPitch(), 1e-4);

        touch(stick, MotionEvent.ACTION_UP, 200, 200);
        tilt(sensors, accelerometer, 3f);
        assertEquals(0f, motion.getPitch(), 0);
        touch(stick, MotionEvent.ACTION_DOWN, 200, 200);
        tilt(sensors, accelerometer, 6f);
        // After release, the first reading on the next press becomes the new baseline, so even x =
        // 6 reads 0.
        assertEquals("release clears the baseline", 0f, motion.getPitch(), 0);
    }

    private static void tilt(SensorManager sensors, Sensor sensor, float x) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setTimestamp(SystemClock.elapsedRealtimeNanos())
                .setValues(new float[]{x, 0f, 9.8f}).build());
    }

    @Test
    public void selfieButtonsHoldTheirPresetAndReleaseToIdle() {
        SingleHandSelfieFragment selfie = show(new SingleHandSelfieFragment());
        View up = selfie.getView().findViewById(R.id.btn_up);
        View down = selfie.getView().findViewById(R.id.btn_down);
        View turnLeft = selfie.getView().findViewById(R.id.btn_turn_left);

        touch(up, MotionEvent.ACTION_DOWN, 1, 1);
        // The MOVE checks that a move inside the button does not end the hold.
        touch(up, MotionEvent.ACTION_MOVE, 2, 1);
        assertEquals(0.5f * 0.7f, selfie.getThrottle(), 1e-4);
        // While up is held, the opposite button is disabled.
        assertFalse(down.isEnabled());
        touch(turnLeft, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(-0.5f * 0.7f, selfie.getYaw(), 1e-4);

        touch(up, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(0f, selfie.getThrottle(), 0);
        assertTrue(down.isEnabled());
        // Releasing up clears only the throttle. The held turn keeps its yaw until its own
        // release.
        assertEquals(-0.5f * 0.7f, selfie.getYaw(), 1e-4);
        touch(turnLeft, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(0f, selfie.getYaw(), 0);
    }
}
