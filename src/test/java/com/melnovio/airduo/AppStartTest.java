/*
 * Launches the app from WelcomeActivity under Robolectric and follows the chain of activities it
 * starts, with DroneRule supplying the drone. show builds each activity with setup() and records
 * its controller, so closeScreens can destroy them in reverse order. follow runs the main looper
 * for one second so that timed work can start the next activity, then launches whatever intent the
 * previous activity issued. screenshot draws each window into a numbered PNG.
 */
package com.melnovio.airduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.dalrorio.drone.DroneRule;
import com.melnovio.aeeduo.R;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches the app as Android does, with the drone stand-in beside it. It follows each
 * activity that the app starts (tapping Skip on the first-run guide, as the user does), prints its
 * class and saves a picture of each screen to target/screens/.
 * Run it alone with: mvn -B test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public DroneRule drone = new DroneRule();
    private int screens;
    /**
     * Holds every controller that show builds, in start order, so each screen is torn down after
     * the test.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /** Closes the screens, last first, so the app's link stops before the next test. */
    @After
    public void closeScreens() {
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
    }

    private Activity show(Class<? extends Activity> type, Intent intent) throws Exception {
        // setup() takes the activity through create, start, resume and visible, so it is laid out
        // and can be drawn.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        started.add(screen);
        Activity activity = screen.get();
        System.out.println("Started " + type.getName());
        return activity;
    }

    private void screenshot(Activity activity) throws Exception {
        View view = activity.getWindow().getDecorView();
        // After setup the decor view has its laid-out size, and ARGB_8888 keeps full colour for
        // the PNG.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The counter numbers the files in the order the screens appear, for example
        // 1-WelcomeActivity.png and then 2-StartupGuideActivity.png.
        File png = new File("target/screens/" + (++screens) + "-" + activity.getClass().getSimpleName() + ".png");
        // The folder is created on the first call, when target/screens does not exist yet.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("  screen saved to " + png);
    }

    @SuppressWarnings("unchecked")
    private Activity follow(Activity from) throws Exception {
        // One second of looper time lets posted or delayed work run, such as a timed start of the
        // next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The returned intent is taken off the shadow's queue; if nothing was started it is null,
        // and the next line throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        // The class named in the intent's component is loaded by reflection, which is why the cast
        // is unchecked.
        return show((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
    }

    @Test
    public void appStartsOnTheDevicesTabWithTheDroneConnected() throws Exception {
        Activity activity = show(WelcomeActivity.class, new Intent());
        screenshot(activity);
        activity = follow(activity);
        screenshot(activity);
        assertEquals(StartupGuideActivity.class, activity.getClass());
        // Pressing Skip on the guide is what starts the main screen, which follow then picks up.
        activity.findViewById(R.id.video_skip).performClick();
        final Activity main = follow(activity);
        assertEquals(MainActivity.class, main.getClass());
        final TextView status = main.findViewById(R.id.conn_status);
        // Waits until the status text equals the connected string, which happens only once the
        // drone link is up.
        DroneRule.await(() -> main.getString(R.string.device_connected).equals(status.getText().toString()));
        screenshot(main);
    }
}
