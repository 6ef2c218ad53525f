/*
 * Shows one gallery item full-screen as a pager page, taken from the local photo cache or from an
 * address the device's camera controller resolves, and offers menus for downloading over FTP,
 * sharing and viewing a backed-up original. onCreateView resolves imageUrl from the "photoname"
 * and "local" arguments and picks a loader. onResume rebuilds the zoom attacher, calls showImage
 * and registers a receiver that ends the action mode; onPause undoes all three and recycles the
 * shown bitmap. The options menu and the long-press menu both go through inflateMenu and
 * handleMenuItem. A download runs on a single background thread that posts progress to a
 * ProgressDialog on the UI thread and reads the volatile cancelled flag, which the dialog's cancel
 * listener sets.
 */
package com.melnovio.gallery.details;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnovio.cache.AndroidFileStorage;
import com.melnovio.cache.CacheManager;
import com.melnovio.cache.CacheUtils;
import com.melnovio.cache.FileStorage;
import com.melnovio.cache.LocalImageLoader;
import com.melnovio.cache.ThumbnailCache;
import com.melnovio.aeeduo.R;
import com.melnovio.util.AppUtils;
import com.melnovio.widget.NumberCircleProgressBar;
import com.melnovio.widget.ShareDialog;
import com.melnovio.widget.VideoPlayerActivity;
import com.dalrorio.camera.CameraFactory;
import com.dalrorio.device.DeviceModel;
import com.dalrorio.network.FtpManager;

