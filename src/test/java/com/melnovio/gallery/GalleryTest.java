/*
 * Robolectric tests of MainActivity's gallery tab against a CameraStandIn that serves files from a
 * temporary folder, with a DroneStandIn running alongside. setUp gives the camera two
 * single-colour photos and a 100-byte video. Tests join a Wi-Fi network with
 * DeviceModelTest.joinWifi before opening the gallery. The helpers read the grid adapter's item
 * names, click floating action buttons by title, and poll the main looper until a condition holds.
 * Listing, downloads, deletes on the phone and the drone, a storage failure, a cancelled download
 * and the no-drone hint are covered.
 */
package com.melnovio.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrorio.device.DeviceModelTest;
import com.dalrorio.drone.CameraStandIn;
import com.dalrorio.drone.DroneRule;
import com.dalrorio.drone.DroneStandIn;
import com.dalrorio.network.FtpManager;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.melnovio.aeeduo.R;
import com.melnovio.airduo.MainActivity;
import com.melnovio.cache.CacheUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final DroneStandIn drone = new DroneStandIn();
    private CameraStandIn camera;
    private FragmentActivity activity;

    /** A small JPEG, as the drone's camera writes. */
    public static byte[] jpeg(int color) {
        // A 64 × 48 bitmap filled with one colour and compressed as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        // Up to 1500 rounds, about 15 s. Each round runs only tasks already due on the main
        // looper, without moving its clock, then sleeps 10 ms for background threads.
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    @Before
    public void setUp() throws Exception {
        camera = new CameraStandIn(folder.newFolder("camera"));
        // The camera is started and pointed at before the drone starts, so the drone and app reach
        // a running camera.
        camera.start();
        DroneRule.pointAt(camera);
        drone.start();
        // Android binds the app's own service as it does on the phone
        System.setProperty("robolectric.bindRealServices", "true");
        Files.write(new File(camera.photos, "a.jpg").toPath(), jpeg(0xFF0000FF));
        Files.write(new File(camera.photos, "b.jpg").toPath(), jpeg(0xFF00FF00));
        // Photos are given real JPEG bytes so thumbnails can decode. The video's contents are
        // never decoded.
        Files.write(new File(camera.videos, "c.mp4").toPath(), new byte[100]);
    }

    @After
    public void tearDown() {
        if (activity != null) {
            // The activity is finished before the camera and drone are stopped.
            activity.finish();
        }
        System.clearProperty("robolectric.bindRealServices");
        drone.stop();
        camera.stop();
    }

    private GalleryFragment openGallery() {
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("current_fragment", "Gallery")).setup().get();
        // executePendingTransactions makes the gallery fragment findable right away.
        activity.getSupportFragmentManager().executePendingTransactions();
        GalleryFragment gallery = (GalleryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        return gallery;
    }

    private GridView grid() {
        // The grid is searched under R.id.content, so only the visible gallery's grid is returned.
        // It may be null while a tab switch is pending.
        return (GridView) activity.findViewById(R.id.content).findViewById(R.id.gridView);
    }

    private TextView hint() {
        return (TextView) activity.findViewById(R.id.content).findViewById(R.id.no_pictures_action_view);
    }

    private String[] shown() {
        GridView grid = grid();
        // Names come from the adapter, not the child views, so items not laid out are still
        // counted.
        String[] names = new String[grid.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) grid.getItemAtPosition(i);
        }
        return names;
    }

    private void clickAction(String title) {
        FloatingActionsMenu menu = (FloatingActionsMenu) activity.findViewById(R.id.content).findViewById(R.id.action_button);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton && title.equals(((FloatingActionButton) child).getTitle())) {
                child.performClick();
                return;
            }
        }
        // Fails with the missing title, so a renamed or hidden action shows up clearly.
        throw new AssertionError("no action " + title);
    }

    private void awaitShown(final String... names) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Order matters: ("b.jpg", "a.jpg") does not match the same names in the other
                // order.
                return grid() != null && Arrays.equals(names, shown());
            }
        });
    }

    @Test
    public void theDronesPhotosAreListedAndOneIsDownloadedThenDeleted() throws Exception {
        DeviceModelTest.joinWifi("AirDuo_1234");
        new File(CacheUtils.getPhotoDir()).mkdirs();
        Files.write(new File(CacheUtils.getPhotoDir(), "p1.jpg").toPath(), jpeg(Color.RED));
        Files.write(new File(CacheUtils.getPhotoDir(), "p2.jpg").toPath(), jpeg(Color.RED));
        GalleryFragment gallery = openGallery();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.gallery_tab);
        // before the drone answers, the gallery opens on the videos
        awaitShown("c.mp4");
        // a video downloaded to the phone loses its "not on the phone" badge
        await(() -> grid().getChildCount() == 1 && grid().getChildAt(0).findViewById(R.id.item_download).isShown());
        // Select puts the grid into selection mode. Clicking an item then checks it, and does not
        // open it.
        activity.findViewById(R.id.tvsele).performClick();
        grid().performItemClick(grid().getChildAt(0), 0, 0);
        clickAction("Download");
        await(() -> !grid().getChildAt(0).findViewById(R.id.item_download).isShown());
        assertTrue(new File(CacheUtils.getVideoDir(), "c.mp4").isFile());
        // The toasts are cleared so the later wait for "Done" cannot match a toast left over from
        // the video download.
        ShadowToast.reset();
        tabs.getTabAt(0).select();
        awaitShown("b.jpg", "a.jpg");
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The wait lasts until both thumbnails have become bitmaps. thumbnail returns null
                // until then.
                return grid().getChildCount() == 2 && thumbnail(0) != null && thumbnail(1) != null;
            }
        });
        // b.jpg is the green one
        assertTrue(Color.green(thumbnail(0).getPixel(10, 10)) > 200);

        activity.findViewById(R.id.tvsele).performClick();
        // Position 1 holds a.jpg, since the list reads b.jpg, a.jpg.
        grid().performItemClick(grid().getChildAt(1), 1, 1);
        clickAction("Download");
        final File local = new File(CacheUtils.getPhotoDir(), "a.jpg");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "Done".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertArrayEquals(Files.readAllBytes(new File(camera.photos, "a.jpg").toPath()), Files.readAllBytes(local.toPath()));

        // on the phone, Select checks nothing: Delete removes just the photo tapped
        activity.findViewById(R.id.tvphone).performClick();
        // The phone list holds the two local photos plus the a.jpg just downloaded.
        awaitShown("p2.jpg", "p1.jpg", "a.jpg");
        activity.findViewById(R.id.tvsele).performClick();
        grid().performItemClick(grid().getChildAt(1), 1, 1);
        clickAction("Delete");
        awaitShown("p2.jpg", "a.jpg");
        activity.findViewById(R.id.tvsele).performClick();
        // Selection is reset after a delete: reopening Select leaves nothing checked.
        assertEquals(0, grid().getCheckedItemCount());
        // with every photo deleted, the list says it is empty
        clickAction("Select all");
        clickAction("Delete");
        await(() -> hint().isShown());

        activity.findViewById(R.id.tvdevice).performClick();
        awaitShown("b.jpg", "a.jpg");
        activity.findViewById(R.id.tvsele).performClick();
        grid().performItemClick(grid().getChildAt(1), 1, 1);
        clickAction("Delete");
        awaitShown("b.jpg");
        // Deleting from the device view removes the file from the camera's folder, not just from
        // the list.
        assertArrayEquals(new String[]{"b.jpg"}, camera.photos.list());

        // a photo already gone from the drone is told as not deleted
        new File(camera.photos, "b.jpg").delete();
        activity.findViewById(R.id.tvsele).performClick();
        grid().performItemClick(grid().getChildAt(0), 0, 0);
        clickAction("Delete");
        // Both format arguments are passed as strings, so the toast text is compared exactly as
        // the app formats it.
        await(() -> activity.getString(R.string.gallery_delete_result, "1", "1").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aDownloadThePhoneCannotStoreIsToldAsFailedAndLeavingDuringOneEndsQuietly() throws Exception {
        // a file stands where the app's folder goes
        File root = new File(CacheUtils.getCacheRoot());
        // A file written at the cache root path stops the app creating its folders there, so the
        // download cannot be stored.
        root.getParentFile().mkdirs();
        Files.write(root.toPath(), new byte[]{1});
        DeviceModelTest.joinWifi("AirDuo_1234");
        GalleryFragment gallery = openGallery();
        awaitShown("c.mp4");
        activity.findViewById(R.id.tvsele).performClick();
        grid().performItemClick(grid().getChildAt(0), 0, 0);
        clickAction("Download");
        // With one video selected, the failure toast is formatted with 1 and 1.
        await(() -> activity.getString(R.string.gallery_download_result, 1, 1).equals(ShadowToast.getTextOfLatestToast()));

        // the user cancels a download that waits its turn on the FTP client, and turns to the phone's videos
        root.delete();
        final Throwable[] crash = new Throwable[1];
        Thread worker;
        // Holding this monitor keeps the download worker waiting for its turn, so the cancel and
        // tab switch happen before it reaches the FTP client.
        synchronized (FtpManager.getInstance()) {
            activity.findViewById(R.id.tvsele).performClick();
            grid().performItemClick(grid().getChildAt(0), 0, 0);
            clickAction("Download");
            Field thread = RemoteGalleryFragment.class.getDeclaredField("downloadThread");
            thread.setAccessible(true);
            // The worker is read through reflection from the remote videos child fragment. Its
            // handler is set while the lock is still held, so any exception after release is
            // recorded.
            worker = (Thread) thread.get(gallery.getChildFragmentManager().findFragmentByTag("remote_videos"));
            worker.setUncaughtExceptionHandler((t, e) -> crash[0] = e);
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            activity.findViewById(R.id.tvphone).performClick();
            gallery.getChildFragmentManager().executePendingTransactions();
        }
        // Leaving the block releases the lock. The worker then runs after its fragment is gone,
        // and is given up to 10 s to end.
        worker.join(10000);
        assertNull(crash[0]);
    }

    private Bitmap thumbnail(int position) {
        Drawable d = ((ImageView) grid().getChildAt(position).findViewById(R.id.item_image)).getDrawable();
        // Returns null while the image still holds a non-bitmap drawable, such as before its
        // thumbnail has loaded.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    @Test
    public void withoutADroneTheListIsEmptyWithAHint() throws Exception {
        // No Wi-Fi is joined, so the gallery has no drone to list.
        openGallery();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return hint().isShown();
            }
        });
        assertEquals(activity.getString(R.string.hint_connect_drone), hint().getText().toString());
    }

    @Test
    public void overHttpTheSelectionIsDownloadedSkippingFilesAlreadyOnThePhone() throws Exception {
        File local = new File(CacheUtils.getPhotoDir(), "b.jpg");
        local.getParentFile().mkdirs();
        // A one-byte b.jpg already on the phone shows whether the download skips or overwrites it.
        Files.write(local.toPath(), new byte[]{1});
        DeviceModelTest.joinWifi("ES-Fun_1234");
        openGallery();
        awaitShown("c.mp4");
        ((TabLayout) activity.findViewById(R.id.gallery_tab)).getTabAt(0).select();
        awaitShown("b.jpg", "a.jpg");
        // a long press enters selection as Select does: Select all then checks all
        grid().getOnItemLongClickListener().onItemLongClick(grid(), null, 0, 0);
        clickAction("Select all");
        clickAction("Download");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "Done".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertArrayEquals(Files.readAllBytes(new File(camera.photos, "a.jpg").toPath()),
                Files.readAllBytes(new File(CacheUtils.getPhotoDir(), "a.jpg").toPath()));
        // The existing file keeps its single byte, so files already on the phone are skipped, not
        // replaced.
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(local.toPath()));
    }
}
