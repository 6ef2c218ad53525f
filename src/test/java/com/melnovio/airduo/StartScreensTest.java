/*
 * Robolectric tests for the start-up path: the splash, the video guide and, under a zh-rCN locale,
 * the policy screen, each reached by reading what the previous activity started. The helper next
 * advances the main looper by one second before reading the next started intent, so launches the
 * splash schedules within that time are seen. Each test then opens the splash again to show that
 * once the guide or policy is done, the splash goes straight to MainActivity.
 */
package com.melnovio.airduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;
import com.melnovio.aeeduo.R;
import com.melnovio.settings.AppSettings;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    /** Starts the activity and returns the one it starts within its first second. */
    private static Intent next(Activity activity) {
        // Runs main-looper tasks due within the next second; a launch posted later is not seen and
        // null is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Class<?> classOf(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName());
    }

    @Test
    public void splashShowsTheVersionThenTheGuideOnceThenMain() throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The version label is read before the looper is advanced, while the splash is still
        // showing.
        assertEquals("Version 1.0", ((TextView) welcome.findViewById(R.id.version)).getText().toString());
        // the splash keeps no history, so Back from Main leaves the app
        ActivityInfo splash = welcome.getPackageManager().getActivityInfo(welcome.getComponentName(), 0);
        // The flag comes from the activity's manifest entry, read through the package manager.
        assertTrue((splash.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
        Intent guideIntent = next(welcome);
        assertEquals(StartupGuideActivity.class, classOf(guideIntent));

        StartupGuideActivity guide = Robolectric.buildActivity(StartupGuideActivity.class, guideIntent).setup().get();
        VideoView video = guide.findViewById(R.id.video_view);
        // The video URI must end with the raw resource id of the tutorial video.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + R.raw.tutorial_video));
        assertTrue(video.isPlaying());
        guide.findViewById(R.id.video_skip).performClick();
        assertEquals(MainActivity.class, classOf(shadowOf(guide).getNextStartedActivity()));
        // Skip starts MainActivity and finishes the guide, so Back from Main does not return to
        // the video.
        assertTrue(guide.isFinishing());

        Activity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // After the guide has run once, a second splash starts MainActivity.
        assertEquals(MainActivity.class, classOf(next(again)));
    }

    @Test
    public void domesticEditionShowsThePolicyUntilItIsAccepted() throws Exception {
        // Under the zh-rCN qualifier with setFirstEntry(false), the splash is expected to start
        // PolicyActivity instead of the guide.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setFirstEntry(false);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent policyIntent = next(welcome);
        assertEquals(PolicyActivity.class, classOf(policyIntent));

        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, policyIntent).setup().get();
        WebView page = policy.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(page).getLastLoadedUrl());
        // The next-step button stays disabled until the check box is clicked.
        assertFalse(policy.findViewById(R.id.next_step_button).isEnabled());
        policy.findViewById(R.id.check).performClick();
        policy.findViewById(R.id.next_step_button).performClick();
        assertEquals(MainActivity.class, classOf(shadowOf(policy).getNextStartedActivity()));

        Activity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Once the policy is accepted, the next splash skips it and starts MainActivity.
        assertEquals(MainActivity.class, classOf(next(again)));
    }
}
