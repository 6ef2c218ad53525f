/*
 * Plain JUnit tests, run without the Robolectric runner, of AppUtils' size and time formatting and
 * its detection of media type from a file extension.
 */
package com.melnovio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppUtilsTest {

    @Test
    public void formatSizePicksTheLargestUnitBelow1024() {
        assertEquals("1023 B", AppUtils.formatSize(1023));
        assertEquals("1.0 KB", AppUtils.formatSize(1024));
        assertEquals("1.5 MB", AppUtils.formatSize(1536L * 1024));
        // GB is the largest unit, so 2048 GB stays in GB and is not moved to a larger unit.
        assertEquals("2048.0 GB", AppUtils.formatSize(2048L * 1024 * 1024 * 1024));
    }

    @Test
    public void formatElapsedGivesMinutesAndSeconds() {
        assertEquals("00:00", AppUtils.formatElapsed(0));
        assertEquals("01:05", AppUtils.formatElapsed(65));
        // Minutes are not carried into hours: 7200 seconds gives 120:00.
        assertEquals("120:00", AppUtils.formatElapsed(7200));
    }

    @Test
    public void mediaTypeComesFromTheExtensionInAnyCase() {
        // Upper-case extensions and paths with folders or an ftp URL still count.
        assertTrue(AppUtils.isImage("/DCIM/IMG_0001.JPG"));
        assertFalse(AppUtils.isImage("clip.mp4"));
        assertTrue(AppUtils.isVideo("ftp://127.0.0.1/VID_0002.MP4"));
        assertFalse(AppUtils.isVideo("photo.jpg"));
    }
}
