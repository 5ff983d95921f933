/*
 * Binds an org.json array of order rows to list items showing the order number, product details, a
 * coupon icon and a wait-pay button whose clicks go to the given fragment. Tapping a row logs an
 * analytics event under the my_sell label and opens ActOrderInfo2 for its order number.
 * addJsonArray and clear refresh the list themselves, so callers only supply data. Fields are read
 * with opt methods, so missing keys render empty instead of aborting the bind.
 */
package com.talbevik.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevik.R;
import com.talbevik.activity.ActOrderInfo2;
import com.talbevik.activity.BaseActivity;
import com.talbevik.activity.BaseFragment;
import com.talbevik.util.FontUtil;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.SharedPreferencesHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import org.json.JSONArray;
import org.json.JSONObject;

public class WaitPayFAdapter extends BaseAdapter {
	private JSONArray mItems;
	private LayoutInflater inflater = null;
	private BaseFragment fragment;
	/**
	 * Overwritten on each getView call; the row click listener relies on the captured orderNo
	 * local, not on this field.
	 */
	JSONObject item;
	private ImageLoader mImageLoader;
	private Context mContext;
    private SharedPreferencesHelper helper;

	public WaitPayFAdapter(BaseFragment fra) {
		this.mContext = fra.getActivity();
		this.inflater = LayoutInflater.from(mContext);
		this.fragment = fra;
		this.mImageLoader = BaseActivity.mImageLoader;

		WebtrendsConfigurator.ConfigureDC(mContext);
        helper=SharedPreferencesHelper.getInstance(mContext);
	
	}

	public int getCount() {
		return (mItems == null) ? 0 : mItems.length();
	}

	/**
	 * Returns the raw array element, or null when no array is set or the index is out of range,
	 * since those exceptions are swallowed.
	 */
	public Object getItem(int position) {
		Object object=null;
		try {
			object=mItems.get(position);
		} catch (Exception e) {
		}
		return object;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Dropping the array makes getCount return 0, and the notification empties the visible list at
	 * once.
	 */
	public void clear()
	{
		mItems = null;
		notifyDataSetChanged();
	}
	
	/**
	 * Keeps the caller's array by reference and redraws immediately.
	 */
	public void addJsonArray(JSONArray array) {
		mItems = array;
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		try {
			item = (JSONObject) mItems.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_waitpayf_item,
						null);
				holder = new ViewHolder();
				holder.mHttpImage = (ImageView) convertView
						.findViewById(R.id.http_image);
				holder.img_quan=(ImageView) convertView.findViewById(R.id.img_quan);
				holder.mTitle = (TextView) convertView.findViewById(R.id.title);
				holder.mPrice = (TextView) convertView.findViewById(R.id.price);
				holder.mCount = (TextView) convertView.findViewById(R.id.count);
				holder.mSpecs = (TextView) convertView.findViewById(R.id.specs);
				holder.tv_orderno = (TextView) convertView
						.findViewById(R.id.tv_orderno);
				holder.tv_transport = (TextView) convertView
						.findViewById(R.id.tv_transport);
				holder.tv_pay_wait = (TextView) convertView
						.findViewById(R.id.tv_pay_wait);
				// Made visible once at inflation and never hidden during binding, so recycled rows
				// keep showing it.
				holder.tv_pay_wait.setVisibility(View.VISIBLE);
				
				// Only the font of tv_tip and tv_transport is set here; this adapter does not set
				// their text or listeners.
				holder.tv_tip=(TextView) convertView.findViewById(R.id.tv_tip);
				
				FontUtil.setFont(holder.tv_orderno,mContext,"fonts/xiyuan.ttf");
				FontUtil.setFont(holder.mTitle,mContext,"fonts/xiyuan.ttf");
				FontUtil.setFont(holder.mPrice,mContext,"fonts/xiyuan.ttf");
				FontUtil.setFont(holder.mCount,mContext,"fonts/xiyuan.ttf");
				FontUtil.setFont(holder.mSpecs,mContext,"fonts/xiyuan.ttf");
				FontUtil.setFont(holder.tv_transport,mContext,"fonts/zhunyuan.ttf");
				FontUtil.setFont(holder.tv_tip,mContext,"fonts/xiyuan.ttf");
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (item != null) {
				// optString returns an empty string for a missing key. A row without "specs", for
				// example, gets "" and its specs view is hidden, instead of throwing as getString
				// would.
				String url = item.optString("productImage_300_300");
				final String title = item.optString("product");
				final String orderNo = item.optString("orderNo");
				holder.tv_orderno.setText("订单号：" + item.optString("orderNo"));
				holder.mTitle.setText(title);
				mImageLoader.displayImage(url, holder.mHttpImage);
				holder.mPrice.setText("价格：" + item.optString("productPrice"));
				holder.mCount.setText("数量：" + item.optString("quantity"));
				String specs = item.optString("specs");
				if (TextUtils.isEmpty(specs)) {
					holder.mSpecs.setVisibility(View.GONE);
				} else {
					holder.mSpecs.setVisibility(View.VISIBLE);
					holder.mSpecs.setText(specs);
				}
				// optInt yields 0 for an absent or non-numeric value, which hides the icon. Both
				// branches set visibility, so recycled views are reset.
				if (item.optInt("IsEnableUseECoupon") == 1){
					holder.img_quan.setVisibility(View.VISIBLE);
				} else {
					holder.img_quan.setVisibility(View.GONE);
				}
				// Adds the row index to the JSON object tagged on the button, so the fragment's
				// handler gets the index with the order data.
				item.putOpt("position", position);
				holder.tv_pay_wait.setTag(item);
				holder.tv_pay_wait.setOnClickListener(this.fragment);
				// Rebinding replaces the previous listener, so a recycled row opens the order it
				// currently displays.
				convertView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						try {
							insertCodeOnClick(mContext.getString(R.string.my_sell), "order_detail-"+orderNo);	
							Intent intent = new Intent(mContext, ActOrderInfo2.class);
							intent.putExtra("orderNo", orderNo);
							mContext.startActivity(intent);
						} catch (Exception e) {

						}
					}
				});
			}
		} catch (Exception ex) {

		}
		return convertView;
	}

	private class ViewHolder {
		ImageView mHttpImage,img_quan;
		TextView mTitle, mPrice, mCount, mSpecs, tv_orderno;
		TextView tv_transport,tv_tip;
		TextView tv_pay_wait;
	}
	 /**
	  * Reports the stored preference value as the customer to InsertCodeUtil, then the click's
	  * page title and "order_detail-" description.
	  */
	 private void insertCodeOnClick(String title,String decrip){

	    	InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
	    	InsertCodeUtil.insertCodePageOnClick(title, decrip);

	    	
	    }
}
