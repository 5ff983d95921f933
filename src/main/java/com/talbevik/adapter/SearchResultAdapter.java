/*
 * Shows search results from a JSONArray, one row per product with price, sales count, name, image
 * and a coupon badge. The public sort field picks one of two row layouts when a view is inflated.
 * Each row's click goes to the hosting BaseActivity, with the product JSON attached as the tag of
 * the clicked view.
 */
package com.talbevik.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbevik.R;
import com.talbevik.activity.BaseActivity;
import com.talbevik.util.FontUtil;
import com.talbevik.util.UILApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultAdapter extends BaseAdapter {
	
	BaseActivity activity;
	/**
	 * Public so callers can swap the array. getCount reads its length directly.
	 */
	public JSONArray value = null;
	public int sort = 0;
	
	public SearchResultAdapter(BaseActivity act, JSONArray val) {
		this.activity = act;
		this.value = val;
	}

	@Override
	public int getCount() {
		return value.length();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemView itemView;
		try {
			if (convertView == null) {
				itemView = new ItemView();
				
				// The layout is chosen only at inflation. The reuse branch takes the stored holder
				// without comparing its recorded sort.
				if (sort == 0) {
					convertView = LayoutInflater.from(activity).inflate(
							R.layout.item_search_result0, null);
					
				} else  {
					convertView = LayoutInflater.from(activity).inflate(
							R.layout.item_search_result1, null);
				}
				
				// Records which layout this view was built with.
				itemView.sort = sort;
				
				itemView.ll_search_result = (LinearLayout) convertView.findViewById(R.id.ll_search_result);
				itemView.iv_product = (ImageView) convertView.findViewById(R.id.iv_product);
				itemView.img_quan = (ImageView) convertView.findViewById(R.id.img_quan);
				
				itemView.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
				itemView.tv_sale = (TextView) convertView.findViewById(R.id.tv_sale);
				itemView.tv_des = (TextView) convertView.findViewById(R.id.tv_des);
				
				FontUtil.setFont(itemView.tv_price, activity,
						"fonts/xiyuan.ttf");
				FontUtil.setFont(itemView.tv_des, activity,
						"fonts/xiyuan.ttf");	
				FontUtil.setFont(itemView.tv_sale, activity,
						"fonts/xiyuan.ttf");	
				
				convertView.setTag(itemView);
			} else {
				itemView = (ItemView) convertView.getTag();
			}
			
			// Content is rebound on every call, recycled or not. The badge is reset to GONE when
			// the flag is missing or not 1.
			JSONObject jo = value.getJSONObject(position);
			if (jo.has("IsEnableUseECoupon")) {
				if (jo.getInt("IsEnableUseECoupon") == 1) {
					itemView.img_quan.setVisibility(android.view.View.VISIBLE);
				} else {
					itemView.img_quan.setVisibility(android.view.View.GONE);
				}
			} else {
				itemView.img_quan.setVisibility(android.view.View.GONE);
			}
			
			itemView.tv_sale.setText(activity.getString(R.string.search_sale_tip) + jo.optString("virtual_sell"));
			itemView.tv_price.setText(activity.getString(R.string.common_money_unit) + jo.optString("productPrice"));
			itemView.tv_des.setText(jo.optString("productName"));
			
			// The activity is the click listener for every row. It receives the clicked layout,
			// whose tag holds this row's JSON.
			itemView.ll_search_result.setTag(jo);
			itemView.ll_search_result.setOnClickListener(activity);
			
			DisplayImageOptions options = UILApplication.setOptions();
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(jo.optString("productImage"), itemView.iv_product, options);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private class ItemView {
		LinearLayout ll_search_result;
		ImageView iv_product;
		
		TextView tv_price, tv_sale, tv_des;
		
		int sort;
		
		ImageView img_quan;
	}
}
