package com.dalrorio.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.dalrorio.camera.CameraFactory.CameraController;
import com.dalrorio.device.DeviceModel;
import com.dalrorio.drone.CameraStandIn;
import com.dalrorio.drone.DroneRule;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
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
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CameraStandIn camera;
    /**
     * Replies are checked by index, so the test relies on them arriving in the order the requests
     * were made.
     */
    private final List<Object[]> replies = new ArrayList<Object[]>();
    private final CameraProtocol.Command reply = new CameraProtocol.Command() {
        @Override
        public void onCommandResult(int cmd, int code, Object extra) {
            replies.add(new Object[]{cmd, code, extra});
        }
    };

    @Before
    public void startCamera() throws Exception {
        camera = new CameraStandIn(folder.getRoot());
        camera.start();
        DroneRule.pointAt(camera);
    }

    @After
    public void stopCamera() {
        camera.stop();
    }

    /**
     * await stops as soon as the size is reached; the final assertEquals also fails if more
     * replies came than expected.
     */
    private static void await(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 1000 && list.size() < size; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(size, list.size());
    }

    private int[] codes() {
        int[] codes = new int[replies.size()];
        for (int i = 0; i < codes.length; i++) {
            // For example, command 17 with code 100 becomes 17100.
            codes[i] = (Integer) replies.get(i)[0] * 1000 + (Integer) replies.get(i)[1];
        }
        return codes;
    }

    @Test
    public void eachRequestReachesTheCameraAndRepliesUnderTheCodeCallersWaitFor() throws Exception {
        // A 1000-byte photo makes the storage reply show 1000 bytes used, and gives formatStorage
        // something to delete.
        Files.write(new File(camera.photos, "a.jpg").toPath(), new byte[1000]);
        CameraController c = DeviceModel.fromSsid("AirDuo_1").getCameraController();
        c.getVersion(reply);
        c.getSerialNumber(reply);
        c.getStorage(reply);
        c.setQuality(reply, 2);
        c.getMode(reply);
        c.setMode(reply, 1);
        c.takePhoto(reply);
        c.startRecording(reply);
        c.getRecordTime(reply);
        c.getRecordState(reply);
        c.stopRecording(reply);
        c.formatStorage(reply);
        c.downloadFile("0,0", reply);
        c.downloadFile("15,1", reply);
        c.sendWithArg(1, reply);
        c.sendWithValue(1, reply);
        await(replies, 16);
        // Sixteen replies come in call order, each with code 100. Both downloadFile calls answer
        // under command 28.
        assertArrayEquals(new int[]{8100, 17100, 9100, 6100, 34100, 1100, 23100, 3100, 5100, 19100, 4100,
                13100, 28100, 28100, 44100, 27100}, codes());
        assertEquals(CameraStandIn.VERSION, replies.get(0)[2]);
        assertEquals(CameraStandIn.SERIAL, replies.get(1)[2]);
        // The storage reply reuses TimeRange: startTime holds the total space and endTime the
        // total minus the 1000-byte photo.
        CameraClient.TimeRange storage = (CameraClient.TimeRange) replies.get(2)[2];
        assertEquals(CameraStandIn.TOTAL_SPACE - 1000, storage.endTime);
        assertEquals(CameraStandIn.TOTAL_SPACE, storage.startTime);
        assertEquals(2, replies.get(3)[2]);
        assertEquals(2, replies.get(4)[2]);
        assertEquals(0, replies.get(8)[2]);
        assertEquals(true, replies.get(9)[2]);
        assertEquals(0, camera.photos.list().length);
        assertEquals("15,1", replies.get(13)[2]);
        assertEquals(true, replies.get(15)[2]);

        // a screen that lets go before the reply gets none; a later request is answered
        c.getVersion(reply);
        // Releasing after getVersion drops that reply. Only the later serial-number request
        // answers, as the seventeenth reply with 17100.
        c.release();
        c.getSerialNumber(reply);
        await(replies, 17);
        assertEquals(17100, codes()[16]);
    }

    @Test
    public void anUnreachableCameraFailsEachRequestAndListsNothing() throws Exception {
        // Nothing listens on loopback port 1, so each request is refused.
        CameraClient.cameraHttpUrl = "http://127.0.0.1:1";
        final List<String[]> lists = new ArrayList<String[]>();
        CameraController c = EnhancedCamera.getInstance();
        c.getVersion(reply);
        c.listFiles(CameraClient.modePhoto, new CameraClient.ResultCallback() {
            @Override
            public void onResult(String[] array) {
                lists.add(array);
            }
        });
        await(replies, 1);
        await(lists, 1);
        // A failed request answers with code 101, and a failed listing passes null to its
        // callback.
        assertArrayEquals(new int[]{8101}, codes());
        assertNull(lists.get(0));
    }

    @Test
    public void withoutACameraEachRequestFailsAtOnceUnderItsCode() {
        // An unknown SSID gives a controller that answers before each call returns, so no await is
        // needed.
        CameraController c = DeviceModel.fromSsid("Unknown_1").getCameraController();
        c.getStorage(reply);
        c.getVersion(reply);
        c.startRecording(reply);
        c.stopRecording(reply);
        c.getMode(reply);
        c.formatStorage(reply);
        c.setQuality(reply, 2);
        c.setMode(reply, 1);
        c.uploadFile(reply, "1.0.4", "0");
        c.sendWithArg(1, reply);
        c.sendWithValue(1, reply);
        // Eleven requests each fail with 101 under their own command number; uploadFile is command
        // 29.
        assertArrayEquals(new int[]{9101, 8101, 3101, 4101, 34101, 13101, 6101, 1101, 29101, 44101, 27101},
                codes());
    }

    @Test
    public void mediaAreListedAndServedAtTheAddressesTheGalleryLoads() throws Exception {
        byte[] photo = "photo".getBytes("UTF-8");
        byte[] video = "video".getBytes("UTF-8");
        Files.write(new File(camera.photos, "a.jpg").toPath(), photo);
        Files.write(new File(camera.videos, "b.mp4").toPath(), video);
        final List<String[]> lists = new ArrayList<String[]>();
        CameraClient.ResultCallback result = new CameraClient.ResultCallback() {
            @Override
            public void onResult(String[] array) {
                lists.add(array);
            }
        };
        // ES-Fun serves media over HTTP: the listed names resolve to URLs whose bytes are the
        // stored files.
        CameraController c = DeviceModel.fromSsid("ES-Fun_1").getCameraController();
        c.listFiles(CameraClient.modePhoto, result);
        c.listFiles(CameraClient.modeVideo, result);
        await(lists, 2);
        assertEquals(Arrays.asList("a.jpg"), Arrays.asList(lists.get(0)));
        assertEquals(Arrays.asList("b.mp4"), Arrays.asList(lists.get(1)));
        // fetch does one read into a 100-byte buffer, so it only suits the five-byte files used
        // here.
        assertArrayEquals(photo, fetch(c.resolveMedia("a.jpg")));
        assertArrayEquals(photo, fetch(c.resolveThumbnail("a.jpg")));
        assertArrayEquals(video, fetch(c.resolvePreview("b.mp4")));
        assertArrayEquals(video, fetch(c.resolvePath("b.mp4")));
        // AirDuo resolves names to ftp URLs built from cameraIp and ftpPort, with photos under
        // /mnt/photo and videos under /mnt/video.
        CameraController ftp = DeviceModel.fromSsid("AirDuo_1").getCameraController();
        assertEquals("ftp://127.0.0.1:" + camera.ftpPort + "/mnt/photo/a.jpg", ftp.resolveThumbnail("a.jpg"));
        assertEquals("ftp://127.0.0.1:" + camera.ftpPort + "/mnt/video/b.mp4", ftp.resolvePath("b.mp4"));
    }

    private static byte[] fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        byte[] bytes = new byte[100];
        int n = in.read(bytes);
        in.close();
        return Arrays.copyOf(bytes, n);
    }

    @Test
    public void createGivesAConnectedClientThatRepliesToItsMessenger() throws Exception {
        final List<Message> messages = new ArrayList<Message>();
        Messenger m = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        });
        // Passing 100 gives a WifiCamera and 101 an IpCamera; 7 gives null.
        CameraClient wifi = CameraClient.create(RuntimeEnvironment.getApplication(), 100);
        CameraClient ip = CameraClient.create(RuntimeEnvironment.getApplication(), 101);
        assertTrue(wifi instanceof WifiCamera);
        assertTrue(ip instanceof IpCamera);
        assertNull(CameraClient.create(RuntimeEnvironment.getApplication(), 7));
        wifi.getVersion(m);
        ip.getSerialNumber(m);
        await(messages, 2);
        // The reply message carries the command number in what, the value given to create in arg1,
        // and the result in obj.
        assertEquals(8, messages.get(0).what);
        assertEquals(100, messages.get(0).arg1);
        assertEquals(CameraStandIn.VERSION, messages.get(0).obj);
        assertEquals(CameraStandIn.SERIAL, messages.get(1).obj);
    }
}
