/*
 * Base for the app's fragment activities: it sets up one process-wide Universal Image Loader, adds
 * a slide transition to every activity start, and reports resume and pause to Baidu StatService.
 * The display options and the loader are static, so only the first activity created builds them
 * and all later subclasses share them. It also offers helpers that subclasses call directly:
 * releasing a view's drawables, sorting a JSON array by a field, showing a reused toast and
 * checking a standard server reply.
 */
package com.talbevik.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BaseActivity extends FragmentActivity implements View.OnClickListener {
	protected Context mContext = null;
	public static DisplayImageOptions mOptions;
	public static ImageLoader mImageLoader;
	private Toast toast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initImageLoader();
		
	}

	private void initImageLoader() {
		try {
			ImageLoaderConfiguration config = null;
			// Both statics outlive any single activity, so once set, later onCreate calls skip
			// this block; the config is built only together with the options.
			if (mOptions == null) {
				// Images default to memory and disk caching, RGB_565 bitmaps, exact scaling and a
				// placeholder shown while loading.
				mOptions = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.displayer(new SimpleBitmapDisplayer())
						.imageScaleType(ImageScaleType.EXACTLY)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.showImageOnLoading(R.drawable.cry_no_order)
						.cacheOnDisk(true).considerExifParams(true).build();
				ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this)
						.defaultDisplayImageOptions(mOptions)
						.writeDebugLogs();
				config = builder.build();
			}
			if (mImageLoader == null) {
				mImageLoader = ImageLoader.getInstance();
				mImageLoader.init(config);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every start made through a subclass, including turnToActivity, gets the right-in, left-out
	 * slide.
	 */
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}

	/**
	 * With isFinish true the current activity closes after starting the next one, so pressing back
	 * does not return here.
	 */
	public void turnToActivity(Class<?> classz, boolean isFinish) {
		startActivity(new Intent(BaseActivity.this, classz));
		if (isFinish) {
			finishWithAnim();
		}
	}

	public void finishWithAnim() {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mImageLoader != null && !mImageLoader.isInited()) {
			mImageLoader.resume();
		}
		// Page statistics: each report here is paired with StatService.onPause in onPause.
		StatService.onResume(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		if (mImageLoader != null && !mImageLoader.isInited()) {
			mImageLoader.pause();
		}
		StatService.onPause(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (mImageLoader != null && !mImageLoader.isInited()) {
			mImageLoader.stop();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
	}

	protected void initTopView() {

	}

	/**
	 * Releases a view's background and image so their drawables no longer hold a callback to the
	 * view; below API 16 the deprecated setBackgroundDrawable is used because setBackground only
	 * exists from API 16.
	 */
	@SuppressWarnings("deprecation")
	protected void destroyView(View v) {
		if (v != null) {
			try {
				Drawable d = v.getBackground();
				if (d != null) {
					d.setCallback(null);
					if (Build.VERSION.SDK_INT < 16)
						v.setBackgroundDrawable(null);
					else
						v.setBackground(null);
					v.setBackgroundResource(0);
				}
				if (v instanceof ImageView) {
					Drawable dw = ((ImageView) v).getDrawable();
					if (dw != null) {
						dw.setCallback(null);
						((ImageView) v).setImageDrawable(null);
						((ImageView) v).setImageResource(0);
					}
				}
				v.destroyDrawingCache();
			} catch (Exception e) {

				e.printStackTrace();
			}

		}
	}

	// json数组按指定字段降序排列
	public String key_comparator = "";
	/**
	 * Each element is taken as its JSON text, sorted with comparator using key_comparator, then
	 * parsed back into objects. Values compare as strings, so key values "2" and "10" sort as "2"
	 * then "10". Any exception ends the work and returns only what had been rebuilt by then.
	 */
	protected JSONArray sortJsonArray(JSONArray array, String key) {
		JSONArray result = new JSONArray();
		try {
			key_comparator = key;
			ArrayList<String> value = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				value.add(array.getString(i));
			}
			Collections.sort(value, comparator);
			for (int i = 0; i < value.size(); i++) {
				result.put(new JSONObject(value.get(i)));
			}
		} catch (Exception e) {
		}
		return result;
	}

	Comparator<String> comparator = new Comparator<String>() {

		public int compare(String lhs, String rhs) {
			int result = 0;
			try {
				JSONObject j1 = new JSONObject(lhs);
				JSONObject j2 = new JSONObject(rhs);
				// The arguments are reversed (j2 before j1) to give descending order; a missing
				// key or bad JSON yields 0, so that pair counts as equal.
				result = (j2.getString(key_comparator).compareTo((j1
						.getString(key_comparator))));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

	};

	/**
	 * A single Toast is kept and its text replaced, so rapid calls update the visible message
	 * instead of queueing several toasts.
	 */
	public void showTextToast(String msg) {
		if (toast == null) {
			toast = Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
		}
		toast.show();
	}

	protected Boolean handleHttpResult(JSONObject jsonObject, boolean datatag,
			boolean showtag) {
		// True only when ResultCode is "1000" and either datatag is false or Data is not "null"
		// and longer than 6 characters; && binds tighter than ||, so datatag false skips the Data
		// check. For example, Data "[]" with datatag true gives false, and a missing key also
		// gives false. With showtag the server Message is shown through mContext, which this class
		// never assigns, so subclasses set it.
		Boolean ss = false;// 判断返回结果是否正确
		try {
			if (jsonObject.getString("ResultCode").equals("1000")
					&& (!jsonObject.getString("Data").equalsIgnoreCase("null") && jsonObject
							.getString("Data").length() > 6 || !datatag)) {
				ss = true;
			} else {
				ss = false;
				if (showtag) {
					Toast.makeText(mContext, jsonObject.getString("Message"),
							Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			ss = false;
		}
		return ss;
	}

}
