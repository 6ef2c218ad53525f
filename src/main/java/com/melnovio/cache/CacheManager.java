package com.melnovio.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;

/**
 * The thumbnails shown in the gallery grids: those in memory and their files in ThumbnailCache.
 */
public class CacheManager {
    private static CacheManager instance;
    private final ThumbnailCache thumbnails;
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(8 << 20) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private CacheManager(Context context) {
        thumbnails = new ThumbnailCache(context);
    }

    public static synchronized CacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheManager(context.getApplicationContext());
        }
        return instance;
    }

    public Bitmap get(String key) {
        return memory.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        memory.put(key, bitmap);
    }

    /** Forgets the thumbnails in memory, so the grids read the files again. */
    public void refresh() {
        memory.evictAll();
    }

    public void clearAll() {
        refresh();
        File[] files = thumbnails.getDir().listFiles();
        if (files == null) return;
        for (File file : files) {
            file.delete();
        }
    }

    /** Bytes held by the thumbnail files. */
    public long size() {
        return CacheUtils.sizeOf(thumbnails.getDir());
    }
}
