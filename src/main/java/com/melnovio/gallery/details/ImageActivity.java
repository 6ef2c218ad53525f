/*
 * Hosts a ViewPager of BigImageFragment pages, one per name in the "image_address" intent extra.
 * "position" sets the start page, and a "mode" extra equal to "local" makes every page local.
 * Dragging hides the action bar until the pager is idle again, and each page change sends the
 * close_actionmode broadcast that resumed pages use to end their "view original" mode. In remote
 * mode the application's paused flag follows this activity's pause and resume.
 */
package com.melnovio.gallery.details;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.melnovio.aeeduo.R;
import com.melnovio.airduo.AirSelfie2Application;

public class ImageActivity extends FragmentActivity {
    private String[] imageAddresses;
    private boolean localMode;

    /**
     * A state adapter: each position gets a new BigImageFragment whose arguments carry the name
     * and the local flag.
     */
    private FragmentStatePagerAdapter pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {

        @Override
        public Fragment getItem(int pos) {
            String name = imageAddresses[pos];
            Fragment f = new BigImageFragment();
            Bundle bundle = new Bundle();
            bundle.putString("photoname", name);
            bundle.putBoolean("local", localMode);
            f.setArguments(bundle);
            return f;
        }

        @Override
        public int getCount() {
            // Only valid once imageAddresses is set; setupPager returns before setting the adapter
            // when the array is null.
            return imageAddresses.length;
        }

    };

    private void setupPager() {
        ViewPager pager = (ViewPager) findViewById(R.id.image_pager);
        imageAddresses = getIntent().getStringArrayExtra("image_address");
        int pos = getIntent().getIntExtra("position", 0);
        if (imageAddresses == null) {
            Log.e("ImageActivity", "no image input");
            return;
        }
        pager.setAdapter(pagerAdapter);
        // Without the extra the pager starts at page 0.
        pager.setCurrentItem(pos);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (getActionBar() != null) {
                        if (!getActionBar().isShowing()) {
                            getActionBar().show();
                        }
                    }
                } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    if (getActionBar() != null) {
                        if (getActionBar().isShowing()) {
                            getActionBar().hide();
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Ends the action mode on pages still resumed, so an original view does not stay
                // open after moving to another page.
                sendBroadcast(new Intent("com.dalrorio.broadcast.close_actionmode"));
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle("");
            getActionBar().setIcon(R.drawable.none);
        }
        // Read before setupPager, because the adapter's getItem reads localMode when pages are
        // created.
        localMode = "local".equals(getIntent().getStringExtra("mode"));
        setupPager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only remote viewing updates the application's paused flag.
        if (!localMode) {
            AirSelfie2Application app = (AirSelfie2Application) getApplication();
            app.setPaused(true);
            Log.i("TEST", "ImageActivity onPause");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!localMode) {
            AirSelfie2Application app = (AirSelfie2Application) getApplication();
            app.setPaused(false);
            Log.i("TEST", "ImageActivity onResume");
        }
    }
}
