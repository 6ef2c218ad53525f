/*
 * Fetches each url in turn on one worker thread into a part file, renames it onto its target on
 * success and tallies downloaded and failed files into a result. Progress is posted in KB after
 * every buffer read. A single volatile flag lets cancel stop both the file loop and the read loop,
 * and that flag also picks the final callback.
 */
package com.melnovio.utils.download;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads files over HTTP, one after the other, on its own thread. Each file is written to a
 * part file that the FileResolver gives and moved to its target when complete; a target that
 * already exists is skipped. The listener is called on the main thread.
 */
public class FileDownloader {
    private static final String TAG = "FileDownloader";

    public interface DownloadListener {
        void onDownloadStart();

        void onProgress(DownloadProgress progress);

        void onDownloadFinished(DownloadResult result);

        void onDownloadCancelled(DownloadResult result);
    }

    /** Resolves a path relative to the storage root. */
    public interface FileResolver {
        File resolve(String relPath);
    }

    /** The file being downloaded (index counts from 1 of total) and its KB so far (progress of max). */
    public static class DownloadProgress {
        public String path;
        public int index;
        public int total;
        public int max;
        public int progress;
    }

    public static class DownloadResult {
        public int total;
        public int failed;
        public int downloaded;
    }

    private final DownloadListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so the worker thread sees a cancel set from another thread; nothing here sets it
     * back to false, so later download calls on this instance also stop at once.
     */
    private volatile boolean cancelled = false;

    public FileDownloader(DownloadListener listener) {
        this.listener = listener;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * targets must hold an entry for each url at the same index; onDownloadStart runs on the
     * caller's thread before the worker starts.
     */
    public void download(final List<String> urls, final List<File> targets, final FileResolver resolver) {
        listener.onDownloadStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final DownloadResult result = new DownloadResult();
                // total counts every url, so a skipped existing target appears in neither
                // downloaded nor failed.
                result.total = urls.size();
                for (int i = 0; i < urls.size() && !cancelled; i++) {
                    File target = targets.get(i);
                    if (target.exists()) continue;
                    // The part file is named after the target's file name only, under .download of
                    // the resolver's root.
                    File part = resolver.resolve(".download/" + target.getName());
                    // The rename runs only when fetch returned true, so a file cut short by cancel
                    // never reaches its target.
                    if (fetch(urls.get(i), part, target.getAbsolutePath(), i + 1, urls.size())
                            && part.renameTo(target)) {
                        result.downloaded++;
                    } else {
                        part.delete();
                        // A failure caused by cancel is not counted as failed, while a failed
                        // rename or fetch otherwise is.
                        if (!cancelled) result.failed++;
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            listener.onDownloadCancelled(result);
                        } else {
                            listener.onDownloadFinished(result);
                        }
                    }
                });
            }
        }).start();
    }

    private boolean fetch(String url, File part, String path, int index, int total) {
        part.getParentFile().mkdirs();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Any status other than 200 counts as a failure, before anything is written to the
            // part file.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            long size = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            long current = 0;
            int count;
            while (!cancelled && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                current += count;
                report(path, index, total, size, current);
            }
            out.close();
            in.close();
            // False when cancelled mid-read, so the caller deletes the part instead of renaming
            // it.
            return !cancelled;
        } catch (IOException e) {
            Log.e(TAG, "download " + url + " failed: " + e);
            return false;
        }
    }

    private void report(String path, int index, int total, long size, long current) {
        final DownloadProgress p = new DownloadProgress();
        p.path = path;
        p.index = index;
        p.total = total;
        // Shifting bytes right by 10 gives whole KB: 3,000,000 bytes gives 2929. Without a length,
        // getContentLength returns -1 and max becomes -1.
        p.max = (int) (size >> 10);
        p.progress = (int) (current >> 10);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(p);
            }
        });
    }
}
