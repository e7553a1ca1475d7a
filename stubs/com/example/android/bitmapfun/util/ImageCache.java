// Stand-in for ImageCache of the BitmapFun sample (not served by any registry):
// cache directory naming and a memory cache of bitmaps.
package com.example.android.bitmapfun.util;

import java.io.File;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCache {

	// Downloads are kept only in the fetcher's "http" directory (SettingActivity sums that one and
	// the named dirs), so the params only size the memory cache: 1/8 of the heap.
	public static class ImageCacheParams {
		final int memCacheSizeKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);

		public ImageCacheParams(Context context, String uniqueName) {
		}
	}

	private final LruCache<String, Bitmap> mMemoryCache;

	ImageCache(ImageCacheParams params) {
		mMemoryCache = new LruCache<String, Bitmap>(Math.max(1, params.memCacheSizeKb)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
			}
		};
	}

	public static File getDiskCacheDir(Context context, String uniqueName) {
		return new File(context.getCacheDir(), uniqueName);
	}

	Bitmap getBitmapFromMemCache(String key) {
		return key == null ? null : mMemoryCache.get(key);
	}

	void addBitmapToCache(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	void clearMemCache() {
		mMemoryCache.evictAll();
	}
}
