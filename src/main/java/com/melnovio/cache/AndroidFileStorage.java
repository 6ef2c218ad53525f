/*
 * Loads drone images into files in the cache folder and decodes them into bitmaps. loadImage marks
 * the address as wanted and queues a job on one shared worker thread. The job reuses a cached file
 * or fetches it over FTP or HTTP, then decodes it and posts the result to the main thread. The
 * result is delivered only if release was not called for that address in the meantime. Progress is
 * posted to the main thread as the download proceeds.
 */
package com.melnovio.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.dalrorio.network.FtpManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from the drone, over HTTP or FTP (ftp: addresses), into files of the cache folder.
 * One image at a time, in the order asked.
 */
public class AndroidFileStorage extends FileStorage {
    private static final String TAG = "AndroidFileStorage";
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Addresses still wanted; touched from the caller's thread, the worker and the main thread. As
     * a set, two pending loads of one address share an entry: the first delivery removes it, so
     * the second load skips its fetch or is not delivered.
     */
    private final Set<String> active = Collections.synchronizedSet(new HashSet<String>());

    public AndroidFileStorage(Context context) {
        super(context);
    }

    @Override
    public void loadImage(final String url, final boolean useCache, final ImageLoadCallback callback) {
        active.add(url);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // An address released while queued is skipped before any download or decode.
                if (!active.contains(url)) return;
                // For example, a last segment "a.jpg" gives the hex hash of the whole address plus
                // "_a.jpg", so equal names in different folders are unlikely to share a file.
                final File file = new File(cacheDir, Integer.toHexString(url.hashCode()) + "_"
                        + Uri.parse(url).getLastPathSegment());
                // With useCache and an existing file nothing is fetched; otherwise the file is
                // downloaded again, and a failed download is deleted so that no partial image is
                // decoded or reused later.
                if (!(useCache && file.exists()) && !fetch(url, file, callback)) {
                    file.delete();
                }
                final Bitmap bitmap = file.exists() ? decode(file.getPath(), MAX_SIDE) : null;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // remove returns true only while the address is still wanted, so each load
                        // is delivered at most once and never after release.
                        if (active.remove(url)) {
                            callback.onLoaded(bitmap, file.getPath());
                        }
                    }
                });
            }
        });
    }

    @Override
    public void release(String url) {
        active.remove(url);
    }

    private void progress(final ImageLoadCallback callback, long current, long total) {
        // An unknown length (getContentLength gives -1) or zero posts no progress at all.
        if (total <= 0) return;
        // current is a long, so the product does not overflow for large files; for example, 40960
        // of 163840 bytes gives 25.
        final int percent = (int) (current * 100 / total);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(percent);
            }
        });
    }

    private boolean fetch(String url, File file, final ImageLoadCallback callback) {
        // Makes sure the cache folder exists before either branch writes the file.
        file.getParentFile().mkdirs();
        try {
            if (url.toLowerCase().startsWith("ftp:")) {
                // Only the path of the address is passed to FtpManager; its boolean becomes this
                // method's result, and only "FTP_DOWN_LOADING" updates post progress.
                return FtpManager.getInstance().downloadFile(Uri.parse(url).getPath(), file.getAbsolutePath(),
                        new FtpManager.DownloadListener() {
                            @Override
                            public void onDownloadStatus(String state, long total, long current, String path) {
                                if (state.equals("FTP_DOWN_LOADING")) progress(callback, current, total);
                            }
                        });
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // A status other than 200 returns false, so loadImage deletes the file.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            long total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long current = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                current += count;
                // Posts one progress update per chunk of up to 8192 bytes.
                progress(callback, current, total);
            }
            out.close();
            in.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "load " + url + " failed: " + e);
            return false;
        }
    }
}
