/*
 * Grid adapter that shows each stored image path as a thumbnail, followed by an add cell, with at
 * most three images. getCount and isShowAddItem agree on the layout: the add cell sits at index
 * size and is dropped once three paths are held. getView builds either kind of cell and loads
 * local files through the shared image loader. It wires each thumbnail to a confirmation dialog
 * that deletes that path from the list and redraws the grid.
 */
package com.talbevik.image.select;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talbevik.R;
import com.talbevik.activity.BaseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SelectAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<String> mItems;
	private ImageLoader mImageLoader;
	/**
	 * URIs already shown once, used so the fade-in plays only on the first display of each image
	 * and not when a recycled cell reloads it.
	 */
	private final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

	public SelectAdapter(Context context, List<String> items) {
		// The list is kept by reference, so removals made here also change the caller's list.
		mItems = items;
		inflater = LayoutInflater.from(context);
		mImageLoader = BaseActivity.mImageLoader;
	}

	public int getCount() {
		// Cell count: a null list gives 1 (just the add cell), and 3 paths give 3 with no add
		// cell. Otherwise it is size plus one: 2 paths give 3 cells, the last being the add cell.
		int count = 3;
		if (mItems == null)
			count = 1;
		else if (mItems.size() == 3)
			count = 3;
		else
			count = mItems.size() +1;

		return count;
	}

	public Object getItem(int position) {
		// With three paths there is no add cell, so every position maps to a path.
		if(mItems != null && mItems.size() == 3){
			return mItems.get(position);
		}else if(mItems != null && position >= 0 && position < mItems.size()){
			
			return mItems.get(position);
		}
		return null;
	}
	public void add(ArrayList<String> items){
		// Replaces the held list with the given one rather than merging into it.
		mItems = items;
		notifyDataSetChanged();
	}

	public void remove(int position) {
		Log.i("uploadImages","============上传成功，删除position============="+position);
		mItems.remove(position);
		notifyDataSetChanged();
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		if (isShowAddItem(position)) {
			ViewHolder holder;
			// Each cell view is tagged with an ItemView whose type is 0 for the add cell and 1 for
			// an image. A recycled view is reused only when its type matches; otherwise a new one
			// is inflated.
			if (convertView == null || ((ItemView)convertView.getTag()).type != 0) {
				convertView = inflater.inflate(R.layout.layout_select_item, parent, false);
				holder = new ViewHolder();
				holder.mSelectImage = (ImageView) convertView.findViewById(R.id.select_image);
				ItemView item = new ItemView(0, holder);
				convertView.setTag(item);
			} else {
				ItemView item = (ItemView) convertView.getTag();
				holder = (ViewHolder)  item.obj;
			}
			holder.mSelectImage.setImageResource(R.drawable.add_pic);
		} else {
			ViewHolder holder;
			if (convertView == null || ((ItemView)convertView.getTag()).type != 1) {
				convertView = inflater.inflate(R.layout.layout_select_item, parent, false);
				holder = new ViewHolder();
				holder.mSelectImage = (ImageView) convertView.findViewById(R.id.select_image);
				ItemView item = new ItemView(1, holder);
				convertView.setTag(item);
			} else {
				ItemView item = (ItemView) convertView.getTag();
				holder = (ViewHolder)  item.obj;
			}
			// The position is stored in the ImageView's tag and read back on click, so a recycled
			// view reports the position it was last bound to.
			ItemTag itemtag = new ItemTag();
			itemtag.position = position;
			holder.mSelectImage.setTag(itemtag);
			holder.mSelectImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					ItemTag tag = (ItemTag) view.getTag();
					dialog(tag.position);
				}
			});
			String url = "file://" + mItems.get(position);
			mImageLoader.displayImage(url, holder.mSelectImage, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					if (loadedImage != null) {
						ImageView imageView = (ImageView) view;
						boolean firstDisplay = !displayedImages.contains(imageUri);
						if (firstDisplay) {
							FadeInBitmapDisplayer.animate(imageView, 500);
							displayedImages.add(imageUri);
						}
					}
				}
			});

		}
		return convertView;
	}
	private class ItemTag {
		int position;
	}
		
	class ViewHolder {
		ImageView mSelectImage;
	}

	private void dialog(int position) {
	    // AlertDialog needs an activity context, taken from the context this adapter was built with.
	    AlertDialog.Builder builder = new AlertDialog.Builder(inflater.getContext());
	    builder.setMessage("确认删除本照片？");
	    builder.setTitle("提示");
	    // Captured for the button listener, so the deleted index is the one current when the
	    // dialog opened.
	    final int pos = position;
	    builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
		    dialog.dismiss();
		    // Removes by the index recorded when the cell was clicked, then redraws the grid.
		    mItems.remove(pos);
		    notifyDataSetChanged();
		    
		}
	    });
	    builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
		    dialog.dismiss();
		    
		}
	    });
	    builder.create().show();
	    
	}


	/**
	 * True only when the position equals the number of paths: position 2 with 2 paths is the add
	 * cell. With 3 paths, no position in 0..2 matches.
	 */
	private boolean isShowAddItem(int position) {
		int size = mItems == null ? 0 : mItems.size();
		return position == size;
	}

	private static class ItemView {

		int type = 0;

		Object obj;

		public ItemView(int type, Object obj) {

			this.type = type;

			this.obj = obj;

		}

	}
}
