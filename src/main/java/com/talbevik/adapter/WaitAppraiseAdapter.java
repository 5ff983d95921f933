/*
 * Builds order rows from a fastjson array, showing the product image, title, a coupon mark and,
 * when the order allows it, a refund button. getCount is 0 until addJsonArray supplies the data.
 * Three controls open screens directly: the buy button opens goods detail for productId, the goods
 * area opens order info for orderNo, and the refund button opens the refund screen with the item
 * as a JSON string. Each of those first records the click through inserCodeOnClick. The transport
 * button instead passes the item, tagged with its position, to the fragment's click handler.
 */
package com.talbevik.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talbevik.R;
import com.talbevik.activity.ActOrderInfo2;
import com.talbevik.activity.ActRefund;
import com.talbevik.activity.BaseActivity;
import com.talbevik.activity.BaseFragment;
import com.talbevik.activity.GoodsDetailActivity;
import com.talbevik.util.FontUtil;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.SharedPreferencesHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

@SuppressLint("InflateParams")
public class WaitAppraiseAdapter extends BaseAdapter {
	/**
	 * addJsonArray replaces this reference without calling notifyDataSetChanged, so the caller is
	 * left to refresh the list.
	 */
	private JSONArray mItems;
    private LayoutInflater inflater;
    private Context mContext;
    private ImageLoader mImageLoader;
	private BaseFragment fragment;
	private SharedPreferencesHelper helper;
    
    public WaitAppraiseAdapter(BaseFragment frag) {
        this.mContext = frag.getActivity();
        this.fragment =frag;
        this.inflater = LayoutInflater.from(mContext);
        this.mImageLoader = BaseActivity.mImageLoader;
        WebtrendsConfigurator.ConfigureDC(mContext);
        helper = SharedPreferencesHelper.getInstance(mContext);
    }
    
    public int getCount() {
        return (mItems == null) ? 0 : mItems.size();
    }
    
