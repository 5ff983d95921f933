/*
 * Keeps one process-wide, lazily created cache of typefaces loaded from the app's assets, keyed by
 * asset path. Both methods are synchronized. A failed load returns null and is not cached, so the
 * next request for that name tries again.
 */
package com.talbevik.typeface;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

final class TypefaceCache {
	private static TypefaceCache sInstance;
	private final Application mApplication;
	private final Hashtable<String, Typeface> mCache = new Hashtable<String, Typeface>();

	private TypefaceCache(final Application application) {
		mApplication = application;
	}

	public synchronized Typeface get(final String assetName) {
		Typeface typeface = mCache.get(assetName);
		if (typeface == null) {
			try {
				typeface = Typeface.createFromAsset(
						mApplication.getAssets(), assetName);
			} catch (final Exception e) {
				return null;
			}
			mCache.put(assetName, typeface);
		}
		return typeface;
	}

	public static synchronized TypefaceCache getInstance(
			final Context context) {
		if (sInstance == null) {
			// Stores the application context, not the caller's context. The cast needs
			// getApplicationContext to return an Application.
			sInstance = new TypefaceCache((Application) context
					.getApplicationContext());
		}
		return sInstance;
	}
}
