/*
 * Static helpers shared by the screens. The toast helpers resolve string resources and choose a
 * short or long toast. The network helpers query the system's connectivity and Wi-Fi services.
 * formatSize and formatElapsed build display strings with Locale.US, so digits and the decimal
 * point do not change with the phone's language. isImage and isVideo test a file name's extension,
 * ignoring case.
 */
package com.melnovio.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import java.util.Locale;

/**
 * Small helpers shared by the screens: toasts, network state, formatting and media types.
 */
public class AppUtils {
    /**
     * Each extension includes its dot, so a name such as "xjpg" does not match. The lists are
     * compared against the lower-cased name.
     */
    private static final String[] IMAGE_TYPES = {".jpg", ".jpeg", ".png", ".bmp"};
    private static final String[] VIDEO_TYPES = {".mp4", ".mov", ".avi", ".3gp"};

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** Shows the text for about the given number of seconds. */
    public static void showToast(Context context, int resId, int seconds) {
        showToast(context, context.getString(resId), seconds);
    }

    public static void showToast(Context context, String text, int seconds) {
        // A toast has only two lengths: more than 2 seconds gives the long one, so 3 gives long
        // and 2 gives short.
        Toast.makeText(context, text, seconds > 2 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the system returns null, and that counts as not available.
        return info != null && info.isConnected();
    }

    public static WifiInfo getWifiInfo(Context context) {
        // The Wi-Fi service is fetched from the application context, so it holds no reference to
        // an activity.
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return manager.getConnectionInfo();
    }

    /** The drone is an access point: it is reachable while the phone is joined to a Wi-Fi network. */
    public static boolean isDroneConnected(Context context) {
        WifiInfo info = getWifiInfo(context);
        // getNetworkId is -1 when the phone has joined no network. Any joined network counts, not
        // only the drone's.
        return info != null && info.getNetworkId() != -1;
    }

    /** The domestic (Chinese) edition of the app asks for the privacy policy. */
    public static boolean isDomestic(Context context) {
        // Decided by the country of the configuration's locale, so the result follows the phone's
        // region setting.
        return "CN".equals(context.getResources().getConfiguration().locale.getCountry());
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty name when the package lookup fails.
            return "";
        }
    }

    /** Bytes as B, KB, MB or GB with one decimal. */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        // Divides by 1024 until the value is below 1024 or the unit is GB. For example, 1,572,864
        // bytes gives 1536 KB and then 1.5 MB. Sizes of 1024 GB or more stay in GB.
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /** Seconds as mm:ss. */
    public static String formatElapsed(int seconds) {
        // Minutes are not capped at 59: 3725 seconds gives "62:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static boolean isImage(String name) {
        return hasType(name, IMAGE_TYPES);
    }

    public static boolean isVideo(String name) {
        return hasType(name, VIDEO_TYPES);
    }

    private static boolean hasType(String name, String[] types) {
        // Lower-casing with Locale.US gives the same letters in every language, so "PHOTO.JPG"
        // matches ".jpg".
        String lower = name.toLowerCase(Locale.US);
        for (String type : types) {
            if (lower.endsWith(type)) {
                return true;
            }
        }
        return false;
    }
}
