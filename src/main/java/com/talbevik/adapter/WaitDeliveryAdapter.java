/*
 * Binds a fastjson array of order rows to list items that show a product image, title, price,
 * quantity, optional specs, a coupon icon and a delivery button. The fragment passed in supplies
 * the context and receives delivery-button clicks. Tapping the rest of a row logs an analytics
 * event under the my_buy label and opens ActOrderInfo2 for that row's order number. Callers hand
 * over data with addJsonArray and then refresh the list; getView reuses row views through a
 * ViewHolder stored in the view tag.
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
public class WaitDeliveryAdapter extends BaseAdapter {
	private JSONArray mItems;
	private LayoutInflater inflater = null;
	private BaseFragment fragment;
	/**
	 * Holds the last row bound and is overwritten on every getView call, so the row click handler
	 * captures orderNo as a final local instead of reading this field.
	 */
	JSONObject item;
	private ImageLoader mImageLoader;
	private Context mContext;
    private SharedPreferencesHelper helper;


	/**
	 * The fragment must already be attached, because its activity is the context used for
	 * inflating rows, for preferences and for starting the detail screen.
	 */
	public WaitDeliveryAdapter(BaseFragment fra) {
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

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Keeps the array by reference and does not notify, so the caller must call
	 * notifyDataSetChanged afterwards; passing null makes getCount return 0.
	 */
	public void addJsonArray(JSONArray array) {
		mItems = array;
	}

	/**
	 * Any exception while binding is swallowed and the view is returned as far as it got, so a bad
	 * row shows partial or recycled content instead of stopping the list.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		try {
			item = (JSONObject) mItems.get(position);
			if (convertView == null) {
				// Inflating without a parent drops the layout root's own parameters, so the list
				// supplies them; this is why InflateParams is suppressed on the class.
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
				holder.tv_delivery = (TextView) convertView
						.findViewById(R.id.tv_delivery);
				holder.tv_delivery.setVisibility(View.VISIBLE);
				
				// Fonts are set only at inflation, because recycled views keep their typeface.
				FontUtil.setFont(holder.mTitle,mContext,"fonts/xiyuan.ttf");
				FontUtil.setFont(holder.mPrice,mContext,"fonts/xiyuan.ttf");
				FontUtil.setFont(holder.mCount,mContext,"fonts/xiyuan.ttf");
				FontUtil.setFont(holder.mSpecs,mContext,"fonts/xiyuan.ttf");
				FontUtil.setFont(holder.tv_delivery,mContext,"fonts/zhunyuan.ttf");
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (item != null) {
				String url = item.getString("productImage_300_300");
				final String title = item.getString("product");
				final String orderNo = item.getString("orderNo");
				// The icon is hidden first because a recycled view keeps the previous row's
				// visibility. It is shown only when the object's JSON text contains the key and
				// getIntValue returns 1; a missing or null value reads as 0.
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
				
				// Writing the row index into the row's JSON object, which is then used as the
				// button tag, lets the fragment's click handler read the index along with the
				// order data.
				item.put("position", position);
				holder.tv_delivery.setTag(item);
				holder.tv_delivery.setOnClickListener(this.fragment);
				
				
				// Each bind replaces the recycled view's previous listener, so a tap opens the
				// order bound most recently.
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
		} catch (Exception ex) {

		}
		return convertView;
	}
	class ViewHolder {
		ImageView mHttpImage,img_quan;
		TextView mTitle, mPrice, mCount, mSpecs, tv_delivery;
	}
	 /**
	  * Passes the stored preference value to InsertCodeUtil as the customer, then sends the
	  * click's page title and its "order_detail-" description.
	  */
	 private void inserCodeOnClick(String title,String decrip){

	    	InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
	    	InsertCodeUtil.insertCodePageOnClick(title, decrip);

	    	
	    }
}
