/*
 * Tests UpgradeManager against a CameraStandIn rooted in a temporary folder. It covers choosing a
 * bundled update version, uploading that version to the camera, following the upgrade through the
 * listener's events, and the MD5 helper. Events arrive asynchronously through the main looper, so
 * awaitEnd alternates idling the looper with short sleeps until an ending event shows up. The
 * Wi-Fi name set through DeviceModelTest.joinWifi decides whether there is a camera to upgrade.
 */
package com.dalrorio.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dalrorio.device.DeviceModelTest;
import com.dalrorio.drone.CameraStandIn;
import com.dalrorio.drone.DroneRule;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theBundledUpdateIsUploadedAndTheCameraUpgrades() throws Exception {
        CameraStandIn camera = new CameraStandIn(folder.getRoot());
        camera.start();
        DroneRule.pointAt(camera);
        DeviceModelTest.joinWifi("AirDuo_1234");
        Application app = RuntimeEnvironment.getApplication();
        final List<String> events = new ArrayList<String>();
        UpgradeManager upgrade = UpgradeManager.getInstance();
        // Each callback appends a tagged string, so the test can check both the final outcome and
        // the order of the last events.
        upgrade.setUpgradeListener(new UpgradeManager.UpgradeListener() {
            public void onUploadProgress(int progress) { events.add("upload " + progress); }
            public void onUploadFailed() { events.add("upload failed"); }
            public void onUpgradeProgress(int progress) { events.add("upgrade " + progress); }
            public void onUpgradeSuccess() { events.add("success"); }
            public void onUpgradeFailed() { events.add("failed"); }
        });
        // An installed version of 1.0.3 is matched to the bundled 1.0.4 update.
        String version = upgrade.findMatchingVersion(app, "1.0.3", true);
        assertEquals("1.0.4", version);
        upgrade.startUpgrade(app, version);
        awaitEnd(events);
        assertTrue(events.contains("success"));
        assertTrue(events.contains("upload 100"));
        // The copy the camera stored is compared with the asset shipped inside the app.
        InputStream bundle = app.getAssets().open("update/update-1.0.4.zip");
        byte[] bytes = new byte[bundle.available()];
        bundle.read(bytes);
        bundle.close();
        assertArrayEquals(bytes, Files.readAllBytes(new File(camera.tmp, "update-1.0.4.zip").toPath()));

        // an unknown drone has no camera: its upgrade request fails at once, after the progress
        DeviceModelTest.joinWifi("HomeNetwork");
        // Events from the first run are cleared, so the tail checked below belongs only to the
        // second run.
        events.clear();
        upgrade.startUpgrade(app, version);
        awaitEnd(events);
        camera.stop();
        // Only the last three events are compared: a full upload, then upgrade progress at 0, then
        // failure.
        assertEquals(Arrays.asList("upload 100", "upgrade 0", "failed"), events.subList(events.size() - 3, events.size()));
        assertFalse(upgrade.isUpgrading());
    }

    /**
     * Polls up to 1000 times, sleeping 10 ms each time (about 10 s of real time), until success,
     * failed or upload failed appears; the last sleep and idle let events posted just after the
     * ending one arrive.
     */
    private static void awaitEnd(List<String> events) throws InterruptedException {
        for (int i = 0; i < 1000 && !events.contains("success") && !events.contains("failed")
                && !events.contains("upload failed"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void md5IsThirtyTwoHexDigitsEvenWithALeadingZero() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), "27".getBytes("UTF-8"));
        // The digest begins with a zero digit, so this expected value shows that the hex string
        // keeps its leading zeros and stays 32 characters long.
        assertEquals("02e74f10e0327ad868d138f2b4fdd6f0", UpgradeManager.computeMd5(file.getPath()));
    }

    @Test
    public void aVersionOfThreePartsMatchesTheBundledUpdate() {
        Application app = RuntimeEnvironment.getApplication();
        UpgradeManager upgrade = UpgradeManager.getInstance();
        // Any three-part version, even a newer one such as 2.7.1, maps to the bundled 1.0.4; a
        // two-part, empty or null version yields null.
        assertEquals("1.0.4", upgrade.findMatchingVersion(app, "2.7.1", true));
        assertNull(upgrade.findMatchingVersion(app, "1.0", true));
        assertNull(upgrade.findMatchingVersion(app, "", true));
        assertNull(upgrade.findMatchingVersion(app, null, true));
    }
}
