/*
 * Binds a fastjson array of order rows to list items with product details, a coupon icon, and
 * close and pay buttons. Both buttons send their clicks to the MyBuyFragment given at
 * construction. Tapping elsewhere on a row logs an analytics event under the my_buy label and
 * opens ActOrderInfo2 for the row's order number. getItem and remove work directly on the array
 * passed to addJsonArray; remove refreshes the list itself, while addJsonArray leaves that to the
 * caller.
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

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.talbevik.R;
import com.talbevik.activity.ActOrderInfo2;
import com.talbevik.activity.BaseActivity;
import com.talbevik.activity.MyBuyFragment;
import com.talbevik.util.FontUtil;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.SharedPreferencesHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

@SuppressLint("InflateParams")
public class WaitPayAdapter extends BaseAdapter {
	/**
	 * Replaced on every getView call; the row click listener captures orderNo as a final local
	 * instead of reading this field.
	 */
	JSONObject item;
	private JSONArray mItems;
	private LayoutInflater inflater = null;
	/**
	 * It is passed straight to setOnClickListener, so this fragment type is a
	 * View.OnClickListener.
	 */
	private MyBuyFragment fragment;
	private ImageLoader mImageLoader;
	private Context mContext;
    private SharedPreferencesHelper helper;

	public WaitPayAdapter(MyBuyFragment fra) {
		this.mContext = fra.getActivity();
		this.inflater = LayoutInflater.from(mContext);
		this.fragment = fra;
		this.mImageLoader = BaseActivity.mImageLoader;

		WebtrendsConfigurator.ConfigureDC(mContext);
        helper=SharedPreferencesHelper.getInstance(mContext);
	
	}

	public int getCount() {
		return (mItems == null) ? 0 : mItems.size();
	}

	/**
	 * Returns the raw element. Any exception, such as an index out of range or no array set, is
	 * swallowed and yields null.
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
	 * Removes from the caller's own array object, because addJsonArray keeps the reference. For
	 * example, removing index 1 from three rows leaves two, and the old index 2 becomes 1, so it
	 * is refreshed right away. It fails if no array has been set.
	 */
	public void remove(int position) {
		mItems.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * Keeps the reference without notifying; call notifyDataSetChanged afterwards. With null,
	 * getCount returns 0.
	 */
	public void addJsonArray(JSONArray array) {
		mItems = array;
	}

	/**
	 * Only fastjson's JSONException is caught here; other exceptions thrown while binding
	 * propagate out of getView.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		try {
			item = (JSONObject) mItems.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_waitpay_item,
						null);
				holder = new ViewHolder();
				holder.mHttpImage = (ImageView) convertView
						.findViewById(R.id.http_image);
				holder.img_quan=(ImageView) convertView.findViewById(R.id.img_quan);
				holder.mTitle = (TextView) convertView.findViewById(R.id.title);
				holder.mPrice = (TextView) convertView.findViewById(R.id.price);
				holder.mCount = (TextView) convertView.findViewById(R.id.count);
				holder.mSpecs = (TextView) convertView.findViewById(R.id.specs);
				holder.tv_close = (TextView) convertView
						.findViewById(R.id.tv_close);
				holder.tv_pay = (TextView) convertView.findViewById(R.id.tv_pay);
				// Both buttons are made visible once at inflation; recycled views keep that state.
				holder.tv_close.setVisibility(View.VISIBLE);
				holder.tv_pay.setVisibility(View.VISIBLE);
				FontUtil.setFont(holder.mTitle,mContext,"fonts/xiyuan.ttf");
				FontUtil.setFont(holder.mPrice,mContext,"fonts/xiyuan.ttf");
				FontUtil.setFont(holder.mCount,mContext,"fonts/xiyuan.ttf");
				FontUtil.setFont(holder.mSpecs,mContext,"fonts/xiyuan.ttf");
				FontUtil.setFont(holder.tv_close,mContext,"fonts/zhunyuan.ttf");
				FontUtil.setFont(holder.tv_pay,mContext,"fonts/zhunyuan.ttf");
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (item != null) {
				String url = item.getString("productImage_300_300");
				final String title = item.getString("product");
				final String orderNo = item.getString("orderNo");
				// Hidden first because recycled views keep the previous row's visibility. It shows
				// only when the object's JSON text contains the key and getIntValue gives 1; a
				// missing value counts as 0.
				holder.img_quan.setVisibility(View.GONE);
				if(item.toString().contains("IsEnableUseECoupon")){
					if(item.getIntValue("IsEnableUseECoupon") == 1){
						holder.img_quan.setVisibility(View.VISIBLE);
					}
				}
				holder.mTitle.setText(title);
				mImageLoader.displayImage(url, holder.mHttpImage);
				holder.mPrice.setText("价格：" + item.getString("productPrice"));
				holder.mCount.setText("数量：" + item.getString("quantity"));
				String specs = item.getString("specs");
				if (TextUtils.isEmpty(specs)) {
					holder.mSpecs.setVisibility(View.GONE);
				} else {
					holder.mSpecs.setVisibility(View.VISIBLE);
					holder.mSpecs.setText(specs);
				}
				// The same JSON object, with the row index added, is tagged on both buttons, so
				// the fragment receives identical data and only the clicked view tells close from
				// pay.
				item.put("position", position);
				holder.tv_close.setTag(item);
				holder.tv_close.setOnClickListener(this.fragment);
				item.put("position", position);
				holder.tv_pay.setTag(item);
				holder.tv_pay.setOnClickListener(this.fragment);
				// Rebinding replaces the earlier listener, so a recycled row opens the order it
				// currently shows.
				convertView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						try{
							inserCodeOnClick(mContext.getString(R.string.my_buy), "order_detail-"+orderNo);
							Intent intent = new Intent(mContext, ActOrderInfo2.class);
							intent.putExtra("orderNo", orderNo);
							mContext.startActivity(intent);
						}catch(Exception e){
							
						}
					}
				});
			}
		} catch (JSONException ex) {

		}
		return convertView;
	}
	class ViewHolder {
		ImageView mHttpImage,img_quan;
		TextView mTitle, mPrice, mCount, mSpecs, tv_close;
		TextView tv_pay;
	}
	 /**
	  * Hands the stored preference value to InsertCodeUtil as the customer, then records the click
	  * with its page title and "order_detail-" description.
	  */
	 private void inserCodeOnClick(String title,String decrip){

	    	InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
	    	InsertCodeUtil.insertCodePageOnClick(title, decrip);

	    	
	    }
}
