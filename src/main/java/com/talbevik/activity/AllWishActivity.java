/*
 * Reads the JSON wish list that AddWishActivity stores in shared preferences and shows each wish
 * as a vertical row: its text, then a row of square image thumbnails. The adapter reads the wishes
 * field directly, so the list shows what onCreate loaded and is not refreshed while the screen is
 * open.
 */
package com.talbevik.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talbevik.R;
import com.talbevik.util.SharedPreferencesHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 愿望墙: 列出本机保存的全部愿望(文字和图片)
 */
public class AllWishActivity extends BaseActivity {
	/**
	 * Starts empty, so a missing or unreadable preference still gives the adapter a valid array of
	 * length zero.
	 */
	private JSONArray wishes = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.all_wish_activity);
		String saved = SharedPreferencesHelper.getInstance(this).getStringValue(AddWishActivity.PREF_WISHES);
		if (!TextUtils.isEmpty(saved)) {
			try {
				wishes = new JSONArray(saved);
			} catch (JSONException e) {
				// When the stored text is bad, the list stays empty and the empty view is shown.
				e.printStackTrace();
			}
		}
		findViewById(R.id.all_wish_activity_back).setOnClickListener(this);
		ListView list = (ListView) findViewById(R.id.all_wish_activity_list);
		list.setEmptyView(findViewById(R.id.all_wish_activity_empty));
		list.setAdapter(new WishAdapter());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.all_wish_activity_back) {
			finishWithAnim();
		}
	}

	private class WishAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return wishes.length();
		}

		@Override
		public Object getItem(int position) {
			return wishes.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject wish = (JSONObject) getItem(position);
			LinearLayout row = new LinearLayout(AllWishActivity.this);
			row.setOrientation(LinearLayout.VERTICAL);
			// The padding is a thirtieth of the screen width, e.g. 36 px at 1080 px.
			int pad = getResources().getDisplayMetrics().widthPixels / 30;
			row.setPadding(pad, pad, pad, pad);
			TextView des = new TextView(AllWishActivity.this);
			des.setText(wish.optString("des"));
			row.addView(des);
			JSONArray files = wish.optJSONArray("files");
			// The image row is added only when the wish has at least one file.
			if (files != null && files.length() > 0) {
				LinearLayout images = new LinearLayout(AllWishActivity.this);
				int size = getResources().getDisplayMetrics().widthPixels / 4;
				for (int i = 0; i < files.length(); i++) {
					ImageView image = new ImageView(AllWishActivity.this);
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);
					images.addView(image, new LinearLayout.LayoutParams(size, size));
					mImageLoader.displayImage("file://" + files.optString(i), image, mOptions);
				}
				row.addView(images);
			}
			return row;
		}
	}
}
