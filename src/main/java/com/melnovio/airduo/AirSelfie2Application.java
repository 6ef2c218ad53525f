/*
 * Holds the app-wide state that screens share while the app runs. It loads the native link library
 * at start-up and lazily creates the single HTTP proxy cache server. Most of its state is plain
 * int and boolean fields that screens set and read.
 */
package com.melnovio.airduo;

import android.app.Application;
import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;

/**
 * The application object: state that the screens share while the app runs.
 */
public class AirSelfie2Application extends Application {
    /** Where SubSettingsActivity was opened from ("sub_from"). */
    public int sourceType;
    public int appState;

    private int connectionState;
    private int calibrationState;
    private int warningState;
    /** 0 the drone, 1 the phone. */
    private int gallerySource;
    private boolean galleryPaused;
    private boolean paused;
    private HttpProxyCacheServer proxyServer;

    @Override
    public void onCreate() {
        // The native library is loaded here, before any screen is created, so its native methods
        // are bound by the time a screen calls them.
        super.onCreate();
        // the drone link: Telemetry, SendControlData and AEElink
        System.loadLibrary("link");
    }

    /**
     * The cast works only because this class is the app's Application, and any Context leads to
     * it. The server is created on the first call and then reused, so every caller shares one
     * cache.
     */
    public static HttpProxyCacheServer getProxyServer(Context context) {
        AirSelfie2Application app = (AirSelfie2Application) context.getApplicationContext();
        if (app.proxyServer == null) {
            app.proxyServer = new HttpProxyCacheServer(app);
        }
        return app.proxyServer;
    }

    public void setConnectionState(int state) {
        connectionState = state;
    }

    public void setCalibrationState(int state) {
        calibrationState = state;
    }

    public int getWarningState() {
        return warningState;
    }

    public void setWarningState(int state) {
        warningState = state;
    }

    public int getGallerySource() {
        return gallerySource;
    }

    public void setGallerySource(int source) {
        gallerySource = source;
    }

    public void setGalleryPaused(boolean paused) {
        galleryPaused = paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
