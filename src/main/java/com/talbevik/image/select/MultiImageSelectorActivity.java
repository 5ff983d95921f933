/*
 * Lists the device's images from MediaStore, newest first, in a grid, optionally headed by a
 * camera cell, and returns the chosen file paths as the "select_result" list extra. In single mode
 * a tap returns that one image at once. In multi mode taps toggle paths in selected, up to
 * maxCount, and the done button returns them. A camera photo is saved as a JPEG file and returned
 * the same way. When the camera cell is shown, the adapter shifts image positions by one place.
 */
package com.talbevik.image.select;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.activity.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * 从系统图库选图: extras show_camera, max_select_count, select_count_mode(0单选 1多选), default_list;
 * 结果 select_result (图片路径)
 */
public class MultiImageSelectorActivity extends BaseActivity {
	private static final int REQUEST_CAMERA = 1;
	private final ArrayList<String> images = new ArrayList<String>();
	/**
	 * Not final because onCreate may replace it with a copy of default_list.
	 */
	private ArrayList<String> selected = new ArrayList<String>();
	private boolean showCamera;
	private boolean multi;
	private int maxCount;
	private int cellSize;
	private TextView doneView;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_image_selector_activity);
		Intent intent = getIntent();
		showCamera = intent.getBooleanExtra("show_camera", true);
		// Defaults: the camera cell is shown, up to 9 images can be picked, and multi mode is on.
		maxCount = intent.getIntExtra("max_select_count", 9);
		multi = intent.getIntExtra("select_count_mode", 1) == 1;
		ArrayList<String> defaults = intent.getStringArrayListExtra("default_list");
		// Preselected paths are ignored in single mode.
		if (defaults != null && multi) {
			selected = new ArrayList<String>(defaults);
		}
		cellSize = getResources().getDisplayMetrics().widthPixels / 3;
		// Runs the MediaStore query on the main thread before the adapter exists, so the grid
		// starts with the full list.
		loadImages();

		findViewById(R.id.multi_image_selector_back).setOnClickListener(this);
		doneView = (TextView) findViewById(R.id.multi_image_selector_done);
		doneView.setOnClickListener(this);
		// Single mode finishes on the first tap, so it has no done button.
		doneView.setVisibility(multi ? View.VISIBLE : View.GONE);
		updateDone();

		GridView grid = (GridView) findViewById(R.id.multi_image_selector_grid);
		adapter = new ImageAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (showCamera && position == 0) {
					openCamera();
				} else {
					// getItem already undoes the camera cell's shift, so the path matches the
					// tapped image.
					onImageClick((String) adapter.getItem(position));
				}
			}
		});
	}

	private void loadImages() {
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			String path = cursor.getString(0);
			// Rows without a file path are skipped.
			if (path != null) {
				images.add(path);
			}
		}
		cursor.close();
	}

	private void onImageClick(String path) {
		if (!multi) {
			selected.clear();
			// Single mode replaces any earlier selection and finishes at once.
			selected.add(path);
			finishWithResult();
		} else if (selected.contains(path)) {
			selected.remove(path);
		} else if (selected.size() >= maxCount) {
			// At the limit, new picks are refused with a message; deselecting still works.
			Toast.makeText(this, getString(R.string.multi_image_selector_max, maxCount), Toast.LENGTH_SHORT).show();
		} else {
			selected.add(path);
		}
		updateDone();
		adapter.notifyDataSetChanged();
	}

	private void updateDone() {
		// E.g. with 3 of 9 picked, it shows the finish label followed by (3/9).
		doneView.setText(getString(R.string.common_finish) + "(" + selected.size() + "/" + maxCount + ")");
	}

	private void openCamera() {
		try {
			// A missing camera app is reported with a message instead of crashing.
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.multi_image_selector_no_camera), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CAMERA || resultCode != RESULT_OK || data == null) {
			return;
		}
		// 未指定输出文件时相机返回缩略图，存成文件后作为选中的图片返回
		Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
		if (bitmap == null) {
			return;
		}
		// Uses the app's own pictures folder, or internal storage when external storage is
		// unavailable.
		File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = getFilesDir();
		}
		// The file is named from the current time in milliseconds.
		File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Saved as JPEG at quality 90.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (!multi) {
			// In single mode only the photo is returned.
			selected.clear();
		}
		// In multi mode at the limit, the photo is saved but not added, and the screen still
		// finishes with the earlier selection.
		if (selected.size() < maxCount) {
			selected.add(file.getAbsolutePath());
		}
		finishWithResult();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.multi_image_selector_done) {
			finishWithResult();
		} else if (v.getId() == R.id.multi_image_selector_back) {
			finishWithAnim();
		}
	}

	private void finishWithResult() {
		Intent data = new Intent();
		// The list holds paths in the order they were added; in single mode it holds one path.
		data.putStringArrayListExtra("select_result", selected);
		setResult(RESULT_OK, data);
		finish();
	}

	private class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// One extra cell for the camera, e.g. 20 images give 21 cells.
			return images.size() + (showCamera ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			// Position 0 is null when the camera cell is shown; all other positions are shifted
			// back by one.
			return showCamera ? (position == 0 ? null : images.get(position - 1)) : images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep the camera TextView and the image FrameLayout from being
			// recycled into each other, which the FrameLayout cast below relies on.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return showCamera && position == 0 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == 0) {
				if (convertView == null) {
					TextView camera = new TextView(MultiImageSelectorActivity.this);
					camera.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
					camera.setGravity(Gravity.CENTER);
					camera.setTextColor(Color.WHITE);
					camera.setText(R.string.multi_image_selector_camera);
					convertView = camera;
				}
				return convertView;
			}
			FrameLayout cell = (FrameLayout) convertView;
			if (cell == null) {
				cell = new FrameLayout(MultiImageSelectorActivity.this);
				cell.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
				ImageView image = new ImageView(MultiImageSelectorActivity.this);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				cell.addView(image, new FrameLayout.LayoutParams(cellSize, cellSize));
				CheckBox check = new CheckBox(MultiImageSelectorActivity.this);
				check.setClickable(false);
				check.setFocusable(false);
				// Child 0 is the image and child 1 the check box; getView reads them back by index
				// when it reuses a cell.
				cell.addView(check, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
			}
			String path = (String) getItem(position);
			// Runs on every bind, reused cells included, so a recycled cell gets the new image.
			mImageLoader.displayImage("file://" + path, (ImageView) cell.getChildAt(0), mOptions);
			CheckBox check = (CheckBox) cell.getChildAt(1);
			check.setVisibility(multi ? View.VISIBLE : View.GONE);
			// The tick is recomputed from selected on each bind, so it stays correct after
			// notifyDataSetChanged and after recycling.
			check.setChecked(selected.contains(path));
			return cell;
		}
	}
}
