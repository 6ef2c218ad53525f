/*
 * Lists the image files of the phone's photo folder through LocalGalleryFragment. A picked file
 * opens in ImageActivity, which gets the whole list and the picked index so it can page through
 * the photos.
 */
package com.melnovio.gallery;

import android.content.Intent;

import com.melnovio.cache.CacheUtils;
import com.melnovio.gallery.details.ImageActivity;
import com.melnovio.util.AppUtils;

/**
 * The photos downloaded to the phone. Picking one opens ImageActivity in local mode.
 */
public class LocalImageFragment extends LocalGalleryFragment {

    @Override
    protected String getDir() {
        return CacheUtils.getPhotoDir();
    }

    @Override
    protected boolean accept(String name) {
        return AppUtils.isImage(name);
    }

    @Override
    protected void onItemPicked(int position, String path) {
        Intent intent = new Intent(getActivity(), ImageActivity.class);
        // paths is the base class's list of the grid's names, and position below is an index into
        // it.
        intent.putExtra("image_address", paths);
        intent.putExtra("position", position);
        intent.putExtra("mode", "local");
        startActivity(intent);
    }
}
