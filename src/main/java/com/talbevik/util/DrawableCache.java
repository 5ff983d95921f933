/*
 * Keeps a lazily created, process-wide map from file path to weakly referenced Drawables, so an
 * image is shared while something else holds it and is decoded from disk again once collected.
 * getDrawable and getBitmap both return the cached drawable while it is alive, otherwise decode
 * the file and cache the result. Each insert first drains the ReferenceQueue to drop entries whose
 * drawable was collected.
 */
package com.talbevik.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

/**
 * 缓存图片
 * 
 * 
 */
public class DrawableCache extends Cache {
	private static DrawableCache cache = null;
	private Hashtable<String, DrawableRef> drawableRefs = new Hashtable<String, DrawableRef>();
	private ReferenceQueue<Drawable> q = new ReferenceQueue<Drawable>();

	private DrawableCache() {
	}

	public static DrawableCache getInstance() {
		if (cache == null)
			cache = new DrawableCache();
		return cache;
	}

	/**
	 * 加入缓存
	 * 
	 * @param bmp
	 * @param key
	 */
	private void addCacheDrawable(Drawable bmp, String key) {
		cleanCache();
		DrawableRef ref = new DrawableRef(bmp, q, key);
		drawableRefs.put(key, ref);
	}

	/**
	 * 获取图片
	 * 
	 * @param loadFile
	 * @return
	 */
	public Drawable getDrawable(String loadFile) {
		Drawable drawableImage = null;
		if (drawableRefs.containsKey(loadFile)) {
			// A present key can still yield null once its drawable is collected; the file is then
			// decoded again and the entry replaced.
			DrawableRef ref = (DrawableRef) drawableRefs.get(loadFile);
			drawableImage = (Drawable) ref.get();
		}
		if (drawableImage == null) {
			try {
				drawableImage = Drawable.createFromPath(loadFile);
				if (drawableImage != null)
					addCacheDrawable(drawableImage, loadFile);
			} catch (Exception e) {
				drawableImage = null;
			}
		}
		return drawableImage;
	}

	/**
	 * 移除已被回收的缓存项
	 */
	private void cleanCache() {
		DrawableRef ref = null;
		while ((ref = (DrawableRef) q.poll()) != null) {
			// The identity check protects a newer entry: if a key was re-added after its old
			// reference was enqueued, the old one polled here no longer matches and the live entry
			// stays.
			if (drawableRefs.get(ref._key) == ref)
				drawableRefs.remove(ref._key);
		}
	}

	@Override
	public Bitmap getBitmap(String loadFile) {
		Bitmap bitmap = null;
		Drawable drawableImage = null;
		try {
			if (drawableRefs.containsKey(loadFile)) {
				DrawableRef ref = (DrawableRef) drawableRefs.get(loadFile);
				drawableImage = (Drawable) ref.get();
			}
			if (drawableImage != null) {
				// The cached drawable is cast directly, so entries are expected to be
				// BitmapDrawables.
				bitmap = ((BitmapDrawable)drawableImage).getBitmap();
			} else {
				InputStream is = new FileInputStream(loadFile);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// RGB_565 uses two bytes per pixel instead of four and drops alpha.
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				opts.inPurgeable = true;
				opts.inSampleSize = 1;
				opts.inInputShareable = false;
				try {
					bitmap = BitmapFactory.decodeStream(is, null, opts);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				if (bitmap != null) {
					drawableImage = new BitmapDrawable(bitmap);
					if (drawableImage != null) {
						addCacheDrawable(drawableImage, loadFile);
					}
				}
			}
		} catch (OutOfMemoryError e) {
			// Out of memory and a missing file both end in a null result.
			Log.i("cccc", "getBitmap out of memory");
			bitmap = null;
			System.gc();
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			bitmap = null;
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 清空缓存
	 */
	public void clearCache() {
		// Clearing the map drops only this cache's references; drawables held elsewhere stay
		// alive.
		cleanCache();
		drawableRefs.clear();
		System.gc();
		System.runFinalization();
	}

	/**
	 * The key lets cleanCache map a polled reference back to its map entry.
	 */
	private class DrawableRef extends WeakReference<Drawable> {
		private String _key = "";

		public DrawableRef(Drawable bmp, ReferenceQueue<Drawable> q, String key) {
			super(bmp, q);
			_key = key;
		}
	}
}
