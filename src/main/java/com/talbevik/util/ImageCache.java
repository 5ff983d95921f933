/*
 * Keeps one process-wide LRU cache of byte arrays keyed by string. Its size is counted in bytes,
 * so entries are evicted once the stored arrays together exceed 8 MiB.
 */
package com.talbevik.util;

public class ImageCache extends android.util.LruCache<String, byte[]> {

	public static final int CACHE_SIZE = 8 * 1024 * 1024;
	public static ImageCache cache = new ImageCache(CACHE_SIZE);

	public static ImageCache getCache() {
		return cache;
	}

	private ImageCache(int maxSize) {
		super(maxSize);
	}

	public static String toStatics() {
		return "this.size()=" + cache.size() + ",maxSize=" + cache.maxSize()
				+ ",putCount=" + cache.putCount() + ",createCount="
				+ cache.createCount() + ",evictionCount="
				+ cache.evictionCount() + ",hitCount=" + cache.hitCount()
				+ ",missCount=" + cache.missCount();
	}

	@Override
	protected int sizeOf(String key, byte[] value) {
		// Each entry counts as its array length in bytes.
		return value.length;
	}

}
