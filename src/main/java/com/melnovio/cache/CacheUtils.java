package com.melnovio.cache;

import android.os.Environment;

import java.io.File;

/**
 * Folders of the app on the phone's storage: the downloaded photos and videos, and the cache of
 * images loaded from the drone. Every folder name ends with '/'.
 */
public class CacheUtils {

    public static String getCacheRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/AirDuo/";
    }

    public static String getPhotoDir() {
        return getCacheRoot() + "Photo/";
    }

    public static String getVideoDir() {
        return getCacheRoot() + "Video/";
    }

    public static String getCacheDir() {
        return getCacheRoot() + "cache/";
    }

    /** Deletes the cached images; the downloaded photos and videos stay. */
    public static void clear() {
        File[] files = new File(getCacheDir()).listFiles();
        if (files == null) return;
        for (File file : files) {
            file.delete();
        }
    }

    /** Bytes held by the cached images. */
    public static long totalSize() {
        return sizeOf(new File(getCacheDir()));
    }

    static long sizeOf(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files == null) return 0;
        for (File file : files) {
            size += file.length();
        }
        return size;
    }
}
