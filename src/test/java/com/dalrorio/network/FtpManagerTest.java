package com.dalrorio.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrorio.drone.CameraStandIn;
import com.dalrorio.drone.DroneRule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FtpManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CameraStandIn camera;
    /**
     * getInstance is shared by every test and by both threads of twoThreadsAtOnceTakeTurns.
     */
    private final FtpManager ftp = FtpManager.getInstance();
    private final byte[] photo = new byte[5000];
    private final List<String> states = new ArrayList<String>();
    private long lastDownloaded;

    @Before
    public void startCamera() throws Exception {
        camera = new CameraStandIn(folder.newFolder("camera"));
        camera.start();
        DroneRule.pointAt(camera);
        for (int i = 0; i < photo.length; i++) {
            // (byte) i wraps every 256 bytes, so data written at a wrong offset on resume would
            // not match the photo.
            photo[i] = (byte) i;
        }
        Files.write(new File(camera.photos, "a.jpg").toPath(), photo);
    }

    @After
    public void stopCamera() {
        camera.stop();
    }

    private boolean download(String remote, File local, final boolean cancel) throws Exception {
        return ftp.downloadFile(remote, local.getAbsolutePath(), new FtpManager.DownloadListener() {
            @Override
            public void onDownloadStatus(String state, long totalSize, long downloaded, String localPath) {
                states.add(state);
                if (state.equals("FTP_DOWN_SUCCESS")) lastDownloaded = downloaded;
                // cancel is called from inside the listener, on the downloading thread, at the
                // first loading status.
                if (cancel && state.equals("FTP_DOWN_LOADING")) ftp.cancel();
            }
        });
    }

    @Test
    public void listsDownloadsAndDeletesTheCameraMedia() throws Exception {
        Files.write(new File(camera.videos, "b.mp4").toPath(), new byte[10]);
        assertEquals(Arrays.asList("a.jpg"), Arrays.asList(ftp.listFiles("mnt/photo")));
        // The local folder "down" doesn't exist yet, and the download still succeeds.
        File local = new File(folder.getRoot(), "down/a.jpg");
        assertTrue(download("mnt/photo/a.jpg", local, false));
        assertArrayEquals(photo, Files.readAllBytes(local.toPath()));
        // A missing remote file gives false and the FTP_FILE_NOTEXISTS status, not an exception.
        assertFalse(download("mnt/photo/none.jpg", new File(folder.getRoot(), "down/none.jpg"), false));
        assertTrue(states.contains("FTP_FILE_NOTEXISTS"));
        final int[] progress = new int[2];
        // Deletion is by bare name. a.jpg and b.mp4 are found in their folders and c.txt fails, so
        // the last progress reported before deleteFiles returns is 2 done and 1 failed.
        ftp.deleteFiles(Arrays.asList("a.jpg", "b.mp4", "c.txt"), new FtpManager.DeleteListener() {
            @Override
            public void onDeleteProgress(int success, int failed) {
                progress[0] = success;
                progress[1] = failed;
            }
        });
        assertArrayEquals(new int[]{2, 1}, progress);
        assertEquals(0, camera.photos.list().length + camera.videos.list().length);
    }

    @Test
    public void aPartialDownloadResumesWhereItStopped() throws Exception {
        File local = new File(folder.getRoot(), "a.jpg");
        // The first 3000 bytes are already on disk. The download must append the remaining 2000,
        // and its reported count covers all 5000.
        Files.write(local.toPath(), Arrays.copyOf(photo, 3000));
        assertTrue(download("mnt/photo/a.jpg", local, false));
        assertArrayEquals(photo, Files.readAllBytes(local.toPath()));
        assertEquals(photo.length, lastDownloaded);
    }

    @Test
    public void aCancelledDownloadStopsAndDropsItsFileAndTheNextOneRuns() throws Exception {
        File local = new File(folder.getRoot(), "a.jpg");
        // A cancelled download returns false, reports FTP_DOWN_CANCEL and removes the partial
        // file. A second download then succeeds from scratch.
        assertFalse(download("mnt/photo/a.jpg", local, true));
        assertTrue(states.contains("FTP_DOWN_CANCEL"));
        assertFalse(local.exists());
        assertTrue(download("mnt/photo/a.jpg", local, false));
        assertArrayEquals(photo, Files.readAllBytes(local.toPath()));
    }

    /** The gallery's thumbnails and a download share the one client: each waits for the other. */
    @Test
    public void twoThreadsAtOnceTakeTurns() throws Exception {
        // done is only written by the other thread; join makes its count visible here.
        final int[] done = new int[1];
        Thread other = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 10; i++) {
                    try {
                        // A null listener is accepted.
                        if (ftp.downloadFile("mnt/photo/a.jpg", new File(folder.getRoot(), "t" + i).getAbsolutePath(), null)) done[0]++;
                    } catch (Exception e) {
                        // counted as not done
                    }
                }
            }
        });
        other.start();
        for (int i = 0; i < 10; i++) {
            assertTrue(download("mnt/photo/a.jpg", new File(folder.getRoot(), "m" + i), false));
        }
        other.join();
        assertEquals(10, done[0]);
    }

    /** A refused retrieve (here of a folder) closes its file and its login: the camera takes ten logins. */
    @Test
    public void refusedDownloadsFailAndTheNextOneStillRuns() throws Exception {
        // A folder named d.jpg makes the retrieve fail with an IOException rather than return
        // false.
        new File(camera.photos, "d.jpg").mkdir();
        // Eleven attempts are one more than the camera's login limit, so a login left open by a
        // refusal would make an attempt or the last download fail.
        for (int i = 0; i < 11; i++) {
            try {
                download("mnt/photo/d.jpg", new File(folder.getRoot(), "d.jpg"), false);
                fail();
            } catch (IOException expected) {
                // the camera refused the retrieve
            }
        }
        assertTrue(download("mnt/photo/a.jpg", new File(folder.getRoot(), "a.jpg"), false));
    }
}
