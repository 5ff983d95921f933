/*
 * Keeps one instance, made by the first initialize call, that sets a typeface from TypefaceCache
 * on each TextView in a view tree. getInstance returns null until initialize has run, and later
 * initialize calls keep the first Application.
 */
package com.talbevik.typeface;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Applies a font from assets to a view and everything under it.
 */
public final class TypefaceHelper {
	public static final String FONT_NORMAL = "fonts/xiyuan.ttf";
	private static TypefaceHelper sInstance;
	private final Application mApplication;

	private TypefaceHelper(Application application) {
		mApplication = application;
	}

	public static synchronized void initialize(Application application) {
		if (sInstance == null)
			sInstance = new TypefaceHelper(application);
	}

	public static synchronized TypefaceHelper getInstance() {
		return sInstance;
	}

	/**
	 * Recurses depth-first through ViewGroups; views that are neither a TextView nor a ViewGroup
	 * are skipped.
	 */
	public void setTypeface(View view, String typefaceName) {
		if (view instanceof TextView) {
			((TextView) view).setTypeface(TypefaceCache.getInstance(mApplication).get(typefaceName));
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				setTypeface(group.getChildAt(i), typefaceName);
		}
	}

	public View setTypeface(Activity activity, int layoutId, String typefaceName) {
		// A null root leaves the view unattached and drops its root layout params, so the caller
		// must add it.
		View view = activity.getLayoutInflater().inflate(layoutId, null);
		setTypeface(view, typefaceName);
		return view;
	}
}
