/*
 * Makes thumbnails for files on the phone on one shared background thread. A request first tries
 * the JPEG already saved in ThumbnailCache. If that file is absent or does not decode, the
 * thumbnail is built from the source: a video frame for video names, a scaled decode for anything
 * else. The new thumbnail is then saved for next time. The result, null on failure, is posted to
 * onThumbnail on the main thread.
 */
package com.melnovio.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.melnovio.cache.FileStorage;
import com.melnovio.cache.ThumbnailCache;
import com.melnovio.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thumbnails of the photos and videos on the phone, made once and kept in ThumbnailCache.
 */
public class LocalThumbnailLoader extends ThumbnailLoader {
    /**
     * Static and single-threaded, so all instances share one queue and thumbnails are made one at
     * a time, in the order they were requested.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ThumbnailCache cache;

    public LocalThumbnailLoader(Context context) {
        super(context);
        cache = new ThumbnailCache(context);
    }

    @Override
    protected void loadThumbnail(final String path) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                File file = cache.getCacheFile(path);
                Bitmap bitmap = file.exists() ? FileStorage.decode(file.getPath(), SIZE) : null;
                if (bitmap == null) {
                    // Example: a 4000 x 3000 photo decoded with SIZE 256 gets sample size 16 and
                    // comes out at about 250 x 188.
                    bitmap = AppUtils.isVideo(path)
                            ? ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND)
                            : FileStorage.decode(path, SIZE);
                    if (bitmap != null) {
                        save(bitmap, file);
                    }
                }
                final Bitmap thumbnail = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onThumbnail(path, thumbnail);
                    }
                });
            }
        });
    }

    /**
     * If the write fails, the partial file is deleted so a later load rebuilds it instead of
     * finding a broken entry. The thumbnail in memory is still shown.
     */
    private static void save(Bitmap bitmap, File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.close();
        } catch (IOException e) {
            file.delete();
        }
    }
}
