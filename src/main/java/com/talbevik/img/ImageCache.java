package com.talbevik.img;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Downloaded bitmaps by URL, at most 8 MB of pixels.
 */
public class ImageCache extends LruCache<String, Bitmap> {
	private static final ImageCache cache = new ImageCache(8 * 1024 * 1024);

	public static ImageCache getCache() {
		return cache;
	}

	private ImageCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		return value.getRowBytes() * value.getHeight();
	}

	// The cached bitmap, or null after starting its download at the given bounds.
	public Bitmap getBitmap(String url, int width, int height) {
		Bitmap bm = get(url);
		if (bm == null)
			ImageDownloadExecutor.getInstance().execute(url, width, height);
		return bm;
	}
}
