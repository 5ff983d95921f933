/*
 * Shows the passed image files as a row of square thumbnails under an editable wish text. On send
 * it puts a JSON record of both at the front of a list kept in shared preferences. AllWishActivity
 * reads the same preference key, so both classes share its format: a JSON array of objects with
 * "des" and "files" fields. After a successful save it opens the wall and closes itself.
 */
package com.talbevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.util.SharedPreferencesHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 许愿: 显示选好的图片(extra files)和愿望(extra wishdes)，发送后存入本机愿望墙并打开 AllWishActivity
 */
public class AddWishActivity extends BaseActivity {
	/**
	 * Package-visible so that AllWishActivity reads the same key.
	 */
	static final String PREF_WISHES = "wish_wall_list";
	private EditText desView;
	private ArrayList<String> files;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_wish_activity);
		files = getIntent().getStringArrayListExtra("files");
		// Without the extra the list is empty, so sending then needs text.
		if (files == null) {
			files = new ArrayList<String>();
		}
		desView = (EditText) findViewById(R.id.add_wish_activity_des);
		String des = getIntent().getStringExtra("wishdes");
		if (des != null) {
			desView.setText(des);
		}
		LinearLayout images = (LinearLayout) findViewById(R.id.add_wish_activity_images);
		// Each thumbnail is a square a quarter of the screen width wide, e.g. 270 px on a 1080 px
		// screen.
		int size = getResources().getDisplayMetrics().widthPixels / 4;
		for (String path : files) {
			ImageView image = new ImageView(this);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			images.addView(image, new LinearLayout.LayoutParams(size, size));
			mImageLoader.displayImage("file://" + path, image, mOptions);
		}
		findViewById(R.id.add_wish_activity_back).setOnClickListener(this);
		findViewById(R.id.add_wish_activity_send).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.add_wish_activity_back) {
			finishWithAnim();
		} else if (v.getId() == R.id.add_wish_activity_send) {
			String des = desView.getText().toString().trim();
			// A wish is rejected only when both the trimmed text and the image list are empty;
			// text alone or images alone is enough.
			if (TextUtils.isEmpty(des) && files.isEmpty()) {
				Toast.makeText(this, getString(R.string.add_wish_activity_empty), Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(this);
				String old = prefs.getStringValue(PREF_WISHES);
				// An empty or missing stored value starts a new list; stored text that cannot be
				// parsed throws and lands in the catch below.
				JSONArray wishes = TextUtils.isEmpty(old) ? new JSONArray() : new JSONArray(old);
				JSONObject wish = new JSONObject();
				wish.put("des", des);
				wish.put("files", new JSONArray(files));
				// 新的愿望排在最前
				JSONArray all = new JSONArray();
				all.put(wish);
				for (int i = 0; i < wishes.length(); i++) {
					all.put(wishes.get(i));
				}
				prefs.putStringValue(PREF_WISHES, all.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				// On failure nothing is saved and the screen stays open with no message.
				return;
			}
			Toast.makeText(this, getString(R.string.AddWishActivity_send_success), Toast.LENGTH_SHORT).show();
			startActivity(new Intent(this, AllWishActivity.class));
			// Closing this screen means going back from the wall does not return to the filled
			// form.
			finish();
		}
	}
}
