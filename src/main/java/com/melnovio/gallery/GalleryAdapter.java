/*
 * Supplies the gallery grid's cells from a RemoteFileSelection, where paths give the item count,
 * the items and the titles, and urls at the same position give what the thumbnail loader fetches.
 * The loader is chosen once, in the constructor, from the local flag. Each cell is a
 * GalleryItemView whose child views are cached in a ViewHolder kept in its tag. Images get no
 * marker, videos get a video or download marker, and any other file is returned without loading a
 * thumbnail. The checkbox flag, set by the owning fragment, only affects cells bound after it
 * changes.
 */
package com.melnovio.gallery;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovio.aeeduo.R;
import com.melnovio.cache.CacheUtils;
import com.melnovio.loader.LocalThumbnailLoader;
import com.melnovio.loader.RemoteThumbnailLoader;
import com.melnovio.loader.ThumbnailLoader;
import com.melnovio.util.AppUtils;

import java.io.File;

public class GalleryAdapter extends BaseAdapter {
    private Context context;
    private RemoteFileSelection data;
    private ThumbnailLoader thumbnailLoader;
    private boolean local;
    private boolean selectionActive = false;
    private boolean checkboxesVisible = false;

    GalleryAdapter(Context context, RemoteFileSelection data, boolean local) {
        this.context = context;
        this.data = data;
        this.local = local;
        // The flag both picks the loader (for files on the phone or on the drone) and sets local
        // for the video markers.
        this.thumbnailLoader = local ? new LocalThumbnailLoader(context) :
                new RemoteThumbnailLoader(context);
    }

    /** Shows the video marker, or the download marker for a video that is not stored yet */
    private void bindThumbnail(ViewHolder holder, String path)
    {
        ImageView icon;
        // For the drone's files, a video shows the download marker until a file of its name exists
        // in the video folder, where downloads go. For local files the video marker always shows.
        if (!local) {
            if (!isCached(path)) {
                holder.videoIcon.setVisibility(View.INVISIBLE);
                icon = holder.downloadIcon;
            } else {
                holder.downloadIcon.setVisibility(View.INVISIBLE);
                icon = holder.videoIcon;
            }
        } else {
            icon = holder.videoIcon;
        }
        icon.setVisibility(View.VISIBLE);
    }
    /**
     * True when the video folder holds a file with the path's last name segment; only the name is
     * compared, not the size or the content.
     */
    private boolean isCached(String path)
    {
        String dir = CacheUtils.getVideoDir();
        // The slash is kept: "/DCIM/clip.mp4" gives "/clip.mp4", which File joins under the video
        // dir as dir/clip.mp4. A path without a slash is used whole.
        int pos = path.lastIndexOf('/');
        String filename = (pos != -1 ? path.substring(pos) : path);
        File file = new File(dir, filename);
        return file.exists();
    }


    /**
     * Hands out the loader made in the constructor, so callers share the same instance that
     * getView uses.
     */
    ThumbnailLoader getLoader()
    {
        return thumbnailLoader;
    }


    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged, as
     * BaseGalleryFragment.showItems does, before the grid rebinds.
     */
    public void setData(RemoteFileSelection data)
    {
        this.data = data;
    }


    /**
     * Only stored; getView reads it on the next bind, so cells already on screen keep their check
     * mark state until they are rebound.
     */
    public void setCheckboxesVisible(boolean enabled)
    {
        this.checkboxesVisible = enabled;
    }


    @Override
    public int getCount() {
        // The count comes from paths, while getView also indexes urls at the same position, so the
        // two arrays are expected to line up.
        return data.paths.length;
    }

    @Override
    public Object getItem(int position) {
        return data.paths[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across a setData that reorders
        // items.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled cell reuses the holder stored in its tag, which spares four findViewById
        // calls per bind.
        if (convertView == null) {
            GalleryItemView itemView = new GalleryItemView(context);
            convertView = itemView;
            AbsListView.LayoutParams params =
                    new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(params);
            holder = new ViewHolder();
            holder.titleView = (TextView) itemView.findViewById(R.id.item_text);
            holder.imageView = (ImageView) itemView.findViewById(R.id.item_image);
            holder.videoIcon = (ImageView) itemView.findViewById(R.id.item_video);
            holder.downloadIcon = (ImageView) itemView.findViewById(R.id.item_download);
            itemView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Set on every bind, recycled or not, so the image view always carries the position it
        // currently shows.
        holder.imageView.setTag(position);

        String url;
        String title;
        // When urls is shorter than paths, for example 3 urls and 5 paths, positions 3 and 4 show
        // the url and title of the first item.
        if (position >= data.urls.length) {
            Log.w("GalleryLoaderAdapter", "UI position > url arrays");
            url = data.urls[0];
            title = data.paths[0];
        } else {
            url = data.urls[position];
            title = data.paths[position];
        }
        // When the flag is true the check image is left alone, so GalleryItemView.setChecked alone
        // decides whether it shows.
        if (!checkboxesVisible) {
            View checkBox = convertView.findViewById(R.id.image_check);
            checkBox.setVisibility(View.INVISIBLE);
        }
        // Both branches set the markers the same way and differ only in the last argument passed
        // to the loader.
        if (!selectionActive) {
            if(AppUtils.isImage(title)) {
                holder.videoIcon.setVisibility(View.INVISIBLE);
                holder.downloadIcon.setVisibility(View.INVISIBLE);
            } else if(AppUtils.isVideo(title)) {
                bindThumbnail(holder, title);
            } else {
                // Returns before loading, so a recycled cell keeps the image and markers of the
                // item it showed before.
                return convertView;
            }
            thumbnailLoader.load(url, holder.imageView, false);
        } else {
            if(AppUtils.isImage(title)) {
                holder.videoIcon.setVisibility(View.INVISIBLE);
                holder.downloadIcon.setVisibility(View.INVISIBLE);
            } else if(AppUtils.isVideo(title)) {
                bindThumbnail(holder, title);
            } else {
                return convertView;
            }
            thumbnailLoader.load(url, holder.imageView, true);
        }

        return convertView;
    }

    /**
     * Caches the looked-up child views of one cell so that rebinding skips the lookups.
     */
    private class ViewHolder {
        TextView titleView;
        ImageView imageView;
        ImageView videoIcon;
        ImageView downloadIcon;
    }
}
