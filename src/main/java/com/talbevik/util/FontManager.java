/*
 * Sets a typeface from an asset file on TextViews, caching one Typeface per asset path in a static
 * map shared by all callers.
 */
package com.talbevik.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

public class FontManager {
	private static final HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

	public static void setFont(View v, Context context, String asset) {
		if (!(v instanceof TextView))
			return;
		Typeface tf;
		// Lookup and insert sit under one lock, so the same asset is never loaded twice.
		synchronized (fonts) {
			tf = fonts.get(asset);
			if (tf == null) {
				tf = Typeface.createFromAsset(context.getAssets(), asset);
				fonts.put(asset, tf);
			}
		}
		((TextView) v).setTypeface(tf);
	}

	public static void changeFonts(ViewGroup root, Context context, String asset) {
		if (root == null)
			return;
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			// The root itself is never passed to setFont; only its descendants are.
			if (v instanceof ViewGroup)
				changeFonts((ViewGroup) v, context, asset);
			else
				setFont(v, context, asset);
		}
	}
}
