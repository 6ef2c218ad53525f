/*
 * Splash screen that shows the app version. One second after each resume it opens the startup
 * guide on first entry, and otherwise the policy or main screen. The launch is cancelled in
 * onPause, so a splash paused within the delay does not navigate until it is resumed again.
 */
package com.melnovio.airduo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.melnovio.aeeduo.R;
import com.melnovio.settings.AppSettings;
import com.melnovio.util.AppUtils;

public class WelcomeActivity extends Activity {

    private final Handler handler = new Handler();
    private TextView versionView;
    /**
     * Writes a launch count of 1 each time it runs. The routing matches the guide's: first entry
     * goes to the guide, then policy versus main by domestic install, show_policy and acceptance.
     * This activity does not finish itself after starting the next screen.
     */
    private Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            AppSettings settings = AppSettings.getInstance(WelcomeActivity.this);
            settings.setLaunchCount(1);
            if (settings.isFirstEntry()) {
                startActivity(new Intent(WelcomeActivity.this, StartupGuideActivity.class));
            } else {
                if (AppUtils.isDomestic(WelcomeActivity.this)) {
                    boolean showPolicy = getResources().getBoolean(R.bool.show_policy);
                    if (settings.isPolicyAccepted() || !showPolicy) {
                        startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                    } else {
                        startActivity(new Intent(WelcomeActivity.this, PolicyActivity.class));
                    }
                }else
                    startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        String versionInfo = String.format(getString(R.string.app_info_version),
                AppUtils.getVersionName(this));

        versionView = (TextView) findViewById(R.id.version);
        versionView.setText(versionInfo);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending launch means leaving within a second stops navigation. Returning
        // re-posts it with a fresh one-second delay.
        handler.removeCallbacks(launchRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(launchRunnable, 1000L);
    }
}
