/*
 * Robolectric tests for MainActivity's tabs, back handling, event bar, device tab and settings
 * tab, run against a drone rule whose drone the tests silence, restore and query. Each test builds
 * the activity through open, which keeps its controller in a field. tearDown, run by JUnit after
 * each test and also called mid-test, pauses, stops and destroys that activity before a fresh one
 * is opened. The helpers shown and started read what the activity currently displays or last
 * launched. broadcast scans every intent the application has sent for one action, which the
 * connection waits use.
 */
package com.melnovio.airduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.dalrorio.drone.DroneRule;
import com.melnovio.aeeduo.R;
import com.melnovio.gallery.GalleryFragment;
import com.melnovio.settings.AppSettings;
import com.melnovio.tutorials.TutorialFragment;
import com.melnovio.widget.BottomNavigationViewEx;
import com.melnovio.widget.EventBar;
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
public class MainScreensTest {
    /**
     * JUnit builds a new rule for each test; its drone field is what the tests make silent or
     * responsive and check for received messages.
     */
    @Rule
    public DroneRule drone = new DroneRule();
    /**
     * Set by open and used by tearDown, recreate and newIntent; it stays null until the first
     * open, and then tearDown does nothing.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity open(Intent intent) {
        // setup moves the activity through create, start, post-create, resume and visible, so its
        // views and first fragment exist on return.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        // When a test calls tearDown itself and then opens again, the field holds only the newer
        // controller for the final call from @After.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static Fragment shown(MainActivity main) {
        // Tab clicks and new intents may leave fragment transactions queued; running them first
        // makes the lookup return the fragment now in the content container, not the previous one.
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static Class<?> started(MainActivity main) throws ClassNotFoundException {
        // getNextStartedActivity removes the intent from Robolectric's queue, so each call sees
        // the next launch; null means nothing was started since the last read.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The class name becomes a Class so callers can compare it with a class literal in
        // assertEquals.
        return intent == null ? null : Class.forName(intent.getComponent().getClassName());
    }

    private static boolean broadcast(String action) {
        // These are all broadcasts recorded during the test, so an action matches even if it was
        // sent long before the check.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void tabsSwitchAndTheTabSurvivesRecreationAndComesFromTheIntent() {
        MainActivity main = open(new Intent());
        assertTrue(shown(main) instanceof DeviceFragment);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("MainFirstInPrompt"));
        BottomNavigationViewEx navigation = main.findViewById(R.id.navigation);
        navigation.setCurrentItem(1);
        assertTrue(shown(main) instanceof GalleryFragment);
        navigation.setCurrentItem(0);
        assertTrue(shown(main) instanceof DeviceFragment);
        navigation.setCurrentItem(1);
        assertTrue(shown(main) instanceof GalleryFragment);
        // recreate destroys and rebuilds the activity, so main is read again from the controller
        // before checking that the Gallery tab came back.
        controller.recreate();
        main = controller.get();
        assertTrue(shown(main) instanceof GalleryFragment);
        // newIntent goes to the existing activity; the current_fragment value Tutorial switches
        // the tab on the same instance that shown still reads.
        controller.newIntent(new Intent().putExtra("current_fragment", "Tutorial"));
        assertTrue(shown(main) instanceof TutorialFragment);
        main.findViewById(R.id.play_tutorial).performClick();
        assertEquals(StartupGuideActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Destroys this activity so the next open starts with only a Settings extra.
        tearDown();

        main = open(new Intent().putExtra("current_fragment", "Settings"));
        assertTrue(shown(main) instanceof SettingsFragment);
        // Passing this shows the first-run state outlived the activity torn down above.
        assertNull("the first-run prompt shows once", main.getSupportFragmentManager().findFragmentByTag("MainFirstInPrompt"));
    }

    @Test
    public void backIsRefusedWhileARegisteredFragmentIsBusyAndHintsGoToTheEventBar() {
        MainActivity main = open(new Intent());
        // A stub that is always busy; while it is registered, onBackPressed must leave the
        // activity running.
        BusyRegistry.Busy busy = new BusyRegistry.Busy() {
            @Override
            public boolean isBusy() {
                return true;
            }
        };
        main.register(busy);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.unregister(busy);
        main.addEvent("low battery");
        EventBar bar = main.findViewById(R.id.event_bar);
        // Relies on Event equality: the hint added by its text is expected as an Event holding
        // that text and -1.
        assertTrue(bar.getEvents().contains(new EventBar.Event("low battery", -1)));
        main.removeEvent("low battery");
        assertTrue(bar.getEvents().isEmpty());
        // With the busy entry gone, the same back press now finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void devicesTabFollowsTheDroneAndOpensTheFlightScreens() throws Exception {
        ((AirSelfie2Application) RuntimeEnvironment.getApplication()).setWarningState(1);
        // the drone answered the app's probe, then goes out of reach before the tab opens
        DroneRule.await(() -> broadcast("com.dalrorio.broadcast.connection_established"));
        // Silencing the drone after it connected makes the app see the link lost, so the tab opens
        // in the not-connected state with find-my-drone hidden.
        drone.drone.setSilent(true);
        DroneRule.await(() -> broadcast("com.dalrorio.broadcast.connection_lost"));
        final MainActivity main = open(new Intent());
        final TextView status = main.findViewById(R.id.conn_status);
        assertEquals(main.getString(R.string.device_not_connected), status.getText().toString());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.find_my_drone).getVisibility());
        drone.drone.setSilent(false);
        // The status is polled because reconnection is not immediate once the drone answers again.
        DroneRule.await(() -> main.getString(R.string.device_connected).equals(status.getText().toString()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.connected_container).getVisibility());
        assertFalse("no last Wi-Fi line while connected", main.findViewById(R.id.conn_wifi).isShown());

        // the warning leads to the gyro calibration
        Dialog warning = ShadowDialog.getLatestDialog();
        // The latest dialog is expected to be the warning raised with the warning state set before
        // the tab opened; its OK starts calibration with the gyro_calibration_fragment extra.
        warning.findViewById(R.id.tv_ok).performClick();
        Intent calibration = shadowOf(main).getNextStartedActivity();
        assertEquals("gyro_calibration_fragment", calibration.getStringExtra("sub_fragment"));
        assertEquals(R.drawable.airduo, shadowOf(((ImageView) main.findViewById(R.id.drone_img)).getDrawable())
                .getCreatedFromResId());

        // how to connect leads to the Wi-Fi picker
        main.findViewById(R.id.how_to_connect).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.connect_button).performClick();
        // The picker is checked by action because that intent names no component.
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(main).getNextStartedActivity().getAction());

        main.findViewById(R.id.goto_easy_mode).performClick();
        Intent easy = shadowOf(main).getNextStartedActivity();
        assertEquals(AutoFlyActivity.class.getName(), easy.getComponent().getClassName());
        // Easy mode passes single_hand_mode 0; the default of -1 makes a missing extra fail the
        // check.
        assertEquals(0, easy.getIntExtra("single_hand_mode", -1));
        // Each launched flight screen is built with the real intent and then destroyed at once, so
        // its setup runs without staying alive into later steps.
        Robolectric.buildActivity(AutoFlyActivity.class, easy).setup().pause().stop().destroy();

        // the medium tip shows until "don't show again" is ticked
        main.findViewById(R.id.goto_medium_mode).performClick();
        // The medium click shows a DialogFragment tagged tip_medium_single_hand; flushing
        // transactions lets the tag lookup find it.
        main.getSupportFragmentManager().executePendingTransactions();
        android.support.v4.app.DialogFragment tip = (android.support.v4.app.DialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("tip_medium_single_hand");
        tip.getView().findViewById(R.id.tip_checked).performClick();
        // Ticking the box is recorded in AppSettings for tip index 2 and reads back as false.
        assertFalse(AppSettings.getInstance(main).isTipUnchecked(2));
        tip.getView().findViewById(R.id.tip_button).performClick();
        Intent medium = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleHandRCActivity.class.getName(), medium.getComponent().getClassName());
        Robolectric.buildActivity(SingleHandRCActivity.class, medium).setup().pause().stop().destroy();
        // After the tick, a second medium click is expected to start SingleHandRCActivity with no
        // tip shown.
        main.findViewById(R.id.goto_medium_mode).performClick();
        assertEquals(SingleHandRCActivity.class, started(main));

        // With the flag for index 4 cleared first, the expert click is expected to start
        // DualHandsRCActivity straight away.
        AppSettings.getInstance(main).setTipUnchecked(4, false);
        main.findViewById(R.id.goto_expert_mode).performClick();
        Intent expert = shadowOf(main).getNextStartedActivity();
        assertEquals(DualHandsRCActivity.class.getName(), expert.getComponent().getClassName());
        Robolectric.buildActivity(DualHandsRCActivity.class, expert).setup().pause().stop().destroy();

        // developer mode: six taps on the logo show find my drone
        View logo = main.findViewById(R.id.small_logo);
        // Six clicks on the small logo turn on debug mode in AppSettings, checked below; the
        // find-my-drone button is then checked in a newly opened activity.
        for (int i = 0; i < 6; i++) {
            logo.performClick();
        }
        assertTrue(AppSettings.getInstance(main).isDebugMode());
        tearDown();
        final MainActivity again = open(new Intent());
        // Waits until the button is enabled before checking its visibility and clicking it.
        DroneRule.await(() -> again.findViewById(R.id.find_my_drone).isEnabled());
        assertEquals(View.VISIBLE, again.findViewById(R.id.find_my_drone).getVisibility());
        again.findViewById(R.id.find_my_drone).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        // Confirming the dialog should make the app send this exact text to the drone, waited for
        // up to the given limit of 3000.
        assertTrue(drone.drone.awaitMessage("MODE 32", 3000));

        drone.drone.setSilent(true);
        DroneRule.await(() -> again.getString(R.string.device_not_connected).equals(
                ((TextView) again.findViewById(R.id.conn_status)).getText().toString()));
        // Once silent again, the status reads not connected and the Wi-Fi line, hidden while
        // connected, shows the last network name.
        assertEquals("Last Wi-Fi: AirDuo_1234", ((TextView) again.findViewById(R.id.conn_wifi)).getText().toString());
    }

    @Test
    public void settingsTabShowsTheModelsEntriesAndOpensTheSubSettings() throws Exception {
        // The current_fragment value Settings makes the settings tab the first fragment shown.
        final MainActivity main = open(new Intent().putExtra("current_fragment", "Settings"));
        SettingsFragment settings = (SettingsFragment) shown(main);
        // Two entries are expected to be absent and gyro calibration present, with the drone-face
        // summary starting at Facing forwards.
        assertNull(settings.findPreference("pref_mag_calibration_key"));
        assertNull(settings.findPreference("pref_check_app_update_key"));
        assertNotNull(settings.findPreference("pref_gyro_calibration_key"));
        assertEquals("Facing forwards", settings.findPreference("pref_drone_face_key").getSummary());

        Preference face = settings.findPreference("pref_drone_face_key");
        // Listeners are called directly instead of through clicks; the value "1" is stored as
        // drone face 1 and the summary switches to Facing me.
        face.getOnPreferenceChangeListener().onPreferenceChange(face, "1");
        assertEquals(1, AppSettings.getInstance(main).getDroneFace());
        assertEquals("Facing me", face.getSummary());

        Preference tips = settings.findPreference("pref_show_tip_key");
        tips.getOnPreferenceChangeListener().onPreferenceChange(tips, false);
        assertFalse(AppSettings.getInstance(main).isTipUnchecked(4));

        final Preference cache = settings.findPreference("pref_clear_cache_key");
        cache.getOnPreferenceClickListener().onPreferenceClick(cache);
        // The cache size summary is filled in later, so the test waits for a non-null summary
        // ending in B.
        DroneRule.await(() -> cache.getSummary() != null && cache.getSummary().toString().endsWith("B"));

        Preference about = settings.findPreference("pref_about_aircraft_key");
        about.getOnPreferenceClickListener().onPreferenceClick(about);
        // The About entry starts SubSettingsActivity with sub_fragment about_drone_fragment, the
        // same key the calibration launch used.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SubSettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("about_drone_fragment", intent.getStringExtra("sub_fragment"));
    }
}
