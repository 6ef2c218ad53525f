/*
 * Tests the camera firmware update path. HttpUpload.send posts a file to a CameraStandIn's HTTP
 * port, and WifiUpdateProcess turns camera command results into Handler messages. The first test
 * also checks that send returns false when nothing answers at the address.
 */
package com.dalrorio.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalrorio.drone.CameraStandIn;

import java.io.File;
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
public class HttpUploadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aFileIsPostedAsMultipartAndTheCameraKeepsIt() throws Exception {
        CameraStandIn camera = new CameraStandIn(folder.newFolder("camera"));
        camera.start();
        File firmware = folder.newFile("fw.bin");
        // The content holds CRLF and a boundary-like line, so the byte-for-byte check shows that
        // the body is stored as is, even when it looks like multipart framing.
        byte[] bytes = "\r\n--firmware\r\n".getBytes("UTF-8");
        Files.write(firmware.toPath(), bytes);
        HttpUpload.UploadRequest request = new HttpUpload.UploadRequest();
        request.url = "http://127.0.0.1:" + camera.httpPort + "/";
        request.header = "Content-Disposition: form-data; name=\"fileupload1\"; filename=\"fw.bin\"";
        request.extra = "";
        boolean sent = HttpUpload.send(firmware, request);
        // The same request is sent again to port 1 on the loopback address, where the connection
        // is expected to fail.
        request.url = "http://127.0.0.1:1/";
        boolean unreachable = HttpUpload.send(firmware, request);
        // The camera is stopped before the asserts run, so a failing assert does not leave it
        // running.
        camera.stop();
        assertTrue(sent);
        assertArrayEquals(bytes, Files.readAllBytes(new File(camera.tmp, "fw.bin").toPath()));
        assertFalse(unreachable);
    }

    /** The camera's answers to the update commands reach the screen's handler as texts and errors. */
    @Test
    public void updateCommandResultsReachTheHandler() {
        final List<String> messages = new ArrayList<String>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what + " " + msg.arg1 + " " + msg.obj);
            }
        };
        WifiUpdateProcess update = new WifiUpdateProcess(RuntimeEnvironment.getApplication(), handler);
        // The first result puts the process into the updating state, and the second result clears
        // that state.
        update.onCommandResult(29, 100, null);
        assertTrue(update.isUpdating());
        update.onCommandResult(30, 101, null);
        // The handler posts to the paused main looper, so messages reach the list only once the
        // looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        // Each entry is what, arg1 and obj joined by spaces: a 46 with a progress text, then a 45
        // with code 9 and no object.
        assertEquals(Arrays.asList("46 0 Updating the camera, please wait", "45 9 null"), messages);
        assertFalse(update.isUpdating());
    }
}
