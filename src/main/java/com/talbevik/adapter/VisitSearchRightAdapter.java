/*
 * Shows one list row per element of a JSON array: the element's "Name" and a picture loaded from
 * "ImgUrl" through the image loader, or a gray logo when that URL is empty. The whole row layout
 * carries the element as its tag and sends clicks to the fragment or activity given to the
 * constructor. The click handler therefore has to get the element from the tag.
 */
package com.talbevik.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbevik.R;
import com.talbevik.activity.BaseActivity;
import com.talbevik.activity.BaseFragment;
import com.talbevik.util.FontUtil;
import com.talbevik.util.UILApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisitSearchRightAdapter extends BaseAdapter {
	
	BaseFragment fragment = null;
	BaseActivity activity = null;
	public JSONArray value = null;
	Context mContext = null;

	
	public VisitSearchRightAdapter(BaseActivity act,JSONArray val){
		this.activity = act;
		this.value = val;
		this.mContext = activity;
	}
	
	public VisitSearchRightAdapter(BaseFragment fra,JSONArray val){
		this.fragment = fra;
		this.value = val;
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
			if(convertView == null){
				itemView = new ItemView();
				try{
				// Inflation, view lookup and the font are done once per new row; recycled rows
				// reuse the cached ItemView tag.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_search_right, null);
				itemView.ll_brand = (LinearLayout) convertView.findViewById(R.id.ll_brand);
				itemView.iv_brand = (ImageView) convertView.findViewById(R.id.iv_brand);
				itemView.tv_brand = (TextView) convertView.findViewById(R.id.tv_brand);
				FontUtil.setFont(itemView.tv_brand, mContext, "fonts/xiyuan.ttf");
				convertView.setTag(itemView);
				}catch(Exception e){
					return convertView;
				}
			}else{
				itemView = (ItemView) convertView.getTag();
			}
			// Any JSON error is swallowed by the outer catch. For example, if "ImgUrl" is missing,
			// the text, tag and listener already show the new element while the image stays from
			// the previous one.
			JSONObject jo = value.getJSONObject(position);
			itemView.tv_brand.setText(jo.getString("Name"));
			itemView.ll_brand.setTag(jo);
			if(activity == null){
				itemView.ll_brand.setOnClickListener(fragment);
			}else{
				// Requires the activity to implement View.OnClickListener; otherwise the cast
				// throws and the catch skips the image step.
				itemView.ll_brand.setOnClickListener((View.OnClickListener) activity);
			}
			DisplayImageOptions options = UILApplication.setOptions();
			ImageLoader imageLoader = ImageLoader.getInstance();
			// Setting the placeholder explicitly keeps a recycled row from showing the previous
			// element's image.
			if(TextUtils.isEmpty(jo.getString("ImgUrl"))){
				itemView.iv_brand.setImageResource(R.drawable.ic_logo_gray);
			}else{
				imageLoader.displayImage(jo.getString("ImgUrl"), itemView.iv_brand,options);
			}
		}catch(Exception e){}

		
		return convertView;
	}

	
	private class ItemView{
		ImageView iv_brand;
		TextView tv_brand;
		LinearLayout ll_brand;
	}
	

}
