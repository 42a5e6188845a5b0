/*
 * Wraps an LruCache of bitmaps keyed by URL in Volley's ImageLoader.ImageCache, so ImageLoader can
 * look up and store decoded images. Least recently used entries are evicted once the total passes
 * 10 MiB.
 */
package com.dralatro.susuan.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

//头像的内存缓存，按图片的字节数计算大小
public class BitmapCache implements ImageCache {
	private LruCache<String, Bitmap> mCache;

	public BitmapCache() {
		int maxSize = 10 * 1024 * 1024;
		mCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	@Override
	public Bitmap getBitmap(String url) {
		return mCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		mCache.put(url, bitmap);
	}
}
