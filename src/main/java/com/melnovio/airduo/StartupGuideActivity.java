/*
 * Plays the bundled tutorial video when the app starts, then moves on to the policy or main
 * screen. The first visit is recorded in AppSettings at once. That visit shows a skip link and no
 * playback controls, while later visits show controls and hide the skip link. Skipping chooses the
 * next screen and finishes this one. Playback starts automatically only once per activity
 * instance.
 */
package com.melnovio.airduo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.melnovio.aeeduo.R;
import com.melnovio.settings.AppSettings;
import com.melnovio.util.AppUtils;

public class StartupGuideActivity extends Activity {

    private Handler handler = new Handler();
    private boolean firstEntry = false;
    private boolean autoPlayed = false;
    private TextView skipView;
    private VideoView videoView;
    private MediaController mediaController;
    private AppSettings appSettings;

    private int launchCount = 0;


    /**
     * Shows the policy screen only for domestic installs where show_policy is on and the policy
     * has not been accepted. Every other case goes to the main screen.
     */
    private void launchNextScreen() {
        Intent intent;
        if (AppUtils.isDomestic(this)) {
            boolean showPolicy = getResources().getBoolean(R.bool.show_policy);
            if (AppSettings.getInstance(this).isPolicyAccepted() || !showPolicy) {
                intent = new Intent(this, MainActivity.class);
            } else {
                intent = new Intent(this, PolicyActivity.class);
            }
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (firstEntry)
            firstEntry = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_guide);

        videoView = (VideoView) findViewById(R.id.video_view);
        skipView = (TextView) findViewById(R.id.video_skip);
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tutorial_video));

        appSettings = AppSettings.getInstance(this);
        // The flag is cleared in settings before playback, so only the very first launch sees the
        // skip-only variant, even if the user quits midway.
        if (appSettings.isFirstEntry()) {
            Log.i("TutorialVideoActivity", "First entry!");
            appSettings.setFirstEntry(false);
            firstEntry = true;
            skipView.setVisibility(View.VISIBLE);
        }
        else {
            skipView.setVisibility(View.INVISIBLE);
            mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
        }

        // The skip link is invisible on later visits and cannot be clicked then, so this path only
        // serves the first entry.
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (firstEntry) {
                    firstEntry = false;
                }
                launchNextScreen();
                // Finishing after starting the next screen keeps the guide out of the back stack.
                finish();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Resuming after a pause does not restart the video, because autoPlayed stays true for the
        // life of the instance.
        if (!autoPlayed) {
            autoPlayed = true;
            videoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
