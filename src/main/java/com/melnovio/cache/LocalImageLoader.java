/*
 * Reads image files on the phone away from the main thread. Each call starts its own thread,
 * decodes the file scaled to at most MAX_SIDE on its longest side, and posts the bitmap to the
 * callback on the main thread.
 */
package com.melnovio.cache;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Loads images that are files on the phone.
 */
public class LocalImageLoader extends FileStorage {

    public LocalImageLoader(Context context) {
        super(context);
    }

    @Override
    public void loadImage(final String path, boolean useCache, final ImageLoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // decode gives null when the file cannot be read, and onLoaded receives that null
                // as a failed load.
                final Bitmap bitmap = decode(path, MAX_SIDE);
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(bitmap, path);
                    }
                });
            }
        }).start();
    }

    @Override
    public void release(String path) {
    }
}
