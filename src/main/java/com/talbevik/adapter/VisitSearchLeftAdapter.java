/*
 * Shows one list row per element of a JSON array, with the element's "Name" as text. The row whose
 * position equals index gets red text and a visible icon. Each text view carries its element as a
 * tag, with the row position added under "index". Clicks go to the fragment or the activity,
 * whichever constructor was used. The public value and index fields are read on every getView
 * call, so changing them affects rows bound after the change.
 */
package com.talbevik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevik.R;
import com.talbevik.activity.BaseActivity;
import com.talbevik.activity.BaseFragment;
import com.talbevik.util.FontUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisitSearchLeftAdapter extends BaseAdapter{
	
	/**
	 * Only the constructor that was called sets one of these two; getView picks the click listener
	 * by testing activity for null.
	 */
	BaseFragment fragment = null;
	BaseActivity activity = null;
	public JSONArray value = null;
	public int index = 0;
	Context mContext = null;

	
	/**
	 * The activity is cast to View.OnClickListener in getView; if that cast fails, the catch
	 * leaves the row without a listener.
	 */
	public VisitSearchLeftAdapter(BaseActivity act,JSONArray val,int i){
		this.activity = act;
		this.value = val;
		this.index = i;
		this.mContext = activity;
	}
	
	public VisitSearchLeftAdapter(BaseFragment fra,JSONArray val,int i){
		this.fragment = fra;
		this.value = val;
		this.index = i;
		this.mContext = fragment.getActivity();
	}
	
	@Override
	public int getCount() {
		// Throws NullPointerException if value is null.
		return value.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		try{
			ItemView itemView;
			// The first use of a row view inflates the layout, sets the font once and stores the
			// child views in an ItemView tag; recycled views read that tag back.
			if(convertView == null){
				itemView = new ItemView();
				try{
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_search_left, null);
				itemView.tv_category = (TextView) convertView.findViewById(R.id.tv_category);
				itemView.iv_category = (ImageView) convertView.findViewById(R.id.iv_category);
				FontUtil.setFont(itemView.tv_category, mContext, "fonts/xiyuan.ttf");
				convertView.setTag(itemView);
				}catch(Exception e){
					return convertView;
				}
			}else{
				itemView = (ItemView) convertView.getTag();
			}
			JSONObject jo = value.getJSONObject(position);
			itemView.tv_category.setText(jo.getString("Name"));
			// Both branches reset colour and icon, because a recycled row may have been the
			// highlighted one; with index 2, only the third row turns red.
			if(index == position){
				itemView.tv_category.setTextColor(mContext.getResources().getColor(R.color.top_background_red));
				itemView.iv_category.setVisibility(View.VISIBLE);
			}else{
				itemView.tv_category.setTextColor(mContext.getResources().getColor(R.color.default_text_description));
				itemView.iv_category.setVisibility(View.GONE);
			}
			
			// This writes into the array's own element, so the listener can read the clicked
			// position from the tag.
			jo.put("index",position);
			itemView.tv_category.setTag(jo);
			if(activity == null){
				itemView.tv_category.setOnClickListener(fragment);
			}else{
				itemView.tv_category.setOnClickListener((View.OnClickListener) activity);
			}
		}catch(Exception e){}

		
		return convertView;
	}
	
	private class ItemView{
		TextView tv_category;
		ImageView iv_category;
	}

}
