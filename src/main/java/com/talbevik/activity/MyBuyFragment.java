/*
 * Shows one of five order-state tabs of the buyer's orders in a pull-to-refresh list, loading
 * order JSON page by page through background tasks, and drives payment, shipment reminders,
 * receipt confirmation and order closing for its rows. Every task reports back through the single
 * handler, which dispatches on msg.what and then, in its finally block, dismisses the progress
 * dialog, ends the refresh and cancels and clears all task fields, so each guarded task can start
 * again afterwards. Payment is a chain: a row click stores the order, the type dialog requests pay
 * info, runPay hands off to Alipay, UnionPay, WeChat or an H5 page, and each result is reported to
 * the server and shown in a result dialog. WeChat and H5 results come back through
 * SharedPreferences flags checked in onResume, and the order and pay JSON are also kept there so
 * the result dialog can be rebuilt.
 */
package com.talbevik.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.talbevik.R;
import com.talbevik.adapter.RefundAdapter;
import com.talbevik.adapter.WaitAppraiseAdapter;
import com.talbevik.adapter.WaitDeliveryAdapter;
import com.talbevik.adapter.WaitPayAdapter;
import com.talbevik.adapter.WaitReceiptAdapter;
import com.talbevik.pay.PayOrder;
import com.talbevik.pay.PayType;
import com.talbevik.pay.ZTEPayFactory;
import com.talbevik.task.CloseOrderTask;
import com.talbevik.task.ConfirmReceiptTask;
import com.talbevik.task.ExpediteTask;
import com.talbevik.task.GainMyOrderTask;
import com.talbevik.task.GainPayInfoTask;
import com.talbevik.task.HebaoPayCallBackTask;
import com.talbevik.task.PayCallBackTask1;
import com.talbevik.typeface.TypefaceHelper;
import com.talbevik.util.CommonTipDialog;
import com.talbevik.util.Contents;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.PayDialog;
import com.talbevik.util.PayTypeDialog;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.UiUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Fragment for one order tab; the list adapters receive this fragment in their constructors, and
 * the row buttons' clicks come back through onClick with a JSON tag describing the row.
 */
@SuppressLint({ "HandlerLeak", "ValidFragment",
		"SimpleDateFormat" })
public class MyBuyFragment extends BaseFragment {
	public String TAG = MyBuyFragment.class.getName();

	private TextView mEmptyView;
	private PullToRefreshListView mPullRefreshList;
	// Tab index from 0 to 4; it selects the adapter, indexes title, and is sent to the server as
	// type + 1, so tab 2 queries type 3.
	public int arg_position;
	private WaitPayAdapter mPayAdapter = null;
	private WaitDeliveryAdapter mDeliveryAdapter = null;
	private WaitReceiptAdapter mReceiptAdapter = null;
	private WaitAppraiseAdapter mAppraiseAdapter = null;
	private RefundAdapter mRefundAdapter = null;

	// Filled from the response to message 440; when it contains UrlType=FirstOrder in any letter
	// case, closing a success dialog opens it through startGainTelephoneFare.
	public String getFirstOrderUrl = "";
	private String deviceId = "";
	private TelephonyManager tm;
	private String firstOrderUrl;

	private JSONObject FIRSTORDER = null;
	// All order rows loaded so far for this tab; null after a refresh, created on the first usable
	// response, and handed to the adapter by notifyData.
	private JSONArray mSellJsonArray = null;
	// One-based page number; pulling up advances it, and onJsonProcessing steps it back when a
	// page yields nothing, so the next pull asks for the same page again.
	private int pageindex = 1;
	private int pagesize = 10;
	// Row index read from the clicked view's tag; close, confirm-receipt and payment-success
	// results remove the row at this index, so it must still match the row that started the
	// action.
	int position;
	// Static flag checked in onResume to force a reload; onJsonProcessing clears it after every
	// order response.
	public static boolean needRefresh = false;

	public static MyBuyFragment instance;
	// JSON tag of the row chosen for payment; also saved under ORDER_INFO in SharedPreferences so
	// the result dialog can restore it when this field is null.
	private JSONObject ORDER_INFO = null;
	// Pay-info response whose Data object supplies payOrdeNo, tn, payAmount and payment to runPay
	// and to every payment callback; mirrored under ORDER_PAY in SharedPreferences.
	private JSONObject ORDER_PAY = null;

