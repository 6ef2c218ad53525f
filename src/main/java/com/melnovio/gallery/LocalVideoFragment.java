/*
 * Lists the video files of the phone's video folder through LocalGalleryFragment and plays a
 * picked one in VideoPlayerActivity.
 */
package com.melnovio.gallery;

import android.content.Intent;
import android.net.Uri;

import com.melnovio.cache.CacheUtils;
import com.melnovio.util.AppUtils;
import com.melnovio.widget.VideoPlayerActivity;

/**
 * The videos downloaded to the phone. Picking one plays it.
 */
public class LocalVideoFragment extends LocalGalleryFragment {

    @Override
    protected String getDir() {
        return CacheUtils.getVideoDir();
    }

    @Override
    protected boolean accept(String name) {
        return AppUtils.isVideo(name);
    }

    @Override
    protected void onItemPicked(int position, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // getDir ends with '/', so appending the picked name gives the file's full path.
        intent.setDataAndType(Uri.parse(getDir() + path), "video/*");
        intent.putExtra("useProxy", false);
        // setClass makes the view intent explicit, so the app's own player opens and the system
        // offers no choice of app.
        intent.setClass(getActivity(), VideoPlayerActivity.class);
        startActivity(intent);
    }
}
