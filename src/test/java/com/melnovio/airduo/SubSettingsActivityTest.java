/*
 * Robolectric tests that open SubSettingsActivity on each sub-settings screen, chosen by the
 * "sub_fragment" extra, against the drone and camera that DroneRule provides. open() keeps the
 * activity's controller in a field, so tearDown, or a close() partway through a test, can pause,
 * stop and destroy it before another screen opens. Drone reports go out as text with drone.send
 * and are parsed into the FlightStatus held here. await() and report() then drive the main looper
 * until the app has reacted. The tests cover the about screen, gyro and mag calibration, SD
 * formatting, stored camera and speed choices, and the firmware update's version check and guards.
 */
package com.melnovio.airduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.preference.Preference;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalrorio.device.DeviceModel;
import com.dalrorio.drone.CameraStandIn;
import com.dalrorio.drone.DroneRule;
import com.dalrorio.drone.DroneStandIn;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.network.Telemetry;
import com.dalrorio.upgrade.UpgradeManager;
import com.melnovio.aeeduo.R;
import com.melnovio.settings.AppSettings;
import com.melnovio.util.AppUtils;
import com.melnovio.widget.BottomNavigationViewEx;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SubSettingsActivityTest {
    /**
     * The rule must stay declared above drone, because field initialisers run in declaration order
     * and drone reads rule.drone.
     */
    @Rule
    public DroneRule rule = new DroneRule();
    private final DroneStandIn drone = rule.drone;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests poll this status's acc, error_id and batt_cap fields to learn that a drone report has
     * been parsed, before they look at the screen.
     */
    private final FlightStatus status = Telemetry.createInstance().getFlightStatus();
    /**
     * Null whenever no activity is open. open() sets it and close() clears it.
     */
    private ActivityController<SubSettingsActivity> controller;

    @After
    public void tearDown() {
        close();
    }

    private void close() {
        // The null check lets tearDown run safely after a test has already called close() itself.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** Opens a sub-settings screen as the app does. */
    private SubSettingsActivity open(String fragment, Bundle extras) {
        Intent intent = new Intent(app, SubSettingsActivity.class).putExtra("sub_fragment", fragment);
        // Gyro screens also get "sub_from" 2, and the gyro test expects that value back as the
        // result code when the screen is left with Back.
        if (fragment.startsWith("gyro")) {
            intent.putExtra("sub_from", 2);
        }
        if (extras != null) {
            intent.putExtra("sub_extras", extras);
        }
        // setup() takes the activity through create, start and resume, so its views exist when the
        // caller starts looking them up.
        controller = Robolectric.buildActivity(SubSettingsActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Polls up to 1500 times. Each round moves the main looper's clock forward 20 ms and sleeps 10
     * ms of real time so background threads also progress. That gives about 15 s real and 30 s
     * looper time before the final assert fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(SubSettingsActivity activity, int id) {
        // Throws ClassCastException if the id does not name a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The drone reports a flight status, and the app has received it. */
    private void report(String fields, final BooleanSupplier received) throws InterruptedException {
        // Every report carries the same fixed prefix, followed by the caller's key=value fields,
        // for example "acc=50".
        drone.send("20 flight=0 " + fields);
        await(received);
    }

    private static void clickOk(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click handler posted, such as finishing the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aboutDroneShowsTheAppVersionThenTheDronesFirmwareSerialAndStorage() throws Exception {
        final SubSettingsActivity a = open("about_drone_fragment", null);
        assertEquals(app.getString(R.string.pref_about_drone), text(a, R.id.title));
        // The test waits only for the storage line, on the assumption that the firmware and serial
        // lines are already filled once storage is.
        assertEquals("1.0", text(a, R.id.app_version_value));
        await(() -> text(a, R.id.storage_value).length() > 0);
        assertEquals(CameraStandIn.VERSION, text(a, R.id.firmware_version_value));
        assertEquals(CameraStandIn.SERIAL, text(a, R.id.sn_value));
        assertEquals(AppUtils.formatSize(CameraStandIn.TOTAL_SPACE), text(a, R.id.storage_value));
    }

    @Test
    public void gyroCalibrationShowsProgressAndResultAndHandsTheResultBack() throws Exception {
        final SubSettingsActivity a = open("gyro_calibration_fragment", null);
        final Button start = (Button) a.findViewById(R.id.connect_button);
        await(start::isEnabled);
        // Each awaitMessage waits up to 1000 ms for the app to send that exact command to the
        // drone once the screen is ready.
        assertTrue(drone.awaitMessage("CALIB 20", 1000));
        assertTrue(drone.awaitMessage("MSGENABLE 10", 1000));
        // A clean baseline report (acc 0, no error) comes before the start button is pressed.
        report("acc=0 error_id=0", () -> status.acc == 0 && status.error_id == 0);

        start.performClick();
        // The button is disabled right after the click, which shows the disabling happens
        // synchronously in the click handler.
        assertFalse(start.isEnabled());
        await(start::isEnabled);
        // the telemetry thread only reads the status: the dialog is built on the main thread
        drone.send("20 flight=0 acc=50");
        // The status field is polled without idling the looper, so nothing the app posts to the
        // main thread can run. The dialog check that follows proves the progress dialog is not
        // built on the telemetry thread.
        for (int i = 0; i < 100 && status.acc != 50; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Once the looper is idled, the same acc=50 report shows a ProgressDialog at 50.
        report("acc=50", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress() == 50);
        // acc reaching 100 with error_id 0 replaces the progress dialog with the result alert.
        report("acc=100 error_id=0", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.gyro_calibration_completed), shadowOf(result).getMessage());
        clickOk(result);
        await(a::isFinishing);
        // Confirming a completed calibration finishes the screen with result code 1.
        assertEquals(1, shadowOf(a).getResultCode());
        close();

        // left with Back, the screen hands back where it was opened from
        SubSettingsActivity left = open("gyro_calibration_fragment", null);
        // Back here finishes at once, with the "sub_from" value 2 from open() as the result code.
        left.onBackPressed();
        assertTrue(left.isFinishing());
        assertEquals(2, shadowOf(left).getResultCode());
    }

    @Test
    public void magCalibrationRequestsTheCalibrationAndShowsProgressAndResult() throws Exception {
        final SubSettingsActivity a = open("mag_calibration_fragment", null);
        assertEquals(app.getString(R.string.pref_mag_calibration), text(a, R.id.title));
        final Button start = (Button) a.findViewById(R.id.connect_button);
        await(start::isEnabled);
        report("acc=0 error_id=0", () -> status.acc == 0);
        start.performClick();
        // The calibration request goes out only after the start button is clicked, not when the
        // screen opens.
        assertTrue(drone.awaitMessage("CALREQ 4 1", 1000));
        report("acc=40", () -> text(a, R.id.message).endsWith(" 40%"));
        // acc 100 with a non-zero error_id (5) counts as a failed calibration, and the start
        // button is enabled again for a retry.
        report("acc=100 error_id=5", () -> text(a, R.id.message).equals(app.getString(R.string.mag_calibration_failed)));
        assertTrue(start.isEnabled());
    }

    @Test
    public void formattingTheSdCardEmptiesItAndBackWaitsForTheResult() throws Exception {
        // A 10-byte photo on the camera gives the format something to empty.
        Files.write(new File(rule.camera.photos, "a.jpg").toPath(), new byte[10]);
        final SubSettingsActivity a = open("format_sdcard_fragment", null);
        final Button format = (Button) a.findViewById(R.id.format_sdcard_button);
        await(format::isEnabled);
        format.performClick();
        assertEquals(app.getString(R.string.format_formatting), format.getText().toString());
        // Back is ignored while formatting, so the activity is still not finishing.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        await(() -> format.getText().toString().equals(app.getString(R.string.format_complete)));
        assertEquals(0, rule.camera.photos.list().length);
        // After the format completes, Back finishes the screen normally.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void cameraModeAndFlyingSpeedChoicesAreStoredInTheSettings() {
        SubSettingsActivity a = open("camera_tone_fragment", null);
        assertTrue(((RadioButton) a.findViewById(R.id.camera_continuous_shot_off)).isChecked());
        a.findViewById(R.id.camera_continuous_shot_3pics).performClick();
        a.findViewById(R.id.camera_time_lapse_5sec).performClick();
        // AppSettings.getInstance returns the settings the screen writes to. The clicks above are
        // reflected here at once, with no save step.
        AppSettings settings = AppSettings.getInstance(app);
        assertEquals(3, settings.getContinuousShot());
        assertEquals(5, settings.getTimeLapseInterval());
        close();
        // Reopening checks that the radio buttons are restored from the stored values and not
        // reset to their defaults.
        a = open("camera_tone_fragment", null);
        assertTrue(((RadioButton) a.findViewById(R.id.camera_continuous_shot_3pics)).isChecked());
        assertTrue(((RadioButton) a.findViewById(R.id.camera_time_lapse_5sec)).isChecked());
        close();

        a = open("flying_speed_fragment", null);
        assertTrue(((RadioButton) a.findViewById(R.id.flying_speed_middle)).isChecked());
        a.findViewById(R.id.flying_speed_fast).performClick();
        // Fast stores 100 and slow stores 50. Middle is the default checked choice.
        assertEquals(100, settings.getFlyingSpeed());
        a.findViewById(R.id.flying_speed_slow).performClick();
        assertEquals(50, settings.getFlyingSpeed());
    }

    /** The extras the settings screen opens the firmware update with. */
    private Bundle firmwareExtras() {
        Bundle extras = new Bundle();
        // Flag 1 and the bundled version name matched to the camera's version, which
        // openFirmwareUpdate later expects to read as 1.0.4.
        extras.putInt("key_update_version_flag", 1);
        extras.putString("key_update_new_version_name",
                UpgradeManager.getInstance().findMatchingVersion(app, CameraStandIn.VERSION, true));
        return extras;
    }

    @Test
    public void theBundledUpdateIsOfferedOnlyToAnOlderDrone() throws Exception {
        // The settings screen's check before it opens the firmware update.
        SettingsFragment settings = new SettingsFragment();
        String bundled = UpgradeManager.getInstance().findMatchingVersion(app, CameraStandIn.VERSION, true);
        // The bundled version counts as newer than the camera's current version, but not as newer
        // than itself (1.0.4) or than 2.0.0.
        assertTrue(settings.isNewerVersion(bundled, CameraStandIn.VERSION));
        assertFalse(settings.isNewerVersion(bundled, "1.0.4"));
        assertFalse(settings.isNewerVersion(bundled, "2.0.0"));
        // "1.0.10" beats 1.0.4, which shows the comparison is numeric per component: as plain
        // strings, "1.0.10" would sort before "1.0.4".
        assertTrue(settings.isNewerVersion("1.0.10", bundled));
        assertFalse(settings.isNewerVersion(UpgradeManager.getInstance().findMatchingVersion(app, "1.0", true), "1.0"));

        // A drone at 0.9.12: the Settings tab's firmware check offers the bundled update.
        rule.camera.setVersion("0.9.12");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("current_fragment", "Settings")).setup();
        settings = (SettingsFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.content);
        // The tab's own request "8" has reached the camera, but its reply may still be in flight.
        await(() -> rule.camera.requests.contains("8"));
        // The next reply of the same controller comes after the tab's reply 8.
        final List<Integer> after = new ArrayList<Integer>();
        // This call's callback runs only after the earlier reply, so an entry in after shows that
        // reply 8 has been handled.
        DeviceModel.fromContext(app).getCameraController().getRecordTime((cmd, code, extra) -> after.add(cmd));
        await(() -> !after.isEmpty());
        Preference check = settings.findPreference("pref_check_fw_update_key");
        // The preference's click listener is called directly, with no view click.
        check.getOnPreferenceClickListener().onPreferenceClick(check);
        final ShadowActivity shadow = shadowOf(main.get());
        await(() -> shadow.peekNextStartedActivity() != null);
        // getNextStartedActivity also takes the intent off the queue, which is why
        // peekNextStartedActivity can be null at the end.
        assertEquals("firmware_update_fragment", shadow.getNextStartedActivity().getStringExtra("sub_fragment"));

        // the wait is cancelled and the tab left before it ends: nothing opens, nothing breaks
        final List<Throwable> thrown = new ArrayList<Throwable>();
        // A default handler catches exceptions from any thread that has no handler of its own,
        // including background work started by the click.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        check.getOnPreferenceClickListener().onPreferenceClick(check);
        ShadowDialog.getLatestDialog().cancel();
        ((BottomNavigationViewEx) main.get().findViewById(R.id.navigation)).setCurrentItem(0);
        main.get().getSupportFragmentManager().executePendingTransactions();
        // Six seconds of real time, with no looper idling, gives the cancelled wait time to run
        // out after the tab is gone.
        Thread.sleep(6000);
        // The handler is reset before asserting, so it does not leak into later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertTrue(thrown.toString(), thrown.isEmpty());
        assertNull(shadow.peekNextStartedActivity());
        main.pause().stop().destroy();
    }

    private Button openFirmwareUpdate() throws InterruptedException {
        SubSettingsActivity a = open("firmware_update_fragment", firmwareExtras());
        // The info line joins the update name string and the bundled version with a space.
        assertEquals(app.getString(R.string.upd_name_united_fw) + " 1.0.4", text(a, R.id.upd_version_info));
        final Button update = (Button) a.findViewById(R.id.upd_btn);
        await(update::isEnabled);
        assertEquals(app.getString(R.string.upd_version), update.getText().toString());
        return update;
    }

    @Test
    public void firmwareUpdateUploadsTheBundledUpdateAndTheDroneUpgrades() throws Exception {
        Button update = openFirmwareUpdate();
        final SubSettingsActivity a = controller.get();
        update.performClick();
        // The loop waits up to 5 s for the upload to begin, without idling the main looper.
        for (int i = 0; i < 500 && !UpgradeManager.getInstance().isUpgrading(); i++) {
            Thread.sleep(10);
        }
        // Back is ignored while an upgrade runs.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        await(() -> text(a, R.id.upd_version_info).equals(app.getString(R.string.upd_finish)));
        // The uploaded archive named after the bundled version appears in the camera's tmp folder.
        assertTrue(new File(rule.camera.tmp, "update-1.0.4.zip").isFile());
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.upd_exit_hint), shadowOf(exit).getMessage());
        clickOk(exit);
        assertTrue(a.isFinishing());
    }

    @Test
    public void noUpgradeStartsOnALowBatteryOrWithoutFreeStorage() throws Exception {
        Button update = openFirmwareUpdate();
        // The drone reports a low battery and then falls silent, so no later status clears it.
        do {
            drone.setSilent(false);
            report("battery=5 batt_cap=5", () -> status.batt_cap == 5);
            drone.setSilent(true);
            Thread.sleep(400);
        } while (status.batt_cap != 5);
        update.performClick();
        // The guard shows its warning synchronously in the click, without starting an upgrade.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.upd_low_battery_warning), shadowOf(warning).getMessage());
        assertFalse(UpgradeManager.getInstance().isUpgrading());
        clickOk(warning);
        // Confirming the warning closes the firmware screen.
        assertTrue(controller.get().isFinishing());
        close();

        drone.setSilent(false);
        // Once the drone talks again, its regular reports bring batt_cap back to 87, so battery
        // cannot be what blocks the second attempt.
        await(() -> status.batt_cap == 87);
        RandomAccessFile full = new RandomAccessFile(new File(rule.camera.videos, "full.mp4"), "rw");
        // A file as large as the camera's total space leaves no free storage for the upload.
        full.setLength(CameraStandIn.TOTAL_SPACE);
        full.close();
        update = openFirmwareUpdate();
        update.performClick();
        assertEquals(app.getString(R.string.hint_no_sdcard_no_update),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(UpgradeManager.getInstance().isUpgrading());
    }
}
