package com.melnovio.cache;

import android.content.Context;

import java.io.File;

/**
 * Thumbnails of the photos and videos, kept as files in the app's cache folder, one per source.
 */
public class ThumbnailCache {
    private final File dir;

    public ThumbnailCache(Context context) {
        dir = new File(context.getCacheDir(), "thumbnails");
        dir.mkdirs();
    }

    /** The thumbnail file of a source path or address, whether it exists yet or not. */
    public File getCacheFile(String srcPath) {
        return new File(dir, Integer.toHexString(srcPath.hashCode()) + ".jpg");
    }

    File getDir() {
        return dir;
    }
}
