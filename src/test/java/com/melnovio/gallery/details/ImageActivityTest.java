/*
 * Robolectric tests that drive the image viewer through intents built by open(), then poll the
 * shown page's ImageView until its bitmap has an expected solid colour. Local tests write JPEGs
 * into the app's photo folder. Drone tests start a CameraStandIn on loopback under a temporary
 * folder and join a Wi-Fi network before opening, then check what is saved on the phone and which
 * toasts appear. The helpers read the activity and controller that open() sets, so a test must
 * call open() before any of them. The last test builds the video player activity on its own.
 */
package com.melnovio.gallery.details;

import static com.melnovio.gallery.GalleryTest.await;
import static com.melnovio.gallery.GalleryTest.jpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalrorio.device.DeviceModelTest;
import com.dalrorio.drone.CameraStandIn;
import com.dalrorio.drone.DroneRule;
import com.dalrorio.network.FtpManager;
import com.melnovio.aeeduo.R;
import com.melnovio.cache.CacheUtils;
import com.melnovio.widget.VideoPlayerActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {
    /**
     * Each test gets a fresh directory, and the drone tests root the camera's files there so
     * nothing carries over to the next test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ImageActivity activity;
    /**
     * Both are set by open() and read by the helpers; they hold the activity of the latest open()
     * in the running test.
     */
    private ActivityController<ImageActivity> controller;

    /**
     * Puts the names in "image_address" and position 0, so the first name is the first page shown;
     * mode is "local" or "remote" in these tests. Robolectric's setup() runs the activity through
     * create, start and resume before returning it.
     */
    private ImageActivity open(String mode, String... names) {
        Intent intent = new Intent(app, ImageActivity.class).putExtra("image_address", names)
                .putExtra("position", 0).putExtra("mode", mode);
        controller = Robolectric.buildActivity(ImageActivity.class, intent).setup();
        return activity = controller.get();
    }

    private Fragment shownPage() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.image_pager);
        // instantiateItem with the current position is the pager adapter's way to get the page
        // object, which the helpers then use as a Fragment.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    /** The photo of the page shown. */
    private ImageView shownPhoto() {
        return (ImageView) shownPage().getView().findViewById(R.id.show_photo);
    }

    /** The colour of the page shown. */
    private int shownColor() {
        Drawable d = shownPhoto().getDrawable();
        // No bitmap yet gives 0, which awaitShown reads as "not loaded yet" and keeps polling.
        if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) return 0;
        // A solid-colour JPEG has its colour at any pixel, so (5,5) is enough; the bitmap must be
        // at least 6 by 6 pixels.
        return ((BitmapDrawable) d).getBitmap().getPixel(5, 5);
    }

    private void awaitShown(final int rgb) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                int c = shownColor();
                // JPEG is lossy, so colours are compared within a tolerance: the summed channel
                // difference must be under 40. For example, red decoded as (254, 0, 2) differs by
                // 1 + 0 + 2 = 3 and matches, while blue against red differs by 255 + 0 + 255 = 510
                // and does not.
                return c != 0 && Math.abs(Color.red(c) - Color.red(rgb)) + Math.abs(Color.green(c) - Color.green(rgb))
                        + Math.abs(Color.blue(c) - Color.blue(rgb)) < 40;
            }
        });
    }

    @Test
    public void aPhotoOnThePhoneIsSharedAndRevertedToItsOriginal() throws Exception {
        File photo = new File(CacheUtils.getPhotoDir(), "a.jpg");
        // Creating Origin also creates the photo folder itself, which the write of a.jpg needs
        // because Files.write does not create missing parent folders.
        new File(CacheUtils.getPhotoDir(), "Origin").mkdirs();
        Files.write(photo.toPath(), jpeg(Color.RED));
        // The current photo is red and its copy under Origin is blue, so the colour shown tells
        // which of the two is on screen.
        Files.write(new File(CacheUtils.getPhotoDir(), "Origin/a.jpg").toPath(), jpeg(Color.BLUE));
        // an app on the phone that takes photos
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new ActivityInfo();
        share.activityInfo.packageName = "com.whatsapp";
        share.activityInfo.name = "com.whatsapp.ContactPicker";
        share.activityInfo.applicationInfo = new ApplicationInfo();
        share.activityInfo.applicationInfo.packageName = "com.whatsapp";
        share.nonLocalizedLabel = "WhatsApp";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), share);

        open("local", "a.jpg");
        awaitShown(Color.RED);
        // PhotoView zooms the photo through the view's matrix
        assertEquals(ImageView.ScaleType.MATRIX, ((ImageView) activity.findViewById(R.id.show_photo)).getScaleType());
        // paused but still in sight, the page draws without the photo it let go; on resume the photo is back
        controller.pause();
        // Drawing onto an offscreen 64 by 48 bitmap while paused; any exception thrown from the
        // draw fails the test.
        shownPhoto().draw(new Canvas(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        controller.resume();
        // The photo may come back asynchronously after resume, so the test polls again rather than
        // checking at once.
        awaitShown(Color.RED);

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView targets = (GridView) dialog.findViewById(R.id.share_grid);
        assertEquals(1, targets.getCount());
        // A null view and position 0 pick the first and only target.
        targets.performItemClick(null, 0, 0);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.whatsapp.ContactPicker", sent.getComponent().getClassName());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The photo is shared as a content URI of the app's file provider, with the file's name
        // under the photos path.
        assertEquals("content://com.melnovio.aeeduo.fileprovider/photos/a.jpg", stream.toString());

        shadowOf(activity).clickMenuItem(R.id.action_view_origin);
        // Blue means the Origin copy is now shown instead of the edited red photo.
        awaitShown(Color.BLUE);
        // The revert control is looked up from the window's decor view rather than from the
        // activity's content.
        activity.getWindow().getDecorView().findViewById(R.id.revert).performClick();
        // The byte comparison relies on jpeg() returning the same bytes for the same colour;
        // together with the next check it shows that revert moves the Origin copy over the photo
        // rather than copying it.
        assertArrayEquals(jpeg(Color.BLUE), Files.readAllBytes(photo.toPath()));
        assertFalse(new File(CacheUtils.getPhotoDir(), "Origin/a.jpg").exists());
    }

    @Test
    public void aPhotoOnTheDroneIsShownAndDownloadedOnce() throws Exception {
        CameraStandIn camera = new CameraStandIn(folder.getRoot());
        camera.start();
        // The finally block stops the camera's HTTP and FTP servers even when an assertion fails.
        try {
            DroneRule.pointAt(camera);
            Files.write(new File(camera.photos, "b.jpg").toPath(), jpeg(Color.GREEN));
            Files.write(new File(camera.photos, "d.jpg").toPath(), jpeg(Color.RED));
            DeviceModelTest.joinWifi("AirDuo_1234");
            // Two pages: b.jpg (green) is shown first and d.jpg (red) second.
            open("remote", "b.jpg", "d.jpg");
            awaitShown(Color.GREEN);

            // after a swipe, Download from a long press saves the photo shown, and the action bar's acts on it too
            assertTrue(activity.getActionBar().isShowing());
            ((ViewPager) activity.findViewById(R.id.image_pager)).setCurrentItem(1);
            awaitShown(Color.RED);
            long now = SystemClock.uptimeMillis();
            // Only ACTION_DOWN is sent and no ACTION_UP follows, so the touch stays pressed.
            shownPhoto().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
            // Advancing the main looper by one second goes past the platform's long-press timeout,
            // so the long press fires and opens its dialog.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // The first item of the long-press list is the Download entry.
            items.performItemClick(null, 0, 0);
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return "Done".equals(ShadowToast.getTextOfLatestToast());
                }
            });
            File local = new File(CacheUtils.getPhotoDir(), "d.jpg");
            assertArrayEquals(jpeg(Color.RED), Files.readAllBytes(local.toPath()));
            // Only d.jpg, the page shown after the swipe, is saved; b.jpg, the first page, must
            // not be.
            assertFalse(new File(CacheUtils.getPhotoDir(), "b.jpg").exists());
            shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.action_download, 0);
            // A second download of the same photo is refused with the file_exist message, so the
            // file is downloaded once.
            assertEquals(app.getString(R.string.file_exist), ShadowToast.getTextOfLatestToast());
        } finally {
            camera.stop();
        }
    }

    @Test
    public void aDroneDownloadThePhoneCannotStoreIsToldAsFailedAndLeavingDuringOneEndsQuietly() throws Exception {
        CameraStandIn camera = new CameraStandIn(folder.getRoot());
        camera.start();
        try {
            DroneRule.pointAt(camera);
            Files.write(new File(camera.photos, "d.jpg").toPath(), jpeg(Color.RED));
            DeviceModelTest.joinWifi("AirDuo_1234");
            // a file stands where the app's folder goes
            File root = new File(CacheUtils.getCacheRoot());
            root.getParentFile().mkdirs();
            // Parent folders are made first so this one-byte file can be written at the cache
            // root's path, where the app's own folder would otherwise be created.
            Files.write(root.toPath(), new byte[]{1});
            open("remote", "d.jpg");
            shadowOf(activity).clickMenuItem(R.id.action_download);
            // The expected toast is the download result string formatted with the arguments 1 and
            // 1.
            await(() -> app.getString(R.string.gallery_download_result, 1, 1).equals(ShadowToast.getTextOfLatestToast()));

            // the user cancels a download that waits its turn on the FTP client, and leaves
            root.delete();
            // A one-element array, because the lambda below may only capture an effectively final
            // local.
            final Throwable[] crash = new Throwable[1];
            Thread worker;
            // Everything in this block runs while the test holds the FtpManager instance's
            // monitor, so the worker cannot pass any step that synchronizes on that instance until
            // the activity is already destroyed.
            synchronized (FtpManager.getInstance()) {
                shadowOf(activity).clickMenuItem(R.id.action_download);
                Field thread = BigImageFragment.class.getDeclaredField("downloadThread");
                thread.setAccessible(true);
                // Reads the fragment's private downloadThread field to get the worker thread
                // started by the download.
                worker = (Thread) thread.get(shownPage());
                // An exception on the worker thread would not fail the test by itself, so the
                // handler records it for the assertion below.
                worker.setUncaughtExceptionHandler((t, e) -> crash[0] = e);
                ShadowDialog.getLatestDialog().cancel();
                // Runs the callbacks that the cancel queued on the main looper before the activity
                // is torn down.
                shadowOf(Looper.getMainLooper()).idle();
                controller.pause().stop().destroy();
            }
            // Leaving the synchronized block released the monitor, so the worker can resume; the
            // test waits up to ten seconds for it to end.
            worker.join(10000);
            assertNull(crash[0]);
        } finally {
            camera.stop();
        }
    }

    @Test
    public void theChosenVideoPlays() {
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(app, VideoPlayerActivity.class)
                .setDataAndType(Uri.parse("/sdcard/AirDuo/Video/c.mp4"), "video/*").putExtra("useProxy", false);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        ShadowVideoView video = shadowOf((android.widget.VideoView) player.findViewById(R.id.video_view));
        assertEquals("/sdcard/AirDuo/Video/c.mp4", video.getVideoPath());
        // START is the shadow's state after start() is called, so the video is expected to be
        // playing right after setup.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }
}
