package com.dalrorio.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrorio.drone.CameraStandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUploadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aFileIsPostedAsMultipartAndTheCameraKeepsIt() throws Exception {
        CameraStandIn camera = new CameraStandIn(folder.newFolder("camera"));
        camera.start();
        File firmware = folder.newFile("fw.bin");
        byte[] bytes = "\r\n--firmware\r\n".getBytes("UTF-8");
        Files.write(firmware.toPath(), bytes);
        HttpUpload.UploadRequest request = new HttpUpload.UploadRequest();
        request.url = "http://127.0.0.1:" + camera.httpPort + "/";
        request.header = "Content-Disposition: form-data; name=\"fileupload1\"; filename=\"fw.bin\"";
        request.extra = "";
        boolean sent = HttpUpload.send(firmware, request);
        request.url = "http://127.0.0.1:1/";
        boolean unreachable = HttpUpload.send(firmware, request);
        camera.stop();
        assertTrue(sent);
        assertArrayEquals(bytes, Files.readAllBytes(new File(camera.tmp, "fw.bin").toPath()));
        assertFalse(unreachable);
    }
}
