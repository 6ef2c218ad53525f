/*
 * Runs the gallery screen, which has two tabs, pictures at 0 and videos at 1, and two source
 * labels, device and phone, that together pick one of four child fragments by tag. The chosen
 * source lives in the application object, with 0 for the device and 1 for the phone, while the tab
 * index lives in currentTab and in the saved state. Tab changes and label clicks both replace the
 * child in the content container and reset the select button. The select button forwards to the
 * child for the current source and tab. After a restore, the next onServiceReady is skipped once
 * so that it does not override the restored tab.
 */
package com.melnovio.gallery;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnovio.aeeduo.R;
import com.melnovio.airduo.AirSelfie2Application;
import com.melnovio.airduo.ConnectionFragment;

public class GalleryFragment extends ConnectionFragment {

    private TabLayout tabLayout;
    /**
     * Set when the tab comes from saved state; onServiceReady consumes it once and then clears it.
     */
    private boolean restoringState = false;
    private TextView deviceLabel;
    private TextView phoneLabel;
    private TextView selectButton;
    /**
     * 0 for pictures, 1 for videos; it also picks the child tag in the label and select handlers,
     * and it is saved for restore.
     */
    private int currentTab;
    /**
     * Alternates between 0 and 1 on each select click and is reset to 0 on every tab or source
     * change.
     */
    private int selectMode = 0;
    AirSelfie2Application app;
    Fragment currentFragment = null;

    /**
     * Changing tabs shows the child for the current source and clears that child's selection;
     * unselect and reselect do nothing.
     */
    private TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (getActivity() == null) {
                return;
            }
            currentTab = tab.getPosition();
            app = (AirSelfie2Application)getActivity().getApplication();
            Fragment fragment = null;

