/*
 * Writes a flight log to a new text file on each start, named by the local start time, in
 * flight_logs under the app's files folder. Every method is synchronized, so rows written from
 * several threads do not interleave. write does nothing before start, after stop, or when the file
 * could not be opened.
 */
package com.melnovio.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The flight data log: one text file per flight in the app's files folder, flight_logs/, a
 * "time tag: line" row per write.
 */
public class DebugRecorder {
    private final File folder;
    private PrintWriter out;

    public DebugRecorder(Context context) {
        folder = new File(context.getFilesDir(), "flight_logs");
    }

    public synchronized void start() {
        folder.mkdirs();
        // Names go to the second, so two starts in the same second get the same name, and the
        // later FileWriter overwrites the earlier file.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".log";
        try {
            out = new PrintWriter(new FileWriter(new File(folder, name)));
        } catch (IOException e) {
            AppLog.info("DebugRecorder", "cannot open the flight log: " + e.getMessage());
        }
    }

    public synchronized void write(String tag, String line) {
        if (out != null) {
            // Each row starts with milliseconds since the epoch, followed by the tag.
            out.println(System.currentTimeMillis() + " " + tag + ": " + line);
        }
    }

    public synchronized void stop() {
        if (out != null) {
            // close flushes the buffered rows. Setting out to null makes later writes do nothing
            // and makes isRunning false.
            out.close();
            out = null;
        }
    }

    public synchronized boolean isRunning() {
        return out != null;
    }
}