    /**
     * Returns null when the array is null or the position is out of range, because the exception
     * is swallowed.
     */
    public Object getItem(int position) {
    	Object obj = null;
    	try{
    		obj = mItems.get(position);
    	}catch(Exception e){
    		
    	}
        return obj;
    }
    
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }
    
	public void addJsonArray(JSONArray array) {
		mItems = array;
	}
    
    //获得当前的jsonobject
    public View getView(final int position, View view, ViewGroup parent) {
    	try{
    		// The item is fetched before inflation, so a bad position or a non-object element goes
    		// straight to the catch, which returns the passed view unchanged, or null when none
    		// was passed.
    		final JSONObject item = (JSONObject) mItems.get(position);
    		ViewHolder viewHolder;
    		if (view == null) {
    			view = inflater.inflate(R.layout.layout_waitappraise_item, null);
    			viewHolder = new ViewHolder();
    			viewHolder.ll_goods = (LinearLayout) view.findViewById(R.id.ll_goods);
    			viewHolder.mHttpImage = (ImageView) view.findViewById(R.id.http_image);
    			viewHolder.img_quan = (ImageView) view.findViewById(R.id.img_quan);
    			viewHolder.mTitle = (TextView) view.findViewById(R.id.title);
    			viewHolder.tv_refund = (TextView) view.findViewById(R.id.tv_refund);
    			viewHolder.tv_transport = (TextView) view.findViewById(R.id.tv_transport);
    			viewHolder.tv_buy = (TextView) view.findViewById(R.id.tv_buy);
    			FontUtil.setFont(viewHolder.mTitle, mContext, "fonts/xiyuan.ttf");
    			FontUtil.setFont(viewHolder.tv_refund, mContext, "fonts/zhunyuan.ttf");
    			FontUtil.setFont(viewHolder.tv_transport, mContext, "fonts/zhunyuan.ttf");
    			FontUtil.setFont(viewHolder.tv_buy, mContext, "fonts/zhunyuan.ttf");
    			view.setTag(viewHolder);
    		} else {
    			viewHolder = (ViewHolder) view.getTag();
    		}
    		if (item != null) {
    			final String url = item.getString("productImage_300_300");
    			final String title = item.getString("product");
    			final String orderNo = item.getString("orderNo");
    			viewHolder.mTitle.setText(title);
    			mImageLoader.displayImage(url, viewHolder.mHttpImage);
    			// The coupon mark is hidden first so a recycled row does not keep it; it is shown
    			// only when IsEnableUseECoupon reads as 1.
    			viewHolder.img_quan.setVisibility(View.GONE);
    			if(item.toString().contains("IsEnableUseECoupon")){
    				if(item.getIntValue("IsEnableUseECoupon")==1){
    					viewHolder.img_quan.setVisibility(View.VISIBLE);
    				}
    			}
    			// This puts the position into the shared item itself, so the fragment can read it
    			// from the transport button's tag.
    			item.put("position", position);
    			viewHolder.tv_transport.setTag(item);
    			viewHolder.tv_transport.setOnClickListener(fragment);
    			// Listeners are created anew on every bind and capture this row's item and
    			// orderNo, so a recycled view never acts on its previous order.
    			viewHolder.tv_buy.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View arg0) {
    					String page = mContext.getString(R.string.my_buy);
    					String description = "product-"+item.getString("productId");
    					inserCodeOnClick(page, description);
    					Intent intent = new Intent(mContext,GoodsDetailActivity.class);
    					intent.putExtra("id", item.getString("productId"));
    					mContext.startActivity(intent);
    				}
    			});
    			viewHolder.ll_goods.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View arg0) {
    					try{
    						String page = mContext.getString(R.string.my_buy);
        					String description = "order_detail-"+orderNo;
        					inserCodeOnClick(page, description);
        					Intent intent = new Intent();
        					intent.setClass(mContext, ActOrderInfo2.class);
        					intent.putExtra("orderNo", orderNo);
        					mContext.startActivity(intent);
    					}catch(Exception e){}
    				}
    			});
    			// fastjson's getString returns null for a missing key, and equals then throws; the
    			// outer catch leaves the refund button with its previous visibility and listener.
    			if(item.getString("isCanDrawback").equals("1")){
    				viewHolder.tv_refund.setVisibility(View.VISIBLE);
    				viewHolder.tv_refund.setOnClickListener(new View.OnClickListener() {
    					
    					@Override
    					public void onClick(View arg0) {
    						try{
    							String page = mContext.getString(R.string.my_buy);
        						String description = "Refund_order-"+orderNo;
        						inserCodeOnClick(page, description);
        						Intent intent = new Intent();
        						intent.setClass(mContext, ActRefund.class);
        						intent.putExtra("weidain_xml", item.toString());
        						mContext.startActivity(intent);
    						}catch(Exception e){
    						}
    					}
    				});
    			}else{
    				// Clearing the listener as well as hiding the button stops a recycled row from
    				// starting a refund for another order.
    				viewHolder.tv_refund.setVisibility(View.GONE);
    				viewHolder.tv_refund.setOnClickListener(null);
    			}
    		}
    		return view;
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return view;
    }
    
    class ViewHolder {
    	LinearLayout ll_goods;
    	ImageView mHttpImage;
        TextView mTitle;
        TextView tv_refund;
        TextView tv_transport;
        TextView tv_buy;
        ImageView img_quan;
    }
    /**
     * Records a click in two steps: first the customer name from shared preferences, then the page
     * and description, for example the my_buy page with "order_detail-" followed by the order
     * number.
     */
    private void inserCodeOnClick(String page,String Description){
        // The preference key is " username", including its leading space.
        String userName = helper.getStringValue(" username");
    	InsertCodeUtil.insertCodeCustomer(userName);
		InsertCodeUtil.insertCodePageOnClick(page,Description);
    }
    
}
