/*
 * Shows profit per month from a JSON string passed in the launching Intent under "sales_json".
 * onCreate sets up the title bar and views, then initValue parses the extra and calls
 * reflashProfit. reflashProfit reads the "monthSummary" array, keeps at most the twelve
 * highest-sorting months and fills twelve fixed row layouts with amount, month, a marker image and
 * coin icons. SALES_LIST holds one JSON string per filled row in row order, and the row click
 * handler reads it by the row's tag to open ProfitDetailActivity for that month. onPause and
 * onResume report to StatService.
 */
package com.talbevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.MUtil;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.VpAux;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @file ProfitActivity.java
 * 收益页面 按月展示每月的收益
 */
public class ProfitActivity extends FragmentActivity {

	/**
	 * Views for the row being filled; reflashProfit overwrites them for each row, so they only
	 * point at the last row after it finishes.
	 */
	private LinearLayout ll_temp, ll_detail;
	/**
	 * Layout ids for the twelve rows, their twelve marker images and the ten coin icons inside a
	 * row; reflashProfit indexes these lists by row and coin position.
	 */
	private ArrayList<Integer> ll_index, money_index, red_index;
	private TextView tv_top_title, tv_profit, tv_shop_date, tv_date;
	private ImageView img_back,img_profit,img_red;
	private JSONObject SALES_JSON = null;
	/**
	 * JSON text of each shown month, where index i matches the tag set on row i.
	 */
	private ArrayList<String> SALES_LIST = null;
	private ScrollView scroll;
	/**
	 * Profit per coin step; for example 23500 / 1000 gives 23, which falls in the silver band.
	 */
	private float SALE_AVG = 1000;
	private SharedPreferencesHelper helper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profit);
		WebtrendsConfigurator.ConfigureDC(this);
		helper = SharedPreferencesHelper.getInstance(this);
		initTopBar();
		initView();
		initValue();
	}

	/*
	 * 初始化头部栏
	 */
	private void initTopBar() {
		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText(R.string.ProfitActivity_title);
		tv_top_title.setVisibility(View.VISIBLE);
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(clickListener);
		ll_back.setVisibility(View.VISIBLE);
	}

	/*
	 * 初始化视图
	 */
	private void initView() {
		tv_shop_date = (TextView) findViewById(R.id.tv_shop_date);
		scroll = (ScrollView) findViewById(R.id.sol_background);
	}

	/*
	 * 初始化数值
	 */
	private void initValue() {
		
		ll_index = new ArrayList<Integer>();
		ll_index.add(R.id.ll_detail_1);
		ll_index.add(R.id.ll_detail_2);
		ll_index.add(R.id.ll_detail_3);
		ll_index.add(R.id.ll_detail_4);
		ll_index.add(R.id.ll_detail_5);
		ll_index.add(R.id.ll_detail_6);
		ll_index.add(R.id.ll_detail_7);
		ll_index.add(R.id.ll_detail_8);
		ll_index.add(R.id.ll_detail_9);
		ll_index.add(R.id.ll_detail_10);
		ll_index.add(R.id.ll_detail_11);
		ll_index.add(R.id.ll_detail_12);
		
		red_index = new ArrayList<Integer>();
		red_index.add(R.id.img_red_1);
		red_index.add(R.id.img_red_2);
		red_index.add(R.id.img_red_3);
		red_index.add(R.id.img_red_4);
		red_index.add(R.id.img_red_5);
		red_index.add(R.id.img_red_6);
		red_index.add(R.id.img_red_7);
		red_index.add(R.id.img_red_8);
		red_index.add(R.id.img_red_9);
		red_index.add(R.id.img_red_10);
		red_index.add(R.id.img_red_11);
		red_index.add(R.id.img_red_12);
		
		money_index = new ArrayList<Integer>();
		money_index.add(R.id.img_profit_1);
		money_index.add(R.id.img_profit_2);
		money_index.add(R.id.img_profit_3);
		money_index.add(R.id.img_profit_4);
		money_index.add(R.id.img_profit_5);
		money_index.add(R.id.img_profit_6);
		money_index.add(R.id.img_profit_7);
		money_index.add(R.id.img_profit_8);
		money_index.add(R.id.img_profit_9);
		money_index.add(R.id.img_profit_10);

		// 获取传入的数据
		try {
			
			// Any failure, including a missing extra or malformed JSON, leaves SALES_JSON null, so
			// no rows are filled.
			SALES_JSON = new JSONObject(getIntent().getStringExtra("sales_json"));
			
		} catch (Exception e1) {
			
			SALES_JSON = null;
		}
		// 刷新显示数据
		if(SALES_JSON != null){
			
			reflashProfit();
		}
		
		// Runs 300 ms later, after onCreate has returned, and scrolls to the bottom, where the
		// newest kept month sits.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				scroll.fullScroll(ScrollView.FOCUS_DOWN);
			}
		}, 300);

	}
	
	/*
	 * 点击事件
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			try{
				
				switch (v.getId()) {
				
					case R.id.ll_back: 
						
						onBackPressed();
						break;
						
					case R.id.ll_detail:
						
						// The tag is the row index set in reflashProfit, so it selects the
						// matching entry in SALES_LIST.
						Integer i = (Integer)v.getTag();
						JSONObject j = new JSONObject(SALES_LIST.get(i));
						inserCodeOnClick(getString(R.string.ProfitActivity_title),"按月查看_month"+j.getString("month"));
						Intent intent = new Intent(ProfitActivity.this, ProfitDetailActivity.class);
						intent.putExtra("month", j.getString("month"));
						startActivity(intent);
						break;
				}
			
			}catch (Exception e){
				
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * 数据插入
	 */
	private void inserCodeOnClick(String title,String decrip) {
		//客户信息
		InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		//页面点击
		InsertCodeUtil.insertCodePageOnClick(title,decrip);
		
	}
	
	/*
	 * 刷新视图显示数据
	 */
	private void reflashProfit() {
		
		try {
			
			// 解析每月收益
			JSONArray ja = new JSONArray(SALES_JSON.getString("monthSummary"));
			// An empty summary hides the whole scroll area and shows a no-rebate message instead.
			if (ja.length() == 0) {
				
				Toast.makeText(this, getString(R.string.common_no_rebate), Toast.LENGTH_SHORT).show();
				scroll.setVisibility(View.GONE);
				
			} else{
				
				ArrayList<String> listkey = new ArrayList<String>();
				SALES_LIST = new ArrayList<String>();
				// Maps month text to its entry's JSON. A repeated month overwrites the earlier
				// entry but still gets its own row, so both rows show the last entry.
				HashMap<String, String> hmProfit = new HashMap<String, String>();
				ArrayList<String> monthList = new ArrayList<String>();
				MUtil.getStringMonth();
				for (int i = 0; i < ja.length(); i++) {
					
					JSONObject j = ja.getJSONObject(i);
					String month = j.getString("month");
					listkey.add(month);
					hmProfit.put(month, j.toString());
				}
				
				// Months sort as plain strings, so "oldest first" holds only if the month text
				// orders that way.
				Collections.sort(listkey);
				// 只保留最近的月份，数量与可用的行数一致
				while (listkey.size() > ll_index.size()) {
					listkey.remove(0);
				}
				// Row i always takes the i-th kept month, so SALES_LIST, the row tags and the
				// layout ids stay aligned.
				for (int i = 0; i <= listkey.size() - 1; i++) {
					
					String key = listkey.get(i);
					if (key != null) {
						
						SALES_LIST.add(hmProfit.get(key));
						JSONObject j = new JSONObject(hmProfit.get(key));
						
						// There are only 12 slots, so only the newest 12 months are kept above.
						ll_temp = (LinearLayout) findViewById(ll_index.get(i));
						ll_detail = (LinearLayout) ll_temp.findViewById(R.id.ll_detail);
						tv_profit = (TextView) ll_detail.findViewById(R.id.tv_profit);
						tv_profit.setText(getString(R.string.menu_sliding_unit)+" "+j.getString("monthProfit"));
						tv_date = (TextView) ll_detail.findViewById(R.id.tv_date);
						tv_date.setText(j.getString("month"));
						ll_detail.setVisibility(View.VISIBLE);
						ll_detail.setTag(i);
						ll_detail.setOnClickListener(clickListener);
						
						img_red = (ImageView) findViewById(red_index.get(i));
						// Only the last row, the newest month, gets the top marker drawable; the
						// others keep the layout's own background.
						if (i == listkey.size()-1){
							img_red.setBackgroundResource(R.drawable.ic_profit_red_top);;
						}
						img_red.setVisibility(View.VISIBLE);
						
						// The header date shows the first row's month, which is the oldest kept
						// month.
						if (i == 0) {
							
							tv_shop_date.setText(j.getString("month"));
						}
						
						//按收益动态展示铜币、银币、金币
						float amount = new Float(j.getString("monthProfit"));
						// The integer division drops fractions. For example, 500 gives 0, which is
						// then raised to 1 so at least one coin shows.
						int avg = (int) (amount/SALE_AVG);
						
						if (avg == 0){
							avg = avg+1;
						}
						// Each band divides down to 1–9 coins: 5000 gives 5 copper, 23500 gives
						// 23/10 = 2 silver and 450000 gives 450/100 = 4 gold. Anything from 1000
						// steps up shows the full 10 gold. No band uses more than the ten ids in
						// money_index.
						if (avg <= 9){//1-9 铜币
							
							for (int k = 0; k < avg; k++) {
								
								img_profit = (ImageView) ll_detail.findViewById(money_index.get(k));
								img_profit.setVisibility(View.VISIBLE);
								img_profit.setBackgroundResource(R.drawable.ic_profit_copper);
							}
							
						} else if (avg <= 99){//10-99
							
							avg = avg/10;
							for (int k = 0; k < avg; k++) {
								
								img_profit = (ImageView) ll_detail.findViewById(money_index.get(k));
								img_profit.setVisibility(View.VISIBLE);
								img_profit.setBackgroundResource(R.drawable.ic_profit_silver);
							}
							
						} else if (avg <= 999){//100-999
							
							avg = avg/100;
							for (int k = 0; k < avg; k++) {
								img_profit = (ImageView) ll_detail.findViewById(money_index.get(k));
								img_profit.setVisibility(View.VISIBLE);
								img_profit.setBackgroundResource(R.drawable.ic_profit_gold);
							}
						} else {
							
							// Caps the count at 10, the number of coin ids, so money_index.get(k)
							// stays in range.
							avg = 10 ;
							for (int k = 0; k < avg; k++) {
								
								img_profit = (ImageView) ll_detail.findViewById(money_index.get(k));
								img_profit.setVisibility(View.VISIBLE);
								img_profit.setBackgroundResource(R.drawable.ic_profit_gold);
							}
						}
					}
				}
			}
			
		} catch (Exception e) {
			
			// A failure part way through leaves the rows filled so far on screen and shows the
			// data-failure message.
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.common_network_data_fail), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		
		// Releases the view resources before the superclass tears the activity down.
		destoryImageBackGround();
		super.onDestroy();
	}

	/*
	 * 释放view内存资源
	 */
	private void destoryImageBackGround() {
		
		VpAux.destroyView(this);
	}
	
	@Override
	protected void onPause() {
		
		// Reports the pause to Baidu Mobile Stats, paired with the onResume call below.
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		
		StatService.onResume(this);
		super.onResume();
	}
	
	
}
