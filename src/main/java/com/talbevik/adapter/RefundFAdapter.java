/*
 * Binds a JSONArray of order entries to list rows, one row per entry, showing order number,
 * product title, image, price, quantity, optional specs and a coupon badge. addJsonArray supplies
 * the array, and getCount and getView read it. Tapping a row first records a tracking event
 * through insertCodeOnClick and then opens ActOrderInfo2 with that row's order number. Row views
 * are reused through a ViewHolder kept in each view's tag.
 */
package com.talbevik.adapter;

import android.annotation.SuppressLint;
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
import com.talbevik.util.FontUtil;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.SharedPreferencesHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "InflateParams", "HandlerLeak" })
public class RefundFAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private JSONArray mItems;
	private ImageLoader mImageLoader;
	private SharedPreferencesHelper helper;
	JSONObject item;

	// Takes the image loader from BaseActivity's static field and gets the preferences helper
	// once, so every getView call reuses them.
	public RefundFAdapter(Context context) {
		this.mContext = context;
		inflater = LayoutInflater.from(mContext);
		mImageLoader = BaseActivity.mImageLoader;
		WebtrendsConfigurator.ConfigureDC(mContext);
		helper = SharedPreferencesHelper.getInstance(mContext);
	}

	@Override
	public int getCount() {
		// Before addJsonArray is called the array is null, so the list reports zero rows and
		// getView is not asked for any.
		return mItems == null ? 0 : mItems.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// Replaces the array reference without notifying observers, so the caller must call
	// notifyDataSetChanged for the list to redraw.
	public void addJsonArray(JSONArray items) {
		mItems = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		try {
			ViewHolder holder;
			// item is a field that each call overwrites, so the click listener below captures the
			// final orderNo local instead; that ties each tap to its own row.
			item = (JSONObject) mItems.get(position);
			// Views and fonts are set up only on first inflation. Recycled views get their holder
			// back from the tag and only their content is rebound.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_waitpayf_item, null);
				holder = new ViewHolder();
				holder.mHttpImage = (ImageView) convertView.findViewById(R.id.http_image);
				holder.img_quan = (ImageView) convertView.findViewById(R.id.img_quan);
				holder.mTitle = (TextView) convertView.findViewById(R.id.title);
				holder.mPrice = (TextView) convertView.findViewById(R.id.price);
				holder.mCount = (TextView) convertView.findViewById(R.id.count);
				holder.mSpecs = (TextView) convertView.findViewById(R.id.specs);
				holder.tv_tip = (TextView) convertView.findViewById(R.id.tv_tip);
				holder.tv_orderno = (TextView) convertView.findViewById(R.id.tv_orderno);
				holder.tv_tip.setVisibility(View.VISIBLE);
				FontUtil.setFont(holder.tv_orderno, mContext, "fonts/xiyuan.ttf");
				FontUtil.setFont(holder.mTitle, mContext, "fonts/xiyuan.ttf");
				FontUtil.setFont(holder.mPrice, mContext, "fonts/xiyuan.ttf");
				FontUtil.setFont(holder.mCount, mContext, "fonts/xiyuan.ttf");
				FontUtil.setFont(holder.mSpecs, mContext, "fonts/xiyuan.ttf");
				FontUtil.setFont(holder.tv_tip, mContext, "fonts/xiyuan.ttf");
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (item != null) {
				final String orderNo = item.optString("orderNo");
				String link = item.optString("productImage_300_300");
				String title = item.optString("product");
				holder.tv_orderno.setText("订单号：" + item.optString("orderNo"));
				holder.mTitle.setText(title);
				mImageLoader.displayImage(link, holder.mHttpImage);
				holder.mPrice.setText("价格：" + item.optString("productPrice"));
				holder.mCount.setText("数量：" + item.optString("quantity"));
				
				String specs = item.optString("specs");
				// optString returns an empty string for a missing key, so a missing and an empty
				// specs are both hidden. VISIBLE is set again because a recycled row may have been
				// hidden.
				if (TextUtils.isEmpty(specs)) {
					holder.mSpecs.setVisibility(View.GONE);
				} else {
					holder.mSpecs.setVisibility(View.VISIBLE);
					holder.mSpecs.setText(specs);
				}
				
				
				// The has check keeps a missing flag from throwing. Only the value 1 shows the
				// badge.
				if (item.has("IsEnableUseECoupon") && item.getInt("IsEnableUseECoupon") == 1) {
					holder.img_quan.setVisibility(View.VISIBLE);
				} else {
					holder.img_quan.setVisibility(View.GONE);
				}
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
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

		} catch (Exception e) {
		}
		return convertView;
	}

	// Registers the customer from the stored preference value, then logs a page click with the
	// given title and a description such as order_detail- followed by the order number.
	private void insertCodeOnClick(String title,String decrip) {
		InsertCodeUtil.insertCodeCustomer(helper
				.getStringValue(" username"));
		InsertCodeUtil.insertCodePageOnClick(title, decrip);
	}

	class ViewHolder {
		ImageView mHttpImage, img_quan;
		TextView mTitle, mPrice, mCount, mSpecs, tv_tip, tv_orderno;
	}

}
