/*
 * Shows a detail screen for one sales metric: daily orders, sales amount or page visits, chosen by
 * the int extra "type" (20, 22 or 21). After a delayed post, the JSON extra "data" is parsed and
 * its "Data" object goes to dailyData. dailyData fills the parallel listkey/listvalue lists for
 * the ListView and builds a seven-day bar chart ending today. addDrawValue looks up each chart day
 * in the JSON and tracks the largest value, so drawView can scale bar heights against it.
 * initTitleBar must run before initView, because the title it stores is reused by initView and
 * drawView.
 */
package com.talbevik.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.util.FontManager;
import com.talbevik.util.MUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 营销业绩(浏览量、订单数、销售额)详情
 * 显示柱状图
 */
public class SaleDetailActivity extends FragmentActivity implements View.OnClickListener {

	private ListView listview;
	LinearLayout Top;

	/**
	 * Holds the whole parsed payload; only its "Data" object is read.
	 */
	private JSONObject json = null;
	private String title = null;
	LinearLayout item_view = null;

	TextView text_view = null;

	/**
	 * Parallel lists: index i of each describes the same list row, and ListAdapter reads them by
	 * position.
	 */
	private List<String> listkey = new ArrayList<String>();
	private List<String> listvalue = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sale_detail);
		initTitleBar();
		initView();
		// drawView scales bars by getHeight(), which is 0 before layout, so initValue is posted
		// with a delay instead of being called here.
		Handler handler = new Handler();
		handler.postDelayed(r, 199);
	}

	private void initTitleBar() {
		Top = (LinearLayout) findViewById(R.id.title_layout);

		// Kept in a field because the chart title and info tag show the same text.
		title = getIntent().getStringExtra("title");
		TextView tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
		tvTopTitle.setText(title);
		FontManager.setFont(tvTopTitle, this, "fonts/zhunyuan.ttf");
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		ll_back.setVisibility(View.VISIBLE);
	}

	private void initView() {
		item_view = (LinearLayout) this.findViewById(R.id.ll_my_sales_view);
		listview = (ListView) findViewById(R.id.listview);
		text_view = (TextView) findViewById(R.id.tv_sale_info_tag);
		text_view.setText(title);
		FontManager.setFont(text_view, this, "fonts/zhunyuan.ttf");
		FontManager.setFont((TextView) findViewById(R.id.tv_sale_time), this, "fonts/zhunyuan.ttf");
	}

	private void initValue() {
		try {
			// Any failure here, such as unparsable JSON or no "Data" key, skips setting the
			// adapter, leaving the list empty, and shows the network-data toast.
			json = new JSONObject(getIntent().getStringExtra("data"));
			int type = getIntent().getIntExtra("type", 0);
			JSONObject jsonObject = json.getJSONObject("Data");
			dailyData(jsonObject, type);
			listview.setAdapter(new ListAdapter(this));
		} catch (Exception e) {
			Toast.makeText(SaleDetailActivity.this, SaleDetailActivity.this.getString(R.string.common_network_data_fail), Toast.LENGTH_SHORT).show();
		}
	}

	private Runnable r = new Runnable() {

		@Override
		public void run() {
			initValue();
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_back:
				onBackPressed();
				break;
		}
	}

	private void dailyData(JSONObject jsonObject, int type) {
		try {
			// A type other than 20, 21 or 22 adds no rows, and addDrawValue then yields seven zero
			// bars.
			switch (type) {
				case 20://订单数
				case 22://销售额
					JSONArray orderjsonarray = jsonObject.getJSONArray("orderList");
					for (int i = 0; i < orderjsonarray.length(); i++) {
						JSONObject itemjson = orderjsonarray.getJSONObject(i);
						String orderdate = itemjson.getString("day");
						listkey.add(orderdate);
						String addvalue = "";
						if (type == 20) {
							addvalue = String.valueOf(itemjson.getInt("orders")); //订单数
						} else if (type == 22) {
							addvalue = String.valueOf(itemjson.getDouble("amount")); //销售额
						}
						listvalue.add(addvalue);
					}
					break;
				case 21://浏览量
					JSONArray jsonarray = jsonObject.getJSONArray("dayvisits");
					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject itemjson = jsonarray.getJSONObject(i);
						String clickdate = itemjson.getString("clickdate");
						listkey.add(clickdate);
						String clicks = String.valueOf(itemjson.getInt("clicks"));
						listvalue.add(clicks);
					}
					break;
			}

		} catch (Exception e) {
			// Failures in the list phase are only logged; rows added before the failure stay, and
			// the chart phase still runs.
			e.printStackTrace();
		}

		try {
			ArrayList<String> drawkey = new ArrayList<String>();
			ArrayList<String> drawvalue = new ArrayList<String>();
			//填充空数据
			Date t = new Date(); //当前时秒
			// Starts at 0; if no day in the window has data, each bar computes Height*0/0 = NaN,
			// and (int) NaN is 0, so all bars are flat.
			Double max = 0.00; //填充最大值

			// i = 6 is six days ago and i = 0 is today, so bars run oldest to newest; 86,400,000
			// ms times 6 is 518,400,000, which fits in an int.
			for (int i = 6; i >= 0; i--) {
				String temp = MUtil.getStringDate(new Date(t.getTime() - (24 * 3600 * 1000) * i).getTime());
				// Reparsing the day string gives the Date that addDrawValue compares with equals()
				// against entry dates parsed the same way.
				Date tempdate = MUtil.strDate2ObjDate("yyyy-MM-dd", temp);
				drawkey.add(temp);
				max = addDrawValue(drawvalue, jsonObject, type, tempdate, max);
			}
			drawView(item_view, drawkey, drawvalue, max);
		} catch (Exception e) {
			// Lookup failures fall back to dailyNull's seven zero bars plus a data-error toast.
			e.printStackTrace();
			this.dailyNull();
			Toast.makeText(SaleDetailActivity.this, SaleDetailActivity.this.getString(R.string.SaleActivity_data_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * json中查找日期，把当天的值加入drawvalue，返回最大值
	 */
	private Double addDrawValue(ArrayList<String> drawvalue, JSONObject jsonObject, int type, Date date, Double max) throws JSONException {
		// Each call rescans the whole array for one day, so a seven-day chart reads the list seven
		// times; the first entry whose date matches wins and later duplicates are ignored.
		boolean iscontain = false;
		String containvalue = "";

		switch (type) {
			case 20: //订单数
			case 22://销售额
				JSONArray orderjsonarray = jsonObject.getJSONArray("orderList");
				for (int i = 0; i < orderjsonarray.length(); i++) {
					JSONObject itemjson = orderjsonarray.getJSONObject(i);
					String orderdate = itemjson.getString("day");
					Date objorderdate = MUtil.strDate2ObjDate("yyyy-MM-dd", orderdate);
					if (date.equals(objorderdate)) {
						iscontain = true;
						if (type == 20) {
							containvalue = String.valueOf(itemjson.getInt("orders")); //订单数
							break;
						} else if (type == 22) {
							// Amounts are kept in Double.toString form, e.g. 12.5 becomes "12.5",
							// and that text is shown on the bar.
							containvalue = String.valueOf(itemjson.getDouble("amount")); //销售额
							break;
						}
					}
				}
				break;
			case 21: //浏览量
				JSONArray jsonarray = jsonObject.getJSONArray("dayvisits");
				for (int i = 0; i < jsonarray.length(); i++) {
					JSONObject itemjson = jsonarray.getJSONObject(i);
					String clickdate = itemjson.getString("clickdate");
					// Visit dates use the slash pattern while order dates use dashes, so
					// "clickdate" text must use slashes to match.
					Date clickd = MUtil.strDate2ObjDate("yyyy/MM/dd", clickdate);
					if (date.equals(clickd)) {
						iscontain = true;
						containvalue = String.valueOf(itemjson.getInt("clicks"));
						break;
					}
				}
				break;
		}
		// A match appends its value and may raise max; no match appends "0" and leaves max alone.
		// E.g. days valued 3, none, 7 give values "3","0","7" and max 7.
		if (iscontain) {
			drawvalue.add(containvalue);
			if (max < Double.parseDouble(containvalue)) {
				max = Double.parseDouble(containvalue); //计算最大
			}
		} else {
			drawvalue.add("0");
		}
		return max;

	}

	/**
	 * 填充空数据
	 */
	private void dailyNull() {
		ArrayList<String> drawkey = new ArrayList<String>();
		ArrayList<String> drawvalue = new ArrayList<String>();
		Date t = new Date(); //当前时秒
		// Starts at 1 so that drawView computes 0/1 = 0 heights instead of NaN.
		Double max = 1d; //填充最大值

		for (int i = 6; i >= 0; i--) {
			Date yesterday = new Date(t.getTime() - (24 * 3600 * 1000) * i);
			String temp = MUtil.getStringDate(yesterday.getTime());
			drawkey.add(temp);
			drawvalue.add("0");
		}
		drawView(item_view, drawkey, drawvalue, max);
	}

	/**
	 * Fills seven fixed bar slots from key/value: each gets its value text, the date without its
	 * first five characters, and a height proportional to value/max. Bars below max are recoloured
	 * grey. Both callers pass exactly seven entries.
	 */
	private void drawView(LinearLayout v, ArrayList<String> key, ArrayList<String> value, Double max) {
		try {
			// This local, and text_view below, shadow the fields of the same names.
			LinearLayout item_view = (LinearLayout) v.findViewById(R.id.ll_my_sales_item);
			item_view.setVisibility(View.VISIBLE);

			TextView t = (TextView) item_view.findViewById(R.id.ll_my_sales_title);
			FontManager.setFont(t, this, "fonts/zhunyuan.ttf");
			t.setText(title);
			int Height = 0;
			String drawvalue = null;
			int size = value.size();

			TextView text_view = (TextView) item_view.findViewById(R.id.ll_my_sales_text1);
			TextView date_view = (TextView) item_view.findViewById(R.id.ll_my_sales_date1);
			TextView image_view = (TextView) item_view.findViewById(R.id.ll_my_sales_image1);
			// Measured height of this bar view; it is 0 if the view has not been laid out yet.
			Height = image_view.getHeight();
			// The size check only covers an empty list; key has no such check, so too few keys
			// throw and are caught below.
			drawvalue = size != 0 ? value.get(0) : "0";
			text_view.setText(drawvalue);
			// For a key like "2020-03-07" in the yyyy-MM-dd form, substring(5) leaves "03-07".
			date_view.setText(key.get(0).substring(5));

			// Any bar whose value equals max keeps the layout's own background, so ties with the
			// top value all keep it.
			if (Double.parseDouble(drawvalue) != max) {
				image_view.setBackgroundResource(R.color.default_text_description);
			}
			// E.g. Height 200, value 3, max 6 gives 100 pixels; fractions are truncated.
			int h = (int) (Height * Double.parseDouble(drawvalue) / max);
			ViewGroup.LayoutParams p = image_view.getLayoutParams();
			p.height = h;
			image_view.setLayoutParams(p);
			image_view.setVisibility(View.VISIBLE);

			// The same steps repeat for bars 2 to 7, with bar n reading value and key index n-1.
			TextView text_view1 = (TextView) item_view.findViewById(R.id.ll_my_sales_text2);
			TextView date_view1 = (TextView) item_view.findViewById(R.id.ll_my_sales_date2);
			TextView image_view1 = (TextView) item_view.findViewById(R.id.ll_my_sales_image2);
			Height = image_view1.getHeight();
			drawvalue = size != 0 ? value.get(1) : "0";
			text_view1.setText(drawvalue);
			date_view1.setText(key.get(1).substring(5));

			if (Double.parseDouble(drawvalue) != max) {
				image_view1.setBackgroundResource(R.color.default_text_description);
			}
			h = (int) (Height * Double.parseDouble(drawvalue) / max);
			p = image_view1.getLayoutParams();
			p.height = h;
			image_view1.setLayoutParams(p);
			image_view1.setVisibility(View.VISIBLE);

			TextView text_view2 = (TextView) item_view.findViewById(R.id.ll_my_sales_text3);
			TextView date_view2 = (TextView) item_view.findViewById(R.id.ll_my_sales_date3);
			TextView image_view2 = (TextView) item_view.findViewById(R.id.ll_my_sales_image3);
			Height = image_view2.getHeight();
			drawvalue = size != 0 ? value.get(2) : "0";
			text_view2.setText(drawvalue);
			date_view2.setText(key.get(2).substring(5));

			if (Double.parseDouble(drawvalue) != max) {
				image_view2.setBackgroundResource(R.color.default_text_description);
			}
			h = (int) (Height * Double.parseDouble(drawvalue) / max);
			p = image_view2.getLayoutParams();
			p.height = h;
			image_view2.setLayoutParams(p);
			image_view2.setVisibility(View.VISIBLE);

			TextView text_view3 = (TextView) item_view.findViewById(R.id.ll_my_sales_text4);
			TextView date_view3 = (TextView) item_view.findViewById(R.id.ll_my_sales_date4);
			TextView image_view3 = (TextView) item_view.findViewById(R.id.ll_my_sales_image4);
			Height = image_view3.getHeight();
			drawvalue = size != 0 ? value.get(3) : "0";
			text_view3.setText(drawvalue);
			date_view3.setText(key.get(3).substring(5));

			if (Double.parseDouble(drawvalue) != max) {
				image_view3.setBackgroundResource(R.color.default_text_description);
			}
			h = (int) (Height * Double.parseDouble(drawvalue) / max);
			p = image_view3.getLayoutParams();
			p.height = h;
			image_view3.setLayoutParams(p);
			image_view3.setVisibility(View.VISIBLE);

			TextView text_view4 = (TextView) item_view.findViewById(R.id.ll_my_sales_text5);
			TextView date_view4 = (TextView) item_view.findViewById(R.id.ll_my_sales_date5);
			TextView image_view4 = (TextView) item_view.findViewById(R.id.ll_my_sales_image5);
			Height = image_view4.getHeight();
			drawvalue = size != 0 ? value.get(4) : "0";
			text_view4.setText(drawvalue);
			date_view4.setText(key.get(4).substring(5));

			if (Double.parseDouble(drawvalue) != max) {
				image_view4.setBackgroundResource(R.color.default_text_description);
			}
			h = (int) (Height * Double.parseDouble(drawvalue) / max);
			p = image_view4.getLayoutParams();
			p.height = h;
			image_view4.setLayoutParams(p);
			image_view4.setVisibility(View.VISIBLE);

			TextView text_view5 = (TextView) item_view.findViewById(R.id.ll_my_sales_text6);
			TextView date_view5 = (TextView) item_view.findViewById(R.id.ll_my_sales_date6);
			TextView image_view5 = (TextView) item_view.findViewById(R.id.ll_my_sales_image6);
			Height = image_view5.getHeight();

			image_view5.setVisibility(View.VISIBLE);
			drawvalue = size != 0 ? value.get(5) : "0";
			text_view5.setText(drawvalue);
			date_view5.setText(key.get(5).substring(5));

			if (Double.parseDouble(drawvalue) != max) {
				image_view5.setBackgroundResource(R.color.default_text_description);
			}
			h = (int) (Height * Double.parseDouble(drawvalue) / max);
			p = image_view5.getLayoutParams();
			p.height = h;
			image_view5.setLayoutParams(p);
			image_view5.setVisibility(View.VISIBLE);

			// Last slot, index 6, which is today.
			TextView text_view6 = (TextView) item_view.findViewById(R.id.ll_my_sales_text7);
			TextView date_view6 = (TextView) item_view.findViewById(R.id.ll_my_sales_date7);
			TextView image_view6 = (TextView) item_view.findViewById(R.id.ll_my_sales_image7);
			Height = image_view6.getHeight();
			drawvalue = size != 0 ? value.get(6) : "0";
			text_view6.setText(drawvalue);
			date_view6.setText(key.get(6).substring(5));

			if (Double.parseDouble(drawvalue) != max) {
				image_view6.setBackgroundResource(R.color.default_text_description);
			}
			h = (int) (Height * Double.parseDouble(drawvalue) / max);
			p = image_view6.getLayoutParams();
			p.height = h;
			image_view6.setLayoutParams(p);
			image_view6.setVisibility(View.VISIBLE);

		} catch (Exception e) {
			// A failure stops at the current bar; bars already set keep their changes.
			e.printStackTrace();
		}
	}

	/**
	 * Shows one row per date with its value, read from the activity's listkey/listvalue.
	 */
	public class ListAdapter extends BaseAdapter {
		LayoutInflater layoutInflater;

		public ListAdapter(Context context) {
			this.layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Count comes from listkey alone, so listvalue must be at least as long for getView to
			// work.
			return listkey.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are addressed only by position, so item and id are not used.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemView itemView;
			// A new row is inflated and its fonts set only once; recycled rows reuse the holder
			// stored in the tag.
			if (convertView == null) {
				itemView = new ItemView();
				convertView = layoutInflater.inflate(R.layout.item_sales, null);
				itemView.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				itemView.tv_sales = (TextView) convertView.findViewById(R.id.tv_sales);
				FontManager.setFont(itemView.tv_time, SaleDetailActivity.this, "fonts/xiyuan.ttf");
				FontManager.setFont(itemView.tv_sales, SaleDetailActivity.this, "fonts/xiyuan.ttf");
				convertView.setTag(itemView);
			} else {
				itemView = (ItemView) convertView.getTag();
			}
			// A leading space pads both texts.
			itemView.tv_time.setText(" " + listkey.get(position));
			itemView.tv_sales.setText(" " + listvalue.get(position));
			return convertView;
		}

		class ItemView {
			TextView tv_time; //时间
			TextView tv_sales; //销售信息
		}
	}

	@Override
	protected void onDestroy() {
		// Clears backgrounds of known title-bar children before removal; ids absent from this
		// layout return null, which destroyView skips.
		destroyView(Top.findViewById(R.id.img_top_back_back));
		destroyView(Top.findViewById(R.id.img_top_back_logo));
		destroyView(Top.findViewById(R.id.img_top_menu_logo));
		destroyView(Top.findViewById(R.id.et_search_text));
		destroyView(Top.findViewById(R.id.img_top_share));
		destroyView(Top.findViewById(R.id.img_top_add));
		destroyView(Top.findViewById(R.id.img_top_preview));
		destroyView(Top.findViewById(R.id.img_top_find));
		Top.removeAllViews();
		Top.removeAllViewsInLayout();

		getResources().flushLayoutCache();
		super.onDestroy();
	}

	private void destroyView(View v) {
		if (v != null) {
			try {
				Drawable d = v.getBackground();
				if (d != null) {
					// Detaching the callback stops the drawable from keeping a reference to the
					// view.
					d.setCallback(null);
					v.destroyDrawingCache();
					v.setBackgroundDrawable(null);
					v.setBackgroundResource(0);
					// System.gc only requests a collection; it is not guaranteed to run.
					System.gc();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		// Reports the page pause to the Baidu mobile statistics service; it pairs with the
		// onResume call below.
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		StatService.onResume(this);
		super.onResume();
	}

}
