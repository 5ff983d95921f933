/*
 * Shows one order's details in a pull-to-refresh list: a header with status, number, times,
 * consignee and address, product rows from OrderInfoAdapter, and a footer of price lines. Data
 * comes either as JSON in the "order_info" extra, parsed at once, or from OrderInfoTask run with
 * the "orderNo" extra, whose reply reaches handler as message 235 and goes on to jsonFormatting.
 * Product-row buttons carry their product JSON as the view tag, and onClick routes them to
 * appraisal, refund or a toast. The appraisal result, or the SubmitJudgeCommentsTask reply
 * (message 442), greys out the clicked button kept in bn. stopAllTask is the shared end point: it
 * hides the progress dialog, ends the refresh and clears both task fields so new tasks can start.
 */
package com.talbevik.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.adapter.OrderInfoAdapter;
import com.talbevik.task.OrderInfoTask;
import com.talbevik.task.SubmitJudgeCommentsTask;
import com.talbevik.typeface.TypefaceHelper;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.UiUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单信息
 * 
 * @Title: ActOrderInfo2.java
 */
@SuppressLint({ "HandlerLeak", "InflateParams" })
public class ActOrderInfo2 extends BaseActivity
		implements
			PullToRefreshBase.OnRefreshListener<ListView> {
	private static final String TAG = "ActOrderInfo2";
	private LinearLayout mBackBtn;
	private TextView mTopTitle;
	private TextView mEmptyView;
	// 订单列表
	private PullToRefreshListView mPullRefreshList;
	private SharedPreferencesHelper helper;
	// 适配器
	private OrderInfoAdapter mAdapter = null;
	private TextView state;
	private TextView orderNum;// 订单号
	private TextView time;// 订单生成时间
	private TextView payTime;// 支付时间
	private TextView comm;// 买家留言
	private TextView recipients;// 收件人
	private TextView address;// 送货地址
	// price
	private TextView tv_real_pay_goods_total;
	private TextView tv_real_pay_fare;
	private TextView tv_pay_total;
	private TextView tv_pay_coupon;
	private TextView tv_ecoupon_pay;
	private TextView tv_real_pay;
	private TextView tv_pay_hedou;// 支付和豆
	private TextView tv_pay_hedou_tip;// 支付和豆标签
	private TextView tv_pay_goods_total_tip;
	private TextView tv_pay_fare_tip;
	private TextView tv_pay_coupon_tip;
	private TextView tv_pay_actual_tip;
	private TextView tv_pay_ecoupon_tip;
	private TextView tv_pay_total_tip;
	// 订单详情任务
	private OrderInfoTask mInfoTask;
	// json对象
	private JSONArray mJsonArray = null;
	// Read only in setData; it stays null when the order arrives through the order_info extra, and
	// Boolean.TRUE.equals then treats it as false.
	private Boolean isFromMyBuy;

	// 判定订单是否已评价，1是未评价，0是已评价
	public int JudgeFlag;

	// 订单详情
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(TypefaceHelper.getInstance().setTypeface(this,
				R.layout.activity_actorderinfo, TypefaceHelper.FONT_NORMAL));
		mContext = this;
		WebtrendsConfigurator.ConfigureDC(mContext);
		helper = SharedPreferencesHelper.getInstance(mContext);
		// 标题栏
		initTitleBar();

		// Must run after initTitleBar, because setData writes into header and footer views that
		// initTitleBar creates.
		initValue();
	}

	// 标题栏
	private void initTitleBar() {
		findViewById(R.id.top_view).setVisibility(View.VISIBLE);
		mTopTitle = (TextView) findViewById(R.id.tv_top_title);
		mBackBtn = (LinearLayout) findViewById(R.id.ll_back);
		mBackBtn.setVisibility(View.VISIBLE);
		mTopTitle.setVisibility(View.VISIBLE);
		mTopTitle.setText(getString(R.string.layout_activityorderinfo_info));
		// Back presses are handled by the ll_back case in onClick.
		mBackBtn.setOnClickListener(this);

		mEmptyView = (TextView) findViewById(R.id.empty_view);
		// 获得listview
		mPullRefreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_scrollview);
		// The empty view shows whenever the adapter has no product rows.
		mPullRefreshList.setEmptyView(mEmptyView);
		mPullRefreshList.setOnRefreshListener(this);

		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View header = layoutInflater
				.inflate(R.layout.layout_info_header, null);
		state = (TextView) header.findViewById(R.id.pay_state);
		TypefaceHelper.getInstance().setTypeface(state,
				TypefaceHelper.FONT_NORMAL);

		orderNum = (TextView) header.findViewById(R.id.order_num);
		TypefaceHelper.getInstance().setTypeface(orderNum,
				TypefaceHelper.FONT_NORMAL);
		time = (TextView) header.findViewById(R.id.order_time);
		TypefaceHelper.getInstance().setTypeface(time,
				TypefaceHelper.FONT_NORMAL);
		recipients = (TextView) header.findViewById(R.id.recipients);
		TypefaceHelper.getInstance().setTypeface(recipients,
				TypefaceHelper.FONT_NORMAL);
		address = (TextView) header.findViewById(R.id.order_address);
		TypefaceHelper.getInstance().setTypeface(address,
				TypefaceHelper.FONT_NORMAL);
		comm = (TextView) header.findViewById(R.id.commet_txt);
		TypefaceHelper.getInstance().setTypeface(comm,
				TypefaceHelper.FONT_NORMAL);
		payTime = (TextView) header.findViewById(R.id.pay_time);
		TypefaceHelper.getInstance().setTypeface(payTime,
				TypefaceHelper.FONT_NORMAL);
		TextView commIcon = (TextView) header.findViewById(R.id.commet_icon);
		TypefaceHelper.getInstance().setTypeface(commIcon,
				TypefaceHelper.FONT_NORMAL);

		View footer = layoutInflater
				.inflate(R.layout.layout_info_footer, null);
		tv_real_pay_goods_total = (TextView) footer
				.findViewById(R.id.tv_real_pay_goods_total);
		tv_real_pay_fare = (TextView) footer.findViewById(R.id.tv_real_pay_fare);
		tv_pay_total = (TextView) footer.findViewById(R.id.tv_pay_total);
		tv_pay_coupon = (TextView) footer.findViewById(R.id.tv_pay_coupon);
		tv_ecoupon_pay = (TextView) footer.findViewById(R.id.tv_ecoupon_pay);
		tv_real_pay = (TextView) footer.findViewById(R.id.tv_real_pay);
		tv_pay_hedou = (TextView) footer.findViewById(R.id.tv_pay_hedou);
		tv_pay_goods_total_tip = (TextView) footer
				.findViewById(R.id.tv_pay_goods_total_tip);
		tv_pay_fare_tip = (TextView) footer.findViewById(R.id.tv_pay_fare_tip);
		tv_pay_coupon_tip = (TextView) footer
				.findViewById(R.id.tv_pay_coupon_tip);
		tv_pay_hedou_tip = (TextView) footer.findViewById(R.id.tv_pay_hedou_tip);
		tv_pay_actual_tip = (TextView) footer
				.findViewById(R.id.tv_pay_actual_tip);
		tv_pay_ecoupon_tip = (TextView) footer
				.findViewById(R.id.tv_pay_ecoupon_tip);
		tv_pay_total_tip = (TextView) footer.findViewById(R.id.tv_pay_total_tip);
		
		TypefaceHelper.getInstance().setTypeface(tv_real_pay_goods_total,
				TypefaceHelper.FONT_NORMAL);
		TypefaceHelper.getInstance().setTypeface(tv_real_pay_fare,
				TypefaceHelper.FONT_NORMAL);
		TypefaceHelper.getInstance().setTypeface(tv_pay_total,
				TypefaceHelper.FONT_NORMAL);
		TypefaceHelper.getInstance().setTypeface(tv_pay_coupon,
				TypefaceHelper.FONT_NORMAL);
		TypefaceHelper.getInstance().setTypeface(tv_ecoupon_pay,
				TypefaceHelper.FONT_NORMAL);
		TypefaceHelper.getInstance().setTypeface(tv_real_pay,
				TypefaceHelper.FONT_NORMAL);
		TypefaceHelper.getInstance().setTypeface(tv_pay_hedou,
				TypefaceHelper.FONT_NORMAL);
		TypefaceHelper.getInstance().setTypeface(tv_pay_goods_total_tip,
				TypefaceHelper.FONT_NORMAL);
		TypefaceHelper.getInstance().setTypeface(tv_pay_fare_tip,
				TypefaceHelper.FONT_NORMAL);
		TypefaceHelper.getInstance().setTypeface(tv_pay_coupon_tip,
				TypefaceHelper.FONT_NORMAL);
		TypefaceHelper.getInstance().setTypeface(tv_pay_hedou_tip,
				TypefaceHelper.FONT_NORMAL);
		TypefaceHelper.getInstance().setTypeface(tv_pay_actual_tip,
				TypefaceHelper.FONT_NORMAL);
		TypefaceHelper.getInstance().setTypeface(tv_pay_ecoupon_tip,
				TypefaceHelper.FONT_NORMAL);		
		TypefaceHelper.getInstance().setTypeface(tv_pay_total_tip,
				TypefaceHelper.FONT_NORMAL);

		// Header and footer are added before setAdapter, since older ListView versions reject
		// addHeaderView once an adapter is set.
		mAdapter = new OrderInfoAdapter(this);
		mPullRefreshList.getRefreshableView().addHeaderView(header);
		mPullRefreshList.getRefreshableView().addFooterView(footer);
		mPullRefreshList.setAdapter(mAdapter);
	}

	private void initValue() {
		try {
			Intent intent = getIntent();
			if (intent == null) {
				UiUtils.ToastMessage(this, "参数传递错误！");
			} else {
				// getExtras() can return null, and the resulting exception lands in the catch
				// below, which shows the same parameter error toast.
				String data = intent.getExtras().getString("order_info");
				if (data != null) {
					// On this path no task runs; orderNo is set only later by setData from the
					// parsed data.
					jsonFormatting(new JSONObject(data));
				} else {
					orderNo = intent.getStringExtra("orderNo");
					isFromMyBuy = intent.getBooleanExtra("isFromMyBuy", false);
					insertCodeLoading(getString(R.string.layout_activityorderinfo_info)
							+ "加载");
					// Shows a progress dialog and waits for the handler; nothing on screen is
					// filled until message 235 arrives.
					runOrderInfoData();

				}
			}
		} catch (Exception e) {

			UiUtils.ToastMessage(this, "参数传递错误！");
		}
	}

	// 自定义事件
	private void inserCodeOnClick(String title, String decrip) {
		// Tags the analytics event with the stored user value before sending the click event.
		InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		InsertCodeUtil.insertCodePageOnClick(title, decrip);
	}

	// 页加载 事件
	private void insertCodeLoading(String str) {
		InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		InsertCodeUtil.insertCodePageLoading(str);
	}

	/****************
	 * 获取订单详情任务
	 ****************/
	private void runOrderInfoData() {
		// 判断任务是够已经启动
		if (mInfoTask == null) {
			// The null check means a second refresh while a load is running starts nothing;
			// stopAllTask clears mInfoTask so the next call can start a task.
			ProgressDialogOperate.showProgressDialog(mContext);
			// 开启任务
			mInfoTask = new OrderInfoTask(this, handler);
			// 要执行的任务
			String[] params = new String[]{orderNo};
			mInfoTask.execute(params);
		}
	}
	
	/*********
	 * 判定是否已评价,1是未评价，0是已评价
	 *********/
	public void runJudgeComments(View convertView,String id)
	{
		// Keeps the button and product id so that message 442 can later update exactly that button
		// and adapter entry.
		Log.i("", "第一步。。。");
		// 判断任务是够已经启动
		if (mSubmitJudgeCommentsTask == null) {
			// 保存点击的btn
			bn = (Button) convertView;
			
			this.id=id;
			ProgressDialogOperate.showProgressDialog(mContext);
			
			mSubmitJudgeCommentsTask =new SubmitJudgeCommentsTask(this, handler);
			// 要执行的任务
			String[] params = new String[]{this.id};
			mSubmitJudgeCommentsTask.execute(params);
		}
	}

	// 解析json
	private void jsonFormatting(JSONObject jsonObject) {
		try {
			// The array keeps products between calls; onRefresh replaces it with an empty one, and
			// otherwise new products are appended to those already held.
			if (mJsonArray == null) {
				mJsonArray = new JSONArray();
			}
			if (jsonObject == null) {
				return;
			}

			JSONObject jo = new JSONObject(jsonObject.toString());
			Log.i(TAG, "jsonFormatting:" + jo.toString());

			// 验证返回json
			if (jo.getString("ResultCode").equals("1000")
					&& !jo.getString("Data").equalsIgnoreCase("null")
					&& jo.getString("Data").length() > 0) {
				// 保存json
				JSONObject object = jsonObject.getJSONObject("Data");
				// setData runs before products are added, so if any header field is missing the
				// products are not shown and the catch shows the timeout toast.
				setData(object);
				JSONArray temp = object.getJSONArray("productList");
				if (temp.length() > 0) {
					for (int i1 = 0; i1 < temp.length(); i1++) {
						mJsonArray.put(temp.getJSONObject(i1));
					}
				}

				// Hands the adapter the accumulated array, not just this reply's products.
				mAdapter.addJsonArray(mJsonArray);

			} else {
				Toast.makeText(mContext, jo.getString("Message"),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.common_network_timeout),
					Toast.LENGTH_SHORT).show();
		} finally {
			// Runs on success, on a server error and on a parse failure, so the dialog and refresh
			// indicator always end.
			stopAllTask();
		}
	}

	private void setData(JSONObject data) throws Exception {
		// Orders opened with isFromMyBuy true always show the fixed paid label instead of the
		// server's status name.
		if (Boolean.TRUE.equals(isFromMyBuy)) {
			state.setText(getString(R.string.activity_order_paid));
		} else {
			state.setText(data.getString("orderStatusName"));
		}

		// Keeps orderNo current for analytics labels and for any later refresh, which needs it
		// when the order came through the order_info extra.
		orderNo = data.getString("orderNo");
		// 订单号
		orderNum.setText(getString(R.string.layout_activityorderinfo_ordernumber)
				+ data.getString("orderNo"));
		// 订单生成时间
		time.setText(getString(R.string.layout_activityorderinfo_ordertime)
				+ data.getString("orderedTime"));
		// 支付时间
		String paytime = data.getString("paymentTime");
		// The payment time line is hidden when the value is empty, for example on an unpaid order.
		if (!TextUtils.isEmpty(paytime)) {
			payTime.setText(getString(R.string.layout_activityorderinfo_paytime)
					+ paytime);
			payTime.setVisibility(View.VISIBLE);
		} else {
			payTime.setVisibility(View.GONE);
		}
		
		//优惠卷支付
		String ordersOffers = data.getString("ordersOffers");
		
		//赠送给我的和豆
		String card_purchase_amount = data.getString("card_purchase_amount");;
		
		// 商品总额
		String GoodsTotal = data.getString("totalPrice");

		String Fare = data.getString("shippingRates");
		
		// 实付（总额-优惠卷）
		String CrashAmount = data.getString("RealAmount");
		// 电子代金券
		String EcouponAmount = data.getString("totalCoupon");
		
		// 运费(直邮商品)
		if (data.getString("orderStatusName").equalsIgnoreCase(getString(R.string.my_sell_pay))) {
			tv_pay_fare_tip.setText(getString(R.string.pay_fare));
		} else {
			if(data.has("DeliveryName")){
				tv_pay_fare_tip.setText(getString(R.string.layout_activityorderinfo_deliverprice) + "("+data.getString("DeliveryName") + ")");
			}
		}
		
		//订单优惠（优惠卷）值为空影藏
		if(TextUtils.isEmpty(ordersOffers)){
			tv_pay_coupon.setVisibility(View.GONE);
		} else {
			tv_pay_coupon.setText(mContext.getString(R.string.pay_unit, ordersOffers));
			tv_pay_coupon.setVisibility(View.VISIBLE);
		}
		
		//和豆支付
		if(TextUtils.isEmpty(card_purchase_amount)){
			tv_pay_hedou.setVisibility(View.GONE);
		} else {
			tv_pay_hedou.setText(mContext.getString(R.string.pay_unit, card_purchase_amount));
			tv_pay_hedou.setVisibility(View.VISIBLE);
		}
		
		// 商品总额
		changeDataShow(Float.valueOf(GoodsTotal), tv_real_pay_goods_total);
		// 运费
		changeDataShow(Float.valueOf(Fare), tv_real_pay_fare);
		// 实付
		changeDataShow(Float.valueOf(CrashAmount), tv_real_pay);
		// 电子代金券
		changeDataShow(Float.valueOf(EcouponAmount), tv_ecoupon_pay);
		// 合计
		changeDataShow(Float.valueOf(GoodsTotal) + Float.valueOf(Fare),
				tv_pay_total);

		// Comment, consignee and address come from the nested customer object; a missing key
		// throws into jsonFormatting's catch.
		JSONObject customer = data.getJSONObject("customer");
		// 买家备注
		String commv = customer.getString("buyerRemark");
		if (TextUtils.isEmpty(commv)) {
			comm.setText("买家未留言");
		} else {
			comm.setText(commv);
		}
		// 收件人
		recipients
				.setText(getString(R.string.layout_activityorderinfo_custom)
						+ customer.getString("consignee"));
		// 地址
		address.setText(customer.getString("deliveryAddress"));
	}

	// Formats an amount with two decimals between the currency and unit strings. The pattern
	// prints no leading zero, so a value like 0.5 formats as ".50" and gets "0" prepended to read
	// "0.50". Zero is written out as "0.00" directly, because the pattern alone would give ".00".
	private void changeDataShow(float data, TextView tv) {
		DecimalFormat df = new DecimalFormat("########.00");
		if (data == 0) {
			tv.setText(getString(R.string.SortSaleActivity_unit_yuan) + "0.00"
					+ getString(R.string.ecoupon_unit));
		} else if (data < 1) {
			tv.setText(getString(R.string.SortSaleActivity_unit_yuan) + "0"
					+ df.format(data) + getString(R.string.ecoupon_unit));
		} else {
			tv.setText(getString(R.string.SortSaleActivity_unit_yuan)
					+ df.format(data) + getString(R.string.ecoupon_unit));
		}
	}

	// Product id from the last appraisal click or judge request; onActivityResult and message 442
	// use it to mark that product as commented in the adapter.
	private String id;
	// 监听
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sun_btn:
			try {
				inserCodeOnClick(getString(R.string.layout_activityorderinfo_info), "晒单_order-" + orderNo);
				// Each row button's tag holds that product's JSON; a missing or wrong tag only
				// prints a stack trace.
				onShai((JSONObject) v.getTag());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.appraise_btn:
			try {
				inserCodeOnClick(getString(R.string.layout_activityorderinfo_info), "评价_order-" + orderNo);
				// 保存点击的btn
				bn = (Button) v;
				mObject = (JSONObject) v.getTag();
				// Throws if the product JSON has no id, which shows the failure toast and skips
				// the appraisal screen.
				id=mObject.getString("id");
				Log.i("", "=====id:"+mObject.getString("id"));
				onAppraise(mObject);
			} catch (Exception e) {
				UiUtils.ToastMessage(this,"获取id失败");
				e.printStackTrace();
			}
			break;
		case R.id.cancel_btn:
			try {
				inserCodeOnClick(getString(R.string.layout_activityorderinfo_info), "退款_order-" + orderNo);
				onCancel((JSONObject) v.getTag());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.ll_back:
			finishWithAnim();
			break;
		default:
			break;
		}
	}
	
	private JSONObject mObject;

	private Button bn;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 如果评论成功，不需要刷新加载页面，只需要更新点击的按钮
		if (requestCode == this.REQUEST_CODE_ACT_APPRAISE) {
			if (Activity.RESULT_OK == resultCode) {
				bn.setText("已评价");
				bn.setTextColor(Color.GRAY);
				// 禁用提交评论按钮
				bn.setEnabled(false);
				mAdapter.addProductCommentStatus(id, true);
			}
		}
	}

	// Request code passed to startActivityForResult in onAppraise and matched in onActivityResult.
	private int REQUEST_CODE_ACT_APPRAISE = 1000;

	// 评价
	private void onAppraise(JSONObject jo) throws Exception {
		Intent intent = new Intent();
		intent.setClass(this, ActAppraise2.class);
		// The product JSON is passed as a string under this key; ActRefund receives it the same
		// way.
		intent.putExtra("weidain_xml", jo.toString());
		startActivityForResult(intent, REQUEST_CODE_ACT_APPRAISE);
	}

	// 晒单
	private void onShai(JSONObject jo) throws Exception {

		UiUtils.ToastMessage(mContext, "晒单");

	}

	// 退款
	private void onCancel(JSONObject jo) throws Exception {
		String isBankBinded = SharedPreferencesHelper.getInstance(mContext)
				.getStringValue("isBankBinded");
		// A refund opens only when the stored preference is exactly the string "true"; otherwise
		// the user is sent to add a bank card first.
		if (isBankBinded != null && "true".equals(isBankBinded)) {
			Intent intent = new Intent();
			intent.setClass(this, ActRefund.class);
			intent.putExtra("weidain_xml", jo.toString());
			startActivity(intent);
		} else {
			startActivity(new Intent(mContext, AddBankNumActivity.class));
		}
	}

	// 停止任务
	private void stopAllTask() {
		// Safe to call repeatedly: once both task fields are null, it only dismisses the dialog
		// and ends the refresh.
		ProgressDialogOperate.dismissProgressDialog();
		// 关闭下拉刷新
		if (mPullRefreshList != null) {
			mPullRefreshList.onRefreshComplete();
		}
		if (mInfoTask != null) {
			mInfoTask.cancel(true);
			mInfoTask = null;
		}
		
		if(mSubmitJudgeCommentsTask != null) {
			mSubmitJudgeCommentsTask.cancel(true);
			mSubmitJudgeCommentsTask = null;
		}
	}

	// Receives replies from both tasks, told apart by msg.what: 0 is a timeout, 155 a failure, 235
	// order data and 442 the comment check.
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ProgressDialogOperate.dismissProgressDialog();
			JSONObject jsonObject=null;
			try {
				// A null obj is allowed, as for a timeout; jsonObject then stays null, case 235
				// returns early in jsonFormatting, and case 442 throws into the catch.
				if (msg.obj != null) {
					jsonObject = new JSONObject(msg.obj.toString());
					// 验证返回json
					if (jsonObject.getInt("ResultCode") != 1000) {
						UiUtils.ToastMessage(ActOrderInfo2.this,
								jsonObject.getString("Message"));
						stopAllTask();
						return;
					}
				}

				switch (msg.what) {
				case 0: // 超时返回
					stopAllTask();
					UiUtils.ToastMessage(ActOrderInfo2.this,
							getString(R.string.common_network_timeout));
					break;
				case 155: // 失败返回
					stopAllTask();
					break;
				case 235: // 成功返回
					jsonFormatting(jsonObject);
					break;
				case 442:
					// 更新评论状态
					mSubmitJudgeCommentsTask=null;
					Log.i("", "第三步。。。");
					// Data 1 means not yet commented; any other value disables the button and
					// flags the product in the adapter.
					JudgeFlag=jsonObject.getInt("Data");
					if(JudgeFlag!=1)
					{
						bn.setText("已评价");
						bn.setTextColor(Color.GRAY);
						// 禁用提交评论按钮
						bn.setEnabled(false);
						if(mAdapter == null)
						{
							mAdapter = new OrderInfoAdapter(ActOrderInfo2.this);
						}
						else
						{
							mAdapter.addProductCommentStatus(id, true);
						}
					}
					
					break;
				default:
					break;
				}
			} catch (Exception e) {
				UiUtils.ToastMessage(ActOrderInfo2.this,
						getString(R.string.common_network_timeout));
			} finally {
				// Runs after every message, so each reply also ends the other task's field and the
				// refresh state.
				stopAllTask();
			}
		}

	};

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Replaces the accumulated products so that a reload replaces the list rather than
		// doubling it; the reload uses the orderNo last set by initValue or setData.
		mJsonArray = new JSONArray();
		// 获取订单详情
		runOrderInfoData();
	}
	
	// 订单号
	private String orderNo;
	// 评价任务
	private SubmitJudgeCommentsTask mSubmitJudgeCommentsTask;
}
