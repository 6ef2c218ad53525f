/*
 * Main screen with a bottom navigation bar that swaps one fragment at a time into R.id.content,
 * plus an event bar for short text messages. The tab shown at start comes from saved state first,
 * then from the "current_fragment" intent extra, and otherwise is Devices; onNewIntent applies the
 * same extra later. Fragments register with BusyRegistry through this activity, and back
 * navigation consults them. Connection callbacks log, and on connect they also report state 1 to
 * the application object.
 */
package com.melnovio.airduo;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.melnovio.aeeduo.R;
import com.melnovio.settings.AppSettings;
import com.melnovio.gallery.GalleryFragment;
import com.melnovio.tutorials.TutorialFragment;
import com.melnovio.util.ActivityHelper;
import com.melnovio.util.AppLog;
import com.melnovio.widget.BottomNavigationViewEx;
import com.melnovio.widget.EventBar;
import com.melnovio.widget.FirstInPromptDialog;

import java.util.ArrayList;

/**
 * Hosts four tabs as fragments tagged "Devices", "Gallery", "Tutorial" and "Settings". The current
 * tag is saved across recreation. Back is refused while every registered Busy listener reports busy.
 */
public class MainActivity extends ConnectionBaseActivity implements BusyRegistry.BusyObserver {
    AirSelfie2Application app;
    private BottomNavigationViewEx navigation;
    private EventBar eventBar;
    private String pendingFragment = "";
    private String currentFragment;

    /**
     * Maps each menu item to its fragment tag. An unknown id shows nothing but still returns true,
     * so the item is marked selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_device:
                    showFragment("Devices");
                    return true;
                case R.id.navigation_gallery:
                    showFragment("Gallery");
                    return true;
                case R.id.navigation_tutorial:
                    showFragment("Tutorial");
                    return true;
                case R.id.navigation_settings:
                    showFragment("Settings");
                    return true;
            }
            return true;
        }
    };

    /**
     * Turns a tag into a bar position: Devices 0, Gallery 1, Tutorial 2, Settings 3, anything else
     * 0. It only moves the bar; any fragment swap depends on the bar's selection listener.
     */
    private void selectTab(String tab) {
        if ("Devices".equals(tab)) {
            navigation.setCurrentItem(0);
        } else if ("Settings".equals(tab)) {
            navigation.setCurrentItem(3);
        } else if ("Gallery".equals(tab)) {
            navigation.setCurrentItem(1);
        } else if ("Tutorial".equals(tab)) {
            navigation.setCurrentItem(2);
        } else {
            navigation.setCurrentItem(0);
        }
    }

    public void showDevices() {
        showFragment("Devices");
    }

    /**
     * Reuses a fragment the fragment manager already holds under the tag, or else makes a new one.
     * An unknown tag gets a DeviceFragment but keeps its own tag: "Foo" is saved as
     * currentFragment and comes back as a DeviceFragment after recreation. replace removes
     * whatever was in the container.
     */
    private void showFragment(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            if ("Devices".equals(tag)) {
                fragment = new DeviceFragment();
            } else if ("Settings".equals(tag)) {
                fragment = new SettingsFragment();
            } else if ("Gallery".equals(tag)) {
                fragment = new GalleryFragment();
            }else if ("Tutorial".equals(tag)) {
                fragment = new TutorialFragment();
            } else {
                fragment = new DeviceFragment();
            }
        }

        currentFragment = tag;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content, fragment, currentFragment);
        transaction.commit();
    }

    /**
     * The prompt is marked shown before it is displayed, so it appears only on the first launch
     * for this key.
     */
    private void showFirstRunPrompt() {
        AppSettings config = AppSettings.getInstance(this);
        if (config.isFirstLaunch("MainActivity")) {
            config.setPromptShown("MainActivity", true);
            FirstInPromptDialog prompt = new FirstInPromptDialog();
            prompt.show(getSupportFragmentManager(), "MainFirstInPrompt");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        navigation = (BottomNavigationViewEx) findViewById(R.id.navigation);
        navigation.setSmallTextSize(10);
        navigation.setLargeTextSize(10);
        navigation.setItemIconTintList(null);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        eventBar = (EventBar) findViewById(R.id.event_bar);
        eventBar.setAnimation(2);
        // Saved state takes precedence over the intent. A missing saved tag falls back to Devices.
        if (savedInstanceState != null) {
            String fragment = savedInstanceState.getString("current_fragment");
            if (fragment == null) {
                fragment = "Devices";
            }
            showFragment(fragment);
        } else {
            // An extra that is present but null falls back to Devices. A non-null tag goes through
            // selectTab, which maps unknown tags to position 0.
            if (getIntent().hasExtra("current_fragment")) {
                String tab = getIntent().getStringExtra("current_fragment");
                if (tab != null) {
                    selectTab(tab);
                } else {
                    showFragment("Devices");
                }
            } else {
                showFragment("Devices");
            }
        }

        ActivityHelper.init(this);
        showFirstRunPrompt();
        app = (AirSelfie2Application) getApplication();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        eventBar.destroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Without the extra, the current tab stays as it is.
        if (intent.hasExtra("current_fragment")) {
            String tab = intent.getStringExtra("current_fragment");
            if (tab == null) {
                showFragment("Devices");
            } else {
                selectTab(tab);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key as the intent extra, so onCreate reads it back on recreation.
        outState.putString("current_fragment", currentFragment);
    }

    /**
     * The persistable overload stores the tag too, but in outState only.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        outState.putString("current_fragment", currentFragment);
    }

    @Override
    public void register(BusyRegistry.Busy listener) {
        // addIfAbsent keeps one entry per listener, so repeated register calls don't add it twice.
        BusyRegistry.addIfAbsent(listener, listeners);
    }

    @Override
    public void unregister(BusyRegistry.Busy listener) {
        BusyRegistry.remove(listener, listeners);
    }

    /**
     * Filled only through register and unregister, and read by onBackPressed.
     */
    private ArrayList<BusyRegistry.Busy> listeners = new ArrayList<>();

    @Override
    public void onBackPressed() {
        // go back unless every registered fragment is busy (a gallery page not shown counts as busy)
        boolean notBusy = !BusyRegistry.allBusy(listeners);
        if (notBusy) {
            super.onBackPressed();
        }
    }

    /**
     * Does nothing before onCreate sets eventBar. The event is built from the text and -1.
     */
    public void addEvent(String text) {
        if (eventBar != null) {
            eventBar.addEvent(new EventBar.Event(text, -1));
        }
    }

    /**
     * Builds the event from the same text and -1 as addEvent does.
     */
    public void removeEvent(String text) {
        if (eventBar != null) {
            eventBar.removeEvent(new EventBar.Event(text, -1));
        }
    }

    @Override
    protected void onConnectionEstablished() {
        super.onConnectionEstablished();
        AppLog.debug("test", "20200630-------------onConnectionEstablished");
        // Reports connection state 1 to the application on each established connection. The lost
        // and changed callbacks only log.
        app.setConnectionState(1);
    }

    @Override
    protected void onConnectionLost() {
        super.onConnectionLost();
        AppLog.debug("test", "20200630-------------onConnectionLost");
    }

    @Override
    protected void onConnectionChanged() {
        super.onConnectionChanged();
        AppLog.debug("test", "20200630-------------onConnectionChanged");
    }
}
