/*
 * Lists the camera's photos: filterFiles keeps image names in reverse name order, getListType asks
 * the camera for its photo list, and picking an item opens ImageActivity in remote mode with the
 * whole inherited paths array and the chosen position.
 */
package com.melnovio.gallery;

import android.content.Intent;

import com.melnovio.gallery.details.ImageActivity;
import com.melnovio.util.AppUtils;
import com.dalrorio.camera.CameraClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RemoteImageFragment extends RemoteGalleryFragment {
    @Override
    protected void onItemPicked(int position, String path) {
        super.onItemPicked(position, path);

        if(getActivity() == null) return;
        Intent intent = new Intent(getActivity(), ImageActivity.class);
        // Passes the full path array, not only the picked item, together with the picked position.
        intent.putExtra("image_address", paths);
        intent.putExtra("position", position);
        intent.putExtra("mode", "remote");
        startActivity(intent);
    }

    @Override
    protected String[] filterFiles(String[] remoteFiles) {
        List<String> fileList = new ArrayList<String>();
        for (String remotePath : remoteFiles) {
            if (AppUtils.isImage(remotePath)) {
                fileList.add(remotePath);
            }
        }

        //按文件名倒序排序
        Collections.sort( fileList , new Comparator( ){
            // Comparing s2 to s1 reverses natural string order, so IMG_0002.jpg comes before
            // IMG_0001.jpg.
            public int compare(Object o1, Object o2) {
                String s1 = (String)o1;
                String s2 = (String)o2;
                return s2.compareTo(s1);
            }
        });
        return fileList.toArray(new String[fileList.size()]);
    }

    @Override
    protected int getListType() {
        return CameraClient.modePhoto;
    }
}
