/*
 * Shows a seller's shop dashboard: a header with store name and logo read from the "myshop"
 * preference JSON, two rebate amounts fetched by a GetRebate background task, and tappable entries
 * that each open another activity. onCreate binds views, applies fonts, then initValue parses the
 * cached "sales_json", works out the current month, records a loading event and starts the task.
 * The task reports back through handler, whose success path fills the two rebate labels. Every
 * click handled in onClick first records an analytics event through InsertCodeUtil, and the static
 * isNeedRefreshMyShop flag lets other code ask onResume to rebuild the header once.
 */
package com.talbevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.task.GetRebate;
import com.talbevik.util.FontManager;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.Log;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.UILApplication;
import com.talbevik.widget.CircleImageViewNew;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageShopActivity extends BaseActivity {

	private SharedPreferencesHelper helper;

	private TextView tv_top_title;
	private TextView tv_total_rebate;
	private TextView tv_rebate_month;
	private TextView tv_coupon;
	private TextView tv_shop_name; // 店铺名称

	private TextView tv_not_paid;// 待付款
	private TextView tv_order_ship;// 待收货
	private TextView tv_order_paid;// 待发货
	private TextView tv_order_return;// 退款
	private TextView tv_order_close;// 已完成

	private LinearLayout ll_back;
	private RelativeLayout rl_my_all_order;
	private RelativeLayout rl_sales;
	private RelativeLayout rl_customer;
	private RelativeLayout rl_card;

	private RelativeLayout manage_shop_header;

	private com.talbevik.widget.CircleImageViewNew iv_header;

	/**
	 * Non-null only while a request is in flight; runGetRebateTask checks it and the handler
	 * clears it, so at most one request runs at a time.
	 */
	private GetRebate getRebateTask = null;
	/**
	 * Set in initValue; stays null if parsing "sales_json" fails, and is then passed on as a null
	 * extra.
	 */
	private String month; // 本月，传给返利明细界面
	/**
	 * Stays null when the cached "sales_json" does not parse, which makes the total-rebate click
	 * do nothing.
	 */
	private JSONObject PROFIT_JSON; // 总收益用的的

	/**
	 * Static, so it outlives this instance; onResume resets it to false before reloading the
	 * header.
	 */
	public static boolean isNeedRefreshMyShop = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_shop);
		mContext = this;
		WebtrendsConfigurator.ConfigureDC(mContext);
		helper = SharedPreferencesHelper.getInstance(mContext);
		// initView must run before changeFonts, because changeFonts reads tv_top_title and the
		// content view it walks must already be set.
		initView();
		changeFonts();
		initValue();
	}

	private void initValue() {

		try {
			// A JSONException here jumps to the catch, so month is never set and the rebate
			// request is never started.
			PROFIT_JSON = new JSONObject(helper.getStringValue("sales_json"));
			// The pattern yields a four-digit year, a dash and a two-digit month, the form handed
			// to ProfitDetailActivity.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
			Date curDate = new Date(System.currentTimeMillis()); // 获取当前时间
			month = formatter.format(curDate);// 本月
			insertCodeLoading(getString(R.string.fragment_myinfo_my_shop) + "加载");
			runGetRebateTask();// 获取佣金
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
	}

	/**
	 * 改变字体式样
	 */
	private void changeFonts() {
		// The whole content tree gets one font first and the title is then overridden; reversing
		// the two calls would let the first overwrite the title font.
		FontManager.changeFonts((ViewGroup) findViewById(android.R.id.content),
				this, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_top_title, this, "fonts/zhunyuan.ttf");
	}

	private void initView() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setVisibility(View.VISIBLE);
		ll_back.setOnClickListener(this);
		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText(R.string.fragment_myinfo_my_shop);

		// 我的店铺
		manage_shop_header = (RelativeLayout) findViewById(R.id.manage_shop_header);
		manage_shop_header.setOnClickListener(this);
		// Also called from onResume, so it must tolerate being run again on already bound views.
		initShopHeader();

		// 总佣金
		tv_total_rebate = (TextView) findViewById(R.id.tv_total_rebate);
		tv_total_rebate.setOnClickListener(this);
		// 本月佣金
		tv_rebate_month = (TextView) findViewById(R.id.tv_rebate_month);
		tv_rebate_month.setOnClickListener(this);
		// 优惠券
		tv_coupon = (TextView) findViewById(R.id.tv_coupon);
		// 待付款
		tv_not_paid = (TextView) findViewById(R.id.tv_not_paid);
		tv_not_paid.setOnClickListener(this);
		// 待发货
		tv_order_paid = (TextView) findViewById(R.id.tv_order_paid);
		tv_order_paid.setOnClickListener(this);
		// 待收货
		tv_order_ship = (TextView) findViewById(R.id.tv_order_ship);
		tv_order_ship.setOnClickListener(this);
		// 已完成
		tv_order_close = (TextView) findViewById(R.id.tv_order_close);
		tv_order_close.setOnClickListener(this);
		// 退款
		tv_order_return = (TextView) findViewById(R.id.tv_order_return);
		tv_order_return.setOnClickListener(this);
		// 我的所有订单
		rl_my_all_order = (RelativeLayout) findViewById(R.id.rl_my_all_order);
		rl_my_all_order.setOnClickListener(this);

		// 销售统计
		rl_sales = (RelativeLayout) findViewById(R.id.rl_sales);
		rl_sales.setOnClickListener(this);

		// 客户管理
		rl_customer = (RelativeLayout) findViewById(R.id.rl_customer);
		rl_customer.setOnClickListener(this);

		// 绑定银行卡
		rl_card = (RelativeLayout) findViewById(R.id.rl_card);
		rl_card.setOnClickListener(this);

	}

	private void initShopHeader() {

		try {

			iv_header = (CircleImageViewNew) findViewById(R.id.iv_header);
			tv_shop_name = (TextView) findViewById(R.id.tv_shop_name);

			String shopString = SharedPreferencesHelper.getInstance(mContext)
					.getStringValue("myshop");
			// getString throws if "storeName" or "storeLogo" is missing, which skips the remaining
			// header steps through the catch.
			JSONObject shopJson = new JSONObject(shopString);

			tv_shop_name.setText(shopJson.getString("storeName"));

			String headerUrl = shopJson.getString("storeLogo");

			DisplayImageOptions options = UILApplication.setOptions();
			ImageLoader imageLoader = ImageLoader.getInstance();
			// Universal Image Loader fetches the logo asynchronously and sets it on iv_header when
			// done.
			imageLoader.displayImage(headerUrl, iv_header, options);


		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both helpers first set the customer id from preferences, then record the event; this one
	 * pairs a title with a description.
	 */
	private void inserCodeOnClick(String title, String decrip) {
		InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		InsertCodeUtil.insertCodePageOnClick(title, decrip);
	}

	private void insertCodeLoading(String loadingText) {
		InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		InsertCodeUtil.insertCodePageLoading(loadingText);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.manage_shop_header: {
			inserCodeOnClick(getString(R.string.fragment_myinfo_my_shop),
					getString(R.string.fragment_myinfo_enter_my_shop));
			Intent myshopIntent = new Intent(mContext, MyShopActivity.class);
			this.startActivity(myshopIntent);
			break;
		}
		case R.id.tv_total_rebate: {
			// Without parsed sales data there is nothing to pass, so the tap is ignored without
			// logging.
			if (PROFIT_JSON == null) {
				break;
			}
			inserCodeOnClick(getString(R.string.fragment_myinfo_my_shop), "我的总返利");
			Intent intentTotal = new Intent(mContext, ProfitActivity.class);
			// The JSON goes across as its string form, since Intent extras cannot carry a
			// JSONObject.
			intentTotal.putExtra("sales_json", PROFIT_JSON.toString());
			this.startActivity(intentTotal);
			break;
		}
		case R.id.tv_rebate_month: {
			inserCodeOnClick(getString(R.string.fragment_myinfo_my_shop), "本月返利");
			Intent intentMonth = new Intent(this, ProfitDetailActivity.class);
			intentMonth.putExtra("month", month);
			startActivity(intentMonth);
			break;
		}

		// Falls through: both the not-paid label and the all-orders row open ActMySell with
		// position 0; the other order labels use 1 to 4.
		case R.id.tv_not_paid:
		case R.id.rl_my_all_order: {
			inserCodeOnClick(getString(R.string.fragment_myinfo_my_shop), "待付款");
			Intent notPaidIntent = new Intent(mContext, ActMySell.class);
			notPaidIntent.putExtra("position", 0);
			this.startActivity(notPaidIntent);
			break;
		}

		case R.id.tv_order_paid: {
			inserCodeOnClick(getString(R.string.fragment_myinfo_my_shop), "待发货");
			Intent orderPaidIntent = new Intent(mContext, ActMySell.class);
			orderPaidIntent.putExtra("position", 1);
			this.startActivity(orderPaidIntent);
			break;
		}
		case R.id.tv_order_ship: {
			inserCodeOnClick(getString(R.string.fragment_myinfo_my_shop), "待收货");
			Intent orderShipIntent = new Intent(mContext, ActMySell.class);
			orderShipIntent.putExtra("position", 2);
			this.startActivity(orderShipIntent);
			break;
		}
		case R.id.tv_order_close: {
			inserCodeOnClick(getString(R.string.fragment_myinfo_my_shop),
					"已完成");
			Intent orderCloseIntent = new Intent(mContext, ActMySell.class);
			orderCloseIntent.putExtra("position", 3);
			this.startActivity(orderCloseIntent);
			break;
		}
		case R.id.tv_order_return: {
			inserCodeOnClick(getString(R.string.fragment_myinfo_my_shop), "退款");
			Intent orderReturnIntent = new Intent(mContext, ActMySell.class);
			orderReturnIntent.putExtra("position", 4);
			this.startActivity(orderReturnIntent);
			break;
		}

		case R.id.rl_sales: {
			inserCodeOnClick(getString(R.string.fragment_myinfo_my_shop), "销售统计");
			Intent salesIntent = new Intent(mContext, SaleActivity.class);
			this.startActivity(salesIntent);
			break;
		}

		case R.id.rl_customer: {
			inserCodeOnClick(getString(R.string.fragment_myinfo_my_shop), "客户管理");
			Intent customerIntent = new Intent(mContext, CustomerActivity.class);
			this.startActivity(customerIntent);
			break;
		}

		case R.id.rl_card: {
			inserCodeOnClick(getString(R.string.fragment_myinfo_my_shop), "绑定银行卡");
			Intent bankIntent = new Intent(mContext,
					AddBankNumActivity.class);
			this.startActivity(bankIntent);
			break;
		}
		case R.id.ll_back:
			this.finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resetting the flag before reloading means one request causes exactly one header rebuild.
		if (isNeedRefreshMyShop) {
			isNeedRefreshMyShop = false;
			initShopHeader();
		}

		
	}

	
	
	/**
	 * 获取本月和总的收益
	 */
	Handler handler = new Handler() {
		// Created with the no-argument constructor during field initialisation, so it is bound to
		// the looper of the thread that builds the activity.
		@Override
		public void handleMessage(Message msg) {
			JSONObject jsonObject = null;
			try {
				// When msg.obj is null, jsonObject stays null and is passed on as is.
				if (msg.obj != null) {
					jsonObject = new JSONObject(msg.obj.toString());
					Log.i("", "msg.what=" + msg.what);
				}
				switch (msg.what) {
				case 448:
					// Clearing the reference lets runGetRebateTask start a new request later.
					getRebateTask = null;
					getRebateSuccess(jsonObject);
					break;

				case 0:
					// Any running task is cancelled and forgotten so a later call can start
					// afresh.
					if (getRebateTask != null) {
						getRebateTask.cancel(true);
						getRebateTask = null;

					}
					break;

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 获取商户收益成功
	 * 
	 * @param value
	 * @throws JSONException
	 */
	private void getRebateSuccess(JSONObject value) throws JSONException {
		// Success needs ResultCode "1000" and a non-empty "Data" that is not the literal text
		// "null"; anything else shows the server's "Message" in a toast.
		if (value.getString("ResultCode").equals("1000")
				&& !value.getString("Data").equalsIgnoreCase("null")
				&& value.getString("Data").length() > 0) {
			// 我的收益信息
			JSONObject temp = value.getJSONObject("Data");

			// Each amount is shown with the currency unit string prepended, e.g. the unit followed
			// by the raw "sumProfit" text.
			tv_total_rebate.setText(getString(R.string.common_money_unit)
					+ temp.getString("sumProfit"));
			
			tv_rebate_month.setText(getString(R.string.common_money_unit)
					+ temp.getString("thisMonthProfit"));
			
			
		} else {
			Toast.makeText(mContext, value.getString("Message"),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * 获取收益
	 */
	private void runGetRebateTask() {
		// A request already in flight makes this a no-op.
		if (getRebateTask == null) {
			getRebateTask = new GetRebate(this, handler);
			// The store id from preferences is the task's only parameter.
			String[] params = { helper.getStringValue("storeid") };
			getRebateTask.execute(params);
		}

	}
	
	
	

}
