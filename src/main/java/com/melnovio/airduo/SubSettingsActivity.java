/*
 * Hosts a single settings sub-screen chosen by the "sub_fragment" intent extra. It sets the title
 * to match and adds the matching fragment along with any "sub_extras" arguments. The "sub_from"
 * extra is stored and returned as the result code. Hosted fragments can register busy objects
 * through BusyRegistry.BusyObserver. While those make BusyRegistry.allBusy return true, back
 * navigation from the back key, the back button and the toolbar arrow is ignored.
 */
package com.melnovio.airduo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melnovio.aeeduo.R;

import java.util.ArrayList;

public class SubSettingsActivity extends ConnectionBaseActivity implements BusyRegistry.BusyObserver {

    private ImageButton backButton;
    private int sourceType = 0;

    /**
     * Busy objects registered by hosted fragments. Duplicates are skipped and items are removed
     * through BusyRegistry.
     */
    private ArrayList<BusyRegistry.Busy> activeLocks = new ArrayList<>();

    private void setupFragment() {
        Intent intent = getIntent();
        // The switch statements below dereference this tag, so the extra must be present. A null
        // tag would throw.
        String fragTag = intent.getStringExtra("sub_fragment");


        backButton = (ImageButton) findViewById(R.id.ivback);
        // Defaults to 0 when absent. The value is also stored on the application object and
        // set as the result code, which a hosted fragment may replace before it finishes.
        sourceType = intent.getIntExtra("sub_from", 0);
        ((AirSelfie2Application) getApplication()).sourceType = sourceType;
        setResult(sourceType);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");

        TextView tvTitle = (TextView) findViewById(R.id.title);
        // The title is set before the fragment is chosen. An unknown tag therefore gets the
        // generic settings title and no fragment.
        tvTitle.setText(getTitleByTag(fragTag));

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_left);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        Fragment fragment = null;
        // Each fragment is added under its own tag, so it can later be found by the same string
        // that selected it.
        switch (fragTag) {
            case "mag_calibration_fragment":
                fragment = new MagCalibrationFragment();
                break;
            case "gyro_calibration_fragment":
                fragment = new GyroCalibrationFragment();
                break;
            case "firmware_update_fragment":
                fragment = new FirmwareUpdateFragment();
                break;
            case "about_drone_fragment":
                fragment = new AboutDroneFragment();
                break;
            case "camera_tone_fragment":
                fragment = new CameraModeFragment();
                break;
            case "flying_speed_fragment":
                fragment = new FlyingSpeedFragment();
                break;
            case "format_sdcard_fragment":
                fragment = new FormatSdcardFragment();
                break;
        }

        if (fragment != null) {
            if (intent.hasExtra("sub_extras")) {
                Bundle extras = intent.getBundleExtra("sub_extras");
                fragment.setArguments(extras);
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Uses add rather than replace and has no saved-state check, so a recreated activity
            // adds the fragment again on top of the restored one.
            ft.add(R.id.sub_fragment, fragment, fragTag);
            ft.commit();
        }
    }

    private int getTitleByTag(String tag) {
        switch (tag) {
            case "mag_calibration_fragment":
                return R.string.pref_mag_calibration;

            case "gyro_calibration_fragment":
                return R.string.pref_gyro_calibration;

            case "firmware_update_fragment":
                return R.string.upd_version_title;

            case "about_drone_fragment":
                return R.string.pref_about_drone;

            case "camera_tone_fragment":
                return R.string.pref_camera_tone;

            case "flying_speed_fragment":
                return R.string.pref_flying_speed;

            case "format_sdcard_fragment":
                return R.string.pref_format_sdcard;

            default:
                return R.string.title_settings;
        }
    }


    @Override
    public void register(BusyRegistry.Busy busy) {
        BusyRegistry.addIfAbsent(busy, activeLocks);
    }


    @Override
    public void unregister(BusyRegistry.Busy busy) {
        BusyRegistry.remove(busy, activeLocks);
    }

    /**
     * Both UI back controls call this method, so the busy check covers them as well as the
     * hardware key.
     */
    @Override
    public void onBackPressed() {
        if (!BusyRegistry.allBusy(activeLocks))
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupFragment, which looks up the toolbar, title and
        // container views.
        setContentView(R.layout.sub_settings_layout);
        setupFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConnectionEstablished() {
        super.onConnectionEstablished();
    }

    @Override
    public void onConnectionLost() {
        super.onConnectionLost();
    }

    @Override
    protected void onConnectionChanged() {
        super.onConnectionChanged();
    }
}
