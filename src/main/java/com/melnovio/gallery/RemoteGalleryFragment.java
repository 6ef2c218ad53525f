/*
 * Runs the camera-side gallery. Once the connection is up it calls getMode, and onCommandResult
 * may call sendCommand before it fetches the file list and hands it to LoadTask, which filters
 * names and resolves URLs off the UI thread, then shows the grid or the empty state. The download
 * action maps checked names to remote paths and local target files. It then uses a background FTP
 * thread or FileDownloader, depending on whether the first remote path starts with "ftp:"; both
 * share one progressDialog field and end with a toast and a media scan of downloadFiles. Delete
 * runs over FTP in DeleteTask and reloads the list afterwards, and subclasses choose the media
 * kind through filterFiles and getListType.
 */
package com.melnovio.gallery;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.melnovio.aeeduo.R;
import com.melnovio.cache.AndroidFileStorage;
import com.melnovio.cache.CacheUtils;
import com.melnovio.cache.FileStorage;
import com.melnovio.util.AppLog;
import com.melnovio.util.AppUtils;
import com.melnovio.utils.download.FileDownloader;
import com.dalrorio.camera.CameraClient;
import com.dalrorio.camera.CameraFactory;
import com.dalrorio.camera.CameraProtocol;
import com.dalrorio.device.DeviceModel;
import com.dalrorio.network.FtpManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class RemoteGalleryFragment extends BaseGalleryFragment implements CameraProtocol.Command {
    /**
     * Holds the id last passed to sendCommand; it is zero until then, and command 6's reply loads
     * the list only when this is 2.
     */
    private int pendingState;
    /**
     * True only when the camera answered with an empty list (or LoadTask kept nothing); a failed
     * listing sets it false, so onEmptyStateShown shows the connect hint.
     */
    private boolean noFilesOnCamera = false;
    private FileDownloader downloader;
    private FileStorage fileStorage;
    private CameraFactory.CameraController cameraController;
    private ProgressDialog progressDialog;
    /**
     * The local targets of the latest download, kept so both download paths can hand them to the
     * media scanner when they finish or are cancelled.
     */
    private List<File> downloadFiles;
    /**
     * The FTP worker; while it is alive a second startDownload call returns without starting
     * anything.
     */
    private Thread downloadThread;
    /**
     * Written on the UI thread by the dialog's cancel listener and read by the worker thread's
     * loop, hence volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * Fetched lazily from FtpManager.getInstance() by both startDownload and
     * DeleteTask.onPreExecute before first use.
     */
    private FtpManager ftpClient;

    /**
     * Callbacks for the non-FTP path; they create, update and close the shared progressDialog that
     * the FTP path also uses.
     */
    private FileDownloader.DownloadListener downloadListener = new FileDownloader.DownloadListener() {

        @Override
        public void onDownloadStart() {
            // A detached fragment has no context for the dialog, so the start is ignored.
            if (getActivity() == null) return;

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog (back key) stops the FileDownloader; it then reports
                    // through onDownloadCancelled.
                    downloader.cancel();
                }
            });
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getResources().getString(R.string.menu_download));
            progressDialog.setProgressNumberFormat("%1d/%2d KB");
            progressDialog.setMax(0);
            progressDialog.show();
        }

        @Override
        public void onProgress(FileDownloader.DownloadProgress p) {
            // Replaces the external storage root in the path with a space and trims it off, so the
            // message shows the path below that root followed by the file's index and the total
            // count.
            String message = p.path.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), " ").trim() +
                    " " + p.index + "/" + p.total;
            progressDialog.setMessage(message);
            progressDialog.setMax(p.max);
            progressDialog.setProgress(p.progress);
        }

        @Override
        public void onDownloadFinished(FileDownloader.DownloadResult result) {
            if (getActivity() == null) return;

            // Filling the bar before dismissing it keeps the final state consistent when the last
            // progress event fell short of max.
            progressDialog.setProgress(progressDialog.getMax());
            progressDialog.dismiss();

            // With no failures a short completion toast is shown; otherwise the long toast reports
            // the total count and the failed count.
            if (result.failed == 0) {
                AppUtils.showToast(getActivity(), getResources().getString(R.string.gallery_operate_completed), Toast.LENGTH_SHORT);
            } else {
                AppUtils.showToast(getActivity(), getResources().getString(R.string.gallery_download_result, result.total, result.failed), Toast.LENGTH_LONG);
            }

            // Scans every recorded target path, including any whose download failed, so the
            // downloaded files become visible to the media store.
            MediaScannerConnection.scanFile(getActivity(), getDownloadedPaths(), null, null);
            collapseActionMenu();
        }

        @Override
        public void onDownloadCancelled(FileDownloader.DownloadResult result) {
            if (getActivity() == null) return;

            progressDialog.dismiss();

            AppUtils.showToast(getActivity(),
                    getResources().getString(R.string.gallery_operate_cancelled, result.downloaded,
                            getResources().getString(R.string.gallery_downloaded)));
            MediaScannerConnection.scanFile(getActivity(), getDownloadedPaths(), null, null);
            collapseActionMenu();
        }
    };

    /**
     * Maps a relative path to a file under the cache root that onCreate set on fileStorage.
     */
    private FileDownloader.FileResolver fileResolver = new FileDownloader.FileResolver() {
        @Override
        public File resolve(String relPath) {
            return fileStorage.getFile(relPath);
        }
    };

    /**
     * 将所选文件名转换为远程地址，未知类型的文件从列表中移除
     */
    private List<String> toRemotePaths(final List<String> files) {
        // The remote list stays index-aligned with the caller's list, because names of unknown
        // type are dropped from both.
        List<String> remotePaths = new ArrayList<String>();
        // Iterating over a copy lets files.remove run inside the loop without a
        // ConcurrentModificationException.
        for (String file : new ArrayList<String>(files)) {
            String remotePath;
            if (AppUtils.isImage(file)) {
                // Images resolve through resolveThumbnail and videos through resolvePath; the
                // result decides which download path onMenuItemSelected takes.
                remotePath = cameraController.resolveThumbnail(file);
            } else if (AppUtils.isVideo(file)) {
                remotePath = cameraController.resolvePath(file);
            } else {
                Log.e("RemoteGalleryFragment", "should not happen!!!");
                // Removes the name from the caller's list, which onMenuItemSelected later passes
                // to toLocalFiles and startDownload.
                files.remove(file);

                continue;
            }
            remotePaths.add(remotePath);
        }
        return remotePaths;
    }

    private void sendCommand(int cmdId) {
        pendingState = cmdId;
        // Records the id first, so that when the reply reaches onCommandResult, pendingState
        // already holds it.
        cameraController.setQuality(this, cmdId);
    }

    /**
     * 通过FTP下载所选文件
     */
    private void startDownload(final List<String> files, final List<File> localFiles) {

        // Obtained on first use and kept in the field, so the cancel listener below can call
        // ftpClient.cancel().
        if (ftpClient == null) {
            ftpClient = FtpManager.getInstance();
        }

        // Cleared before the busy check, so a new run does not start in the cancelled state left
        // by an earlier one.
        cancelled = false;
        // Only one FTP worker runs at a time; a busy call logs and returns before any dialog is
        // created.
        if (downloadThread != null && downloadThread.isAlive()){
            Log.e("RemoteGalleryFragment", "Download FTP is busy!");
            return ;
        }

        // Downloads the names one by one, counting successes and failures, then posts a single
        // summary to the UI thread.
        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int iSucc = 0;
                int iFail = 0;
                String filePath = "";
                // The cancelled flag is checked at each index, so after a cancel the rest of the
                // names are passed over without being downloaded or counted.
                for (int i = 0; i < files.size(); i++) {
                    if (!cancelled) {
                        String path = files.get(i);
                        String remotePath;
                        // Builds the FTP path from the bare name: images under mnt/photo/ and
                        // videos under mnt/video/.
                        if (AppUtils.isImage(path)) {
                            remotePath = "mnt/photo/" + path;
                        } else if (AppUtils.isVideo(path)) {
                            remotePath = "mnt/video/" + path;
                        } else {
                            Log.e("RemoteGalleryFragment", "Unknown file: " + path);
                            continue;
                        }
                        //如果没在同名文件 比如 1.jpg
                        filePath = CacheUtils.getPhotoDir() + path;
                        File tmpfile = new File(filePath);
                        Log.v("test", "20200807------path=" + filePath);
                        // A name whose file already exists under the photo directory is skipped
                        // and counted neither as success nor failure.
                        if (tmpfile.exists()) {
                            continue;
                        }
                        int index = i + 1;
                        // Uses the same index i as files, relying on toRemotePaths and
                        // toLocalFiles having removed the same names so both lists line up.
                        String localPath = localFiles.get(i).getAbsolutePath();
                        try {
                            // Blocks this worker thread until the file is done; progress arrives
                            // on the listener, and the boolean result decides the success or
                            // failure count.
                            boolean downStatus = ftpClient.downloadFile(remotePath, localPath,
                                    new FtpManager.DownloadListener() {
                                        @Override
                                        public void onDownloadStatus(String status, long total, long current, String filePath) {
                                            // The callback runs off the UI thread, so the update
                                            // is posted through runOnUiThread and dropped if the
                                            // fragment is detached.
                                            if (getActivity() == null) return;
                                            Log.i("RemoteGalleryFragment", "## onDownLoad: " + status + ", " + current + "/" + total + ", filePath=" + filePath);
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (status.equals("FTP_DOWN_LOADING")) {
                                                        if (progressDialog != null) {
                                                            int max = 0;
                                                            int progress = 0;
                                                            // Picks the unit from the file size so the values
                                                            // fit in int. For example, total 20,971,520 bytes is
                                                            // above 10 MB, so max is 20 and current 5,242,880
                                                            // gives progress 5; a 50,000-byte file uses KB with
                                                            // max 48.
                                                            if (total > 10 * 1024 * 1024) {
                                                                progressDialog.setProgressNumberFormat("%1d/%2d MB");
                                                                max = (int) (total >> 20);
                                                                progress = (int) (current >> 20);
                                                                // Progress is capped at max in each unit branch, so
                                                                // the bar never runs past full.
                                                                if (progress > max)
                                                                    progress = max;
                                                            } else if (total > 10 * 1024) {
                                                                progressDialog.setProgressNumberFormat("%1d/%2d KB");
                                                                max = (int) (total >> 10);
                                                                progress = (int) (current >> 10);
                                                                if (progress > max)
                                                                    progress = max;
                                                            } else {
                                                                progressDialog.setProgressNumberFormat("%1d/%2d B");
                                                                max = (int) total;
                                                                progress = (int) current;
                                                                if (progress > max)
                                                                    progress = max;
                                                            }
                                                            progressDialog.setMax(max);
                                                            progressDialog.setProgress(progress);
                                                            // The message shows the file path from the callback
                                                            // and its 1-based position among the selected names.
                                                            String message = filePath +
                                                                    " (" + index + "/" + files.size() + ")";
                                                            progressDialog.setMessage(message);
                                                            // Shows the dialog again if it is not showing, so
                                                            // later progress events make it visible again.
                                                            if (progressDialog != null && !progressDialog.isShowing()) {
                                                                progressDialog.show();
                                                            }

                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    });
                            // A false return counts as a failure, and so does any exception thrown
                            // by the transfer (caught below).
                            if (downStatus)
                                iSucc++;
                            else
                                iFail++;
                        } catch (Exception e) {
                            e.printStackTrace();
                            iFail++;
                        }
                    }

                }

                final int finalIFail = iFail;
                final int finalISucc = iSucc;
                // Posts the summary to the UI thread once the loop ends, whether it finished or
                // was cancelled; not once the fragment has left its activity.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog may already be closed by a cancel, so it is only filled and
                        // dismissed while still showing.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setProgress(progressDialog.getMax());
                            progressDialog.dismiss();
                        }

                        // Resets the flag and reports how many files succeeded before the cancel.
                        if (cancelled) {
                            cancelled = false;
                            AppUtils.showToast(getActivity(),
                                    getResources().getString(R.string.gallery_operate_cancelled, finalISucc,
                                            getResources().getString(R.string.gallery_downloaded)));
                        } else {
                            if (finalIFail > 0) {
                                // The reported total is the size of the selection, which includes
                                // names skipped because they already existed.
                                AppUtils.showToast(getActivity(), getResources().getString(R.string.gallery_download_result, files.size(), finalIFail), Toast.LENGTH_LONG);
                            } else {
                                AppUtils.showToast(getActivity(), getResources().getString(R.string.gallery_operate_completed));
                            }
                        }

                        // Like the FileDownloader path, the scan covers all of downloadFiles and
                        // then closes the action menu.
                        MediaScannerConnection.scanFile(getActivity(), getDownloadedPaths(), null, null);
                        collapseActionMenu();
                    }
                });

            }
        });

        downloadThread.start();

        // The dialog is created after the worker starts, so early progress callbacks see a null
        // dialog and skip it, or an older one still held in the field.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Sets the flag the worker checks between files and aborts the current transfer
                // through ftpClient.cancel().
                cancelled = true;
                if (ftpClient != null)
                    ftpClient.cancel();

                try {
                    // Waits up to 2 seconds on the UI thread for the worker to stop; if it is
                    // still running afterwards, it keeps going while the field is cleared.
                    downloadThread.join(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Clearing the field lets the next startDownload pass its busy check at once.
                downloadThread = null;
            }
        });
        progressDialog.setMessage(getResources().getString(R.string.menu_download));
        // Max 1 and progress 0 give an empty bar until the first FTP progress event sets real
        // values.
        progressDialog.setMax(1);
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    /**
     * 为所选文件生成本地保存文件，未知类型的文件从列表中移除
     */
    private List<File> toLocalFiles(final List<String> files) {
        // Produces one target per kept name, in the same order as the remote list from
        // toRemotePaths.
        List<File> localFiles = new ArrayList<File>();
        for (String file : new ArrayList<String>(files)) {
            String cacheDir = null;
            if (AppUtils.isImage(file)) {
                cacheDir = CacheUtils.getPhotoDir();
            } else if (AppUtils.isVideo(file)) {
                cacheDir = CacheUtils.getVideoDir();
            } else {
                Log.e("RemoteGalleryFragment", "unknown file extension,url:" + file);
                files.remove(file);
                continue;
            }
            File dir = new File(cacheDir);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Log.e("RemoteGalleryFragment", "can't create dir" + dir.getAbsolutePath());
                    // The name still gets its local file, so the lists stay aligned; its
                    // download then fails.
                }
            }
            // Only the last segment of the name is kept, so a name like x/a.jpg is saved as a.jpg
            // in the photo directory.
            File localFile = new File(dir, new File(file).getName());
            localFiles.add(localFile);
        }
        return localFiles;
    }

    /**
     * 不使用FTP时，通过FileDownloader下载
     */
    private void runDownloader(List<String> files, List<File> localFiles) {
        // A new FileDownloader per run; the field is kept so the dialog's cancel listener can
        // reach it.
        downloader = new FileDownloader(downloadListener);
        downloader.download(files, localFiles, fileResolver);
    }

    private void releaseAdapter() {
        // Cancels all pending loads in the grid adapter's loader when the fragment is destroyed.
        GalleryAdapter adapter = (GalleryAdapter) gridView.getAdapter();
        if (adapter != null) {
            adapter.getLoader().cancelAll();
        }
    }

    private void loadRemoteFiles() {
        cameraController.listFiles(getListType(), new CameraClient.ResultCallback() {
            @Override
            public void onResult(final String[] files) {
                // A null list is taken as a failed listing: noFilesOnCamera stays false and the
                // empty state shows the connect hint.
                if(files == null) {
                    noFilesOnCamera = false;
                    showEmptyState();
                    return;
                }
                // An empty list means the camera answered with no files, so the empty state shows
                // blank text.
                if(files.length == 0) {
                    noFilesOnCamera = true;
                    showEmptyState();
                    return;
                }
                // Filtering and URL resolution run on the AsyncTask's background thread; the
                // result returns through its onPostExecute.
                new LoadTask(RemoteGalleryFragment.this)
                        .execute(files);
            }
        });
    }

    protected abstract String[] filterFiles(String[] files);

    private String[] getDownloadedPaths() {
        // Null when no download has been started in this fragment.
        if (downloadFiles == null) return null;

        String[] downloadPaths = new String[downloadFiles.size()];
        for (int i = 0; i < downloadPaths.length; i++) {
            downloadPaths[i] = downloadFiles.get(i).getAbsolutePath();
        }
        return downloadPaths;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Roots file storage at the cache root; fileResolver resolves relative paths against it
        // for FileDownloader.
        fileStorage = new AndroidFileStorage(getActivity());
        fileStorage.setRootDir(CacheUtils.getCacheRoot());
    }

    @Override
    protected void onConnectionEstablished() {
        super.onConnectionEstablished();
        // DeviceModel.fromContext needs the activity, so a detached fragment skips controller
        // setup.
        if (getActivity() == null) return;

        DeviceModel drone = DeviceModel.fromContext(getActivity());
        // The controller comes from the device model. getMode's reply comes back through
        // onCommandResult.
        cameraController = drone.getCameraController();
        cameraController.init(getActivity());
        cameraController.getMode(this);
    }

    @Override
    public void onCommandResult(int cmdId, int resultCode, Object info) {
        switch (cmdId) {
            case 6:
                // Loads the list only on result code 100 and only when the command was sent by
                // sendCommand(2).
                if (resultCode != 100 || pendingState != 2) return;
                loadRemoteFiles();
                break;

            case 34:
                // Acts only on result code 100 with an Integer payload. A value of 2 loads the
                // list at once; any other value calls sendCommand(2), whose reply is then handled
                // by the case above.
                if (resultCode != 100 || !(info instanceof Integer)) return;
                if ((Integer) info == 2) {
                    loadRemoteFiles();
                    break;
                }
                sendCommand(2);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseAdapter();
    }

    @Override
    protected void onMenuItemSelected(MenuItem item) {
        if (getActivity() == null) return;

        switch (item.getItemId()) {
            case R.id.action_download:
                ArrayList<String> files = getCheckedItems();
                // An empty selection breaks out of the switch to the no-selection toast at the
                // end; every other path returns before it.
                if (files.size() == 0) break;

                List<String> remotePaths = toRemotePaths(files);
                List<File> localFiles = toLocalFiles(files);
                downloadFiles = localFiles;
                // The first remote path decides the method for the whole batch,
                // case-insensitively: ftp: URLs go through the FTP thread, anything else through
                // FileDownloader.
                if (remotePaths.get(0).toLowerCase().startsWith("ftp:")) {
                    // The FTP path gets the bare names, not the resolved remote paths, and builds
                    // its own mnt/photo/ or mnt/video/ paths.
                    startDownload(files, localFiles);
                } else {
                    runDownloader(remotePaths, localFiles);
                }
                return;
            case R.id.action_delete:
                ArrayList<String> fileNames = getCheckedItems();
                if (fileNames.size() == 0) break;

                // Deletion receives the selected names as an array, since DeleteTask takes a
                // String varargs parameter.
                String[] selection = fileNames.toArray(new String[fileNames.size()]);
                new DeleteTask().execute(selection);
                return;
            case R.id.action_select_all:
                // Select all works as a toggle: the first press checks every item, the next one
                // unchecks them all.
                if (allSelected) {
                    setAllChecked(false);
                } else {
                    setAllChecked(true);
                }
                allSelected = !allSelected;
                return;
            default:
                return;
        }
        AppUtils.showToast(getActivity(), R.string.hint_no_selection);
    }

    @Override
    protected void onEmptyStateShown(TextView actionView) {
        // Shows the connect hint when the list failed or was never loaded, and blank text when the
        // camera simply has no files.
        if (!noFilesOnCamera) {
            actionView.setText(R.string.hint_connect_drone);
        } else {
            actionView.setText("");
        }
    }

    /**
     * Left empty; here items are loaded by loadRemoteFiles, which onCommandResult and DeleteTask
     * call.
     */
    @Override
    protected void loadItems() {
    }

    @Override
    protected int getMenuResId() {
        return R.menu.remote_gallery_action;
    }

    public void resetSelection() {
        // Does nothing while the camera has no files to show.
        if (noFilesOnCamera) {
            return;
        }
        if (getActivity() == null) return;
        setActionMenuVisible(true);
        // Setting allSelected to true first means the branch below always unchecks every item and
        // leaves allSelected false.
        allSelected = true;
        if (allSelected) {
            setAllChecked(false);
        } else {
            setAllChecked(true);
        }
        allSelected = !allSelected;
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        // Shows the empty state when the service is ready but no items have been shown yet.
        if (!hasItems) {
            showEmptyState();
        }
    }

    /**
     * The list type passed to listFiles; the subclasses override it with the photo or video mode.
     */
    protected int getListType() {
        return CameraClient.stateCode;
    }

    public void toggleSelection() {
        if (getActivity() == null) return;
        setActionMenuVisible(true);
        if (allSelected) {
            setAllChecked(false);
        } else {
            setAllChecked(true);
        }
        allSelected = !allSelected;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Deletes the selected names over FTP in the background while showing a count-based progress
     * dialog, then reloads the list.
     */
    private class DeleteTask extends AsyncTask<String, Integer, Integer> {
        private int deletedCount;
        private int totalCount;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getActivity() == null) return;

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog cancels the task, which then ends in onCancelled
                    // instead of onPostExecute.
                    cancel(true);
                }
            });
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgressNumberFormat("%1d/%2d");
            progressDialog.setMessage(getResources().getString(R.string.gallery_deleting));
            progressDialog.setMax(0);
            progressDialog.show();

            // Acquired here on the UI thread because doInBackground uses ftpClient directly.
            if (ftpClient == null)
                ftpClient = FtpManager.getInstance();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Expects exactly the pair [done, total] from reportProgress; any other shape is
            // ignored.
            if (values.length != 2) return;

            progressDialog.setMax(values[1]);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (getActivity() == null) return;

            progressDialog.setProgress(progressDialog.getMax());
            progressDialog.dismiss();

            // The result is the count of names not deleted; zero means all of them were removed.
            if (result == 0) {
                AppUtils.showToast(getActivity(), getResources().getString(R.string.gallery_operate_completed), Toast.LENGTH_SHORT);
            } else {
                AppUtils.showToast(getActivity(), getResources().getString(R.string.gallery_delete_result,
                        String.valueOf(totalCount), String.valueOf(result)), Toast.LENGTH_LONG);
            }
            collapseActionMenu();
            // Reloads the camera list, clears the grid with an empty selection and shows the
            // progress indicator until the new list arrives.
            loadRemoteFiles();
            showItems(new RemoteFileSelection(0, 0), false);
            showProgress();
        }

        @Override
        protected void onCancelled(Integer result) {
            super.onCancelled(result);
            if (getActivity() == null) return;

            // Reports how many files were removed before the cancel, using the last count from the
            // delete listener.
            progressDialog.dismiss();

            AppUtils.showToast(getActivity(),
                    getResources().getString(R.string.gallery_operate_cancelled, deletedCount,
                            getResources().getString(R.string.gallery_deleted)));
            collapseActionMenu();
        }

        @Override
        protected Integer doInBackground(String... remoteFiles) {

            deletedCount = 0;
            totalCount = remoteFiles.length;

            // Publishes 0 of total first, so the dialog gets its real max before any file is
            // processed.
            reportProgress(0, remoteFiles.length);
            List<String> fileList = new ArrayList<String>();


            for (int i = 0; i < remoteFiles.length; i++) {
                fileList.add(remoteFiles[i]);
                AppLog.debug("test", "20200710----file[" + i + "]=" + remoteFiles[i]);
            }
            try {
                // Runs synchronously; each listener call carries running success and failure
                // counts, which drive both the progress bar and deletedCount.
                ftpClient.deleteFiles(fileList, new FtpManager.DeleteListener() {
                    @Override
                    public void onDeleteProgress(int iSucc, int iFail) {
                        // Progress counts all attempts; for example, 3 successes and 1 failure out
                        // of 5 show 4/5.
                        reportProgress(iSucc + iFail, totalCount);
                        deletedCount = iSucc;
                        AppLog.debug("test", "20200710----iSucc=" + iSucc + ",iFail=" + iFail);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Log.v("test", "20200628----mFTP ERROR=" + e.getMessage());
            }
            // The names not deleted, which onPostExecute reports as failed.
            return totalCount - deletedCount;
        }

        /**
         * Wraps the two values as an Integer array for publishProgress, which onProgressUpdate
         * reads as [done, total].
         */
        private void reportProgress(int deleted, int total) {
            publishProgress(new Integer[]{deleted, total});
        }
    }

    /**
     * Static and holding the fragment only weakly, so a pending task does not keep a destroyed
     * fragment alive; it returns early once the fragment is gone.
     */
    private static class LoadTask extends AsyncTask<String[], Void, RemoteFileSelection> {
        private WeakReference<RemoteGalleryFragment> fragmentRef;

        LoadTask(RemoteGalleryFragment fragment) {
            fragmentRef = new WeakReference<RemoteGalleryFragment>(fragment);
        }

        @Override
        protected RemoteFileSelection doInBackground(String[]... params) {
            RemoteGalleryFragment fragment = fragmentRef.get();
            if (fragment == null) return null;

            String[] remoteFiles = fragment.filterFiles(params[0]);
            // An empty filtered list returns null, which onPostExecute treats the same as an empty
            // selection.
            if (remoteFiles.length == 0) return null;

            RemoteFileSelection selection = new RemoteFileSelection(remoteFiles.length, remoteFiles.length);
            for (int i = 0; i < remoteFiles.length; i++) {
                selection.paths[i] = remoteFiles[i];
                // Images get a URL from resolveMedia and videos one from resolvePreview; a name of
                // neither kind leaves its URL slot null.
                if (AppUtils.isImage(remoteFiles[i])) {
                    selection.urls[i] = fragment.cameraController.resolveMedia(remoteFiles[i]);
                } else if (AppUtils.isVideo(remoteFiles[i])) {
                    selection.urls[i] = fragment.cameraController.resolvePreview(remoteFiles[i]);
                }
            }
            return selection;
        }

        @Override
        protected void onPostExecute(RemoteFileSelection selection) {
            RemoteGalleryFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            // An empty list sets noFilesOnCamera; a non-empty list clears it.
            if (selection == null || selection.paths.length == 0) {
                fragment.noFilesOnCamera = true;
                fragment.showEmptyState();
            } else {
                fragment.noFilesOnCamera = false;
                fragment.showItems(selection, false);
            }
        }
    }
}
