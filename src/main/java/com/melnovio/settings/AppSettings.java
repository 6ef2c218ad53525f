package com.melnovio.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file. Every screen gets the same instance.
 */
public class AppSettings {
    private static AppSettings instance;

    /** Stick values of the selfie buttons while held (range -1..1); idle is the centre. */
    public final float idleValue = 0f;
    public final float ascendValue = 0.5f;
    public final float descendValue = -0.5f;
    public final float turnLeftValue = -0.5f;
    public final float turnRightValue = 0.5f;
    public final float leftValue = -0.5f;
    public final float rightValue = 0.5f;
    public final float forwardValue = 0.5f;
    public final float backwardValue = -0.5f;
    /** Yaw of face tracking per unit of the face's offset from the centre. */
    public final float yawLeftFactor = -0.6f;
    public final float yawRightFactor = 0.6f;

    private final Context appContext;
    private final SharedPreferences prefs;

    private AppSettings(Context appContext) {
        this.appContext = appContext;
        prefs = appContext.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /** One instance for the application (a new application, as in each test, gets a new one). */
    public static synchronized AppSettings getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new AppSettings(appContext);
        }
        return instance;
    }

    private void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void setLaunchCount(int count) {
        put("launch_count", count);
    }

    public boolean isFirstEntry() {
        return prefs.getBoolean("first_entry", true);
    }

    public void setFirstEntry(boolean first) {
        put("first_entry", first);
    }

    public boolean isPolicyAccepted() {
        return prefs.getBoolean("policy_accepted", false);
    }

    public void setPolicyAccepted(boolean accepted) {
        put("policy_accepted", accepted);
    }

    /** True until setPromptShown(tag, true). */
    public boolean isFirstLaunch(String tag) {
        return !prefs.getBoolean("prompt_shown_" + tag, false);
    }

    public void setPromptShown(String tag, boolean shown) {
        put("prompt_shown_" + tag, shown);
    }

    public boolean isDebugMode() {
        return prefs.getBoolean("debug_mode", false);
    }

    public void setDebugMode(boolean enabled) {
        put("debug_mode", enabled);
    }

    public String getLastWifiName() {
        return prefs.getString("last_wifi_name", null);
    }

    public void setLastWifiName(String name) {
        prefs.edit().putString("last_wifi_name", name).apply();
    }

    /** The connected model's mode (DeviceModel.getMode). */
    public int getMode() {
        return prefs.getInt("mode", 1);
    }

    public void setMode(int mode) {
        put("mode", mode);
    }

    /**
     * Tips, one bit each: 1 easy, 2 medium, 4 expert, 8 dual-hand motion, 16 dual-hand joystick,
     * 32 face tracking. A tip is shown while its bit is set, that is while its "don't show again"
     * box is unchecked. With several bits, true only when all of them are set.
     */
    public boolean isTipUnchecked(int bits) {
        return (prefs.getInt("tips", 63) & bits) == bits;
    }

    public void setTipUnchecked(int bits, boolean unchecked) {
        int tips = prefs.getInt("tips", 63);
        put("tips", unchecked ? tips | bits : tips & ~bits);
    }

    /** 0 the drone faces forwards, else it faces the pilot. */
    public int getDroneFace() {
        return prefs.getInt("drone_face", 0);
    }

    public void setDroneFace(int face) {
        put("drone_face", face);
    }

    public int getJoystickMode() {
        return prefs.getInt("joystick_mode", 0);
    }

    public void setJoystickMode(int mode) {
        put("joystick_mode", mode);
    }

    /** 0 and 1 the sticks, 2 the phone's motion. */
    public int getRemoteControlMode() {
        return prefs.getInt("remote_control_mode", 0);
    }

    public void setRemoteControlMode(int mode) {
        put("remote_control_mode", mode);
    }

    public boolean isRcCheckEnabled() {
        return !prefs.getBoolean("dont_show_rc_check", false);
    }

    public void setDontShowRcCheck(boolean dontShow) {
        put("dont_show_rc_check", dontShow);
    }

    /** Photos per shot: 0 one, else 2, 3 or 5. */
    public int getContinuousShot() {
        return prefs.getInt("continuous_shot", 0);
    }

    public void setContinuousShot(int count) {
        put("continuous_shot", count);
    }

    /** Seconds before the shot: 0, 3, 5 or 10. */
    public int getTimeLapseInterval() {
        return prefs.getInt("time_lapse_interval", 0);
    }

    public void setTimeLapseInterval(int seconds) {
        put("time_lapse_interval", seconds);
    }

    /** Flying speed in percent: 50, 70 or 100. */
    public int getFlyingSpeed() {
        return prefs.getInt("flying_speed", 70);
    }

    public void setFlyingSpeed(int speed) {
        put("flying_speed", speed);
    }

    /** The flying speed as the factor on the sticks. */
    public float getSpeedScale() {
        return getFlyingSpeed() / 100f;
    }

    /** Speed level of the flight screens: 1, 2 indoor or 3 outdoor. */
    public int getSpeedLevel() {
        return prefs.getInt("speed_level", 2);
    }

    public void setSpeedLevel(int level) {
        put("speed_level", level);
    }

    /** Auto fly: 0 photos, 1 video. */
    public int getCameraMode() {
        return prefs.getInt("camera_mode", 0);
    }

    public void setCameraMode(int mode) {
        put("camera_mode", mode);
    }

    /** Auto fly burst level: 1, 2 or 3. */
    public int getPhotoCount() {
        return prefs.getInt("photo_count", 1);
    }

    public void setPhotoCount(int level) {
        put("photo_count", level);
    }
}
