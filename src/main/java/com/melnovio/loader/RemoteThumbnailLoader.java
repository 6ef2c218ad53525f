/*
 * Makes thumbnails for files on the drone. Photos load through AndroidFileStorage with its cache
 * turned on, and the bitmap is then scaled and cropped to a SIZE square. For a video whose address
 * starts with http, a new thread reads the first frame with MediaMetadataRetriever. Other video
 * addresses get no thumbnail. Each result goes through onThumbnail, which drops it if cancelAll
 * ran first.
 */
package com.melnovio.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;

import com.melnovio.cache.AndroidFileStorage;
import com.melnovio.cache.CacheUtils;
import com.melnovio.cache.FileStorage;
import com.melnovio.util.AppUtils;

import java.util.HashMap;

/**
 * Thumbnails of the photos and videos on the drone. A photo is loaded whole into the cache folder
 * and scaled down; a video served over HTTP gives its first frame.
 */
public class RemoteThumbnailLoader extends ThumbnailLoader {
    private final AndroidFileStorage storage;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public RemoteThumbnailLoader(Context context) {
        super(context);
        storage = new AndroidFileStorage(context);
        // AndroidFileStorage keeps whole downloaded photos in this folder, so a later loadImage
        // with useCache reads them from there.
        storage.setCacheDir(CacheUtils.getCacheDir());
    }

    @Override
    protected void loadThumbnail(final String url) {
        if (AppUtils.isVideo(url)) {
            if (url.startsWith("http")) {
                loadVideoFrame(url);
            }
            return;
        }
        storage.loadImage(url, true, new FileStorage.ImageLoadCallback() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onLoaded(Bitmap bitmap, String path) {
                // extractThumbnail scales and centre-crops: a 2048 x 1536 bitmap becomes 256 x
                // 256, taken from its middle 1536 x 1536 square.
                onThumbnail(url, bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, SIZE, SIZE));
            }
        });
    }

    private void loadVideoFrame(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                Bitmap frame = null;
                try {
                    // The overload with a header map takes a network address. The plain String
                    // overload takes a local path.
                    retriever.setDataSource(url, new HashMap<String, String>());
                    // Time 0 asks for the frame at or nearest the start of the video.
                    frame = retriever.getFrameAtTime(0);
                } catch (RuntimeException e) {
                    // not a video the phone can read
                }
                // Released in every case, also after a failed read, so the retriever does not keep
                // holding its resources.
                try {
                    retriever.release();
                } catch (Exception e) {
                    // already released
                }
                final Bitmap thumbnail = frame == null ? null : ThumbnailUtils.extractThumbnail(frame, SIZE, SIZE);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onThumbnail(url, thumbnail);
                    }
                });
            }
        }).start();
    }

    @Override
    public void cancelAll() {
        // Each pending load is released in storage before the base class clears pending. Any
        // result that still arrives after that is dropped by onThumbnail.
        for (String url : pending) {
            storage.release(url);
        }
        super.cancelAll();
    }
}
