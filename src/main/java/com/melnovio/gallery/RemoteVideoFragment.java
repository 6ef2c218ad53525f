/*
 * Lists the camera's videos: filterFiles keeps video names in reverse name order and getListType
 * asks the camera for its video list. Picking an item plays it only if a downloaded copy exists in
 * the local video directory, by opening VideoPlayerActivity with that file's path and useProxy
 * false; otherwise a toast asks the user to download the video first.
 */
package com.melnovio.gallery;

import android.content.Intent;
import android.net.Uri;

import com.melnovio.aeeduo.R;
import com.melnovio.cache.CacheUtils;
import com.melnovio.util.AppUtils;
import com.melnovio.widget.VideoPlayerActivity;
import com.dalrorio.camera.CameraClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RemoteVideoFragment extends RemoteGalleryFragment {

	@Override
	protected void onItemPicked(int position, String path) {
		super.onItemPicked(position, path);
		if(getActivity() == null) return;

		String cacheDir = CacheUtils.getVideoDir();
		// The substring keeps the leading '/', and File(dir, "/a.mp4") still resolves to dir/a.mp4.
		int lastSep = path.lastIndexOf('/');
		String videoName;
		// For a path like 100/V01.mp4 the name becomes /V01.mp4; a name with no slash, such as
		// V01.mp4, is used as it is.
		if(lastSep != -1) {
			videoName = path.substring(lastSep);
		} else {
			videoName = path;
		}
		File video = new File(cacheDir, videoName);
		// The video is played only from the local copy that the download action saves under the
		// video directory.
		if(video.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(video.getAbsolutePath()), "video/*");
			intent.putExtra("useProxy", false);
			intent.setClass(getActivity(), VideoPlayerActivity.class);
			startActivity(intent);
		} else {
			AppUtils.showToast(getActivity(), R.string.gallery_hint_video_download_first);
		}

	}



	@Override
	protected String[] filterFiles(String[] remoteFiles) {
		List<String> fileList = new ArrayList<String>();

		for (String file : remoteFiles) {
			if(AppUtils.isVideo(file)) {
				fileList.add(file);
			}
		}
		//按文件名倒序排序
		Collections.sort( fileList , new Comparator( ){
			// Comparing s2 to s1 sorts in descending order, so V0010.mp4 comes before V0009.mp4.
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
		return CameraClient.modeVideo;
	}

}
