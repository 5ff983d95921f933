/*
 * Lists an account's orders from a fastjson array, each row showing product image, order status
 * name, product name and an optional coupon mark. Tapping a row records an analytics click event
 * for the order, then opens ActOrderInfo2 with that order number. Errors while binding or handling
 * a click are caught and ignored, so a row may be left partly bound.
 */
package com.talbevik.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talbevik.R;
import com.talbevik.activity.ActOrderInfo2;
import com.talbevik.activity.BaseActivity;
import com.talbevik.activity.BaseFragment;
import com.talbevik.util.FontUtil;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.SharedPreferencesHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

@SuppressLint("InflateParams")
@TargetApi(Build.VERSION_CODES.KITKAT)
public class RefundAdapter extends BaseAdapter {
	/** layout 转换对象 */
	private LayoutInflater inflater;
	/**
	 * Null until addJsonArray runs, and getCount then reports zero rows.
	 */
	private JSONArray mItems;
	private ImageLoader mImageLoader;
	/** 上下文对象 */
	private Context mContext;
	JSONObject item;

	/** SharedPreferencesHelper对象 */
	private SharedPreferencesHelper helper;

	/**
	 * The fragment must be attached, since the context comes from getActivity and is used right
	 * away for the inflater, the Webtrends setup and the preferences helper.
	 */
	public RefundAdapter(BaseFragment fra) {

		this.mContext = fra.getActivity();
		this.inflater = LayoutInflater.from(mContext);
		mImageLoader = BaseActivity.mImageLoader;
		WebtrendsConfigurator.ConfigureDC(mContext);
		helper = SharedPreferencesHelper.getInstance(mContext);

	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public Object getItem(int position) {

		try {
			return mItems.get(position);
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Removes the row and redraws right away; mItems must already be set.
	 */
	public void remove(int position) {
		mItems.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * Only stores the array; the list shows the new data once notifyDataSetChanged is called on
	 * this adapter.
	 */
	public void addJsonArray(JSONArray mItems) {
		this.mItems = mItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			item = (JSONObject) mItems.get(position);
			ViewHolder holder;

			if (null == convertView) {
				convertView = inflater.inflate(R.layout.layout_refund_item, null);
				holder = new ViewHolder();
				holder.mHttpImage = (ImageView) convertView.findViewById(R.id.http_image);
				holder.img_quan = (ImageView) convertView.findViewById(R.id.img_quan);
				holder.mTitle = (TextView) convertView.findViewById(R.id.title);
				holder.tv_finish = (TextView) convertView.findViewById(R.id.tv_finish);
				FontUtil.setFont(holder.mTitle,mContext, "fonts/xiyuan.ttf");
				FontUtil.setFont(holder.tv_finish,mContext, "fonts/zhunyuan.ttf");
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The product and status strings are read from the same fastjson object; a missing key
			// yields null text rather than an exception.
			if (null != item) {
				String url = item.getString("productImage_300_300");
				String title_ = item.getString("orderStatusName");
				holder.tv_finish.setText(title_);
				final String title = item.getString("product");
				final String orderNo = item.getString("orderNo");
				holder.mTitle.setText(title);
				mImageLoader.displayImage(url, holder.mHttpImage);
				// Hidden on every bind so a recycled row drops a previous coupon mark. The check
				// below searches the object's JSON text for the key name, and getIntValue then
				// gives 0 if the key is absent, leaving the mark hidden.
				holder.img_quan.setVisibility(View.GONE);
				if (item.toString().contains("IsEnableUseECoupon")) {
					if (item.getIntValue("IsEnableUseECoupon") == 1) {
						holder.img_quan.setVisibility(View.VISIBLE);
					}
				}
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						try{
							// The analytics event is sent before the order page opens; the order
							// number is captured when the row is bound, so a recycled row reports
							// its current order.
							inserCodeOnClick(mContext.getString(R.string.my_buy), "order_detail-"+orderNo);
							Intent intent = new Intent(mContext, ActOrderInfo2.class);
							intent.putExtra("orderNo", orderNo);
							mContext.startActivity(intent); 
						}catch (Exception e) {
						}
					}
				});
			}

		} catch (Exception ex) {
		}
		return convertView;
	}
	
	/**
	 * Sets the analytics customer from the stored preference first, then records the click with
	 * the page name and content passed in.
	 */
	private void inserCodeOnClick(String pageName,String pageContent) {
		InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		InsertCodeUtil.insertCodePageOnClick(pageName, pageContent);
		
	}
	class ViewHolder {
		ImageView mHttpImage;
		ImageView img_quan;
		TextView mTitle;
		TextView tv_finish;
	}
}
