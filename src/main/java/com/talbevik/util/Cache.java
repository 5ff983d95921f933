/*
 * Abstract base for caches that return a bitmap for a URL.
 */
package com.talbevik.util;

import android.graphics.Bitmap;

public abstract class Cache {
	/**
	 * 从缓存取得bitmap
	 */
	abstract Bitmap getBitmap(String url);
	
}