	// Each task field doubles as a busy flag: a non-null value blocks starting that task again
	// until stopAllTask cancels and clears it.
	private GainMyOrderTask mMyOrderTask = null;
	private CloseOrderTask closeOrderTask = null;
	private GainPayInfoTask gainPayInfoTask = null;
	private PayCallBackTask1 payCallBackTask1 = null;
	private HebaoPayCallBackTask hebaoPayCallBackTask = null;
	private ExpediteTask expediteTask = null;
	private ConfirmReceiptTask confirmReceiptTask = null;

	// Tab labels indexed by arg_position, used only to build analytics event names.
	private String[] title = new String[] { "待付款", "待发货", "待收货", "已完成", "退货" };

	SharedPreferencesHelper sharedPreferencesHelper = null;

	public MyBuyFragment() {
	}

	// Sets the tab index and context; the no-argument constructor leaves arg_position at 0, the
	// first tab.
	public MyBuyFragment(int po, Context con) {
		arg_position = po;
		mContext = con;
	}

	// Handles the H5 payment status query: a ResultCode of 1000 with a Data value other than the
	// text null passes Data as an int to runHebaoPayCallBack, otherwise the server Message is
	// toasted.
	private void getHebaoPayCallBackSuccess(JSONObject value)
			throws JSONException {
		hebaoPayCallBackTask = null;
		if (value.getString("ResultCode").equals("1000")
				&& !value.getString("Data").equalsIgnoreCase("null")
				&& value.getString("Data").length() >= 0) {
			int data = value.getIntValue("Data");
			runHebaoPayCallBack(data);
		} else {
			Toast.makeText(mContext, value.getString("Message"),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_mybuy, container, false);

		instance = this;
		WebtrendsConfigurator.ConfigureDC(mContext);
		sharedPreferencesHelper = SharedPreferencesHelper
				.getInstance(getActivity());
		// Resets both payment-result flags to 1, the value onResume reads as no pending result, so
		// a result left over from earlier is not reported again.
		sharedPreferencesHelper.putIntegerValue("weixinErrCode", 1);
		sharedPreferencesHelper.putIntegerValue("hebaoErrCode", 1);
		TypefaceHelper.getInstance().setTypeface(container,
				TypefaceHelper.FONT_NORMAL);
		// Adapters must exist before refreshData runs, because initValue and notifyData use them
		// directly.
		initView();

		mEmptyView = (TextView) v.findViewById(R.id.empty_view);
		mPullRefreshList = (PullToRefreshListView) v
				.findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshList.setEmptyView(mEmptyView);
		// 设置PullToRefresh基本属性
		mPullRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						refreshData();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The page advances only when no load is running; otherwise
						// runSellDataTask just dismisses the dialog and the running request keeps
						// its page.
						if (mMyOrderTask == null)
							pageindex++;
						runSellDataTask(arg_position);
					}
				});

		// The first tab starts its own load here; other tabs load when setUserVisibleHint(true)
		// reaches them.
		if (arg_position == 0)
			setUserVisibleHint(true);
		return v;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (isVisibleToUser) {
			// Every time the tab becomes visible it reloads from page 1, dropping rows already
			// loaded.
			refreshData();
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (needRefresh) {
			refreshData();
		}
		// Results from WeChat and the H5 page arrive while this fragment is paused, so they are
		// picked up from SharedPreferences on return.
		isWXPayCallBack();
		isHebaoPayCallBack();
	}

	private void isWXPayCallBack() {
		int resp_Code = sharedPreferencesHelper
				.getIntegerValue("weixinErrCode");
		// Any value other than 1 is treated as a WeChat result code; the flag is reset before
		// reporting so the same result is reported once.
		if (resp_Code != 1) {
			sharedPreferencesHelper.putIntegerValue("weixinErrCode", 1);
			runWXPayCallBack(resp_Code);
		}
	}

	private void isHebaoPayCallBack() {
		int hebao_resp_Code = sharedPreferencesHelper
				.getIntegerValue("hebaoErrCode");
		// Only 2, the value runPay stores before opening the H5 page, triggers the server-side
		// status query.
		if (hebao_resp_Code == 2) {
			sharedPreferencesHelper.putIntegerValue("hebaoErrCode", 1);
			runHebaoPayCallBackTask();
		}
	}

	// 点击事件执行这个
	private void inserCodeOnClick(String title, String decrip) {
		InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper
				.getStringValue(" username"));
		InsertCodeUtil.insertCodePageOnClick(title, decrip);
	}

	// 加载时执行这个
	private void insertCodeLoading(String str) {
		InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper
				.getStringValue(" username"));
		InsertCodeUtil.insertCodePageLoading(str);
	}

	private void refreshData() {
		// Clears the page counter and collected rows, pushes the empty state to the adapter at
		// once, then reloads page 1.
		pageindex = 1;
		mSellJsonArray = null;
		notifyData();
		initValue(arg_position);
	}

	@Override
	public void onClick(View v) {
		try {
			JSONObject jo;
			// The tag is a JSON string carrying at least position and orderNo, plus orderStatusUrl
			// for logistics; a missing tag or bad JSON ends in the empty catch.
			jo = JSONObject.parseObject(v.getTag().toString());
			position = jo.getIntValue("position");
			switch (v.getId()) {
			case R.id.tv_transport:
				// 查看物流
				inserCodeOnClick(getString(R.string.my_buy),
						"查看物流_order-" + jo.getString("orderNo"));
				onTransport(jo);
				break;
			case R.id.tv_close:
				// 关闭订单
				inserCodeOnClick(getString(R.string.my_buy), "close_order-"
						+ jo.getString("orderNo"));
				showDelDialog(jo.getString("orderNo"));
				break;
			case R.id.tv_pay:
				// 付款
				InsertCodeUtil.insertCodeProcess(title[0] + "_order-"
						+ jo.getString("orderNo"), "21", null);
				inserCodeOnClick(getString(R.string.my_buy), "pay_order-"
						+ jo.getString("orderNo"));
				// The raw tag string is stored so showPayDialog(String, String) can rebuild
				// ORDER_INFO after the field is lost.
				sharedPreferencesHelper.putStringValue("ORDER_INFO", v.getTag()
						.toString());
				ORDER_INFO = jo;
				showPayDialog();
				break;
			case R.id.tv_delivery:
				// 催发货
				inserCodeOnClick(getString(R.string.my_buy),
						"催发货_order-" + jo.getString("orderNo"));
				onDelivery(jo);
				break;
			case R.id.tv_suredelivery:
				// 确认收货
				inserCodeOnClick(getString(R.string.my_buy),
						"确认收货_order-" + jo.getString("orderNo"));
				onSureDelivery(jo);
				break;

			}
		} catch (Exception ex) {
		}
	}

	private void initValue(int argPosition) {
		// The dialog is shown before the switch, so an index outside 0 to 4 leaves it open with no
		// task started.
		ProgressDialogOperate.showProgressDialog(mContext, handler); // 显示等待界面
		switch (argPosition) {
		case 0:
			// 待付款
			InsertCodeUtil.insertCodeProcess(title[argPosition], "20", null);
			mPullRefreshList.setAdapter(mPayAdapter);
			runSellDataTask(argPosition);
			break;
		case 1:
			// 待发货
			mPullRefreshList.setAdapter(mDeliveryAdapter);
			runSellDataTask(argPosition);
			break;
		case 2:
			// 待收货
			mPullRefreshList.setAdapter(mReceiptAdapter);
			runSellDataTask(argPosition);
			break;
		case 3:
			// 待评价
			mPullRefreshList.setAdapter(mAppraiseAdapter);
			runSellDataTask(argPosition);
			break;
		case 4:
			// 退货
			mPullRefreshList.setAdapter(mRefundAdapter);
			runSellDataTask(argPosition);
			break;
		default:
			break;
		}
	}

	private void initView() {
		mPayAdapter = new WaitPayAdapter(this);
		mDeliveryAdapter = new WaitDeliveryAdapter(this);
		mReceiptAdapter = new WaitReceiptAdapter(this);
		mAppraiseAdapter = new WaitAppraiseAdapter(this);
		mRefundAdapter = new RefundAdapter(this);
	}

	/* 执行查询我的订单任务 */
	private void runSellDataTask(int type) {
		// Records the load event even when a load is already running and no new request is sent.
		insertCodeLoading(title[type] + "加载");
		if (mMyOrderTask == null) {
			mMyOrderTask = new GainMyOrderTask(mContext, handler);
			// Parameters are page index, page size and the server type, for example page 2, size
			// 10, type 1 for the first tab.
			String[] params = new String[] { String.valueOf(pageindex),
					String.valueOf(pagesize), String.valueOf(type + 1) };
			mMyOrderTask.execute(params);
		} else {
			ProgressDialogOperate.dismissProgressDialog();
		}

	}

	private void onJsonProcessing(JSONObject jsonObject) {
		try {
			// Data must be longer than six characters to count as rows; shorter values fall
			// through to the Message toast and step the page back.
			if (jsonObject.getString("ResultCode").equals("1000")
					&& !jsonObject.getString("Data").equalsIgnoreCase("null")
					&& jsonObject.getString("Data").length() > 6) {
				try {
					if (mSellJsonArray == null) {
						mSellJsonArray = new JSONArray();
					}
					JSONArray temp = jsonObject.getJSONArray("Data");
					if (temp.size() > 0) {
						for (int i = 0; i < temp.size(); i++) {
							// Skips rows already held, so a repeated page after a rollback does
							// not duplicate entries.
							if (!mSellJsonArray.contains(temp.getJSONObject(i)))
								mSellJsonArray.add(temp.getJSONObject(i));
						}
					} else if (pageindex > 1)
						pageindex--;

				} catch (Exception ex) {
					if (pageindex > 1)
						pageindex--;
					ex.printStackTrace();
					Toast.makeText(mContext,
							getString(R.string.common_network_timeout),
							Toast.LENGTH_SHORT).show();
				}
				notifyData();
			} else {
				Toast.makeText(mContext, jsonObject.getString("Message"),
						Toast.LENGTH_SHORT).show();
				if (pageindex > 1)
					pageindex--;
				mPullRefreshList.onRefreshComplete();
			}
		} catch (JSONException e) {

		} finally {
			// The finally resets the refresh flag and stops the pull animation on every path,
			// including a JSONException.
			needRefresh = false;
			mPullRefreshList.onRefreshComplete();
		}
	}

	private void notifyData() {
		// Uses arg_position, not a parameter, so it always updates the adapter of this fragment's
		// own tab.
		switch (arg_position) {
		case 0:
			// 待付款
			mPayAdapter.addJsonArray(mSellJsonArray);
			mPayAdapter.notifyDataSetChanged();
			break;
		case 1:
			// 待发货
			mDeliveryAdapter.addJsonArray(mSellJsonArray);
			mDeliveryAdapter.notifyDataSetChanged();
			break;
		case 2:
			// 待收货
			mReceiptAdapter.addJsonArray(mSellJsonArray);
			mReceiptAdapter.notifyDataSetChanged();
			break;
		case 3:
			// 待评价
			mAppraiseAdapter.addJsonArray(mSellJsonArray);
			mAppraiseAdapter.notifyDataSetChanged();
			break;
		case 4:
			// 退货
			mRefundAdapter.addJsonArray(mSellJsonArray);
			mRefundAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	// Cancels and nulls every running task; the handler's finally calls it after each message,
	// which is what frees the busy-flag fields for the next action.
	private void stopAllTask() {
		if (hebaoPayCallBackTask != null) {
			hebaoPayCallBackTask.cancel(true);
			hebaoPayCallBackTask = null;
		}
		if (mMyOrderTask != null) {
			mMyOrderTask.cancel(true);
			mMyOrderTask = null;
		}
		if (gainPayInfoTask != null) {
			gainPayInfoTask.cancel(true);
			gainPayInfoTask = null;
		}
		if (closeOrderTask != null) {
			closeOrderTask.cancel(true);
			closeOrderTask = null;
		}
		if (payCallBackTask1 != null) {
			payCallBackTask1.cancel(true);
			payCallBackTask1 = null;
		}
		if (expediteTask != null) {
			expediteTask.cancel(true);
			expediteTask = null;
		}
		if (confirmReceiptTask != null) {
			confirmReceiptTask.cancel(true);
			confirmReceiptTask = null;
		}
	}

	/* 关闭订单确认对话框 */
	private void showDelDialog(final String order_No) {
		// The confirm button starts runCloseOrderTask; its result, message 44 or 226, removes the
		// row at position from the pay adapter.
		final CommonTipDialog mDialog = new CommonTipDialog(mContext);
		mDialog.setContainHeadVisi(View.GONE);
		mDialog.setOneContentViewVisi(View.VISIBLE);
		mDialog.setOneContentViewText(getString(R.string.Order_del_dialog_mes));
		mDialog.setNegativeBtnListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		mDialog.setPositiveBtnListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDialog != null) {
					mDialog.dismiss();
					// 执行关闭订单任务
					runCloseOrderTask(order_No);
				}
			}
		});
		mDialog.show();

	}

	/* 执行关闭订单任务 */
	private void runCloseOrderTask(String order_No) {

		// No busy check here, so each confirmation starts a new close task.
		ProgressDialogOperate.showProgressDialog(mContext, handler); // 显示等待界面
		closeOrderTask = new CloseOrderTask(mContext, handler);
		String[] params = new String[] { order_No };
		closeOrderTask.execute(params);
	}

	public void showPayDialog() {
		try {
			final PayTypeDialog mDialog = new PayTypeDialog(mContext);
			final String Order_No = ORDER_INFO.getString("orderNo");
			mDialog.setPositiveBtnListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// payment 0 means no method chosen; a non-null gainPayInfoTask means a
					// pay-info request is still pending, and both cases show the warning instead.
					if (mDialog.payment != 0
							&& gainPayInfoTask == null) {
						InsertCodeUtil.insertCodeProcess(
								title[0] + "_order-" + Order_No, "22", null);
						ProgressDialogOperate.showProgressDialog(mContext,
								handler); // 显示等待界面
						gainPayInfoTask = new GainPayInfoTask(mContext, handler);
						String[] par = new String[] { Order_No,
								String.valueOf(mDialog.payment) };
						// Its success arrives as message 208, which stores ORDER_PAY and calls
						// runPay; failure arrives as 209.
						gainPayInfoTask.execute(par);
						mDialog.cancel();
					} else {
						Toast.makeText(mContext,
								R.string.ConfirmOrderActivity_nopayment_warning,
								Toast.LENGTH_SHORT).show();
					}

				}
			});
			mDialog.setNegativeBtnListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					InsertCodeUtil.insertCodeProcess(
							title[0] + "_order-" + Order_No, "-22", null);
					mDialog.cancel();
				}
			});
			mDialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void runPay() {

		try {
			// Reads ORDER_PAY set by message 208; any missing field lands in the catch, which
			// shows the Pay_None toast.
			JSONObject value = ORDER_PAY.getJSONObject("Data");

			// Status 3003 skips every provider and goes straight to the success dialog with the
			// card text as the second line.
			if (value.getString("status").equals("3003")) {
				// 状态3003直接提示支付成功
				showPayDialog("1", getString(R.string.card_pay_success));
			} else {
				// payAmount arrives in hundredths, so 1999 becomes 19.99; the type starts as
				// ALIPAY and is overwritten below for UnionPay.
				PayOrder orderInfo = new PayOrder(value.getString("payOrdeNo"),
						value.getString("payTitle"),
						value.getDouble("payAmount") / 100.0,
						value.getString("payReamrk"), "", PayType.ALIPAY,
						value.getString("tn"), value.getString("backUrl"),
						value.getString("frontUrl"));
				int type = value.getIntValue("payment");
				// Payment codes chosen here: 14 sends to PayType.ALIPAY, 97 to UNIONPAY, 16 to the
				// WeChat SDK, 105 to the H5 page, and anything else shows Pay_None.
				if (type == 14) {
					orderInfo.setPayType(PayType.ALIPAY);
					// Alipay posts its result to pay_handler as message 100, held through a
					// WeakReference.
					ZTEPayFactory.getPay(PayType.ALIPAY).pay(getActivity(),
							new WeakReference<Handler>(pay_handler),
							orderInfo, false);

				} else if (type == 97) {
					// 银联支付
					if (value.getString("tn") != null
							&& value.getString("tn").length() > 0) {
						orderInfo.setPayType(PayType.UNIONPAY);
						String tn = value.getString("tn");
						// Keeps only the text after tn=, so a value ending in tn=ABC yields ABC.
						orderInfo
								.setTn(tn.substring(tn.indexOf("tn=") + 3));
						ZTEPayFactory.getPay(PayType.UNIONPAY).pay(getActivity(),
								null, orderInfo, false);
					} else {
						Toast.makeText(mContext, value.getString("payReamrk"),
								Toast.LENGTH_SHORT).show();
					}
				} else if (type == 16) {
					// 微信支付
					String WECHATAPPID = "WECHAT_APP_ID_PLACEHOLDER";
					IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), null);
					// Registers the app id before building the API used to send the request; the
					// WeChat result is read later from weixinErrCode in onResume.
					api.registerApp(WECHATAPPID);

					api = WXAPIFactory.createWXAPI(getActivity(), WECHATAPPID);
					JSONObject wxOrderInfo = value.getJSONObject("ExtendData");

					PayReq request = new PayReq();
					// All request fields, including the signature, come from the server's
					// ExtendData object and are passed on unchanged.
					request.appId = wxOrderInfo.getString("appid");
					request.partnerId = wxOrderInfo.getString("partnerid");
					request.prepayId = wxOrderInfo.getString("prepayid");
					request.packageValue = wxOrderInfo.getString("package");
					request.nonceStr = wxOrderInfo.getString("noncestr");
					request.timeStamp = wxOrderInfo.getString("timestamp");
					request.sign = wxOrderInfo.getString("sign");
					api.sendReq(request);
				} else if (type == 105) {
					// 跳转H5支付页面
					sharedPreferencesHelper.putIntegerValue("hebaoErrCode", 2);
					Intent intent = new Intent(mContext, H5WebActivity.class);
					intent.putExtra("url", value.getString("frontUrl"));
					startActivity(intent);
				} else {
					Toast.makeText(mContext, getString(R.string.Pay_None),
							Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(mContext, getString(R.string.Pay_None),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void runHebaoPayCallBackTask() {
		// A pending status query blocks a second one; the result comes back as message 446.
		if (hebaoPayCallBackTask == null) {
			ProgressDialogOperate.showProgressDialog(mContext, handler);
			hebaoPayCallBackTask = new HebaoPayCallBackTask(mContext, handler);
			try {
				JSONObject value = ORDER_PAY.getJSONObject("Data");
				String[] par = new String[] { value.getString("payOrdeNo") };
				hebaoPayCallBackTask.execute(par);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void runAliPayCallBack(Message msg) {
		try {
			// 如果是 9000，表示订单支付成功，其他信息表示其他状态
			String status = "2";
			// Only 9000 in arg2 counts as success; any other value reports status 2 with the
			// provider text from msg.obj.
			if (msg.arg2 == 9000) {
				status = "1";
			}
			JSONObject value = ORDER_PAY.getJSONObject("Data");
			payCallBackTask1 = new PayCallBackTask1(mContext, handler);
			// Report order: payOrdeNo, tn, payOrdeNo again, status, payAmount, payment, local time
			// as yyyy-MM-dd HH:mm:ss, an empty field and the result message.
			String[] par = new String[] { value.getString("payOrdeNo"),
					value.getString("tn"), value.getString("payOrdeNo"), status,
					value.getString("payAmount"), value.getString("payment"),
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
							new Date()).toString(), "", msg.obj.toString() };
			payCallBackTask1.execute(par);
			// The result dialog opens right away without waiting for the report task.
			showPayDialog(status, msg.obj.toString());
		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	public void runUnionPayCallBack(String data) {
		try {
			String msg = "";
			String status = "2";
			// A null result counts as failure; text other than success, fail or cancel keeps
			// status 2 with an empty message.
			if (data == null) {
				msg = mContext.getString(R.string.Pay_Fail);
			} else if (data.equalsIgnoreCase("success")) {
				msg = getString(R.string.Pay_Success);
				status = "1";
			} else if (data.equalsIgnoreCase("fail")) {
				msg = getString(R.string.Pay_Fail);
			} else if (data.equalsIgnoreCase("cancel")) {
				msg = getString(R.string.Pay_Cancel);
			}

			JSONObject value = ORDER_PAY.getJSONObject("Data");
			payCallBackTask1 = new PayCallBackTask1(mContext, handler);
			String[] par = new String[] { value.getString("payOrdeNo"),
					value.getString("tn"), value.getString("payOrdeNo"), status,
					value.getString("payAmount"), value.getString("payment"),
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
							new Date()).toString(), "", msg };
			payCallBackTask1.execute(par);
			showPayDialog(status, msg);
		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	private void runWXPayCallBack(int data) {
		try {
			String msg = "";
			String status = "2";
			// 微信支付返回结果
			if (data == 0) {
				msg = getString(R.string.Pay_Success);
				status = "1";
			} else if (data == -1) {
				msg = getString(R.string.Pay_Fail);

			} else if (data == -2) {
				msg = getString(R.string.Pay_Cancel);
			}
			JSONObject value = ORDER_PAY.getJSONObject("Data");
			payCallBackTask1 = new PayCallBackTask1(mContext, handler);
			String[] par = new String[] { value.getString("payOrdeNo"),
					value.getString("tn"), value.getString("payOrdeNo"), status,
					value.getString("payAmount"), value.getString("payment"),
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
							new Date()).toString(), "", msg };
			payCallBackTask1.execute(par);
			showPayDialog(status, msg);
		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	public void runHebaoPayCallBack(int data) {
		try {
			String msg = "";
			String status = "2";
			// Server Data 1 is success, 0 failure, and any other number is shown as cancelled.
			if (data == 1) {
				msg = getString(R.string.Pay_Success);
				status = "1";
			} else if (data == 0) {
				msg = getString(R.string.Pay_Fail);

			} else {
				msg = getString(R.string.Pay_Cancel);
			}
			// When ORDER_PAY is null, as in a fresh instance, it is rebuilt from the copy saved by
			// message 208.
			if (ORDER_PAY == null) {
				ORDER_PAY = JSONObject.parseObject(sharedPreferencesHelper
						.getStringValue("ORDER_PAY"));
			}
			JSONObject value = ORDER_PAY.getJSONObject("Data");
			payCallBackTask1 = new PayCallBackTask1(mContext, handler);
			String[] par = new String[] { value.getString("payOrdeNo"),
					value.getString("tn"), value.getString("payOrdeNo"), status,
					value.getString("payAmount"), value.getString("payment"),
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
							new Date()).toString(), "", msg };
			payCallBackTask1.execute(par);
			showPayDialog(status, msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Receives only the Alipay result; message 100 carries the code in arg2 and the text in obj.
	Handler pay_handler = new Handler() {
		@Override
		public void handleMessage(Message iMessage) {
			try {
				switch (iMessage.what) {
				case 100: {
					runAliPayCallBack(iMessage);
				}
					break;
				default:
					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	};
	// All task results come here; the finally block below runs after every message, including the
	// catch path that returns early.
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {

				case 446: // 付款回调接口
					ProgressDialogOperate.dismissProgressDialog();
					hebaoPayCallBackTask = null;
					getHebaoPayCallBackSuccess(JSONObject.parseObject(msg.obj
							.toString()));
					payCallBackTask1 = null; // the result report must outlive the finally's stopAllTask
					break;
				case 44: // 取消订单
				case 226: // 取消订单
					UiUtils.ToastMessage(getActivity(), "关闭订单成功");
					mPayAdapter.remove(position);
					break;
				case 208: // 获取支付信息成功
					// Clears the finished pay-info task before paying, so the next pay dialog can
					// request again.
					stopAllTask();
					ORDER_PAY = JSONObject.parseObject(msg.obj.toString());
					// Saved so runHebaoPayCallBack can rebuild ORDER_PAY after the H5 page
					// returns.
					sharedPreferencesHelper.putStringValue("ORDER_PAY",
							msg.obj.toString());
					runPay();
					break;
				case 209: // 获取支付信息失败
					Toast.makeText(mContext,
							JSONObject.parseObject(msg.obj.toString())
									.getString("Message"),
							Toast.LENGTH_SHORT).show();
					InsertCodeUtil.insertCodeProcess(title[0], "-99",
							"CommitOrderFail-"
									+ JSONObject.parseObject(
											msg.obj.toString()).getString(
											"ResultCode"));
					stopAllTask();
					break;
				case 304:
					Toast.makeText(mContext,
							JSONObject.parseObject(msg.obj.toString())
									.getString("Message"),
							Toast.LENGTH_SHORT).show();
					break;
				case 279: // 确认收货
					Toast.makeText(mContext,
							JSONObject.parseObject(msg.obj.toString())
									.getString("Message"),
							Toast.LENGTH_SHORT).show();
					mReceiptAdapter.remove(position);
					break;
				case 258: // 查询订单
					// After the rows are merged, the finally's stopAllTask nulls mMyOrderTask,
					// which lets the next pull-up advance the page.
					onJsonProcessing((JSONObject.parseObject(msg.obj.toString())));
					break;
				case 259:
					UiUtils.ToastMessage(mContext, getString(R.string.get_sell));
					break;
				case 440: // 查询电话费首单链接
					FIRSTORDER = JSONObject.parseObject(msg.obj.toString());
					getFirstOrderUrl = FIRSTORDER.getString("Data");
					break;
				case 0: {
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(mContext,
							getString(R.string.common_network_timeout),
							Toast.LENGTH_SHORT).show();
					stopAllTask();
				}
					break;
				case 155: {
					stopAllTask();
				}
					break;
				}

			} catch (Exception ex) {
				// Only shows the toast while attached, since getString needs the fragment
				// attached.
				if (isAdded())
					UiUtils.ToastMessage(mContext,
							getString(R.string.common_network_timeout));
				return;
			} finally {
				ProgressDialogOperate.dismissProgressDialog();
				mPullRefreshList.onRefreshComplete();
				stopAllTask();
			}
		}
	};

	/**
	 * 支付结果信息提示
	 * 
	 * @param status
	 * @param info
	 * @throws Exception
	 */
	private void showPayDialog(final String status, final String info)
			throws Exception {
		// ORDER_INFO can be null after the WeChat or H5 round trip, so it is restored from the tag
		// string saved when Pay was tapped.
		if (ORDER_INFO == null) {
			ORDER_INFO = JSONObject.parseObject(sharedPreferencesHelper
					.getStringValue("ORDER_INFO"));
		}
		final JSONObject value = ORDER_PAY.getJSONObject("Data");
		final String payId = value.getString("payOrdeNo");
		final PayDialog mDialog = new PayDialog(mContext);
		mDialog.setCancelable(false);
		mDialog.setTvNameContent(ORDER_INFO.getString("consignee"));
		mDialog.setTvTelContent(ORDER_INFO.getString("phoneNumber"));
		mDialog.setTvAddressContent(ORDER_INFO.getString("deliveryAddress"));
		// payAmount is in hundredths, like in runPay; fav_profit is shown as received.
		mDialog.setTvMoneyContent(mContext.getString(R.string.common_money_unit)
				+ String.valueOf(value.getDouble("payAmount") / 100.0));
		mDialog.setTvEcouponContent(mContext
				.getString(R.string.common_money_unit)
				+ value.getDouble("fav_profit"));
		mDialog.setTvOrderNoContent(value.getString("payOrdeNo"));
		mDialog.setPositiveBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InsertCodeUtil.insertCodeProcess(
						title[0] + "_order-" + payId, "99", null);
				mDialog.cancel();
				// 如果首单地址包含"UrlType=FirstOrder"字段，跳转到赠送电话费页面。
				if (getFirstOrderUrl != null
						&& (getFirstOrderUrl.toLowerCase())
								.contains("UrlType=FirstOrder".toLowerCase())) {
					startGainTelephoneFare();
				}
			}
		});

		// Status 1 is success, with two buttons: one closes and one opens the order detail for
		// payOrdeNo.
		if (status.equals("1")) { // 支付成功
			mDialog.setFirstLineContent(mContext
					.getString(R.string.Pay_Success));
			if (info != null
					&& info.equals(mContext
							.getString(R.string.card_pay_success))) {
				mDialog.setSecondLineContent(info);
			} else {
				mDialog.setSecondLineContent(mContext
						.getString(R.string.Pay_Success_Des));
			}
			mDialog.setButtonNum(2);
			mDialog.setNegativeBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, ActOrderInfo2.class);
					intent.putExtra("orderNo", payId);
					intent.putExtra("isFromMyBuy", true);
					startActivity(intent);

					mDialog.cancel();
					if (getFirstOrderUrl != null
							&& (getFirstOrderUrl.toLowerCase())
									.contains("UrlType=FirstOrder".toLowerCase())) {
						startGainTelephoneFare();
					}
				}
			});
			// Removes the paid row at position from the pay adapter, using the index stored by the
			// last click.
			mPayAdapter.remove(position);
		} else {
			// 支付失败
			InsertCodeUtil.insertCodeProcess(
					title[0] + "_order-" + payId, "-99", "支付失败");
			mDialog.setImageBackground(R.drawable.pay_fail);
			mDialog.setFirstLineContent(mContext
					.getString(R.string.Pay_Fail));
			// Failure shows a single button with the provider or server message as the second
			// line.
			mDialog.setMessageVisiable();
			mDialog.setSecondLineContent(info);
			mDialog.setButtonNum(1);
		}
		mDialog.show();
	}

	/**
	 * 赠送电话费：带上设备号和token打开首单地址页面。
	 */
	private void startGainTelephoneFare() {
		tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = tm.getDeviceId();
		// Appends device_id and token with an ampersand, so the base URL is expected to carry its
		// own query string already.
		firstOrderUrl = this.getFirstOrderUrl + "&device_id=" + deviceId
				+ "&token=" + Contents.TOKEN;
		Intent intent = new Intent(mContext, H5WebActivity.class);
		intent.putExtra("url", firstOrderUrl);
		mContext.startActivity(intent);
	}

	private void onDelivery(JSONObject jo) throws Exception {
		// A pending reminder blocks repeats; the field is cleared by stopAllTask when the handler
		// receives the result.
		if (expediteTask == null) {
			ProgressDialogOperate.showProgressDialog(mContext, handler); // 显示等待界面
			String[] params = new String[] { jo.getString("orderNo") };
			expediteTask = new ExpediteTask(mContext, handler);
			expediteTask.execute(params);
		}

	}

	private void onTransport(JSONObject jo) throws Exception {
		Intent webIntent = new Intent();
		webIntent.setClass(mContext, com.talbevik.activity.WebActivity.class);
		webIntent.putExtra("web_title", "订单物流");
		// Opens the row's orderStatusUrl in WebActivity with a fixed title.
		webIntent.putExtra("url", jo.getString("orderStatusUrl"));
		startActivity(webIntent);
	}

	private void onSureDelivery(JSONObject jo) throws Exception {
		// A pending confirmation blocks repeats; its result, message 279, toasts the server
		// message and removes the row at position from the receipt adapter.
		if (confirmReceiptTask == null) {
			ProgressDialogOperate.showProgressDialog(mContext, handler); // 显示等待界面
			String[] params = new String[] { jo.getString("orderNo") };
			confirmReceiptTask = new ConfirmReceiptTask(mContext, handler);
			confirmReceiptTask.execute(params);
		}

	}

}
