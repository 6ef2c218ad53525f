package com.melnovio.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.melnovio.cache.CacheManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Shows thumbnails in the image views of a grid. A view shows the thumbnail of the address it was
 * last given, once that is loaded; loaded thumbnails are kept by CacheManager.
 */
public abstract class ThumbnailLoader {
    static final int SIZE = 256;

    protected final Context context;
    /** Addresses being loaded. */
    protected final Set<String> pending = new HashSet<String>();
    private final Map<ImageView, String> targets = new WeakHashMap<ImageView, String>();

    protected ThumbnailLoader(Context context) {
        this.context = context;
    }

    /** Starts loading the thumbnail of url into target, unless cachedOnly. */
    public void load(String url, ImageView target, boolean cachedOnly) {
        targets.put(target, url);
        Bitmap bitmap = CacheManager.getInstance(context).get(url);
        target.setImageBitmap(bitmap);
        if (bitmap != null || cachedOnly || !pending.add(url)) return;
        loadThumbnail(url);
    }

    /** Stops the loads under way; their thumbnails are not shown. */
    public void cancelAll() {
        pending.clear();
    }

    /** Loads the thumbnail of url and hands it to onThumbnail on the main thread. */
    protected abstract void loadThumbnail(String url);

    protected void onThumbnail(String url, Bitmap bitmap) {
        if (!pending.remove(url) || bitmap == null) return;
        CacheManager.getInstance(context).put(url, bitmap);
        for (Map.Entry<ImageView, String> target : targets.entrySet()) {
            if (url.equals(target.getValue())) {
                target.getKey().setImageBitmap(bitmap);
            }
        }
    }
}
