/*
 * Releases the drawables held by views so the memory behind them can be reclaimed. The single-view
 * method detaches and clears background and ImageView drawables, and the array method applies it
 * to each element. The Activity method finds View fields by reflection and passes each one to the
 * single-view method. Each method requests a garbage collection once it has cleared something.
 */
package com.talbevik.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Field;

public class VpAux {

	/**
	 * 释放一个view，释放后这个view不再可用,
	 * 防止OutofMemory
	 * 
	 * @param v
	 */
	public static void destroyView(View v) {
		if (v == null) {
			return;
		}
		Drawable d = v.getBackground();
		if (d != null) {
			// Clearing the callback stops the drawable from holding a reference back to the view.
			d.setCallback(null);
			v.destroyDrawingCache();
			v.setBackgroundResource(0);
			// setBackground exists only from API 16, so older versions use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < 16) {
				v.setBackgroundDrawable(null);
			} else {
				v.setBackground(null);
			}
		}
		if (v instanceof ImageView) {
			Drawable drawable = ((ImageView) v).getDrawable();
			if (drawable != null) {
				drawable.setCallback(null);
				((ImageView) v).setImageResource(0);
				((ImageView) v).setImageDrawable(null);
			}
		}
		System.gc();
	}

	/**
	 * 释放一连串的view，释放后这些view不再可用,
	 * 防止OutofMemory
	 * 
	 * @param views
	 */
	public static void destroyView(View[] views) {
		// Null or empty input returns early without the gc request; null elements are skipped by
		// the single-view check.
		if (views == null || views.length == 0) {
			return;
		}
		for (View v : views) {
			destroyView(v);
		}
		System.gc();
	}

	/**
	 * 释放一个activity中自己能够控制到的所有view，
	 * 防止OutofMemory，如果这些view还没有释放干净
	 * 那么请用上面的方法，添加需要释放的view或者在
	 * destory中释放
	 * 
	 * @param activity
	 */
	public static void destroyView(Activity activity) {
		// getDeclaredFields covers only fields declared on the activity's own class, not inherited
		// ones; setAccessible lets private fields be read, and a failure on one field is logged
		// without stopping the loop.
		Field[] fields = activity.getClass().getDeclaredFields();
		for (Field f : fields) {
			try {
				f.setAccessible(true);
				Object obj = f.get(activity);
				if (obj instanceof View) {
					destroyView((View) obj);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.gc();
	}
}
