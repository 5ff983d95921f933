/*
 * Base activity that shows up to three chosen image paths in a grid and opens
 * MultiImageSelectorActivity to pick them. initSelect must run first. It binds the grid to a
 * SelectAdapter over the activity's own mItems, so the adapter and the activity share one list. It
 * also publishes this activity through the static instance. The grid is redrawn on resume and by
 * reflash, and instance is cleared on destroy.
 */
package com.talbevik.image.select;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.talbevik.activity.BaseActivity;

import java.util.ArrayList;

public class BaseSelectActivity extends BaseActivity {
    private GridView mGridView;
    public final int REQUEST_IMAGE = 8;
    public SelectAdapter mAdapter;
    public ArrayList<String> mItems;

    public static BaseSelectActivity instance;

    // ============UI=====Function========================

    public void initSelect(GridView gridView) {
	mGridView = gridView;
	BaseSelectActivity.instance = this;
	mItems = new ArrayList<String>();
	mAdapter = new SelectAdapter(this, mItems);
	mGridView.setAdapter(mAdapter);
	// Any tapped grid position launches the picker in select_count_mode 1. Image cells also put
	// their own click listener on the ImageView, which handles deletion.
	mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onSelectPhotos();
	    }
	});
    }

    private void onSelectPhotos() {
	Intent intent = new Intent(this, MultiImageSelectorActivity.class);
	intent.putExtra("show_camera", true);
	intent.putExtra("max_select_count", 3);
	intent.putExtra("select_count_mode", 1);
	if (mItems != null && mItems.size() > 0) {
	    // Passes the current paths so the picker opens with them already selected. With an empty
	    // list, no default_list is sent.
	    intent.putExtra("default_list", mItems);
	}
	startActivityForResult(intent, REQUEST_IMAGE);
    }

    public void onSelectPhoto() {
	Intent intent = new Intent(this, MultiImageSelectorActivity.class);
	intent.putExtra("show_camera", true);
	intent.putExtra("max_select_count", 3);
	// Same request as onSelectPhotos but with select_count_mode 0.
	intent.putExtra("select_count_mode", 0);
	if (mItems != null && mItems.size() > 0) {
	    intent.putExtra("default_list", mItems);
	}
	startActivityForResult(intent, REQUEST_IMAGE);
    }

    private int getItemCount() {
	return (mItems == null) ? 0 : mItems.size();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	if (mAdapter != null)
    		mAdapter.notifyDataSetChanged();
    }

    public String getPathName(String path) {
	// Example: "/sdcard/DCIM/a.jpg" gives "a.jpg". With no slash, lastIndexOf returns -1, so the
	// start is 0 and the whole path comes back.
	return path.substring(path.lastIndexOf("/") + 1, path.length());
    }

    public void reflash() {
	// Requires initSelect to have run, since mAdapter is null before then.
	mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
	// Clears instance only while it still points here, so a newer activity that has taken it over
	// keeps it.
	if (BaseSelectActivity.instance == this) {
	    BaseSelectActivity.instance = null;
	}
	super.onDestroy();
    }
}