            // A new tab always starts with nothing selected and the button showing its Select
            // text.
            selectMode = 0;
            selectButton.setText(R.string.gallery_sele);
            if(app.getGallerySource() == 0)//remote device mode
            {
                if(currentTab == 0)
                {
                    replaceFragment("remote_pictures");
                    fragment = getOrCreateFragment("remote_pictures");
                }
                else if(currentTab == 1)
                {
                    replaceFragment("remote_videos");
                    fragment = getOrCreateFragment("remote_videos");
                }
                // The cast relies on the tag: every remote tag maps to a RemoteGalleryFragment
                // subclass, and every local tag to a LocalGalleryFragment subclass.
                if(fragment != null)
                    ((RemoteGalleryFragment)fragment).resetSelection();
            }
            else if(app.getGallerySource() == 1)//local phone mode
            {
                if(currentTab == 0){
                    replaceFragment("local_pictures");
                    fragment = getOrCreateFragment("local_pictures");
                }
                else if(currentTab == 1) {
                    replaceFragment("local_videos");
                    fragment = getOrCreateFragment("local_videos");
                }
                if(fragment != null)
                    ((LocalGalleryFragment) fragment).resetSelection();
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    /**
     * Looks up the tag in the child fragment manager; when nothing is found it makes a new
     * instance without adding it to the manager, and an unknown tag gives null. currentFragment is
     * updated only when a new instance is made.
     */
    private Fragment getOrCreateFragment(String tag) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            if ("remote_videos".equals(tag)) {
                fragment = new RemoteVideoFragment();
            } else if ("remote_pictures".equals(tag)) {
                fragment = new RemoteImageFragment();
            } else if ("local_videos".equals(tag)) {
                fragment = new LocalVideoFragment();
            } else if ("local_pictures".equals(tag)) {
                fragment = new LocalImageFragment();
            }
            currentFragment = fragment;
        }
        return fragment;
    }

    /**
     * Reuses a fragment already known under the tag, or makes a new one, then puts it in the
     * content container under the same tag. commit schedules the transaction rather than running
     * it at once.
     */
    private void replaceFragment(String tag) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            if ("remote_videos".equals(tag)) {
                fragment = new RemoteVideoFragment();
            } else if ("remote_pictures".equals(tag)) {
                fragment = new RemoteImageFragment();
            } else if ("local_videos".equals(tag)) {
                fragment = new LocalVideoFragment();
            } else if ("local_pictures".equals(tag)) {
                fragment = new LocalImageFragment();
            }
        }
        FragmentTransaction trans = getChildFragmentManager().beginTransaction();
        trans.replace(R.id.content, fragment, tag);
        trans.commit();
    }

    @Override
    protected void onServiceReady()
    {
        super.onServiceReady();
        // The first service-ready call after a restore keeps the restored tab.
        if (restoringState) {
            restoringState = false;
            return;
        }
        // When the inherited connected flag is false, the screen switches to the second tab.
        if (!connected) {
            tabLayout.getTabAt(1).select();
        }
        restoringState = false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gallery, container, false);
        tabLayout = (TabLayout) rootView.findViewById(R.id.gallery_tab);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // The application object holds the gallery source across screens; it is read here to pick
        // the initial labels.
        app = (AirSelfie2Application)getActivity().getApplication();
        deviceLabel = (TextView) rootView.findViewById(R.id.tvdevice);
        phoneLabel = (TextView) rootView.findViewById(R.id.tvphone);
        selectButton = (TextView) rootView.findViewById(R.id.tvsele);
        // Placeholder until a tab or label click sets up a child; the select handler looks
        // children up by tag instead.
        currentFragment = new RemoteImageFragment();
        selectButton.setText(R.string.gallery_sele);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips 0 to 1 and 1 to 0, matching the toggle sent to the child.
                selectMode = (selectMode + 1) % 2;
                // Source 0 goes to the remote child and any other source goes to the local one,
                // each picked by the current tab.
                if(app.getGallerySource() == 0) {
                    ((RemoteGalleryFragment)getOrCreateFragment(currentTab==0?"remote_pictures":"remote_videos")).toggleSelection();
                }
                else
                    ((LocalGalleryFragment)getOrCreateFragment(currentTab==0?"local_pictures":"local_videos")).toggleSelection();
            }
        });
        deviceLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deviceLabel.setTextColor(Color.RED);
                phoneLabel.setTextColor(Color.BLACK);
                app.setGallerySource(0);
                tabLayout.getTabAt(0).setText(R.string.gallery_title_remote_pictures);
                tabLayout.getTabAt(1).setText(R.string.gallery_title_remote_videos);
                // Switching the source keeps the tab index, so the videos tab stays on videos, now
                // from the device.
                replaceFragment(currentTab==0?"remote_pictures":"remote_videos");
                selectMode = 0;
                selectButton.setText(R.string.gallery_sele);
            }
        });
        phoneLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deviceLabel.setTextColor(Color.BLACK);
                phoneLabel.setTextColor(Color.RED);
                app = (AirSelfie2Application)getActivity().getApplication();
                app.setGallerySource(1);
                tabLayout.getTabAt(0).setText(R.string.gallery_title_local_pictures);
                tabLayout.getTabAt(1).setText(R.string.gallery_title_local_videos);
                replaceFragment(currentTab==0?"local_pictures":"local_videos");
                selectMode = 0;
                selectButton.setText(R.string.gallery_sele);
            }
        });
        // Replays the saved source's label click so that the colors, the tab titles and the first
        // child are set up as if the user had chosen it.
        if(app.getGallerySource() == 0)
        {
            tabLayout.getTabAt(0).setText(R.string.gallery_title_remote_pictures);
            tabLayout.getTabAt(1).setText(R.string.gallery_title_remote_videos);
            deviceLabel.callOnClick();
        }
        else
        {
            tabLayout.getTabAt(0).setText(R.string.gallery_title_local_pictures);
            tabLayout.getTabAt(1).setText(R.string.gallery_title_local_videos);
            phoneLabel.callOnClick();
        }
        // Added after the initial setup, so the setup above does not pass through the listener,
        // while the restored tab select below does.
        tabLayout.addOnTabSelectedListener(tabListener);
        if (savedInstanceState != null) {
            // Defaults to the first tab when no index was saved.
            int tabIndex = savedInstanceState.getInt("current_gallery", 0);
            tabLayout.getTabAt(tabIndex).select();
            restoringState = true;
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        app = (AirSelfie2Application)getActivity().getApplication();
        // Records in the application object that the gallery is not in the foreground; onResume
        // clears it.
        app.setGalleryPaused(true);
        Log.i("TEST", "Gallery onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        app = (AirSelfie2Application)getActivity().getApplication();
        app.setGalleryPaused(false);
        Log.i("TEST", "Gallery onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView under the same key.
        outState.putInt("current_gallery", currentTab);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
