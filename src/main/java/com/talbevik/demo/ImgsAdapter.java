/*
 * Builds one grid cell per image path: a cell a third of the screen width high, holding a cropped
 * thumbnail and a non-clickable check box in the top-right corner. Thumbnails come from
 * Util.imgExcute, which decodes off the main thread and sets the bitmap through the callback. A
 * click anywhere on the cell passes the position and that cell's check box to the OnItemClickClass
 * listener, which decides whether to tick it.
 */
package com.talbevik.demo;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

/**
 * Grid of image files, each with a check box the click listener ticks.
 */
public class ImgsAdapter extends BaseAdapter {
	public interface OnItemClickClass {
		void OnItemClick(View v, int position, CheckBox cb);
	}

	private final Context context;
	private final List<String> data;
	private final OnItemClickClass onItemClickClass;
	private final Util util;
	// One view per position, so a tick stays with its image while scrolling.
	private final SparseArray<View> views = new SparseArray<View>();

	public ImgsAdapter(Context context, List<String> data, OnItemClickClass onItemClickClass) {
		this.context = context;
		this.data = data;
		this.onItemClickClass = onItemClickClass;
		this.util = new Util(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = views.get(position);
		// A cached cell is returned as is and convertView is never used, so each position keeps
		// its own view and check state for the adapter's lifetime.
		if (view != null)
			return view;
		FrameLayout item = new FrameLayout(context);
		item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				context.getResources().getDisplayMetrics().widthPixels / 3));
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		item.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		final CheckBox checkBox = new CheckBox(context);
		// Neither clickable nor focusable, so the touch reaches the cell's click listener instead.
		checkBox.setClickable(false);
		checkBox.setFocusable(false);
		item.addView(checkBox, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClickClass.OnItemClick(v, position, checkBox);
			}
		});
		util.imgExcute(imageView, new ImgCallBack() {
			@Override
			public void resultImgCall(ImageView iv, Bitmap bitmap) {
				iv.setImageBitmap(bitmap);
			}
		}, data.get(position));
		// Stored before the thumbnail arrives; the callback later fills this same ImageView.
		views.put(position, item);
		return item;
	}
}
