/*
 * Binds an org.json array of order rows to list items that show the order number, product image,
 * title, price, quantity, optional specs, a coupon icon and a delivery button. The fragment passed
 * in provides the context and handles delivery-button clicks. Tapping the row itself logs an
 * analytics event under the my_sell label and opens ActOrderInfo2 with that row's order number.
 * Data arrives through addJsonArray, and row views are recycled via a ViewHolder kept in the view
 * tag.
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
import com.talbevik.activity.BaseFragment;
import com.talbevik.util.FontUtil;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.SharedPreferencesHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "InflateParams", "HandlerLeak" })
public class WaitDeliveryFAdapter extends BaseAdapter
{
	private JSONArray mItems;
	private LayoutInflater inflater = null;
	private BaseFragment fragment;
	// Overwritten on each getView call; click handlers use the captured orderNo local rather than
	// this shared field.
	JSONObject item;
	private ImageLoader mImageLoader;
	private Context mContext;
    private SharedPreferencesHelper helper;

	// The fragment must be attached so that getActivity yields the context for inflating, for
	// preferences and for starting activities.
	public WaitDeliveryFAdapter(BaseFragment fra)
	{
		this.mContext = fra.getActivity();
		this.inflater = LayoutInflater.from(mContext);
		this.fragment = fra;
		this.mImageLoader = BaseActivity.mImageLoader;
		
		WebtrendsConfigurator.ConfigureDC(mContext);
        helper=SharedPreferencesHelper.getInstance(mContext);
	
	}

	public int getCount()
	{
		return (mItems == null) ? 0 : mItems.length();
	}

	public Object getItem(int position)
	{
		return null;
	}

	public long getItemId(int position)
	{
		return position;
	}
	
	// Stores the reference without notifying, so the caller refreshes the list; with null,
	// getCount returns 0.
	public void addJsonArray(JSONArray array)
	{
		mItems = array;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		try
		{
			// org.json's getString throws when a key is missing, so any absent field jumps to the
			// catch block below and leaves the row partly bound.
			item = (JSONObject) mItems.get(position);
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.layout_waitpayf_item,null);
				holder = new ViewHolder();
				holder.mHttpImage = (ImageView) convertView.findViewById(R.id.http_image);
				holder.img_quan=(ImageView) convertView.findViewById(R.id.img_quan);
				holder.mTitle = (TextView) convertView.findViewById(R.id.title);
				holder.mPrice = (TextView) convertView.findViewById(R.id.price);
				holder.mCount = (TextView) convertView.findViewById(R.id.count);
				holder.mSpecs = (TextView) convertView.findViewById(R.id.specs);
				holder.tv_delivery = (TextView) convertView.findViewById(R.id.tv_delivery);
				
				holder.tv_orderno=(TextView) convertView.findViewById(R.id.tv_orderno);
				holder.tv_delivery.setVisibility(View.VISIBLE);

				// Fonts are applied once, when the view is created; recycled views keep them.
				FontUtil.setFont(holder.tv_orderno,mContext,"fonts/xiyuan.ttf");
				FontUtil.setFont(holder.mTitle,mContext,"fonts/xiyuan.ttf");
				FontUtil.setFont(holder.mPrice,mContext,"fonts/xiyuan.ttf");
				FontUtil.setFont(holder.mCount,mContext,"fonts/xiyuan.ttf");
				FontUtil.setFont(holder.mSpecs,mContext,"fonts/xiyuan.ttf");
				FontUtil.setFont(holder.tv_delivery,mContext,"fonts/zhunyuan.ttf");
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			if (item != null)
			{
				String url = item.getString("productImage_300_300");
				final String title = item.getString("product");
				final String orderNo = item.getString("orderNo");
				holder.tv_orderno.setText("订单号：" + item.getString("orderNo"));

				holder.mTitle.setText(title);
				mImageLoader.displayImage(url, holder.mHttpImage);
				holder.mPrice.setText("价格：" + item.getString("productPrice"));
				holder.mCount.setText("数量：" + item.getString("quantity"));
				String specs = item.getString("specs");

				if (TextUtils.isEmpty(specs))
				{
					holder.mSpecs.setVisibility(View.GONE);
				} else
				{
					holder.mSpecs.setVisibility(View.VISIBLE);
					holder.mSpecs.setText(specs);
				}
				
				// The reset is needed because recycled views keep the last row's state. The has
				// check comes first because getInt throws on a missing key, so the icon appears
				// only for an explicit 1.
				holder.img_quan.setVisibility(View.GONE);
				if (item.has("IsEnableUseECoupon")){
					if(item.getInt("IsEnableUseECoupon") == 1){
						holder.img_quan.setVisibility(View.VISIBLE);
					}
				}
				// The row's JSON object itself is the tag, so the fragment's click handler reads
				// the order data from the clicked view; no row index is added in this adapter.
				holder.tv_delivery.setTag(item);
				holder.tv_delivery.setOnClickListener(fragment);
				// Each bind replaces the listener, so a recycled row opens the order bound most
				// recently, not the earlier one.
				convertView.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						try{
							insertCodeOnClick(mContext.getString(R.string.my_sell), "order_detail-"+orderNo);
							Intent intent = new Intent(mContext, ActOrderInfo2.class);
							intent.putExtra("orderNo", orderNo);
							mContext.startActivity(intent);
						}catch(Exception e){
							
						}
					}
				});
			}
		} catch (Exception ex)
		{
			// For example, a row missing "specs" throws after the title and price are set. The
			// catch then blanks the order number and title and detaches both listeners, so the
			// recycled view cannot act on the previous order. The holder is still null when the
			// failure happens before it is created or fetched.
			if (holder != null)
			{
				holder.tv_orderno.setText("");
				holder.mTitle.setText("");
				holder.tv_delivery.setTag(null);
				holder.tv_delivery.setOnClickListener(null);
			}
			if (convertView != null)
			{
				convertView.setOnClickListener(null);
			}
		}
		
		return convertView;
	}

	class ViewHolder
	{
		ImageView mHttpImage,img_quan;
		TextView mTitle, mPrice, mCount, mSpecs, tv_delivery,tv_orderno;
	}
	// Sends the stored preference value as the customer, then the click's page title and
	// "order_detail-" description, to InsertCodeUtil.
	private void insertCodeOnClick(String title,String decrip){
	        
    		InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
	    	InsertCodeUtil.insertCodePageOnClick(title, decrip);
	    }

}
