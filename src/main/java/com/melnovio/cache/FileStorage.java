package com.melnovio.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gives the images of the gallery as bitmaps, and the files under a root folder.
 */
public abstract class FileStorage {

    /** Both calls come on the main thread. */
    public interface ImageLoadCallback {
        void onProgress(int percent);

        /** bitmap is null when the image could not be loaded; path is the file it was read from. */
        void onLoaded(Bitmap bitmap, String path);
    }

    /** Longest side of the bitmaps given to onLoaded. */
    public static final int MAX_SIDE = 2048;

    protected final Context context;
    protected String cacheDir;
    private String rootDir;
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected FileStorage(Context context) {
        this.context = context;
    }

    public void setRootDir(String dir) {
        rootDir = dir;
    }

    public File getFile(String relPath) {
        return new File(rootDir, relPath);
    }

    public void setCacheDir(String dir) {
        cacheDir = dir;
    }

    /**
     * Loads the image at url; with useCache a copy already in the cache folder is read instead.
     */
    public abstract void loadImage(String url, boolean useCache, ImageLoadCallback callback);

    /** Drops a load of url that has not called back yet. */
    public abstract void release(String url);

    protected void post(Runnable r) {
        handler.post(r);
    }

    /** Decodes an image file at no more than maxSide pixels on its longest side. */
    public static Bitmap decode(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeFile(path, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSide) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return decodeFile(path, options);
    }

    private static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
