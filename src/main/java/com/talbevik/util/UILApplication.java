/*
 * Sets up the global ImageLoader with default display options. Every option variant is built from
 * one shared base: a gray logo while loading, for empty uris and on failure, memory and disk
 * caching, and RGB_565 decoding.
 */
package com.talbevik.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.talbevik.R;

/**
 * Image loader set-up and display options shared by the screens.
 */
public class UILApplication {
	public static final int DEGREE_90 = 90;
	private static boolean initState = false;

	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
				.defaultDisplayImageOptions(setOptions()).build();
		ImageLoader.getInstance().init(config);
		// Set only after init returns, so a throwing init leaves getInitState false.
		initState = true;
	}

	public static boolean getInitState() {
		return initState;
	}

	private static DisplayImageOptions.Builder builder() {
		// A fresh builder per call keeps the displayer and scale type from leaking between
		// variants. RGB_565 takes half the memory of ARGB_8888 but drops transparency.
		return new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_logo_gray)
				.showImageForEmptyUri(R.drawable.ic_logo_gray).showImageOnFail(R.drawable.ic_logo_gray)
				.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565);
	}

	public static DisplayImageOptions setOptions() {
		// These are also the loader-wide defaults passed in initImageLoader.
		return builder().build();
	}

	// Corners rounded by the given radius in pixels.
	public static DisplayImageOptions setOptions(int degree) {
		return builder().displayer(new RoundedBitmapDisplayer(degree)).build();
	}

	// List and banner images, decoded to the view's exact size.
	public static DisplayImageOptions setOptionsLength() {
		return builder().imageScaleType(ImageScaleType.EXACTLY).build();
	}
}
