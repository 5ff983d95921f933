/*
 * Passes straight through to FontManager, so fonts set here share its Typeface cache.
 */
package com.talbevik.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class FontUtil {
	public static void setFont(View v, Context context, String asset) {
		FontManager.setFont(v, context, asset);
	}

	public static void changeFonts(ViewGroup root, Context context, String asset) {
		FontManager.changeFonts(root, context, asset);
	}
}
