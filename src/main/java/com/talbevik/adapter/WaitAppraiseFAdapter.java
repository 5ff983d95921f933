/*
 * Builds order rows from an org.json array, showing the order number, title, image, price,
 * quantity, optional specs and a coupon mark. getView writes each row's element into the item
 * field, which the transport button carries as its tag for the fragment's handler. Row clicks
 * capture only the local orderNo; they record the click under the my_sell page and open the order
 * info screen. clear drops the data and redraws the list, while addJsonArray only stores the
 * array.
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

@SuppressLint("InflateParams")
public class WaitAppraiseFAdapter extends BaseAdapter {
    private JSONArray mItems;
    private LayoutInflater inflater;
    private Context mContext;
    private ImageLoader mImageLoader;
    /**
     * This is a field rather than a local, so it holds the element of whichever position was bound
     * last, not necessarily the row a user taps.
     */
    JSONObject item;
    private BaseFragment fragment;
    private SharedPreferencesHelper helper; 
    
    public WaitAppraiseFAdapter(BaseFragment frag) {
        this.mContext = frag.getActivity();
        this.inflater = LayoutInflater.from(mContext);
        fragment = frag;
        this.mImageLoader = BaseActivity.mImageLoader;
        WebtrendsConfigurator.ConfigureDC(mContext);
        helper = SharedPreferencesHelper.getInstance(mContext);
    }
    
    public int getCount() {
        return (mItems == null) ? 0 : mItems.length();
    }
    
    public Object getItem(int position) {
    	Object obj;
    	try{
    		obj = mItems.get(position);
    	}catch(Exception e){
    		// Returns the Integer 0, not null, when the array is null or the position is out of
    		// range.
    		obj = 0;
    	}
        return obj;
    }
    
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Setting null makes getCount return 0, and notifying redraws the list as empty.
     */
    public void clear(){
    	this.mItems = null;
    	this.notifyDataSetChanged();
    }
    
	/**
	 * This does not notify the list, unlike clear; the caller has to trigger the redraw.
	 */
	public void addJsonArray(JSONArray array) {
		this.mItems = array;
	}
    
    //获得当前的jsonobject
    public View getView(final int position, View view, ViewGroup parent) {
    	try{
    		// org.json throws JSONException for an out-of-range position, and a non-object element
    		// throws ClassCastException. Either way the catch returns the passed view unchanged.
    		item = (JSONObject) mItems.get(position);
    		ViewHolder viewHolder;
    		if (view == null) {
    			view = inflater.inflate(R.layout.layout_waitpayf_item, null);
    			viewHolder = new ViewHolder();
    			viewHolder.mHttpImage = (ImageView) view.findViewById(R.id.http_image);
    			viewHolder.img_quan = (ImageView) view.findViewById(R.id.img_quan);
    			viewHolder.mTitle = (TextView) view.findViewById(R.id.title);
    			viewHolder.mPrice = (TextView) view.findViewById(R.id.price);
    			viewHolder.mCount = (TextView) view.findViewById(R.id.count);
    			viewHolder.mSpecs = (TextView) view.findViewById(R.id.specs);
    			viewHolder.tv_transport = (TextView) view.findViewById(R.id.tv_transport);
    			// Nothing in getView makes the transport button visible again, though it still
    			// receives the item tag and the fragment listener below.
    			viewHolder.tv_transport.setVisibility(View.GONE);
    			viewHolder.tv_orderno = (TextView) view.findViewById(R.id.tv_orderno);
    			FontUtil.setFont(viewHolder.tv_orderno, mContext, "fonts/xiyuan.ttf");
    			FontUtil.setFont(viewHolder.mTitle, mContext, "fonts/xiyuan.ttf");
    			FontUtil.setFont(viewHolder.mPrice, mContext, "fonts/xiyuan.ttf");
    			FontUtil.setFont(viewHolder.mCount, mContext, "fonts/xiyuan.ttf");
    			FontUtil.setFont(viewHolder.mSpecs, mContext, "fonts/xiyuan.ttf");
    			FontUtil.setFont(viewHolder.tv_transport, mContext, "fonts/zhunyuan.ttf");
    			view.setTag(viewHolder);
    		} else {
    			viewHolder = (ViewHolder) view.getTag();
    		}
    		if (item != null) {
    			final String url = item.optString("productImage_300_300");
    			final String title = item.optString("product");
    			final String orderNo = item.optString("orderNo");
    			// optString yields an empty string for a missing key, so every field of the row
    			// is rebound for this item.
    			viewHolder.tv_orderno.setText("订单号："+item.optString("orderNo"));
    			viewHolder.mTitle.setText(title);
    			mImageLoader.displayImage(url, viewHolder.mHttpImage);
    			viewHolder.mPrice.setText("价格："+item.optString("productPrice"));
    			viewHolder.mCount.setText("数量："+item.optString("quantity"));
    			String specs = item.optString("specs");
    			// Both branches set visibility, so a recycled row that showed specs is reset when
    			// the new item has none.
    			if(TextUtils.isEmpty(specs)){
    				viewHolder.mSpecs.setVisibility(View.GONE);
    			}else{
    				viewHolder.mSpecs.setVisibility(View.VISIBLE);
    				viewHolder.mSpecs.setText(specs);
    			}
    			
    			viewHolder.img_quan.setVisibility(View.GONE);
    			// has() avoids the exception for a missing key, but getInt still throws for a
    			// non-numeric value. The outer catch then swallows that error after the text and
    			// image are already bound, which skips the tag and listener steps.
    			if(item.has("IsEnableUseECoupon")){
    				if(item.getInt("IsEnableUseECoupon")==1){
    					viewHolder.img_quan.setVisibility(View.VISIBLE);
    				}
    			}
    			viewHolder.tv_transport.setTag(item);
    			viewHolder.tv_transport.setOnClickListener(fragment);
    			// The listener on the whole row is replaced on every bind and uses the captured
    			// local orderNo, so it opens this row's order even after the item field has moved
    			// on.
    			view.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View arg0) {
    					try{
    						String page = mContext.getString(R.string.my_sell);
        					String description = "order_detail-"+orderNo;
        					insertCodeOnClick(page, description);
        					Intent intent = new Intent();
        					intent.setClass(mContext, ActOrderInfo2.class);
        					intent.putExtra("orderNo", orderNo);
        					mContext.startActivity(intent);
    					}catch(Exception e){
    					}
    				}
    			});
    		}
    		return view;
    	}catch(Exception e){}
    	return view;
    }
    
    class ViewHolder {
    	ImageView mHttpImage;
        TextView mTitle;
        TextView mPrice;
        TextView mCount;
        TextView mSpecs;
        TextView tv_transport;
        TextView tv_orderno;
        ImageView img_quan;
    }
    /**
     * Records the click the same way the rows do: first the user name stored under " username",
     * then the page and description.
     */
    private void insertCodeOnClick(String page,String Description){
        String userName = helper.getStringValue(" username");
    	InsertCodeUtil.insertCodeCustomer(userName);
		InsertCodeUtil.insertCodePageOnClick(page,Description);
    }
    
}