import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BigImageFragment extends Fragment {

    private static final String TAG = "BigImageFragment";
    /**
     * Set in onCreateView: a LocalImageLoader for local items, an AndroidFileStorage otherwise.
     * onDestroy releases it for imageUrl.
     */
    private FileStorage imageLoader;
    private ImageView imageView;
    /**
     * Null between onPause and onResume, because onPause cleans it up and onResume builds a new
     * one around the same ImageView.
     */
    private PhotoViewAttacher photoView;
    private TextView hintView;
    private NumberCircleProgressBar progressBar;
    /**
     * A path in the photo cache dir for local items. For remote items it is a thumbnail address
     * for images or a path for videos, and it stays null for other names, in which case showImage
     * stops early.
     */
    private String imageUrl;
    private String photoName = "";
    /**
     * The bitmap last loaded into the view, kept so onPause can recycle it; a revert replaces it
     * with a copy of the original.
     */
    private Bitmap bitmap;
    /**
     * Read from the "local" argument; it selects the menu resource, how imageUrl is built and
     * which loader is used.
     */
    private boolean isLocal;
    /**
     * Set when "view original" starts the action mode, so closeReceiver can finish it.
     */
    private ActionMode actionMode;
    /**
     * Captured in onPrepareOptionsMenu so a revert can remove the "view original" item; null until
     * the options menu has been prepared.
     */
    private Menu menu;
    /**
     * Volatile because the dialog's cancel listener writes it on the UI thread while the download
     * thread reads it in its loop condition.
     */
    private volatile boolean cancelled = false;
    private FtpManager ftpClient;
    /**
     * Target files of the last prepared download; getFilePaths turns them into the paths handed to
     * the media scanner.
     */
    private List<File> files;
    private ProgressDialog progressDialog;
    /**
     * Guards against overlapping downloads: downloadFiles returns early while this thread is
     * alive.
     */
    private Thread downloadThread;


    /**
     * Maps each name to a target file in the photo or video cache directory, chosen by extension.
     * Names that are neither image nor video are removed from the caller's list as well, so
     * images[i] and the result[i] stay aligned. When the directory cannot be created, the name
     * still gets its file, and its download fails.
     */
    private List<File> prepareFiles( List<String> images) {
        List<File> targets = new ArrayList<File>();
        Iterator<String> iterator = images.iterator();
        while (iterator.hasNext()) {
            String image = iterator.next();
            String cacheDirStr = null;
            if (AppUtils.isImage(image)) {
                cacheDirStr = CacheUtils.getPhotoDir();
            } else if (AppUtils.isVideo(image)) {
                cacheDirStr = CacheUtils.getVideoDir();
            } else {
                Log.e(TAG, "unknown file extension,url:" + image);
                iterator.remove();
                continue;
            }
            File cacheDir = new File(cacheDirStr);
            if (!cacheDir.exists()) {
                if (!cacheDir.mkdirs()) {
                    Log.e(TAG, "can't create dir" + cacheDir.getAbsolutePath());
                }
            }
            File file = new File(cacheDir, image);
            targets.add(file);
        }
        return targets;
    }

    /**
     * Shared by the options menu and the long-press menu. Local items get the local menu, keeping
     * "view original" only when a backup exists under Origin/ and "edit" only when the
     * buildin_beautify resource is true. Remote items get the remote menu unchanged.
     */
    private void inflateMenu(Menu menu, MenuInflater inflater) {
        if (isLocal) {
            inflater.inflate(R.menu.local_big_image_action, menu);
            if (!hasOriginal()) {
                menu.removeItem(R.id.action_view_origin);
            }
            // getResources needs the fragment to be attached, so the edit item is left in place
            // while detached.
            if (getActivity() != null) {
                if(!getResources().getBoolean(R.bool.buildin_beautify)) {
                    menu.removeItem(R.id.action_edit);
                }
            }

        } else {
            inflater.inflate(R.menu.remote_menu, menu);
        }
    }

    /**
     * Drops the cached thumbnail for filePath so the next thumbnail request is built from the file
     * that revertToOrigin moved into place. A null cache file means there is nothing to drop, and
     * a failed delete is only logged.
     */
    private void deleteThumbnail(String filePath) {
        ThumbnailCache cache = new ThumbnailCache(getActivity());
        File del = cache.getCacheFile(filePath);
        if (del != null) {
            if (!del.delete()) {
                Log.e(TAG, "delete thumbnail cache failed");
            }
        }
    }

    /**
     * Expects files.get(i) to be the target for images.get(i), as prepareFiles returns them. It
     * starts the worker thread first and then builds and shows the dialog; the worker posts
     * progress and a final summary through runOnUiThread.
     */
    private void downloadFiles(final List<String> images, final List<File> files) {
        if (ftpClient == null) {
            ftpClient = FtpManager.getInstance();
        }
        cancelled = false;
        // A second request while a transfer is running is refused, and the first one carries on.
        if(downloadThread != null && downloadThread.isAlive()) {
            Log.e(TAG, "Download FTP is busy!");
            return;
        }
        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int sucCount = 0;
                int failCount = 0;
                int i = 0;
                // The loop checks cancelled before each file, so after a cancel the remaining
                // names are neither attempted nor counted.
                for (; i < images.size() && !cancelled; i++) {
                    String image = images.get(i);
                    String filesSrcRootPath;

                    // Set root file path to read the image
                    if (AppUtils.isImage(image)) {
                        // Remote source folders are picked by type, mirroring the photo and video
                        // cache dirs that prepareFiles picks locally.
                        filesSrcRootPath = "mnt/photo/";
                    } else if (AppUtils.isVideo(image)) {
                        filesSrcRootPath = "mnt/video/";
                    } else {
                        Log.e(TAG, "Unknown file: " + image);
                        // Names of unknown type are skipped without counting as a pass or a
                        // failure.
                        continue;
                    }
                    String imgSrc = filesSrcRootPath + image;
                    // One-based position of this file, shown in the dialog text as "(n/total)".
                    final int nextIndex = i + 1;
                    final String filePath = files.get(i).getAbsolutePath();
                    try {
                        boolean ret = ftpClient.downloadFile(imgSrc, filePath,
                                new FtpManager.DownloadListener() {
                                    @Override
                                    public void onDownloadStatus(final String status, final long total, final long current, final String filePath) {

                                        // The listener runs on the download thread; once the
                                        // fragment has left its activity there is nothing to post
                                        // to, so the update is dropped.
                                        if (getActivity() == null) return;

                                        Log.i(TAG, "## onDownLoad: " + status + ", " + current + "/" + total + ", filePath=" + filePath);

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                               int max = 100, progress = 0;

                                                if (status.equals("FTP_DOWN_LOADING")) {
                                                    if(progressDialog != null) {
                                                        // The unit is picked from the total size so the int
                                                        // values stay readable. Example: 26,214,400 bytes is
                                                        // over 10 MiB, so max = 25 and progress = current >>
                                                        // 20 in MB; 512,000 bytes is over 10,240, so max =
                                                        // 500 in KB; 5,000 bytes stays in B. Progress is
                                                        // clamped to max in each branch.
                                                        if(total > (10 * 1024 * 1024)) {
                                                            progressDialog.setProgressNumberFormat("%1d/%2d MB");
                                                            max = (int)(total >> 20);
                                                            progress = (int)(current >> 20);
                                                            if(progress > max)
                                                                progress = max;
                                                        } else if(total > 10*1024) {
                                                            progressDialog.setProgressNumberFormat("%1d/%2d KB");
                                                            max = (int)(total >> 10);
                                                            progress = (int)(current >> 10);
                                                            if(progress > max)
                                                                progress = max;
                                                        } else {
                                                            progressDialog.setProgressNumberFormat("%1d/%2d B");
                                                            max = (int)total;
                                                            progress = (int)current;
                                                            if(progress > max)
                                                                progress = max;
                                                        }
                                                        progressDialog.setMax(max);
                                                        progressDialog.setProgress(progress);
                                                        // filePath here is the listener's parameter, not the
                                                        // target path of the outer loop.
                                                        String text = filePath + " (" + nextIndex + "/" + images.size() + ")";
                                                        progressDialog.setMessage(text);
                                                        // The dialog is shown again if it is not showing
                                                        // when progress arrives.
                                                        if(!progressDialog.isShowing()) {
                                                            progressDialog.show();
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                        // A file that throws counts as a failure.
                        if(ret)
                            sucCount++;
                        else
                            failCount++;

                    } catch (Exception e) {
                        e.printStackTrace();
                        failCount++;
                    }
                }
                // Final copies, because the UI-thread runnable below can only capture final
                // locals.
                final int pass = sucCount;
                final int fail = failCount;
                final int size = images.size();
                // Summary toast. After a cancel it shows how many files passed. Otherwise it shows
                // the failure count out of the total, or a completion message. The scan then
                // registers the target files, read from the files field, with the media store. Once
                // the fragment has left its activity there is no UI thread to post to.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Fills the bar before dismissing so the last visible state is complete.
                        if(progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setProgress(progressDialog.getMax());
                            progressDialog.dismiss();
                        }
                        // The flag is cleared here and the toast reports only the files that
                        // passed before the cancel.
                        if(cancelled) {
                            cancelled = false;
                            FragmentActivity activity = getActivity();
                            String downloaded = getResources().getString(R.string.gallery_downloaded);
                            AppUtils.showToast(activity, getResources().getString(R.string.gallery_operate_cancelled, pass, downloaded));
                        } else if(fail > 0) {
                            AppUtils.showToast(getActivity(), getResources().getString(R.string.gallery_download_result, size, fail), Toast.LENGTH_LONG);
                        } else {
                            AppUtils.showToast(getActivity(), getResources().getString(R.string.gallery_operate_completed));
                        }
                        MediaScannerConnection.scanFile(getActivity(), getFilePaths(), null, null);
                    }
                });
            }
        });
        // The thread starts before progressDialog is assigned, so early callbacks can find it
        // null; the null check in the UI runnable skips those updates.
        downloadThread.start();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        // Touching outside does not cancel, so this runs on a back-key cancel. It sets the flag,
        // asks the FTP client to cancel, waits up to two seconds for the worker on the UI thread,
        // then drops the thread reference so a new download can start.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled = true;
                if (ftpClient != null) {
                    ftpClient.cancel();
                }
                try {
                    downloadThread.join(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                downloadThread = null;
            }
        });
        progressDialog.setMessage(getResources().getString(R.string.menu_download));
        // Starts as an empty bar of one step until the first progress report sets real bounds and
        // units.
        progressDialog.setMax(1);
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    /**
     * Both menus end here. It returns false only when detached; every other id, known or not,
     * returns true, so the event is not passed on.
     */
    private boolean handleMenuItem(MenuItem item) {

        if (getActivity() == null) {
            return false;
        }
        switch (item.getItemId()) {
            case R.id.action_download:
                // If a file of this name is already in the photo cache dir, a toast is shown and
                // nothing is downloaded.
                String path = CacheUtils.getPhotoDir() + getArguments().getString("photoname");
                File file = new File(path);
                if (file.exists()) {
                    AppUtils.showToast(getActivity(), R.string.file_exist);
                } else {
                    List<String> fileNames = new ArrayList<>();
                    fileNames.add(photoName);
                    // Kept in the field so the media scan after the download can find the target
                    // paths.
                    files = prepareFiles(fileNames);
                    // Only addresses that start with ftp: (in any case) are transferred; for
                    // others the targets are prepared but no download starts.
                    if (imageUrl.toLowerCase().startsWith("ftp:")) {
                        downloadFiles(fileNames, files);
                    }
                    Log.v("test", "20200710---------imgUrl=" + imageUrl);
                }
                break;
            case R.id.action_delete:
                Log.v("test", "20200710---------imgUrl=" + imageUrl);
                break;
            case R.id.action_edit:
                onEdit();
                break;
            case R.id.action_share:
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    shareImage();
                } else
                    AppUtils.showToast(getActivity(), R.string.hint_no_internet);
                break;
            case R.id.action_view_origin:
                // The returned mode is kept so closeReceiver can end it when the pager moves to
                // another page.
                actionMode = getActivity().startActionMode(actionModeCallback);
                break;
            case android.R.id.home:
                getActivity().finish();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every page the pager keeps gets the item: only the page shown acts on it.
        if (!getUserVisibleHint()) {
            return false;
        }
        return handleMenuItem(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Uses the activity's inflater, since a context menu callback receives no inflater of its
        // own.
        MenuInflater inflater = getActivity().getMenuInflater();
        inflateMenu(menu, inflater);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflateMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_big_image, container,
                false);
        imageView = (ImageView) view.findViewById(R.id.show_photo);
        photoView = new PhotoViewAttacher(imageView);
        hintView = (TextView) view.findViewById(R.id.download_hint);
        progressBar = (NumberCircleProgressBar) view.findViewById(R.id.circle_progressbar);
        // The name is stored in the field before the null check, so photoName is set even when the
        // exception below is thrown.
        String filename = getArguments().getString("photoname");
        photoName = filename;
        Log.v("test", "20200805--filename=" + photoName);
        isLocal = getArguments().getBoolean("local");
        if (filename == null) {
            throw new NullPointerException(
                    "BigImageFragment must have a imgUrl");
        }
        if (isLocal) {
            imageUrl = CacheUtils.getPhotoDir() + filename;
        } else {
            // Remote images are shown through a thumbnail address and remote videos through their
            // full path.
            CameraFactory.CameraController controller = DeviceModel.fromContext(getActivity()).getCameraController();
            if (AppUtils.isImage(filename))
                imageUrl = controller.resolveThumbnail(filename);
            else if (AppUtils.isVideo(filename)) {
                imageUrl = controller.resolvePath(filename);
            }
        }

        imageLoader = isLocal?new LocalImageLoader(getActivity()): new AndroidFileStorage(getActivity());
        imageLoader.setCacheDir(CacheUtils.getCacheDir());
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases whatever the loader holds for this page's address.
        imageLoader.release(imageUrl);
        unregisterForContextMenu(imageView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return handleMenuItem(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume: photoView is rebuilt there, and the receiver is only registered
        // while the page is resumed. The recycled bitmap leaves the view and is loaded again by
        // showImage on resume.
        photoView.cleanup();
        photoView = null;
        if (bitmap != null) {
            imageView.setImageDrawable(null);
            bitmap.recycle();
            bitmap = null;
        }
        // Paired with the registration in onResume; unregistering a receiver that is not
        // registered throws.
        getActivity().unregisterReceiver(closeReceiver);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Called each time the options menu is about to be shown; the reference is used by the
        // revert action.
        this.menu = menu;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new attacher is needed before showImage, whose video branch sets a tap listener on
        // photoView directly.
        photoView = new PhotoViewAttacher(imageView);
        showImage();
        // While resumed, the page can end its "view original" mode when ImageActivity broadcasts a
        // page change.
        getActivity().registerReceiver(closeReceiver, new IntentFilter("com.dalrorio.broadcast.close_actionmode"));
    }

    /**
     * Returns null when no download has been prepared; otherwise the paths are in the same order
     * as files.
     */
    private String[] getFilePaths() {
        if (files == null) return null;
        String[] filePaths = new String[files.size()];
        for (int i = 0; i < filePaths.length; i++) {
            filePaths[i] = files.get(i).getAbsolutePath();
        }
        return filePaths;
    }

    /**
     * The hint stays visible until a result arrives. Videos get a placeholder whose tap opens the
     * player, and no context menu. Images are loaded asynchronously: progress shows the circular
     * bar, success enables zoom, a tap to toggle the action bar and a long press for the context
     * menu, and a null bitmap shows the failure text.
     */
    private void showImage() {

        hintView.setVisibility(View.VISIBLE);
        if (imageUrl == null) {
            Log.i(TAG, "no image url,setup view have problem");
            return;
        }
        if (AppUtils.isVideo(imageUrl)) {
            hintView.setVisibility(View.INVISIBLE);
            imageView.setImageResource(R.drawable.gallery_item_video);
            if (photoView != null) {
                Log.i(TAG, "UI update");
                photoView.update();
                unregisterForContextMenu(imageView);
            }
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setClass(activity, VideoPlayerActivity.class);
                        // The player receives imageUrl as the data address with a video MIME type.
                        intent.setDataAndType(Uri.parse(imageUrl), "video/*");
                        startActivity(intent);
                    }
                }
            });
        } else {
            imageLoader.loadImage(imageUrl, true, new FileStorage.ImageLoadCallback() {

                @Override
                public void onProgress(int progress) {

                    // The first progress report swaps the hint for the progress bar.
                    if (progressBar.getVisibility() == View.INVISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                        hintView.setVisibility(View.INVISIBLE);
                    }
                    progressBar.setProgress(progress);
                }

                @Override
                public void onLoaded(final Bitmap bitmap, String dir) {
                    if (bitmap != null) {
                        // Stored in the field so onPause can recycle it and the action mode can
                        // restore it.
                        BigImageFragment.this.bitmap = bitmap;
                        imageView.setImageBitmap(bitmap);
                        hintView.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        if (photoView != null) {
                            photoView.update();
                            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                                @Override
                                public void onViewTap(View view, float x, float y) {
                                    if (getActivity() != null && getActivity().getActionBar() != null) {
                                        if (getActivity().getActionBar().isShowing()) {
                                            getActivity().getActionBar().hide();
                                        } else {
                                            getActivity().getActionBar().show();
                                        }
                                    }
                                }
                            });
                            photoView.setOnLongClickListener(new View.OnLongClickListener() {

                                @Override
                                public boolean onLongClick(View v) {
                                    if (getActivity() != null) {
                                        getActivity().openContextMenu(imageView);
                                    }
                                    return true;
                                }
                            });
                            // The context menu is registered only after an image has loaded
                            // successfully.
                            registerForContextMenu(imageView);
                        }
                    } else {
                        hintView.setText(R.string.gallery_loading_failed);
                        hintView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * A backup counts as the original only if it exists under Origin/ inside the photo cache dir
     * with the same name.
     */
    private boolean hasOriginal() {
        String backPath = CacheUtils.getPhotoDir() + "Origin/" + getArguments().getString("photoname");
        File backFile = new File(backPath);
        return backFile.exists();
    }

    /**
     * Moves the backup over the local file at imageUrl, so afterwards no backup exists. A failed
     * rename is only logged, and the thumbnail and cache are refreshed either way.
     */
    private void revertToOrigin() {

        File file = new File(imageUrl);
        File backFile = new File(CacheUtils.getPhotoDir() + "Origin/" + getArguments().getString("photoname"));

        if (!backFile.renameTo(file)) {
            Log.e(TAG, "revert file failed");
        }
        deleteThumbnail(imageUrl);
        CacheManager.getInstance(getActivity()).refresh();
    }

    private void onEdit() {
    }

    private void shareImage() {
        Intent intent;
        if (getActivity() != null) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            // Other apps read the photo through the app's FileProvider: a file: address would
            // not leave the app.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(),
                    getActivity().getPackageName() + ".fileprovider", new File(imageUrl)));
            // Lets the receiving app read the content address from the FileProvider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            new ShareDialog(getActivity(), R.style.BottomDialogStyle).setShareIntent(intent).show();
        }
    }

    /**
     * While the mode is active the view shows the backed-up original; ending it puts the field
     * bitmap back and frees the original.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // Decoded when the mode starts and recycled when it ends.
        private Bitmap bitmapOrigin;

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.revert) {
                if (hasOriginal()) {
                    revertToOrigin();
                }
                // The shown bitmap becomes a mutable ARGB_8888 copy, because bitmapOrigin is
                // recycled when the mode ends. "View original" is removed since the backup has
                // been moved away. The options menu is only there once it was shown (the long-press
                // menu is another).
                bitmap.recycle();
                bitmap = bitmapOrigin.copy(Bitmap.Config.ARGB_8888, true);
                if (menu != null) {
                    menu.removeItem(R.id.action_view_origin);
                }
                mode.finish();
                return true;
            }
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Returning false here means the action mode does not start.
            if (!hasOriginal()) {
                return false;
            }
            // The decode is bounded by FileStorage.MAX_SIDE.
            bitmapOrigin = FileStorage.decode(CacheUtils.getPhotoDir()
                    + "Origin" + "/" + getArguments().getString("photoname"), FileStorage.MAX_SIDE);
            imageView.setImageBitmap(bitmapOrigin);
            if (photoView != null) {
                photoView.update();
            }

            FragmentActivity activity = getActivity();
            if (activity == null) {
                return false;
            }
            activity.getMenuInflater().inflate(
                    R.menu.gallery_view_origin_action, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Recycling here is why a revert keeps a copy before finishing the mode.
            if (bitmapOrigin != null) {
                bitmapOrigin.recycle();
                bitmapOrigin = null;
            }
            // Shows the field bitmap again, which after a revert is the copy of the original.
            imageView.setImageBitmap(bitmap);
            if (photoView != null) {
                photoView.update();
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // The menu needs no updates after creation.
            return true;
        }

    };

    /**
     * Registered only while the page is resumed; it ends the "view original" mode when the
     * broadcast arrives.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dalrorio.broadcast.close_actionmode".equals(intent.getAction())
                    && actionMode != null) {
                actionMode.finish();
            }
        }
    };
}
