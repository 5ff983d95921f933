/*
 * Shows timed-sale products grouped by activity. handleData flattens each activity's
 * ActivitiesProducts into one ItemData per product, copies the activity's start, end and server
 * times into each, and marks the first product of an activity to carry the activity name as a
 * header. getView binds a row from that flat list: initTitleData uses the three times to decide
 * whether the sale is upcoming, running or over, and Stock and VirtualSell give a sold percentage.
 * The first activity's ActivityType sets the layout and button styles for the whole adapter.
 * Tapping the buy button opens GoodsDetailActivity through onPreview.
 */
package com.talbevik.adapter;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbevik.R;
import com.talbevik.activity.BaseActivity;
import com.talbevik.activity.GoodsDetailActivity;
import com.talbevik.util.UILApplication;
import com.talbevik.widget.TimeView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleFlashAdapter extends BaseAdapter{
	private static final String TAG = "SaleFlashAdapter";
	BaseActivity activity;
	private JSONArray value = null;
	/**
	 * Flat row list built by handleData. getCount and getView read only this list, never value
	 * directly.
	 */
	private ArrayList<ItemData> dataList = new ArrayList<ItemData>();
	/**
	 * Read from the first activity only, then applied to every row.
	 */
	private String mActivityType;
	
	public SaleFlashAdapter(BaseActivity act,JSONArray val) {
		this.activity = act;
		this.value = val;
		handleData();
	}
	/**
	 * Only stores the array. dataList is rebuilt only by handleData, which runs from the
	 * constructor.
	 */
	public void setValue(JSONArray value) {
		this.value = value;
	}
	
	private void handleData(){
		JSONObject seallJson = null;
		try {
			// For an empty array, getJSONObject(0) throws and the catch leaves dataList empty, so
			// no rows show. A JSONException partway through keeps the rows already added.
			dataList.clear();
			mActivityType = value.getJSONObject(0).getString("ActivityType");
			Log.i("", "======value.length(): "+value.length());
			for(int i = 0;i<value.length();i++){
				seallJson = value.getJSONObject(i);
				Log.i("", "==========activityname: "+seallJson.getString("ActivityName"));
				JSONArray sellJA = seallJson.getJSONArray("ActivitiesProducts");
				Log.i("", "======goodsJA.length(): "+sellJA.length());
				// Example: two activities with 3 and 2 products give five rows, and positions 0
				// and 3 carry the headers.
				for(int j= 0;j<sellJA.length();j++){
					ItemData item = new ItemData();
					if(j==0){
						item.showTitle = true;
						item.title = seallJson.getString("ActivityName");
					}else{
						item.showTitle = false;
					}
					item.startTime = seallJson.getString("StartTime");
					item.endTime = seallJson.getString("EndTime");
					item.serverTime = seallJson.getString("ServerTime");
					item.goodJson = sellJA.getJSONObject(j);
					
					dataList.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
	}

	@Override
	public int getCount() {
		
		return dataList.size();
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
				// The layout is fixed when a view is first inflated. mActivityType is set once per
				// adapter, so recycled views always match it.
				if(mActivityType.contains("9")){
					convertView = LayoutInflater.from(activity).inflate(
							R.layout.item_qiangshihui, null);
				}else{
					convertView = LayoutInflater.from(activity).inflate(
							R.layout.item_sale_flash, null);
				}
				
				itemView.ll_sale_flash = (LinearLayout) convertView.findViewById(R.id.ll_sale_flash);
				
				itemView.ll_title = (LinearLayout) convertView.findViewById(R.id.ll_title);
				itemView.tv_title_color = (TextView)convertView.findViewById(R.id.tv_title_color);
				itemView.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				
				itemView.tv_time_tip = (TextView) convertView.findViewById(R.id.tv_time_tip);
				itemView.tv_time = (TimeView) convertView.findViewById(R.id.tv_time);
				itemView.tv_product_name = (TextView) convertView.findViewById(R.id.tv_product_name);
				itemView.iv_sale = (ImageView) convertView.findViewById(R.id.iv_sale);
				itemView.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
				itemView.tv_price_ori = (TextView) convertView.findViewById(R.id.tv_price_ori);
				itemView.tv_sale_progress = (TextView) convertView.findViewById(R.id.tv_sale_progress);
				itemView.pb_progress = (ProgressBar) convertView.findViewById(R.id.pb_progress);
				itemView.tv_buy = (TextView) convertView.findViewById(R.id.tv_buy);
				itemView.tv_sale_hint_num = (TextView) convertView.findViewById(R.id.tv_sale_hint_num);
				itemView.tv_discount = (TextView) convertView.findViewById(R.id.tv_discount);
				
				itemView.img_quan = (ImageView) convertView
						.findViewById(R.id.img_quan);
					
				convertView.setTag(itemView);
			} else {
				itemView = (ItemView) convertView.getTag();
			}
			if(mActivityType.contains("9")){
				itemView.tv_time_tip.setText("距离本场结束：");
			}
			final ItemData itemData = dataList.get(position);
			final JSONObject jo = itemData.goodJson;
			if (jo.has("IsEnableUseECoupon")) {
				if (jo.getInt("IsEnableUseECoupon") == 1) {
					itemView.img_quan.setVisibility(View.VISIBLE);
				} else {
					itemView.img_quan.setVisibility(View.GONE);
				}
			} else {
				itemView.img_quan.setVisibility(View.GONE);
			}
			
			// The listener is attached before initTitleData because setOnClickListener makes the
			// view clickable. initTitleData then sets clickable to match the sale state.
			itemView.tv_buy
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							onPreview(jo);
						}
					});
			initTitleData(position, itemView, itemData, jo);
			
			if(itemData.showTitle){
				showTitleView(position, itemView, itemData);
			}else{
				itemView.ll_title.setVisibility(View.GONE);
			}
			if(jo.has("Discount")){
				itemView.tv_discount.setText(jo.getString("Discount"));
			}else{
				itemView.tv_discount.setText("");
			}
			itemView.tv_product_name.setText(jo.getString("ProductName"));
			itemView.tv_price.setText(activity.getString(R.string.common_money_unit) + jo.getString("SellPrice"));
			itemView.tv_price_ori.setText(activity.getString(R.string.common_money_unit)+jo.getString("MarketPrice"));
			String sales = jo.getString("VirtualSell");
			itemView.tv_sale_hint_num.setText(sales); 
			String stock = jo.getString("Stock");
			
			// Sold percent is sales*100/(stock+sales) with integer division. For example, 30 sold
			// with 70 in stock gives 30, and 1 sold with 2 in stock gives 33. A Stock of "0" goes
			// straight to 100. A non-numeric value throws, and getView's catch skips the rest of
			// the bind, including the image.
			int progress = 0;
			
			if(stock.equalsIgnoreCase("0")){
				progress = 100;
			}else{
				progress = Integer.parseInt(sales)*100 / (Integer.parseInt(stock)+Integer.parseInt(sales));
			}
			// A sold-out row is made unclickable whatever initTitleData decided. Below 100 only
			// the label changes, so the clickable state set by initTitleData stays.
			if(progress==100){
				itemView.tv_buy.setClickable(false);
				if(mActivityType.contains("9")){
					itemView.tv_buy.setText(activity.getString(R.string.sale_flash_finish_button));
					itemView.tv_buy.setBackgroundResource(R.drawable.shape_btn_grey);
				}else{
					itemView.tv_buy.setBackgroundResource(R.drawable.shape_btn_gray);
				}
				
			}else{
				if(mActivityType.contains("9")){
					itemView.tv_buy.setText(activity.getString(R.string.sale_flash_buy_button));
				}else{
					itemView.tv_buy.setText(activity.getString(R.string.sale_flash_button));	
				}
				
			}

			itemView.tv_sale_progress.setText(progress+"%");
			itemView.pb_progress.setProgress(progress);
			DisplayImageOptions options = UILApplication.setOptions();
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(jo.getString("Image_300_300"), itemView.iv_sale, options);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return convertView;
	}
	/**
	 * Parses all three times with the same pattern and subtracts the server time to get
	 * millisecond gaps, so the state follows the server clock, not the device's. Example: server
	 * 10:00:00 and start 10:05:00 give 300000, so the row counts down to the start. After the
	 * start, a positive end gap counts down to the end instead. A parse failure goes up to
	 * getView's catch.
	 */
	private void initTitleData(int position, ItemView itemView,
			ItemData itemData, JSONObject jo) throws JSONException,
			ParseException {
		String startTime = itemData.startTime;
		String endTime = itemData.endTime;
		String serverTime = itemData.serverTime;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdfServer = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long startTimeMillionSeconds = sdf.parse(startTime).getTime();
		long endTimeMillionSeconds = sdf.parse(endTime).getTime();
		long serverTimeMillionSeconds = sdfServer.parse(serverTime).getTime();
		
		Log.i("", "startTimeMillionSeconds: "+startTimeMillionSeconds);
		Log.i("", "endTimeMillionSeconds: "+endTimeMillionSeconds);
		Log.i("", "serverTimeMillionSeconds: "+serverTimeMillionSeconds);
		
		Long remindSecondsLong = (endTimeMillionSeconds - serverTimeMillionSeconds);
		Long CountDownSeconds =(startTimeMillionSeconds - serverTimeMillionSeconds);
	
		Log.i("", "remindSecondsLong: "+remindSecondsLong);
		Log.i("", "CountDownSeconds: "+CountDownSeconds);
		itemView.tv_time.setTimeBuyFlag(true);
		itemView.tv_time.setActivity(activity);
		// These are whole-millisecond longs, so >0.0001 means at least 1 ms left and <0.0001 means
		// zero or less. A start equal to the server time therefore falls through to the end check.
		if(CountDownSeconds>0.0001){
			/**
			 * 秒杀没有开始
			 */
			itemView.tv_time.setVisibility(View.VISIBLE);
			itemView.tv_buy.setClickable(false);
			itemView.tv_time_tip.setText(activity.getString(R.string.sale_flash_start_distance));
			itemView.ll_sale_flash.setClickable(false);
			
			itemView.tv_time.setTimeBuyFlag(true);
			itemView.tv_time.setServerTime(0);
			itemView.tv_time.setEndTime(CountDownSeconds);
			if(mActivityType.contains("9")){
				itemView.tv_buy.setBackgroundResource(R.drawable.shape_btn_grey);
			}else{
				itemView.tv_buy.setBackgroundResource(R.drawable.shape_btn_gray);
			}
			
		}else if(remindSecondsLong<0.0001){
			/**
			 * 秒杀已经结束
			 */
			itemView.tv_time.setVisibility(View.GONE);
			itemView.tv_buy.setClickable(false);
			itemView.ll_sale_flash.setClickable(false);
			
			if(mActivityType.contains("9")){
				itemView.tv_time_tip.setText("距离本场结束：");
				itemView.tv_buy.setBackgroundResource(R.drawable.shape_btn_grey);
			}else{
				itemView.tv_buy.setBackgroundResource(R.drawable.shape_btn_gray);
				itemView.tv_time_tip.setText(activity.getString(R.string.sale_flash_stop));
			}
		}else{
			/**
			 * 秒杀正在进行中
			 */
			itemView.tv_time.setVisibility(View.VISIBLE);
			itemView.tv_buy.setClickable(true);
			Log.i("zhaohui", "itemView.tv_sale.setClickable(true)");
			itemView.ll_sale_flash.setClickable(true);
			
			itemView.tv_time.setTimeBuyFlag(true);
			itemView.tv_time.setServerTime(0);
			itemView.tv_time.setEndTime(remindSecondsLong);
			if(mActivityType.contains("9")){
				itemView.tv_buy.setBackgroundResource(R.drawable.shape_btn_orange_full);
			}else{
				itemView.tv_buy.setBackgroundResource(R.drawable.shape_btn_red);
			}
		}
	}
	/**
	 * Header colours cycle through eight resources by flat row position, not by activity index.
	 * For example, position 0 uses hot_view_color_1 and position 9 uses hot_view_color_2.
	 */
	private void showTitleView(int position,ItemView itemView,ItemData data){
		itemView.ll_title.setVisibility(View.VISIBLE);
		if(position%8==1){
			itemView.tv_title_color.setBackgroundColor(activity.getResources().getColor(R.color.hot_view_color_2));
		}else if(position%8==2){
			itemView.tv_title_color.setBackgroundColor(activity.getResources().getColor(R.color.hot_view_color_3));
		}else if(position%8==3){
			itemView.tv_title_color.setBackgroundColor(activity.getResources().getColor(R.color.hot_view_color_4));
		}else if(position%8==4){
			itemView.tv_title_color.setBackgroundColor(activity.getResources().getColor(R.color.hot_view_color_5));
		}else if(position%8==5){
			itemView.tv_title_color.setBackgroundColor(activity.getResources().getColor(R.color.hot_view_color_6));
		}else if(position%8==6){
			itemView.tv_title_color.setBackgroundColor(activity.getResources().getColor(R.color.hot_view_color_7));
		}else if(position%8==7){
			itemView.tv_title_color.setBackgroundColor(activity.getResources().getColor(R.color.hot_view_color_8));
		}else if(position%8==0){
			itemView.tv_title_color.setBackgroundColor(activity.getResources().getColor(R.color.hot_view_color_1));
		}
		itemView.tv_title.setText(data.title);
	}
	
	
	/**
	 * Passes the product Id and its ActivityId plus fixed extras. If a key is missing, the error
	 * is logged and no activity is started.
	 */
	private void onPreview(JSONObject jo) {
		
		try {
			Intent intent = new Intent(activity, GoodsDetailActivity.class);
			
			intent.putExtra("id", jo.getString("Id"));
			intent.putExtra("isFromTimeBuy", true);
			intent.putExtra("activityId", jo.getInt("ActivityId"));
			intent.putExtra("orderStyleid", 4);
			intent.putExtra("ACTIVITY_TYPE", "4");
			intent.putExtra("sharetype", "productarctive");
			activity.startActivity(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		
	}
	/**
	 * One row: the product JSON plus its activity's times. title is set only on the row where
	 * showTitle is true.
	 */
	private class ItemData{
		boolean showTitle;
		String title;
		String startTime;
		String endTime;
		String serverTime;
		JSONObject goodJson;
	}
	private class ItemView {
		LinearLayout ll_sale_flash,ll_title;
		TextView tv_title,tv_title_color;
		
		TextView tv_time_tip,tv_product_name, tv_price,
		tv_price_ori, tv_sale_progress, tv_buy,tv_discount,tv_sale_hint_num;
		TimeView tv_time;
		ImageView iv_sale;
		ProgressBar pb_progress;
		ImageView img_quan;
	}
}
