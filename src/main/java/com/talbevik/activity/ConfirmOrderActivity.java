/*
 * Runs the order confirmation and payment screen, from the cart JSON passed in the intent to the
 * payment result dialog. The cart is parsed into totals, main goods and gift groups, and one
 * GoodMessage per line. Loading the address list leads, through the default address's citycode, to
 * the delivery options request, whose reply regroups the goods by seller and enables the pay
 * button. ConfirmListAdapter renders one receiver row, one row per main good and one trailing row
 * of form controls, all writing into the shared CommitMessage. Checkout builds the order JSON by
 * hand and commits it. The reply stored in ORDER then selects the payment channel and locks
 * editing, and results come back through pay_handler, onActivityResult or SharedPreferences flags
 * read in onResume.
 */
package com.talbevik.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.pay.PayOrder;
import com.talbevik.pay.PayType;
import com.talbevik.pay.ZTEPayFactory;
import com.talbevik.task.CommitOrderCyypTask;
import com.talbevik.task.CommitOrderTask;
import com.talbevik.task.GainDeliveryOptionsTask;
import com.talbevik.task.GainEcouponValue;
import com.talbevik.task.GainPayInfoTask;
import com.talbevik.task.GetAddressListTask;
import com.talbevik.task.GetCurrentBalanceTask;
import com.talbevik.task.HebaoPayCallBackTask;
import com.talbevik.task.PayCallBackTask1;
import com.talbevik.util.Contents;
import com.talbevik.util.DownloadImageFile;
import com.talbevik.util.FontManager;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.PayDialog;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.VerifyCodeDialog;
import com.talbevik.util.VpAux;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds every piece of screen state in fields shared by the handlers, the list adapter and the
 * JSON builders. The static mContext and instance fields point at the newest instance, and other
 * screens and payment code can reach it through instance.
 */
@SuppressLint("DefaultLocale")
public class ConfirmOrderActivity extends FragmentActivity
{
	/**
	 * Upper bound on the buyer's message length. The watcher in addMessage removes text typed past
	 * it and shows a toast at it.
	 */
	private static final int MAX_CHARACTER_COUNT = 400;

	/**
	 * Assigned to the current activity in onCreate, so a newer instance replaces an older one.
	 */
	public static ConfirmOrderActivity instance;

	/**
	 * Row kinds stored in ItemTag.type so that isTypeCorrect can tell whether a recycled row was
	 * inflated from the layout the current position needs. addCard and addHedou both tag their
	 * rows TYPE_CARD.
	 */
	private class ItemType
	{
		public static final int TYPE_BLANK = 0;
		public static final int TYPE_RECEIVERINFO = 1;
		public static final int TYPE_PAYMENTMODE = 2;
		public static final int TYPE_GOODINFO = 3;
		public static final int TYPE_RECEIPTORDER = 4;
		public static final int TYPE_MESSAGE = 5;
		public static final int TYPE_CARD = 6;
		public static final int TYPE_GAINECOUPONCODE = 7;
		public static final int TYPE_OTHERS_ITEMS = 8;
	}

	/**
	 * Request codes matched in onActivityResult. The first three go with startActivityForResult
	 * calls in this class. For RESULT_UNIPAY, onActivityResult reads the extra "pay_result".
	 */
	private static final int RESULT_ADD_ADDRESS = 1;
	private static final int RESULT_MANAGE_ADDRESS = 2;
	private static final int RESULT_CARD = 3;
	private static final int RESULT_UNIPAY = 10;

	/**
	 * Set to this activity in onCreate. Toasts and dialogs use it, and it is cast to Activity to
	 * call startActivityForResult.
	 */
	private static Context mContext = null;

	/**
	 * Pull-to-refresh list with refreshing disabled in initView. It is only used for its inner
	 * ListView.
	 */
	private PullToRefreshListView ll_pullview = null;

	private RelativeLayout rl_ecoupon_code = null;

	/**
	 * Adapter for the whole screen. Most state changes end with notifyDataSetChanged on it, so
	 * rows rebind from the fields below.
	 */
	private ConfirmListAdapter adapter = null;
	private ListView actualListView = null;
	/**
	 * Last address list from the server, replaced on each successful reply.
	 */
	private JSONArray addressListJsonArray = new JSONArray();
	/**
	 * Every cart line from the "data" extra, with main goods as type "1" and gifts as type "3".
	 * After delivery options load it holds only the lines sortGoodsByFare matched, in seller-group
	 * order.
	 */
	private JSONArray cartListjJsonArray = new JSONArray();
	/**
	 * Only the type "1" lines of the cart, rebuilt by getMainGoodList. Adapter rows 1..n map to
	 * indexes 0..n-1.
	 */
	private JSONArray mainListjJsonArray = new JSONArray();

	// 运送方式
	private JSONArray fareListjJsonArray = new JSONArray();

	/**
	 * Each task field is null while idle. The run methods start a task only when the field is
	 * null. The handler clears the field when a reply arrives, and stopAllTask cancels a running
	 * task and clears its field, so a finished or cancelled task never blocks a fresh one.
	 */
	private GetAddressListTask getAddressListTask = null;
	private CommitOrderTask commitOrderTask = null;
	private CommitOrderCyypTask commitOrderCyypTask = null;
	private GainPayInfoTask gainPayInfoTask = null;
	private PayCallBackTask1 payCallBackTask1 = null;
	private GetCurrentBalanceTask getCurrentExtraTask = null;
	private HebaoPayCallBackTask hebaoPayCallBackTask = null;
	private GainEcouponValue gainEcouponValueTask = null;
	private GainDeliveryOptionsTask gainDeliveryOptionsTask = null;

	// 地推流程URL
	private String getFirstOrderUrl = "";
	
	/**
	 * "1" turns on the e-coupon UI, the coupon request and the coupon fields in the commit JSON.
	 * Null or any other value leaves all of them off.
	 */
	private String IsEnableUseECoupon;//判断电子券开关
	
	/**
	 * The "productid" extra. When it is null the screen was opened from the cart, and analytics
	 * events use the productsId value with the shopCart prefix instead.
	 */
	private String product_id;
	private String productsId;
	
	/**
	 * Two-thread pool used only by the address list task. onDestroy shuts it down.
	 */
	private ExecutorService threadPool = Executors.newFixedThreadPool(2);
	
	/**
	 * Intent that started the screen, captured in onCreate before any extra is read.
	 */
	private Intent mIntent = null;
	
	private LinearLayout ll_cashpay = null;
	private LinearLayout viewBottom = null;

	/**
	 * Stays disabled and gray until gainDeliveryOptionsSuccess enables it. An empty address list
	 * disables it again.
	 */
	private Button btn_pay_bill = null;
	private CheckBox chChoise = null;
	private TextView tvPrice = null;

	/**
	 * Bottom bar price views. They are looked up in initBottom, and their text is written through
	 * changeDataShow.
	 */
	private TextView tv_total = null;
	private TextView tv_free_shipping = null;
	private TextView tv_discount_value = null;
	private TextView tv_ecoupon_cash = null;
	private TextView tv_cashpay_amount = null;
	private TextView tv_quan_value = null;
	private TextView tv_quan_discount = null;

	/**
	 * Coupon code input found in the goods row, not in the activity layout. It stays null until
	 * addGoodInfo inflates a goods row.
	 */
	private EditText et_enter_ecoupon_code = null;
	/**
	 * Copy of the typed coupon code kept by a TextWatcher, so a rebound goods row can refill its
	 * field.
	 */
	private String enter_ecoupon_code = null;

	/**
	 * Display text of the chosen address, two lines: name and phone, then province, city, area and
	 * street.
	 */
	private String defaultAddress = null;
	private String defaultAddressId = null;
	/**
	 * Checkout refuses to proceed while this is false.
	 */
	private Boolean haveDefaultAddress = false;
	/**
	 * Chooses which screen the receiver row opens: the add-address screen when false, the address
	 * picker when true.
	 */
	private Boolean haveAddress = false;

	// 要提交的订单需要的信息
	private CommitMessage commitMessage = new CommitMessage();
	/**
	 * View holders of the most recently bound rows. getView reassigns them on every bind, so they
	 * always point at the last bound row of each kind.
	 */
	private ReceiverInfoView rcvInfoView = null;
	private PaymentModeView payModeView = null;
	private ReceiptOrderView rcpOrderView = null;
	private MessageView msgView = null;
	private CardView cardView = null;
	private HeDouView hedouview = null;
	private String pay_username = null;
	private String pay_usertel = null;
	/**
	 * Commit-order reply. Once it is set, the receiver, payment, receipt and message controls are
	 * disabled on rebind, and runCommitOrderTask requests payment info for the existing order
	 * instead of committing a new one. Every payment callback reads payOrdeNo, tn, payAmount and
	 * payment from its "Data" object.
	 */
	private JSONObject ORDER = null;
	
	/**
	 * Sum of currentPrice × goodsnum over main and gift lines. getTotalPrice adds to it, so it
	 * must be zero before a recount. onResume zeroes it.
	 */
	private float totalPrice = 0;// 初始总金额
	
	/**
	 * Goods total plus the freight currently chosen in each delivery group. The spinner listener
	 * swaps the old freight for the new one. Checkout compares this value with EcouponValue, and
	 * the commit JSON uses it to cap the coupon amount.
	 */
	private float totalPrice1 = 0;// 总金额-实付(包含运费和电子卷)

	/**
	 * Coupon value in yuan, from the server amount in fen divided by 100.
	 */
	private float EcouponValue = 0;// 电子卷

	/**
	 * Number of units counted by getTotalPrice. It is shown in the last goods row when no group
	 * total covers it.
	 */
	private int totalAmount = 0;
	/**
	 * Mirrors the common receipt checkbox through its OnCheckedChangeListener. When true, the
	 * receipt field is shown, checkout requires a non-empty title, and getDataFromView sends the
	 * field text as the invoice.
	 */
	private boolean isCommonReceiptCheck = false;
	private boolean isBuy = false;
	private int billType = 0;
	/**
	 * Set to 1 by the get-code button so that runGainEcouponValue shows a progress dialog and the
	 * 445 reply dismisses it. It is reset to 0 when the reply is handled.
	 */
	private int reciveCode = 0;
	/**
	 * Balance from a message with code 403. addHedou shows it and checks typed amounts against it.
	 */
	private double hedoumoney=0;
	/**
	 * orderStyleid and activityid are fallbacks for goods without fromtype or fromid. activityType
	 * selects the screen refreshed in runPay. orderType goes into the commit JSON as is.
	 */
	private int orderStyleid = 0;
	private int activityid = 0;
	private int activityType = 0;
	private int orderType = 0;

	/**
	 * Length of the coupon code countdown in seconds. timenum holds the seconds left and drops by
	 * one per timer tick.
	 */
	private int VERIFYCODE_VILID_TIME = 120;
	private int timenum = 0;
	
	/**
	 * The four payment checkboxes act as one radio group. addSetPaymentMode reassigns them each
	 * time the trailing row binds, and each click listener unchecks the other three.
	 */
	private CheckBox weixinModeCheckBox = null;
	private CheckBox alipayModeCheckBox = null;
	private CheckBox unionpayModeCheckBox = null;
	private CheckBox hebaoModeCheckBox = null;
	/**
	 * hedoucheck and hedouvalue outlive row rebinds, so addHedou can restore the checkbox and the
	 * typed amount.
	 */
	private boolean hedoucheck = false;
	/**
	 * True when the package "com.tencent.mm" is installed. When false, the WX checkbox refuses
	 * selection and shows a toast.
	 */
	private boolean weixincheck=false;
	/**
	 * When true, the next bind of the last goods row switches the coupon toggle on. It is set when
	 * a non-zero coupon value arrives and follows the toggle's clicks.
	 */
	private boolean ecouponflag = false;
	private String hedouvalue = "";
	
	private TextView tv_gain_ecoupon_code = null;
	
	/**
	 * Countdown timer for the coupon code button. Only one runs at a time because startTimer stops
	 * the previous one.
	 */
	private Timer time;
	
	/**
	 * Coupon switch inside the goods row layout. It is assigned when a goods row is inflated, and
	 * checkout, setValue and the JSON builders read it afterwards.
	 */
	private ToggleButton togglebutton;
	
	/**
	 * Raw "data" extra, kept so that an empty address list can rebuild the unsorted cart from it.
	 */
	private String jsonString;
	
	/**
	 * Comma-joined goodsid list with a trailing comma, rebuilt by getPayJson. The card row removes
	 * the last character before passing it on. For goods 11 and 12 it holds "11,12," and "11,12"
	 * is sent.
	 */
	private StringBuffer sbproductIds=new StringBuffer();
	
	//存放支付回调结果
	SharedPreferencesHelper sharedPreferencesHelper = null;
	
	// 存放赠品，按父商品分组
	private HashMap<String, JSONArray> saleShoppingHm = new HashMap<String, JSONArray>();
	// 存放运费价格
	private HashMap<Integer,Float> lastFareHm = new HashMap<Integer,Float>();
	// 存放运费名称
	private HashMap<Integer,Integer> lastFareNameHm = new HashMap<Integer,Integer>();
	// 存放运费类型
	private HashMap<Integer,Integer> FareTypeHm = new HashMap<Integer,Integer>();
	
	/**
	 * Attached to the delivery spinner with setTag, so the shared selection listener finds the
	 * row's JSON, its adapter position and the text views it must update.
	 */
	private class SelectedTag {
		JSONObject jsonObject;
		int position;
		TextView tv_fare;
		TextView tv_total_amount;
		TextView tv_goods_total_prices;
	}

	/**
	 * Receives the payment result posted through the WeakReference passed with PayType.ALIPAY.
	 * Code 100 goes to runAliPayCallBack, and any exception is only printed.
	 */
	Handler pay_handler = new Handler() {
		public void handleMessage(Message msg) {

			try {
				switch (msg.what) {
				case 100:
					runAliPayCallBack(msg);
					break;
				default:
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		};
	};

	/**
	 * Central callback for every task and dialog. A non-null msg.obj is parsed as a JSON object
	 * first. Any exception in a branch, including a null jsonObject in a branch that reads it,
	 * lands in the catch, which cancels every running task and returns.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject jsonObject = null;

			try {
				if (msg.obj != null) {
					jsonObject = new JSONObject(msg.obj.toString());
				}

				switch (msg.what) {
				// The task field is cleared before handling so that a later runGetAddressListTask
				// can start a new request.
				case 188:
					getAddressListTask = null;
					getAddressListSuccess(jsonObject);
					break;
				case 189:
					// Code 189 only closes the dialog and frees the task slot. The screen keeps
					// its current address state.
					ProgressDialogOperate.dismissProgressDialog();
					getAddressListTask = null;
					break;
				case 0:
					// Network timeout: shows a toast, then cancels every running task so none of
					// them delivers a late reply.
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(mContext,
							getString(R.string.common_network_timeout),
							Toast.LENGTH_SHORT).show();
					stopAllTask();
					break;
				case 220:
					// Goes back through runCommitOrderTask, which commits a new order while ORDER
					// is null and otherwise asks for payment info of the existing one.
					runCommitOrderTask();
					break;
				/* 获取支付信息 (208/209: GainPayInfoTask on a retry) */
				case 208:
				case 453:
					ProgressDialogOperate.dismissProgressDialog();
					stopAllTask();
					// ORDER is stored before runPay because runPay, the three pay callbacks and
					// showPayDialog all read its "Data" object.
					ORDER = jsonObject;
					runPay();
					break;
				/* 提交订单失败 */
				case 209:
				case 454:
					// Commit failure: the server's Message is shown and an analytics event carries
					// its ResultCode. ORDER stays as it was, so while it is null the next tap
					// submits a fresh order.
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(mContext, jsonObject.getString("Message"),
							Toast.LENGTH_SHORT).show();
					if (product_id == null) {
						InsertCodeUtil.insertCodeProcess("shopCart_product-"
								+ productsId, "-99", "CommitOrderFail-"
								+ jsonObject.getString("ResultCode"));
					} else {
						InsertCodeUtil.insertCodeProcess("goodsDetail_product-"
								+ product_id, "-99", "CommitOrderFail-"
								+ jsonObject.getString("ResultCode"));
					}
					stopAllTask();
					break;
				// 获取当前剩余额度
				case 403: {
					// Reads "Data" as a double balance, then rebinds so the balance text is
					// refreshed.
					hedoumoney=jsonObject.getDouble("Data");
					adapter.notifyDataSetChanged();
				}
					break;
				// 和包支付回调
				case 446: {
					// Hebao status reply: the task slot is freed and getHebaoPayCallBackSuccess
					// reports the result.
					ProgressDialogOperate.dismissProgressDialog();
					hebaoPayCallBackTask = null;
					getHebaoPayCallBackSuccess(jsonObject);
				}
					break;
				/* 获得电子卷信息 */
				case 445: {
					// The progress dialog is closed only when reciveCode is 1, because only then
					// did runGainEcouponValue open it.
					if (reciveCode == 1) {
						ProgressDialogOperate.dismissProgressDialog();
					}
					gainEcouponValueTask = null;
					gainEcouponValueSuccess(jsonObject);
				}
					break;
				/* 获得运送方式信息 */
				case 452:{
					// The dialog opened with the address request stays up through the delivery
					// options request and closes here.
					ProgressDialogOperate.dismissProgressDialog();
					gainDeliveryOptionsTask = null;
					gainDeliveryOptionsSuccess(jsonObject);
				}
				break;
				/*获得地推流程URL*/
				case 440:{
					// Kept for showPayDialog, which opens this URL after a successful payment when
					// it contains "UrlType=FirstOrder".
					getFirstOrderUrl=jsonObject.getString("Data");
				}
				break;
				default:
					break;
				}
			} catch (Exception e) {
				stopAllTask();
				return;
			}
		}
	};

	/**
	 * Listener shared by the top back image and the pay button, told apart by view id.
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			// 返回
			case R.id.img_top_back_back:
				// Analytics use a different prefix and code for cart and goods-detail entries.
				if (product_id == null) {
					InsertCodeUtil.insertCodeProcess(
							"shopCart_product-" + productsId, "-22", null);
				} else {
					InsertCodeUtil.insertCodeProcess(
							"goodsDetail_product-" + product_id, "-23", null);
				}
				ConfirmOrderActivity.this.onBackPressed();
				break;
			/* 结算 */
			case R.id.btn_pay_bill: {
				// Checkout checks run in this order and stop at the first failure: address, then a
				// method or the coupon toggle, then the coupon covering the total when no method
				// is chosen, then the receipt title, the coupon code, and the verify code.
				if (!haveDefaultAddress) {
					// Checkout is blocked first of all when there is no default address.
					Toast.makeText(
							mContext,
							getString(R.string.ConfirmOrderActivity_noaddress_warning),
							Toast.LENGTH_SHORT).show();
				} else if (!isPaymentSelected()&&!togglebutton.isChecked()) {
					// No payment method is chosen and the coupon toggle is off, so nothing would
					// pay the order.
					Toast.makeText(
							mContext,
							getString(R.string.ConfirmOrderActivity_nopayment_warning),
							Toast.LENGTH_SHORT).show();
				} else if(!isPaymentSelected()&&togglebutton.isChecked() && (EcouponValue < totalPrice1)){
					// The coupon is on but does not cover the amount due. For example, with
					// totalPrice1 = 50 and EcouponValue = 30, 20 is left and a method must be
					// chosen. With a coupon of 60, this branch is skipped.
					Toast.makeText(
							mContext,
							getString(R.string.ConfirmOrderActivity_nopayment_warning),
							Toast.LENGTH_SHORT).show();
				} else if (isCommonReceiptCheck
						&& (rcpOrderView.et_common_receipt.getText()
								.toString().length() <= 0)) {
					// A common receipt is checked but its title field is empty.
					Toast.makeText(
							mContext,
							getString(R.string.ConfirmOrderActivity_receipt_title),
							Toast.LENGTH_SHORT).show();
				} else if(togglebutton.isChecked() && (et_enter_ecoupon_code.getText() == null ||et_enter_ecoupon_code.getText().length() <= 0)){
					// The coupon is on but no verification code was typed.
					Toast.makeText(
							mContext,
							getString(R.string.ConfirmOrderActivity_enter_ecoupon_code),
							Toast.LENGTH_SHORT).show();
				} else if (getIntent().getBooleanExtra("isNeedVerifyCode", false)) {
					// When the caller set "isNeedVerifyCode", submission is handed to a
					// non-cancelable VerifyCodeDialog that holds mHandler, and the order is not
					// committed from here.
					VerifyCodeDialog mDialog = new VerifyCodeDialog(
							mContext, mHandler);
					mDialog.setCancelable(false);
					mDialog.show();
				} else {
					// 确认提交订单
					if (product_id == null) {
						// All checks passed. The confirm events are logged before the order is
						// committed.
						InsertCodeUtil.insertCodeProcess(
								"shopCart_product-" + productsId, "22", null);
					} else {
						InsertCodeUtil.insertCodeProcess(
								"goodsDetail_product-" + product_id, "23", null);
					}
					insertCodeOnClick("确认订单", "结算");
					// 提交订单
					runCommitOrderTask();
				}

			}
				break;
			default:
				break;
			}

		}
	};

	// 是否选择了支付方式
	private Boolean isPaymentSelected() {
		// A method counts as chosen only for payment codes 14, 16, 97 and 105. The initial 0, and
		// the 0 that setValue writes when the coupon covers everything, both count as none.
		return commitMessage.payment != 14 && commitMessage.payment != 16 && commitMessage.payment != 97
				&& commitMessage.payment != 105 ? Boolean.valueOf(false) : Boolean.valueOf(true);
	}

	// 初始界面
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initView, initBottom and initValue look up their views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_order);

		// Both statics are assigned before any view setup, because toasts, dialogs and tasks
		// started below take mContext.
		mContext = this;
		instance = this;
		mIntent = getIntent();
		// 判断是否安装微信
		weixincheck = checkApkExist(this, "com.tencent.mm");
		// The WebtrendsConfigurator is configured with this context before any analytics event in
		// initValue.
		WebtrendsConfigurator.ConfigureDC(mContext);
		
		sharedPreferencesHelper = SharedPreferencesHelper.getInstance(this);
		// Both flags are reset to 1, which isWXPayCallBack and isHebaoPayCallBack treat as nothing
		// pending. A flag left by an earlier screen therefore cannot trigger a result dialog on
		// the first onResume.
		sharedPreferencesHelper.putIntegerValue("weixinErrCode", 1);
		sharedPreferencesHelper.putIntegerValue("hebaoErrCode", 1);
		
		// Missing extras become 0. For activityid and orderStyleid, 0 is also what getPayJson uses
		// when a good's own fromid or fromtype is empty.
		activityid = mIntent.getIntExtra("activityid", 0);
		activityType = mIntent.getIntExtra("activityType", 0);
		orderStyleid = mIntent.getIntExtra("orderStyleid", 0);
		orderType = mIntent.getIntExtra("orderType", 0);
		// Must be read before initBottom, which styles the bottom bar from it.
		IsEnableUseECoupon = mIntent.getStringExtra("IsEnableUseECoupon");
		// When "productid" is missing, product_id is null, and the analytics calls and the coupon
		// request switch to their cart forms.
		product_id = mIntent.getStringExtra("productid");
		productsId = mIntent.getStringExtra("productsId");
		
		Log.i("zy", "zy activityid=" + activityid + " orderStyleid="
				+ orderStyleid + " orderType=" + orderType);
		// initView parses the cart and creates the adapter. initBottom finds the bottom bar views.
		// initValue starts the network calls, whose replies expect both of these to be done.
		initView();
		initBottom();
		initValue();
	}
	
	/**
	 * Wires the title bar, parses the cart and attaches the adapter.
	 */
	private void initView() {
		ll_pullview = (PullToRefreshListView) findViewById(R.id.pull_confirm_order);
		viewTop = (LinearLayout) findViewById(R.id.view_top);
		llBack = (LinearLayout) findViewById(R.id.ll_back);
		llBack.setVisibility(View.VISIBLE);
		ivTopBack = (ImageView) findViewById(R.id.img_top_back_back);
		ivTopBack.setOnClickListener(mListener);
		tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
		tvTopTitle.setText(getString(R.string.ConfirmOrderActivity_top_title));

		// 解析intent传过来的所有数据
		try {
			// "isBuy" defaults to true, and then gifts are matched to their main good by goodsid
			// rather than by the cart line "id".
			jsonString = mIntent.getStringExtra("data");
			isBuy = mIntent.getBooleanExtra("isBuy", true);
			Log.i("confirm", "=========jsonarray=========");
			Log.i("confirm", jsonString);

			// A missing or malformed "data" extra throws into the empty catch below. The arrays
			// then stay empty, and the list shows only the receiver row and the trailing form row,
			// since getCount returns 0 + 2.
			cartListjJsonArray = new JSONArray(jsonString);
			// The total is computed from the full cart before getMainGoodList filters it, so gift
			// prices are included.
			getTotalPrice();
			getMainGoodList();
		} catch (Exception e) {
		}

		adapter = new ConfirmListAdapter();
		// Pull-to-refresh is disabled. The list only scrolls.
		ll_pullview.setMode(PullToRefreshBase.Mode.DISABLED);
		actualListView = ll_pullview.getRefreshableView();
		registerForContextMenu(actualListView);
		actualListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

	}

	// 统计得到的总的金额
	private void getTotalPrice() {
		// Only type "1" and "3" lines count. For a main good at "12.5" × "2" and a gift at "0" ×
		// "1", totalPrice becomes 25.0 and totalAmount becomes 3.
		try {
			for (int i = 0; i < cartListjJsonArray.length(); i++) {
				JSONObject jsonObject = cartListjJsonArray.getJSONObject(i);
				if (jsonObject.getString("type").equals("1")
						|| jsonObject.getString("type").equals("3")) {
					String unitPriceString = jsonObject
							.getString("currentPrice");
					String amountString = jsonObject.getString("goodsnum");
					// Adds to whatever totalPrice and totalAmount already hold, so callers zero
					// them before a recount.
					totalPrice += Float.parseFloat(unitPriceString)
							* Integer.parseInt(amountString);
					totalAmount += Integer.parseInt(amountString);
				}
			}
			// Reached only when the whole loop succeeds. A parse error in any line leaves
			// totalPrice1 at its previous value.
			totalPrice1 = totalPrice;// 保存总金额
		} catch (Exception e) {
		}
	}

	// 解析主商品数组
	private void getMainGoodList() {
		// Rebuilds mainListjJsonArray and saleShoppingHm from scratch out of the current cart,
		// then rebuilds the commit lines. Lines whose type is neither "1" nor "3" are left out of
		// both.
		try {
			mainListjJsonArray = new JSONArray();
			saleShoppingHm.clear();
			for (int i = 0; i < cartListjJsonArray.length(); i++) {
				JSONObject jsonObject = cartListjJsonArray.getJSONObject(i);
				// Type "1" lines become list rows, in cart order.
				if (jsonObject.getString("type").equals("1")) {
					mainListjJsonArray.put(jsonObject);
				} else if (jsonObject.getString("type").equals("3")) {
					// Gifts are grouped by "parentid". That value is a goodsid when isBuy is true
					// and a cart line id otherwise.
					if (saleShoppingHm.containsKey(jsonObject
							.getString("parentid"))) {
						JSONArray saleJsonArray = saleShoppingHm
								.get(jsonObject.getString("parentid"));
						saleJsonArray.put(saleJsonArray.length(), jsonObject);
						saleShoppingHm.put(jsonObject.getString("parentid"),
								saleJsonArray);
					} else {
						JSONArray saleJsonArray = new JSONArray();
						saleJsonArray.put(saleJsonArray.length(), jsonObject);
						saleShoppingHm.put(jsonObject.getString("parentid"),
								saleJsonArray);
					}
				}
			}
		} catch (Exception e) {
		}

		// 构造成bean
		getPayJson();

	}

	private ImageView ivTopBack = null;
	private TextView tvTopTitle = null;

	private LinearLayout viewTop = null;
	private LinearLayout llBack = null;

	/**
	 * Rebuilds commitMessage.goodArray and sbproductIds from the main goods and their gifts. Main
	 * lines use the key "i", and gifts of main line i use "i" + "sale" + j.
	 */
	private void getPayJson() {
		try {
			// Both collections are cleared first, because this method runs again after every cart
			// reload or reorder.
			commitMessage.goodArray.clear();
			sbproductIds.setLength(0);

			for (int i = 0; i < mainListjJsonArray.length(); i++) {
				GoodMessage goodMessage = new GoodMessage();
				JSONObject jsonObject = mainListjJsonArray.getJSONObject(i);
				String productId = jsonObject.getString("goodsid");
				// Each goodsid is followed by a comma, including the last.
				sbproductIds.append(productId);
				sbproductIds.append(",");
				goodMessage.productId = Long.parseLong(jsonObject
						.getString("goodsid"));
				goodMessage.quantum = Integer.parseInt(jsonObject
						.getString("goodsnum"));
				goodMessage.skuId = Integer.parseInt(jsonObject
						.getString("skuid"));
				goodMessage.storeId = Integer.parseInt(jsonObject
						.getString("storeid"));
				goodMessage.unitPrice = jsonObject.getString("currentPrice");

				// 商品没有 "fromid", "fromtype" 时，使用intent传入的活动id和订单style
				String fromid;
				// A good without "fromid" or "fromtype" takes the screen-wide activityid or
				// orderStyleid from the intent instead.
				if (jsonObject.has("fromid")) {
					fromid = jsonObject.getString("fromid");
				} else {
					fromid = String.valueOf(activityid);
				}

				String fromtype;
				if (jsonObject.has("fromtype")) {
					fromtype = jsonObject.getString("fromtype");
				} else {
					fromtype = String.valueOf(orderStyleid);
				}

				// An empty string becomes 0. For example, "fromid":"" gives activityid 0, while a
				// missing "fromid" with the extra activityid = 7 gives 7.
				goodMessage.activityid = fromid.equals("") ? 0 : Integer
						.valueOf(fromid);
				goodMessage.orderStyleid = fromtype.equals("") ? 0 : Integer
						.valueOf(fromtype);

				// goodArray is a HashMap, so buildOrderProductJsonArray emits the lines in hash
				// order, not list order.
				commitMessage.goodArray.put("" + i, goodMessage);

				String keyId = "";
				String id = "";
				// Gifts point at their parent by goodsid when buying directly and by the cart line
				// "id" otherwise, so both the lookup key and the compared id follow isBuy.
				if (isBuy) {
					keyId = id = productId;
				} else {
					keyId = id = jsonObject.getString("id");
				}
				if (saleShoppingHm.containsKey(keyId)) {
					JSONArray jsoncartArray = saleShoppingHm.get(keyId);
					try {
						for (int j = 0; j < jsoncartArray.length(); j++) {
							// Only gifts whose parentid equals this main good's id are added, each
							// under a key unique to this main line.
							if (jsoncartArray.getJSONObject(j)
									.getString("parentid").equals(id)) {
								GoodMessage saleGoodMessage = new GoodMessage();
								saleGoodMessage.productId = Long
										.parseLong(jsoncartArray
												.getJSONObject(j).getString(
														"goodsid"));
								saleGoodMessage.quantum = Integer
										.parseInt(jsoncartArray
												.getJSONObject(j).getString(
														"goodsnum"));
								saleGoodMessage.skuId = Integer
										.parseInt(jsoncartArray.getJSONObject(j)
												.getString("skuid"));
								saleGoodMessage.storeId = Integer
										.parseInt(jsoncartArray.getJSONObject(j)
												.getString("storeid"));
								saleGoodMessage.unitPrice = jsoncartArray
										.getJSONObject(j).getString(
												"currentPrice");

								commitMessage.goodArray.put(i + "sale" + j,
										saleGoodMessage);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 底部view初始化
	private void initBottom() {
		// Finds the bottom bar views. The pay button starts gray and disabled, and it is enabled
		// only after delivery options arrive.
		ll_cashpay = (LinearLayout) findViewById(R.id.ll_cashpay);
		viewBottom = (LinearLayout) findViewById(R.id.view_shopping_choise);
		chChoise = (CheckBox) findViewById(R.id.chChoise);
		chChoise.setVisibility(View.GONE);
		btn_pay_bill = (Button) findViewById(R.id.btn_pay_bill);
		btn_pay_bill.setText(getString(R.string.common_bill));
		btn_pay_bill.setOnClickListener(mListener);

		// Gray and disabled until gainDeliveryOptionsSuccess runs.
		btn_pay_bill.setBackgroundColor(getResources().getColor(R.color.button_material_light));//置灰
		btn_pay_bill.setEnabled(false);
		tvPrice = (TextView) findViewById(R.id.tvPrice);
		tvPrice.setText(getString(R.string.ConfirmOrderActivity_no_payment));
		
		tv_total = (TextView) findViewById(R.id.tv_total);
		tv_cashpay_amount = (TextView) findViewById(R.id.tv_cashpay_amount);//实付
		tv_quan_discount = (TextView) findViewById(R.id.tv_quan_discount);
		tv_quan_value = (TextView) findViewById(R.id.tv_quan_value);
		
		// With coupons enabled, the bar switches to smaller gray text and shows the cash-to-pay
		// row and the coupon lines.
		if(IsEnableUseECoupon != null&&IsEnableUseECoupon.equals("1")){
			tv_quan_discount.setTextSize(12f);
			tv_quan_value.setTextSize(12f);
			tv_total.setTextSize(12f);
			tvPrice.setTextSize(12f);
			tv_total.setTextColor(getResources().getColor(R.color.gray));
			tvPrice.setTextColor(getResources().getColor(R.color.gray));
			ll_cashpay.setVisibility(View.VISIBLE);
			tv_quan_discount.setVisibility(View.VISIBLE);//电子券显示对应隐藏的布局
			tv_quan_value.setVisibility(View.VISIBLE);
		}
		
		tv_free_shipping = (TextView) findViewById(R.id.tv_free_shipping);

		FontManager.setFont(tv_quan_discount, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_quan_value, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(chChoise, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(tvPrice, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(btn_pay_bill, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_total, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_free_shipping, mContext, "fonts/xiyuan.ttf");

	}

	private void initValue() {
		// 埋点：确认订单加载
		insertCodeLoading("确认订单加载");
		
		// The address list is always requested. Its reply decides whether delivery options are
		// fetched.
		runGetAddressListTask();
		
		// The coupon value is fetched only when coupons are enabled for this order.
		if(IsEnableUseECoupon != null&&IsEnableUseECoupon.equals("1")){
			runGainEcouponValue();
		}
		
		
	}

	private void insertCodeOnClick(String title, String decrip) {
		// Tags the analytics customer with the stored user name before logging the click event.
		InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper.getStringValue(" username"));
		InsertCodeUtil.insertCodePageOnClick(title, decrip);
	}
	
	private void insertCodeLoading(String str) {
		// Same customer tagging as insertCodeOnClick, followed by a page-load event.
		InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper.getStringValue(" username"));
		InsertCodeUtil.insertCodePageLoading(str);
	}
	
	//获取运送方式
	private void runGainDeliveryOptionsTask(String citycode) {
		// Starts the delivery options request only when none is running. A JSONException while
		// building the parameters is printed and no request is sent.
		try{
			if (gainDeliveryOptionsTask == null) {
				gainDeliveryOptionsTask = new GainDeliveryOptionsTask(mContext, mHandler);
				// Sends the city code and the whole cart as "goodsid|skuid|goodsnum" entries,
				// gifts included.
				String[] p = {citycode,buildFareString(cartListjJsonArray)};
				gainDeliveryOptionsTask.execute(p);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 验证码获取电子卷金额
	 */
	private void runGainEcouponValue() {
		// Requests the coupon value only when no request is running.
		if (gainEcouponValueTask == null) {
			// A dialog is shown only for a code request the user triggered. The automatic request
			// from initValue runs silently.
			if(reciveCode == 1){
				ProgressDialogOperate.showProgressDialog(mContext, mHandler);
			}
			gainEcouponValueTask = new GainEcouponValue(mContext, mHandler);
			// When the screen came from the cart, product_id is null and String.valueOf turns it
			// into the text "null".
			String[] p = { LoginLogoutAction.gainUserName(),String.valueOf(reciveCode),String.valueOf(product_id)};
			gainEcouponValueTask.execute(p);
		}
	}

	/**
	 * 获取地址列表
	 */
	private void runGetAddressListTask() {
		// The progress dialog opens even when a request is already running. A reply with code 188
		// or 189 closes it.
		ProgressDialogOperate.showProgressDialog(mContext, mHandler);
		if (getAddressListTask == null) {
			getAddressListTask = new GetAddressListTask(mContext, mHandler);
			String[] par = { "" };
			// Runs on the activity's own two-thread pool rather than the default AsyncTask
			// executor.
			getAddressListTask.executeOnExecutor(threadPool,par);//线程池处理
		}
	}


	/**
	 * Accepts only ResultCode "1000" with a Data value other than the text "null". Data is read as
	 * an int and passed to runHebaoPayCallBack. Any other reply shows the server's Message.
	 */
	private void getHebaoPayCallBackSuccess(JSONObject value)
			throws JSONException {
		hebaoPayCallBackTask = null;
		if (value.getString("ResultCode").equals("1000")
				&& !(value.getString("Data").equalsIgnoreCase("null"))
				&& value.getString("Data").length() >= 0) {
			int data = value.getInt("Data");
			runHebaoPayCallBack(data);
		} else {
			Toast.makeText(mContext, value.getString("Message"),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 获得运送方式信息
	 */
	private void gainDeliveryOptionsSuccess(JSONObject value) throws JSONException {
		// Uses the same acceptance test as the other replies: ResultCode "1000" and Data not the
		// text "null".
		if (value.getString("ResultCode").equals("1000")
				&& !(value.getString("Data").equalsIgnoreCase("null"))
				&& value.getString("Data").length() >= 0) {
			String json = value.getString("Data");
			fareListjJsonArray = new JSONArray(json);
			// Replaces the cart with the seller-grouped order, then rebuilds the main list, gift
			// groups and commit lines from it. totalPrice1 is left as it was.
			cartListjJsonArray = sortGoodsByFare(fareListjJsonArray);
			getMainGoodList();
			btn_pay_bill.setBackgroundColor(getResources().getColor(R.color.btn_main_color));
			// Payment becomes possible only once delivery groups exist, because the commit JSON
			// needs each group's chosen freight.
			btn_pay_bill.setEnabled(true);
			// The adapter is set again so the list rebinds every row with the regrouped goods.
			actualListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} else {
			Toast.makeText(mContext, value.getString("Message"),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	// 根据运送方式对商品进行排序
	private JSONArray sortGoodsByFare(JSONArray mJSONArray) throws JSONException {
		// Builds a new cart ordered by the delivery groups the server returned. Each group's last
		// matched line is tagged with that group's unit count, price total and DeliveryTypes.
		// addGoodInfo shows the delivery spinner on that line only.
		JSONArray sortedJSONArray = new JSONArray();
		JSONArray groups = new JSONArray();
		int jgAmount = 0;
		float jgTotalPrice = 0;
		// Groups are walked in server order, and within a group its ProductIds are walked in
		// order.
		for (int i = 0; i < mJSONArray.length(); i++) {
			groups = mJSONArray.getJSONObject(i)
					.getJSONArray("ProductIds");
			for (int j = 0; j < groups.length(); j++) {
				String pid = groups.getString(j);
				for(int k = 0; k < cartListjJsonArray.length(); k++){
					// Only the first cart line with a matching goodsid (compared
					// case-insensitively) is taken. Lines whose goodsid appears in no group are
					// dropped from the result.
					if(pid.equalsIgnoreCase(cartListjJsonArray.getJSONObject(k).getString("goodsid"))){
						sortedJSONArray.put(cartListjJsonArray.getJSONObject(k));
						jgAmount += Integer.valueOf(cartListjJsonArray.getJSONObject(k).getString("goodsnum"));
						jgTotalPrice += Float.valueOf(cartListjJsonArray.getJSONObject(k).getString("currentPrice")) * Integer.valueOf(cartListjJsonArray.getJSONObject(k).getString("goodsnum"));
						// For a group with p1 (2 × 10.0) and p2 (1 × 5.0), jgAmount ends at 3 and
						// jgTotalPrice at 25.0.
						break;
					}
				}
			}
			// 组合商品数量和总价格
			sortedJSONArray.getJSONObject(sortedJSONArray.length()-1).put("jgAmount", jgAmount);
			// The tags go on the last line appended. If the very first group matched nothing,
			// index -1 throws a JSONException, which reaches the handler's catch.
			sortedJSONArray.getJSONObject(sortedJSONArray.length()-1).put("jgTotalPrice", jgTotalPrice);
			sortedJSONArray.getJSONObject(sortedJSONArray.length()-1).put("DeliveryTypes", mJSONArray.getJSONObject(i).getJSONArray("DeliveryTypes"));
			// The counters are reset so that each group's sums start from zero.
			jgAmount = 0;
			jgTotalPrice = 0;
		}
		return sortedJSONArray;
	}

	/**
	 * 电子卷金额获取完成
	 */
	private void gainEcouponValueSuccess(JSONObject value) throws JSONException {
		// The task slot and reciveCode are cleared first, so the next request, automatic or
		// user-triggered, can start.
		gainEcouponValueTask = null;
		reciveCode = 0;
		if (value.getString("ResultCode").equals("1000")
				&& !(value.getString("Data").equalsIgnoreCase("null"))
				&& value.getString("Data").length() >= 0) {
			JSONObject jo = value.getJSONObject("Data");
			// State "1" carries an amount. State "2" carries a message for a toast. Any other
			// state changes nothing.
			if(jo.getString("state").equals("1")){
				// The server amount is in fen. For example, "2550" becomes 25.5 yuan.
				EcouponValue = Float.parseFloat(jo.getString("amt")) / 100;//分转元，所以除100
				// A zero value disables the toggle so the coupon cannot be switched on.
				if(EcouponValue == 0){
					togglebutton.setEnabled(false);
					tv_discount_value.setText("0.00");
				}else{
					// The flag makes the next bind of the last goods row switch the toggle on.
					ecouponflag = true;
					if(tv_discount_value != null){
						tv_discount_value.setText(String.valueOf(EcouponValue));
					}
				}
			}else if(jo.getString("state").equals("2")){
				// State "2" means no value; the server's msg is shown.
				Toast.makeText(mContext, jo.getString("msg"), Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			Toast.makeText(mContext, value.getString("Message"),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 获取默认地址完成
	 * 
	 * @param jsonObject
	 */
	private void getAddressListSuccess(JSONObject jsonObject) {
		// Handles the address list reply in one of three ways: no addresses, a default address, or
		// addresses without a default. A JSON error is treated like having no address at all.
		try {
			// getString throws when "Data" is missing, which is handled in the catch below.
			String json = jsonObject.getString("Data");
			if (json == null) {
				haveAddress = false;
				haveDefaultAddress = false;
				adapter.notifyDataSetChanged();
				return;
			}
			addressListJsonArray = new JSONArray(json);
			// An empty list resets the cart and totals, so that no delivery grouping from an
			// earlier address stays in effect.
			if (addressListJsonArray.length() <= 0) {
				ProgressDialogOperate.dismissProgressDialog();
				haveAddress = false;
				haveDefaultAddress = false;

				// Rebuilds from the original extra, because a delivery options reply may have
				// replaced the cart with a filtered, regrouped copy.
				cartListjJsonArray = new JSONArray(jsonString);
				// getTotalPrice adds to totalAmount, so it is zeroed first.
				totalAmount = 0;
				getTotalPrice();// 计算总价
				getMainGoodList(); // 刷新界面
				adapter.notifyDataSetChanged();
				btn_pay_bill.setBackgroundColor(getResources().getColor(R.color.button_material_light));//置灰
				btn_pay_bill.setEnabled(false);

				return;
			} else {
				haveAddress = true;
				// Also copies the default address into commitMessage as a side effect.
				JSONObject dftObject = findDefaultAddress(addressListJsonArray);

				if (dftObject != null) {
					defaultAddress = dftObject.getString("receiveUserName")
							+ " "
							+ dftObject.getString("receiveUserTel")
							+ "\n"
							+ dftObject.getString("provice")
							+ dftObject.getString("city")
							+ dftObject.getString("deliveryArea")
							+ dftObject.getString("deliveryAddress");
					defaultAddressId = dftObject.getString("consignee_id");
					// The progress dialog stays open, because the delivery options request started
					// next closes it when its reply arrives.
					haveDefaultAddress = true;
					// 获取运送方式
					runGainDeliveryOptionsTask(dftObject.getString("citycode"));
				} else {
					// There are addresses but none is marked default. The user must pick one
					// before checkout passes.
					ProgressDialogOperate.dismissProgressDialog();
					haveDefaultAddress = false;
				}
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			// A malformed reply clears both address flags, so checkout asks for an address.
			ProgressDialogOperate.dismissProgressDialog();
			haveAddress = false;
			haveDefaultAddress = false;
			adapter.notifyDataSetChanged();
			e.printStackTrace();
		}
		// Ends any refresh state on the list, even though refreshing is disabled.
		ll_pullview.onRefreshComplete();
	}

	/**
	 * Returns the first entry whose "isdefult" is 1. Any parse error, or no such entry, gives
	 * null.
	 */
	private JSONObject findDefaultAddress(JSONArray jsonArray) {
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				if (jsonArray.getJSONObject(i).getInt("isdefult") == 1) {
					// The found address is copied into commitMessage before it is returned.
					buildAddress(jsonObject);
					return jsonObject;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	// 设置默认地址
	private void buildAddress(JSONObject jsonObject) {
		// Copies the receiver fields into commitMessage one by one. If a key is missing, copying
		// stops there, and the later fields keep their earlier values.
		try {
			commitMessage.receiveUserName = jsonObject
					.getString("receiveUserName");
			commitMessage.receiveUserTel = jsonObject
					.getString("receiveUserTel");
			commitMessage.province = jsonObject.getString("provice");
			commitMessage.city = jsonObject.getString("city");
			commitMessage.deliveryArea = jsonObject.getString("deliveryArea");
			commitMessage.deliveryAddress = jsonObject
					.getString("deliveryAddress");
			commitMessage.deliveryZip = jsonObject.getString("deliveryZip");
		} catch (Exception e) {
		}
	}

	/**
	 * 运行提交订单
	 */
	private void runCommitOrderTask() {
		// Runs in two stages chosen by ORDER. Before an order exists, the order is committed.
		// After that, only payment info is requested for the existing payOrdeNo, so retrying
		// payment never creates a second order.
		try {
			// Both StatService timers start here. showPayDialog later ends the success or the
			// failure timer, depending on the outcome.
			if (ORDER == null) {
				/* 开始订单 */
				StatService.onEventStart(this, "paySuccessDuration", "支付成功时长");
				StatService.onEventStart(this, "payFailureDuration", "支付失败时长");
				// A commit already in flight blocks a second one, for example from a double tap.
				if (commitOrderCyypTask == null) {
					ProgressDialogOperate.showProgressDialog(mContext,
							mHandler);
					commitOrderCyypTask = new CommitOrderCyypTask(mContext,
							mHandler);
					// 提交订单
					String commitRequestString = buildCommitOrderString();
					// The request body comes from buildCommitOrderString, which first pulls the
					// latest contact, message and invoice values.
					Log.i("", "---ceshi: " + commitRequestString);
					String[] par = { commitRequestString };
					commitOrderCyypTask.execute(par);
				}
			} else {
				// 已经获取了及时支付信息 直接调用支付订单接口
				if (gainPayInfoTask == null) {
					// Sends the existing order number and the currently selected payment code, so
					// the user may switch method before retrying.
					ProgressDialogOperate.showProgressDialog(mContext,
							mHandler);
					JSONObject value = ORDER.getJSONObject("Data");
					gainPayInfoTask = new GainPayInfoTask(mContext, mHandler);
					String[] par = { value.getString("payOrdeNo"),
							String.valueOf(commitMessage.payment) };
					gainPayInfoTask.execute(par);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes the calling screen, switches the title and button to pay mode, then either reports
	 * an instant success (status "3003") or hands the order to the channel named by "payment". Any
	 * exception shows the generic no-payment toast.
	 */
	private void runPay() {
		System.out.println("ORDER=" + ORDER);

		// Refreshes the screen this one was opened from: 1 goods detail, 2 shopping cart, 3 cart
		// fragment. A screen destroyed meanwhile is not refreshed.
		if (activityType == 1 && GoodsDetailActivity.instance != null) {
			GoodsDetailActivity.instance.reflash();
		} else if (activityType == 2 && ShoppingCart.instance != null) {
			ShoppingCart.instance.reflash();
		} else if (activityType == 3) {
			MyCartFragment.instance.reflash();
		}

		try {
			// Rebinding after the title change disables the editable rows, because ORDER is now
			// set.
			JSONObject value = ORDER.getJSONObject("Data");
			tvTopTitle.setText(getString(R.string.Pay_Confirm));
			btn_pay_bill.setText(getString(R.string.Pay));
			adapter.notifyDataSetChanged();
			// Status "3003" needs no external payment. The card_pay_success text is passed as
			// info, and showPayDialog shows known success texts like this one as its second line.
			if (value.getString("status").equals("3003")) {
				String pay_success = getString(R.string.card_pay_success);;
				Log.i("zy", "zy pay_success=" + pay_success);
				showPayDialog("1",pay_success);
			} else {
				// The amount arrives in fen. For example, 1999 becomes 19.99. The PayType given
				// here is overwritten in each channel branch.
				PayOrder orderInfo = new PayOrder(value.getString("payOrdeNo"),
						value.getString("payTitle"), value
								.getDouble("payAmount") / 100.0, // 单位是分，请转为元
						value.getString("payReamrk"), "", PayType.ALIPAY,
						value.getString("tn"), value.getString("backUrl"),
						value.getString("frontUrl"));

				// Payment codes follow CommitMessage: 14 ALIPAY, 16 WX, 97 UNIONPAY, 105 hebao.
				int type = value.getInt("payment");

				// The result comes back asynchronously to pay_handler through the weak reference,
				// which then calls runAliPayCallBack.
				if (type == 14) { // 支付宝支付
					orderInfo.setPayType(PayType.ALIPAY);
					ZTEPayFactory.getPay(PayType.ALIPAY).pay(this,
							new WeakReference<Handler>(pay_handler), orderInfo,
							false);
				} else if (type == 16) {

					// One IWXAPI registers the app id and a second one sends the request. This
					// class learns the outcome only from the "weixinErrCode" preference, which
					// isWXPayCallBack reads in onResume.
					IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);

					msgApi.registerApp("YOUR_WX_APP_ID");

					IWXAPI api = WXAPIFactory.createWXAPI(this,
							"YOUR_WX_APP_ID");

					JSONObject wxOrderInfo = value
							.getJSONObject("ExtendData");
					// Every PayReq field is copied from the server's "ExtendData" object. A
					// missing key throws and ends in the catch.
					PayReq request = new PayReq();
					request.appId = wxOrderInfo.getString("appid");
					request.partnerId = wxOrderInfo.getString("partnerid");
					request.prepayId = wxOrderInfo.getString("prepayid");
					request.packageValue = wxOrderInfo.getString("package");
					request.nonceStr = wxOrderInfo.getString("noncestr");
					request.timeStamp = wxOrderInfo.getString("timestamp");
					request.sign = wxOrderInfo.getString("sign");

					api.sendReq(request);

				} else if (type == 97) { // 银联支付
					// Without a tn, the server's payReamrk is shown instead of starting payment.
					if (value.getString("tn") != null
							&& value.getString("tn").length() > 0) {
						orderInfo.setPayType(PayType.UNIONPAY);
						String tn = value.getString("tn");
						// Keeps the text after "tn=". For example, "x&tn=123" gives "123". Without
						// "tn=", indexOf returns -1 and the first two characters are dropped.
						orderInfo.setTn(tn.substring(tn.indexOf("tn=") + 3));
						ZTEPayFactory.getPay(PayType.UNIONPAY).pay(this, null,
								orderInfo, false);
					} else {
						Toast.makeText(mContext,
								value.getString("payReamrk"),
								Toast.LENGTH_SHORT).show();
					}
				} else if (type == 105) { // 和包支付
					// The flag is cleared before leaving for the web page, so that the return to
					// this screen triggers isHebaoPayCallBack and its server status query.
					sharedPreferencesHelper.putIntegerValue("hebaoErrCode", 0);
					Intent intent = new Intent(mContext,
							H5WebActivity.class);
					intent.putExtra("url", value.getString("frontUrl"));
					startActivity(intent);
				} else {
					// Any other payment code gets the generic no-payment toast.
					Toast.makeText(mContext, getString(R.string.Pay_None),
							Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, getString(R.string.Pay_None),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Asks the server for the hebao result of the current order. The reply arrives as message 446.
	 */
	private void runHebaoPayCallBackTask() {
		if (hebaoPayCallBackTask == null) {
			ProgressDialogOperate.showProgressDialog(mContext, mHandler);
			hebaoPayCallBackTask = new HebaoPayCallBackTask(mContext, mHandler);
			try {
				JSONObject value;
				// If ORDER has no "Data", the task was already created but never executed, so its
				// field stays set and later calls skip it.
				value = ORDER.getJSONObject("Data");
				String[] par = { value.getString("payOrdeNo") };
				hebaoPayCallBackTask.execute(par);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the current balance. The reply arrives as message 403 and sets hedoumoney.
	 */
	private void runGetHedouExtra() {
		if (getCurrentExtraTask == null) {
			ProgressDialogOperate.showProgressDialog(mContext, mHandler);
			getCurrentExtraTask = new GetCurrentBalanceTask(mContext, mHandler);
			String[] par = {};
			getCurrentExtraTask.execute(par);
		}
	}

	/**
	 * 处理支付宝结果回调
	 */
	private void runAliPayCallBack(Message msg) {

		// Turns the ALIPAY result into status "1" or "2", reports it to the server, then shows the
		// result dialog. msg.obj is the text used as the dialog's detail line.
		try {
			String status = "2";
			// Only an arg2 of 9000 counts as success. Every other code reports status "2".
			if (msg.arg2 == 9000) {
				status = "1";
			}
			JSONObject value;
			value = ORDER.getJSONObject("Data");
			payCallBackTask1 = new PayCallBackTask1(mContext, mHandler);
			// The nine callback fields: order number, tn, order number again, status, amount,
			// payment code, local timestamp, an empty string, and the result text.
			String[] par = {
					value.getString("payOrdeNo"),
					value.getString("tn"),
					value.getString("payOrdeNo"),
					status,
					value.getString("payAmount"),
					value.getString("payment"),
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
							new Date()).toString(), "", msg.obj.toString() };
			payCallBackTask1.execute(par);
			showPayDialog(status, msg.obj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理银联结果回调
	 */
	private void runUnionPayCallBack(String data) {
		// Maps the "pay_result" text, compared case-insensitively, to a status and message.
		// "success" gives status "1". Null or "fail" gives the fail text. "cancel" gives the
		// cancel text. Any other value reports status "2" with an empty message.
		try {
			String status = "2";
			String msg = "";
			if (data == null) {
				msg = getString(R.string.Pay_Fail);
			} else {
				if (data.equalsIgnoreCase("success")) {
					msg = getString(R.string.Pay_Success);
					status = "1";
				} else if (data.equalsIgnoreCase("fail")) {
					msg = getString(R.string.Pay_Fail);
				} else if (data.equalsIgnoreCase("cancel")) {
					msg = getString(R.string.Pay_Cancel);
				}
			}
			JSONObject value;
			value = ORDER.getJSONObject("Data");
			payCallBackTask1 = new PayCallBackTask1(mContext, mHandler);
			String[] par = {
					value.getString("payOrdeNo"),
					value.getString("tn"),
					value.getString("payOrdeNo"),
					status,
					value.getString("payAmount"),
					value.getString("payment"),
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
							new Date()).toString(), "", msg };
			payCallBackTask1.execute(par);
			showPayDialog(status, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 微信支付回调
	 */
	private void runWXPayCallBack(int data) {
		// Maps the code stored in "weixinErrCode": 0 success, -1 fail, -2 cancel. Other codes
		// report status "2" with an empty message.
		try {
			String status = "2";
			String msg = "";
			if (data == 0) {
				msg = getString(R.string.Pay_Success);
				status = "1"; // 微信支付成功
			} else if (data == -1) {
				msg = getString(R.string.Pay_Fail);
			} else if (data == -2) {
				msg = getString(R.string.Pay_Cancel);
			}
			JSONObject value;
			value = ORDER.getJSONObject("Data");
			payCallBackTask1 = new PayCallBackTask1(mContext, mHandler);
			String[] par = {
					value.getString("payOrdeNo"),
					value.getString("tn"),
					value.getString("payOrdeNo"),
					status,
					value.getString("payAmount"),
					value.getString("payment"),
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
							new Date()).toString(), "", msg };
			payCallBackTask1.execute(par);
			showPayDialog(status, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 和包支付回调
	 */
	public void runHebaoPayCallBack(int data) {
		// Maps the server's hebao result: 1 success, 0 fail, and any other value the cancel text.
		// Both of the latter report status "2".
		try {
			String status = "2";
			String msg;
			if(data == 1) {
				msg = getString(R.string.Pay_Success);
				status = "1"; // 和包支付成功
			} else if(data == 0) {
				msg = getString(R.string.Pay_Fail);
			} else {
				msg = getString(R.string.Pay_Cancel);
			}
			JSONObject value = ORDER.getJSONObject("Data");
			payCallBackTask1 = new PayCallBackTask1(mContext, mHandler);
			String[] par = { 
					value.getString("payOrdeNo"), 
					value.getString("tn"),
					value.getString("payOrdeNo"),
					status,
					value.getString("payAmount"),
					value.getString("payment"),
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).toString(),
					"", msg };
			payCallBackTask1.execute(par);
			showPayDialog(status, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the non-cancelable result dialog from the receiver fields in commitMessage and
	 * ORDER's Data. Status "1" is shown as success; any other status, including the "0" that
	 * isWXPayCallBack passes, is shown as failure. Both buttons finish the screen.
	 */
	private void showPayDialog(String status, String info) throws Exception {
		JSONObject value = ORDER.getJSONObject("Data");
		value.getString("payOrdeNo");
		final PayDialog mDialog = new PayDialog(mContext);
		mDialog.setCancelable(false);
		mDialog.setTvNameContent(commitMessage.receiveUserName);
		mDialog.setTvTelContent(commitMessage.receiveUserTel);
		mDialog.setTvAddressContent(commitMessage.province + commitMessage.city
				+ commitMessage.deliveryArea + commitMessage.deliveryAddress);
		// The paid amount is stored in fen and shown in yuan, while fav_profit is shown as
		// received.
		mDialog.setTvMoneyContent(mContext.getString(R.string.common_money_unit)
				+ String.valueOf(value.getDouble("payAmount") / 100.0));//分转元	
		mDialog.setTvEcouponContent(mContext.getString(R.string.common_money_unit)+ String.valueOf(value.getDouble("fav_profit")));
		mDialog.setTvOrderNoContent(value.getString("payOrdeNo"));
		
		// Success path: the analytics event, then the end of the success timer started in
		// runCommitOrderTask.
		if (status.equals("1")) {
			mDialog.setFirstLineContent(mContext.getString(R.string.Pay_Success));
			if (product_id == null) {
				InsertCodeUtil.insertCodeProcess(
						"shopCart_product-" + productsId, "99", null);
			} else {
				InsertCodeUtil.insertCodeProcess("goodsDetail_product-"
						+ product_id, "99", null);
			}
			/* 调用该方法的时间,即算作支付成功的时长 */
			StatService.onEventEnd(this, "paySuccessDuration", "支付成功时长");
			// The caller's text is shown only when it is one of four known success messages.
			// Channel texts such as the generic Pay_Success fall back to Pay_Success_Des.
			if (info != null
					&& (info.equals(mContext
							.getString(R.string.card_pay_success))
							|| info.equals(mContext
									.getString(R.string.hedou_and_coupon_pay_success))
							|| info.equals(mContext
									.getString(R.string.coupon_pay_success)) || info
							.equals(mContext
									.getString(R.string.hedou_pay_success)))) {
				mDialog.setSecondLineContent(info);
			} else {
				mDialog.setSecondLineContent(mContext.getString(R.string.Pay_Success_Des));
			}
			mDialog.setButtonNum(1);
			mDialog.setPositiveBtnListener(new View.OnClickListener() {
				public void onClick(View v) {
					mDialog.cancel();
					ConfirmOrderActivity.this.finish();
					// The URL is checked case-insensitively for "UrlType=FirstOrder". Only then is
					// the extra page opened after the dialog closes.
					if(getFirstOrderUrl != null &&getFirstOrderUrl.toLowerCase().contains("UrlType=FirstOrder".toLowerCase())){
						System.out.println("第五步...");
						startGainTelephoneFare();//支付成功之后，打开首单活动页面
					}
				}
				//打开首单活动页面
				private void startGainTelephoneFare(){
					TelephonyManager tm = (TelephonyManager) mContext .getSystemService(Context.TELEPHONY_SERVICE);
					String deviceId = tm.getDeviceId();
					// Device id and token are appended with "&", and the result opens in
					// H5WebActivity.
					String firstOrderUrl = getFirstOrderUrl+"&device_id="+deviceId+"&token="+Contents.TOKEN;
					System.out.println("firstOrderUrl:  "+firstOrderUrl);
					Log.i("", "=====banner_url:  "+firstOrderUrl);
					Intent intent = new Intent(mContext, H5WebActivity.class);
					intent.putExtra("url", firstOrderUrl);
					mContext.startActivity(intent);	
				}
				
			});

		} else {
			// Failure path: the dialog only closes the screen. No retry is offered here.
			mDialog.setPositiveBtnListener(new View.OnClickListener() {
				public void onClick(View v) {
					mDialog.cancel();
					ConfirmOrderActivity.this.finish();
				}
			});

			if (product_id == null) {
				InsertCodeUtil.insertCodeProcess(
						"shopCart_product-" + productsId, "-99", "支付失败");
			} else {
				InsertCodeUtil.insertCodeProcess("goodsDetail_product-"
						+ product_id, "-99", "支付失败");
			}
			// When the coupon was switched on, an extra message about the coupon is added.
			if (IsEnableUseECoupon != null && IsEnableUseECoupon.equals("1") && togglebutton.isChecked()) {
				mDialog.setMessageContent(getString(R.string.pay_fail_ecoupon));
			}
			mDialog.setImageBackground(R.drawable.pay_fail);
			mDialog.setFirstLineContent(mContext
					.getString(R.string.Pay_Fail));
			mDialog.setMessageVisiable();
			// The caller's text, such as the cancel or fail message, becomes the detail line.
			mDialog.setSecondLineContent(info);
			
			mDialog.setButtonNum(1);
			/* 调用该方法的时间,即算作支付失败的时长 */
			StatService.onEventEnd(this, "payFailureDuration", "支付失败时长");
		}

		mDialog.show();
	}

	/**
	 * Quotes and escapes a value for the hand-built JSON. A null String becomes "null" through
	 * String.valueOf and is sent as the quoted text "null".
	 */
	private String quoteJson(String value) {
		return JSONObject.quote(String.valueOf(value));
	}

	/**
	 * Joins each line as goodsid|skuid|goodsnum with commas and no trailing comma. For example,
	 * two lines give "101|5|2,102|7|1".
	 */
	private String buildFareString(JSONArray mJSONArray) throws JSONException {
		StringBuilder json=new StringBuilder();
		for(int i = 0; i < mJSONArray.length(); i++){
			json.append(mJSONArray.getJSONObject(i).getString("goodsid")).append('|').append(mJSONArray.getJSONObject(i).getString("skuid")).append('|').append(mJSONArray.getJSONObject(i).getString("goodsnum"));
			if(i != mJSONArray.length() - 1){
				json.append(',');
			}
		}
		return json.toString();
	}
	
	/**
	 * Writes one object per GoodMessage. unitprice is quoted because it is kept as text; every
	 * other field is a bare number. The comma after the last object is removed before the closing
	 * bracket.
	 */
	private String buildOrderProductJsonArray() {
		StringBuilder json = new StringBuilder();
		json.append('[');
		if (commitMessage.goodArray.size() > 0) {
			Iterator<String> iter = commitMessage.goodArray.keySet().iterator();
			while (iter.hasNext()) {
				Object key = iter.next();
				GoodMessage val = commitMessage.goodArray.get(key);
				json.append('{');
				json.append("\"productid\":").append(val.productId).append(',');
				json.append("\"skuid\":").append(val.skuId).append(',');
				json.append("\"unitprice\":").append(quoteJson(val.unitPrice))
						.append(',');
				json.append("\"quantum\":").append(val.quantum).append(',');
				json.append("\"storeid\":").append(val.storeId).append(',');
				json.append("\"activityid\":").append(val.activityid).append(
						',');
				json.append("\"orderStyleid\":").append(val.orderStyleid);
				json.append('}').append(',');
			}
		}
		json.deleteCharAt(json.length() - 1);
		json.append(']');
		Log.i("confirm", "======Good String=======");
		Log.i("confirm", json.toString());
		return json.toString();
	}

	/**
	 * Receiver block of the commit. Every value goes through quoteJson, so quotes in an address
	 * are escaped.
	 */
	private String buildDeliveryInfoJsonObject() {
		StringBuilder json = new StringBuilder();
		json.append('{');
		json.append("\"ReceiveUserName\":")
				.append(quoteJson(commitMessage.receiveUserName)).append(',');
		json.append("\"ReceiveUserTel\":")
				.append(quoteJson(commitMessage.receiveUserTel)).append(',');
		json.append("\"Provice\":").append(quoteJson(commitMessage.province))
				.append(',');
		json.append("\"City\":").append(quoteJson(commitMessage.city))
				.append(',');
		json.append("\"DeliveryArea\":")
				.append(quoteJson(commitMessage.deliveryArea)).append(',');
		json.append("\"DeliveryAddress\":")
				.append(quoteJson(commitMessage.deliveryAddress)).append(',');
		json.append("\"DeliveryZip\":")
				.append(quoteJson(commitMessage.deliveryZip));
		json.append('}');
		return json.toString();
	}

	// 运费的解析
	private String buildOrderDeliveryFeeJsonObject() {
		// Writes one freight entry per delivery group. Each group's position is found by scanning
		// the main list for the next line carrying "DeliveryTypes"; that index + 1 is the adapter
		// row the spinner listener used as key in FareTypeHm and lastFareHm.
		StringBuilder json = new StringBuilder();
		try {
			json.append('[');
			int position = 0;
			for (int i = 0; i < fareListjJsonArray.length(); i++) {
				// The scan resumes after the previous group's line. For main lines a, b* and c*,
				// where * marks a group end, the groups get positions 2 and 3.
				for (int j = position; j < mainListjJsonArray.length(); j++) {
					if (mainListjJsonArray.getJSONObject(j).has("DeliveryTypes")) {
						position = j+1;
						json.append('{');
						json.append("\"SellerId\":").append(fareListjJsonArray.getJSONObject(i).getString("SellerId")).append(",");
						json.append("\"ProductIds\":").append(fareListjJsonArray.getJSONObject(i).getJSONArray("ProductIds")).append(",");
						json.append("\"DeliveryTypes\":").append('[').append('{');
						// A position with no stored choice gives a null map value, which is
						// written as null.
						json.append("\"DeliveryType\":").append(FareTypeHm.get(position)).append(",");
						json.append("\"Freight\":").append(lastFareHm.get(position));
						json.append('}').append(']');
						json.append('}');
						// No comma follows the entry whose group line is the last main line.
						if (position != mainListjJsonArray.length()) {
							json.append(",");
						}
						break;
					}
				}
			}
			json.append(']');
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	

	/**
	 * Always a one-element array. With the coupon enabled and switched on, paytype is 5 and
	 * favAccount is the smaller of coupon and total. For example, a coupon of 30 against 25.5 due
	 * gives "25.50". Otherwise paytype is 0 and favAccount is 0.
	 */
	private String buildOrderCardJsonArray() {
		StringBuilder json = new StringBuilder();
		DecimalFormat df = new DecimalFormat("#######0.00");
		json.append('[');
			json.append('{');
			if(IsEnableUseECoupon != null && IsEnableUseECoupon.equals("1") && togglebutton.isChecked()){
				json.append("\"paytype\":").append(5).append(',');
				if(EcouponValue > totalPrice1){
					json.append("\"favAccount\":").append(df.format(totalPrice1));
				}else{
					json.append("\"favAccount\":").append(df.format(EcouponValue));
				}
			}else{
				json.append("\"paytype\":").append(0).append(',');
				json.append("\"favAccount\":").append("0");
			}
			json.append('}');
		json.append(']');

		return json.toString();
	}

	/**
	 * Builds the commit request body. The contact and view values are refreshed first, so the text
	 * typed last is sent.
	 */
	private String buildCommitOrderString() {
		StringBuilder json = new StringBuilder();

		// The payer's contact comes from the stored shop info, not from the receiver address.
		getPayUserNameAndTel();

		getDataFromView();

		String orderProductString = buildOrderProductJsonArray();
		String deliveryInfoString = buildDeliveryInfoJsonObject();
		String orderDeliveryFeeString = buildOrderDeliveryFeeJsonObject();
		String carInfoString = buildOrderCardJsonArray();
		json.append('{');
		json.append("\"orderProduct\":").append(orderProductString).append(',');
		if (carInfoString != null) {
			json.append("\"payways\":").append(carInfoString).append(',');
		}
		json.append("\"payContactName\":")
				.append(quoteJson(commitMessage.payContactName)).append(',');
		json.append("\"payContactTel\":")
				.append(quoteJson(commitMessage.payContactTel)).append(',');
		json.append("\"leaveMessage\":")
				.append(quoteJson(commitMessage.leaveMessage)).append(',');
		json.append("\"invoice\":").append(quoteJson(commitMessage.invoice))
				.append(',');
		json.append("\"deliveryInfo\":").append(deliveryInfoString).append(',');
		json.append("\"orderDeliveryFee\":").append(orderDeliveryFeeString).append(',');
		// Only the four known codes are sent. Anything else, including the 0 that setValue writes
		// when the coupon covers the total, is sent as 0.
		if (commitMessage.payment == 14 || commitMessage.payment == 16
				|| commitMessage.payment == 97
				|| commitMessage.payment == 105) {
			json.append("\"payment\":").append(commitMessage.payment)
					.append(',');
		} else {
			json.append("\"payment\":").append(0).append(',');
		}
		json.append("\"orderType\":").append(orderType).append(',');
		// The typed verification code is sent only when the coupon is enabled and switched on.
		// Otherwise VCode is 0.
		if(IsEnableUseECoupon != null && IsEnableUseECoupon.equals("1") && togglebutton.isChecked()){
			json.append("\"VCode\":").append(quoteJson(et_enter_ecoupon_code.getText().toString()));
		}else{
			json.append("\"VCode\":").append("0");
		}
		json.append('}');

		return json.toString();
	}

	/**
	 * Copies the payer fields and the current message and invoice text into commitMessage. The
	 * invoice is sent only while the common receipt is checked.
	 */
	private void getDataFromView() {

		commitMessage.payContactName = pay_username;
		commitMessage.payContactTel = pay_usertel;
		if (msgView == null) {
			commitMessage.leaveMessage = "";
		} else {
			commitMessage.leaveMessage = msgView.messageEditText.getText()
					.toString();
		}
		if (rcpOrderView == null) {
			commitMessage.invoice = "";
		} else {
			if (isCommonReceiptCheck) {
				commitMessage.invoice = rcpOrderView.et_common_receipt.getText()
						.toString();
			} else {
				commitMessage.invoice = "";
			}
		}
	}

	// 用户已经选择的数据。
	private void saveChoice() {
		// Saves typed text before the address screens open, so that recoveryChoice can refill the
		// fields in onResume.
		if (msgView != null) {
			commitMessage.leaveMessage = msgView.messageEditText.getText()
					.toString();
		}
		if (rcpOrderView != null) {
			commitMessage.invoice = rcpOrderView.et_common_receipt.getText()
					.toString();
		}
	}

	/**
	 * Refills the message and receipt fields from commitMessage when the screen resumes.
	 */
	private void recoveryChoice() {
		if (msgView != null && commitMessage.leaveMessage != null && commitMessage.leaveMessage != "") {
			msgView.messageEditText.setText(commitMessage.leaveMessage);
		}
		if (rcpOrderView != null && commitMessage.invoice != null && commitMessage.invoice != "") {
			rcpOrderView.et_common_receipt.setText(commitMessage.invoice);
		}
	}

	// 获取支付人的信息
	private void getPayUserNameAndTel() {
		// The pay contact is the stored shop's "storeName" with the stored user name as phone.
		// With no shop info stored, both keep their earlier values.
		SharedPreferencesHelper helper = SharedPreferencesHelper
				.getInstance(mContext);
		String storeinfo = helper.getStringValue("myshop");
		if (!"".equals(storeinfo)) {
			try {
				pay_username = new JSONObject(storeinfo).getString("storeName");
				pay_usertel = helper
						.getStringValue(" username");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Restarts the countdown. The first tick runs at once and then every 1000 ms, so starting at
	 * 120 shows 119 first.
	 */
	private void startTimer() {
		stopTimer();
		time = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				// The timer runs on its own thread, so it only decrements and posts to
				// timerhandler, which updates the views on the UI thread.
				timenum--;
				timerhandler.sendEmptyMessage(0);
			}
		};
		time.schedule(task, 0, 1000);
	}

	/**
	 * Cancels the timer and zeroes timenum only if a timer exists.
	 */
	private void stopTimer() {
		if (time != null) {
			time.cancel();
			time = null;
			timenum = 0;
		}
	}

	/**
	 * On each tick it shows the seconds left. At zero or below it stops the timer, restores the
	 * button label and enables it again.
	 */
	Handler timerhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (timenum <= 0) {
					stopTimer();
					tv_gain_ecoupon_code.setText(getString(R.string.ConfirmOrderActivity_gain_ecoupon_code));
					tv_gain_ecoupon_code.setEnabled(true);
				}else{
					tv_gain_ecoupon_code.setText(""+timenum);
				}
				break;
			default:
				break;
			}
		}
	};
	
	//设置勾选电子券时的状态
	private void setValue(){
		// Applies the coupon, used when the toggle is switched on or freight changes while it is
		// on. If the coupon covers totalPrice1, payment becomes 0 and all four methods are cleared
		// and locked. Otherwise a method is required and the cash part is the difference.
		togglebutton.setEnabled(true);
		togglebutton.setChecked(true);
		
		rl_ecoupon_code.setVisibility(View.VISIBLE);
		float qian;
		// For a coupon of 30 against 25.5 due, the coupon line shows 25.50 and the cash lines show
		// 0.00.
		if(EcouponValue >= totalPrice1){
			if(togglebutton.isChecked()){
				commitMessage.payment = 0;//实付为零
				weixinModeCheckBox.setEnabled(false);
				alipayModeCheckBox.setEnabled(false);
				unionpayModeCheckBox.setEnabled(false);
				hebaoModeCheckBox.setEnabled(false);
				weixinModeCheckBox.setChecked(false);
				alipayModeCheckBox.setChecked(false);
				unionpayModeCheckBox.setChecked(false);
				hebaoModeCheckBox.setChecked(false);
				
			}
			qian = 0;
			changeDataShow(totalPrice1,tv_quan_value);
		}else{
			if(!alipayModeCheckBox.isChecked() && !weixinModeCheckBox.isChecked() && !unionpayModeCheckBox.isChecked() && !hebaoModeCheckBox.isChecked()){
				alipayModeCheckBox.setChecked(true);
				// After setChecked(true), performClick flips the box off and runs its listener,
				// which checks it again and sets payment to 14. Alipay ends up selected.
				alipayModeCheckBox.performClick();
				weixinModeCheckBox.setEnabled(true);
				alipayModeCheckBox.setEnabled(true);
				unionpayModeCheckBox.setEnabled(true);
				hebaoModeCheckBox.setEnabled(true);
			}
			// For 50 due and a coupon of 30, the coupon line shows 30.00 and the cash lines show
			// 20.00.
			qian = totalPrice1 - EcouponValue;
			changeDataShow(EcouponValue,tv_quan_value);
		}
		changeDataShow(qian,tv_ecoupon_cash);
		changeDataShow(qian,tv_cashpay_amount);
	}
	
	//转换显示的数据
	private void changeDataShow(float total,TextView tv_value){
		// Shows a yuan amount with two decimals after the unit prefix. For example, 12.3 becomes
		// 12.30.
		DecimalFormat df = new DecimalFormat("#######0.00");
		tv_value.setText(getString(R.string.SortSaleActivity_unit_yuan)
				+ df.format(total));
	}
	
	// 检测应用是否安装
	private boolean checkApkExist(Context context, String packageName) {
		// An empty or null name gives false. An installed package gives true, and
		// NameNotFoundException gives false.
		boolean isSuccess = false;
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			context.getPackageManager().getApplicationInfo(packageName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			isSuccess = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return isSuccess;
	}

	/**
	 * Runs on every resume. A "weixinErrCode" other than 1 is reset to 1 and reported through
	 * runWXPayCallBack. If it is still 1 while the current order's payment is 16, no result came
	 * back, and the cancel dialog is shown.
	 */
	private void isWXPayCallBack() {
		int resp_Code = sharedPreferencesHelper.getIntegerValue("weixinErrCode");
		int type = 0;
		if (ORDER != null) {
			try {
				JSONObject value;
				value = ORDER.getJSONObject("Data");
				type = value.getInt("payment");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The flag is reset before reporting, so the same result is never reported twice.
		if (resp_Code != 1) {
			sharedPreferencesHelper.putIntegerValue("weixinErrCode", 1);
			runWXPayCallBack(resp_Code);
		} else if (type == 16) { // 微信没有返回结果时按取消处理
			// Status "0" takes the failure branch of showPayDialog with the cancel text.
			try {
				showPayDialog("0", getString(R.string.Pay_Cancel));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A flag other than 1, set by runPay before opening the hebao page, means a payment may have
	 * happened. The server is then asked for the real status.
	 */
	private void isHebaoPayCallBack() {
		int resp_Code = sharedPreferencesHelper.getIntegerValue("hebaoErrCode");
		if (resp_Code != 1) {
			sharedPreferencesHelper.putIntegerValue("hebaoErrCode", 1);
			runHebaoPayCallBackTask();
		}
	}
	
	/**
	 * Handles returns from the address screens, the card screen and the UNIONPAY result. A new
	 * address restarts the delivery options request for its citycode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		/* 接受添加地址的新值 */
		case RESULT_ADD_ADDRESS:
			// resultCode -1 is Activity.RESULT_OK. The add screen returns the address wrapped in
			// "Data". Without an "address" extra, the whole list is fetched again.
			if (resultCode == -1 && data != null) {
				String addid = data.getStringExtra("address");
				Log.i("zzzz", "addid:" + addid);
				if (addid != null) {
					try {
						JSONObject retObject = new JSONObject(addid)
								.getJSONObject("Data");
						if (retObject != null) {
							buildAddress(retObject);
							defaultAddress = retObject
									.getString("receiveUserName")
									+ " "
									+ retObject.getString("receiveUserTel")
									+ "\n"
									+ retObject.getString("provice")
									+ retObject.getString("city")
									+ retObject.getString("deliveryArea")
									+ retObject.getString("deliveryAddress");
							defaultAddressId = retObject
									.getString("consignee_id");
							haveDefaultAddress = true;
							haveAddress = true;
							// 获取运送方式
							runGainDeliveryOptionsTask(retObject.getString("citycode"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Log.i("zzzz", "JSONException:" + e.toString());
					}
					adapter.notifyDataSetChanged();
				} else {
					runGetAddressListTask();
				}
			}
			break;
		/* 接受管理地址的新值 */
		case RESULT_MANAGE_ADDRESS:
			if (resultCode == -1 && data != null) {
				String addid = data.getStringExtra("address");
				if (addid != null) {
					try {
						// The picker returns the bare address object, with no "Data" wrapper,
						// unlike the add screen.
						JSONObject retObject = new JSONObject(addid);
						buildAddress(retObject);
						if (retObject != null) {
							defaultAddress = retObject
									.getString("receiveUserName")
									+ " "
									+ retObject.getString("receiveUserTel")
									+ "\n"
									+ retObject.getString("provice")
									+ retObject.getString("city")
									+ retObject.getString("deliveryArea")
									+ retObject.getString("deliveryAddress");
							defaultAddressId = retObject
									.getString("consignee_id");
							haveDefaultAddress = true;
							// 获取运送方式
							runGainDeliveryOptionsTask(retObject.getString("citycode"));
						}
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
						Log.i("zzzz", "e:" + e.toString());
					}
				} else {
					runGetAddressListTask();
				}
			}
			break;
		// Adds the returned card coupon under its code and shows its amount in the card row.
		case RESULT_CARD:
			if (data != null) {
				try {
					JSONObject jo = new JSONObject(data.getStringExtra("card"));
					DiscountCoupon coupon = new DiscountCoupon();
					coupon.amount = jo.getString("amount");
					coupon.couponCode = jo.getString("couponCode");
					commitMessage.couponArray.put(coupon.couponCode, coupon);
					cardView.tv_common_tip.setVisibility(View.VISIBLE);
					cardView.tv_common_card.setVisibility(View.VISIBLE);
					cardView.tv_common_card.setText(getString(R.string.card_add_tip1)+"1"+getString(R.string.card_add_tip2)+coupon.amount+getString(R.string.card_add_tip3));
					// The amount is parsed as an integer. "0" leaves the checkbox disabled, a
					// positive amount enables and checks it, and a non-integer amount throws and
					// is only printed.
					if(Integer.valueOf(coupon.amount)<0.01)
					{
						cardView.cb_common_card.setEnabled(false);
					}
					else
					{
						cardView.cb_common_card.setEnabled(true);
						cardView.cb_common_card.setChecked(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
			break;
		// Passes the "pay_result" extra to runUnionPayCallBack.
		case RESULT_UNIPAY:
			Bundle b = data.getExtras();
			runUnionPayCallBack(b.getString("pay_result"));
			break;
		default:
			break;
		}
		// The superclass still receives every result after this class handles it.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * finish runs before the default back handling, so the screen closes even without a back stack
	 * entry.
	 */
	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		StatService.onResume(mContext);
		// Zeroes the base total, so a later getTotalPrice counts from scratch. totalPrice1, which
		// holds the chosen freight, is not touched.
		totalPrice = 0;
		super.onResume();
		// Text is refilled first. The payment checks then run, and either of them may open a
		// result dialog.
		recoveryChoice();
		isWXPayCallBack();
		isHebaoPayCallBack();
	}

	@Override
	protected void onPause() {
		StatService.onPause(mContext);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels running tasks and the countdown, drops queued ticks and shuts the pool down.
		stopAllTask();
		stopTimer();
		timerhandler.removeCallbacksAndMessages(null);
		threadPool.shutdown();
		destoryImageBackGround();
	}

	/**
	 * Cancels each running task held in these fields and clears the field, so the matching run
	 * method can start a fresh one and late replies are not acted on.
	 */
	private void stopAllTask() {

		if (hebaoPayCallBackTask != null) {
			hebaoPayCallBackTask.cancel(true);
			hebaoPayCallBackTask = null;
		}
		if (gainDeliveryOptionsTask != null) {
			gainDeliveryOptionsTask.cancel(true);
			gainDeliveryOptionsTask = null;
		}
		if (gainEcouponValueTask != null) {
			gainEcouponValueTask.cancel(true);
			gainEcouponValueTask = null;
		}
		if (getAddressListTask != null) {
			getAddressListTask.cancel(true);
			getAddressListTask = null;
		}

		if (commitOrderCyypTask != null) {
			commitOrderCyypTask.cancel(true);
			commitOrderCyypTask = null;
		}

		if (payCallBackTask1 != null) {
			payCallBackTask1.cancel(true);
			payCallBackTask1 = null;
		}

		if (gainPayInfoTask != null) {
			gainPayInfoTask.cancel(true);
			gainPayInfoTask = null;
		}

	}

	private void destoryImageBackGround() {
		VpAux.destroyView(this);
	}

	private class OrderItemView {}
	/**
	 * Views of the top receiver row.
	 */
	public class ReceiverInfoView {
		LinearLayout receiverInfolLinearLayout;
		ImageView receiverInfoImageView;
		TextView receiverInfoTextView;
		ImageView receiverSetAddressImageView;
	}
	/**
	 * Labels of the payment options. The checkboxes live in activity fields instead.
	 */
	public class PaymentModeView {
		TextView paymentModeTextView;
		ImageView weixinModeImageView;
		TextView weixinModeTextView;
		ImageView alipayModeImageView;
		TextView alipayModeTextView;
		ImageView unionpayModeImageView;
		TextView unionpayModeTextView;
		ImageView hebaoModeImageView;
		TextView hebaoModeTextView;
		// 推荐
		TextView weixinRecommendTextView;
		TextView alipayRecommendTextView;
		//银联支付推荐
		TextView unionpayRecommendTextView;
		//和包支付推荐
		TextView hebaoRecommendTextView;
	}
	/**
	 * Views of one goods row, including its delivery group summary and coupon area.
	 */
	public class GoodInfoView {
		LinearLayout ll_eCoupon;
		LinearLayout ll_shop_info;
		CheckBox cb_store_select;
		TextView tv_store_name;
		CheckBox goodInfoCheckBox;
		ImageView goodInfoImageView;
		TextView goodInfoTextView;
		TextView goodSizeTextView;
		TextView goodColortTextView;
		TextView goodPriceTextView;
		TextView goodAmountTextView;
		TextView goodGiftTextView;
		TextView tvGoodPackage;
		LinearLayout setGoodAmountLinearLayout;
		TextView giftInfoTextView;
		LinearLayout giftLinearLayout;
		TextView dividerTextView;
		TextView giftTextView;
		TextView totalPriceTextView;
		RelativeLayout rl_goods_detail;// 运送方式包含的内容
		Spinner spinner_fare;// 运送方式
		TextView tv_fare;// 多少运费
		TextView tv_total_amount;// 总数量
		TextView tv_goods_total_prices;// 总价,商品总价格加运费
		TextView tv_divider1;
		ImageView img_quan;//卷的对象
		//电子卷
		TextView tv_ecoupon_code;
	}
	/**
	 * Views of the balance-payment row built by addHedou.
	 */
	private class HeDouView {
		LinearLayout ll_show_hedou;
		CheckBox cb_common_hedou;
		TextView tv_hedou_tip;
		EditText et_input_heshibi;
	}
	/**
	 * Views of the card coupon row built by addCard.
	 */
	public class CardView {
		LinearLayout ll_add_card;
		CheckBox cb_common_card;
		TextView tv_common_tip;
		TextView tv_common_card;
	}
	/**
	 * Views of the receipt options in the trailing row.
	 */
	public class ReceiptOrderView {
		CheckBox commonReceiptCheckBox;
		CheckBox specialReceiptCheckBox;
		EditText receiptTitleEditText;
		TextView contactServiceTextView;
		EditText et_common_receipt;
		TextView tv_special_receipt;
		TextView tv_contact_service;
	}
	public class MessageView {
		EditText messageEditText;
	}
	/**
	 * One order line. unitPrice stays text and is quoted in the JSON.
	 */
	private class GoodMessage {
		long productId;
		int quantum;
		int storeId;
		int skuId;
		String unitPrice;
		int activityid;
		int orderStyleid;
	}
	private class DiscountCoupon {
		String couponCode;
		String amount;
	}
	private class CardMessage {
		Double balance;
		String cardid;
		String valid;
		String storemasterid;
		Double facevalue;
		String exptime;
	}
	/**
	 * Row tag. type drives isTypeCorrect, and the one holder matching that type is filled.
	 */
	private class ItemTag {
		View convertView;
		int type;

		ReceiverInfoView rcvItem;// 1
		PaymentModeView payItem;// 2
		GoodInfoView gdItem;// 3
		ReceiptOrderView rcpItem;// 4
		MessageView msgItem;// 5
		CardView cardItem;// 6
		HeDouView hedouItem;
	}
	/**
	 * Order data collected across the screen and serialized by buildCommitOrderString. A payment
	 * of 0 means none chosen. receiptType is kept here while the receipt rows rebind.
	 */
	private class CommitMessage {
		String payReamrk;
		String payContactName;
		String payContactTel;
		String receiveUserName;
		String receiveUserTel;
		String province;
		String city;
		String deliveryArea;
		String deliveryAddress;
		String deliveryZip;
		// 0,未选择
		// 1,普通发票
		// 2,增值税发票
		int receiptType;
		// 发票抬头
		String invoice;
		// 买家留言
		String leaveMessage;
		// 16，微信
		// 14，支付宝
		// 97，银联
		// 105，和包
		int payment;
		// id, good info
		HashMap<String, GoodMessage> goodArray;
		HashMap<String, CardMessage> cardArray;
		HashMap<String, DiscountCoupon> couponArray;

		/**
		 * All three maps exist from construction, so callers never check them for null.
		 */
		CommitMessage() {
			goodArray = new HashMap<String, GoodMessage>();
			cardArray = new HashMap<String, CardMessage>();
			couponArray = new HashMap<String, DiscountCoupon>();
		}
	}

	/**
	 * Row layout: 0 is the receiver row, 1..n are main goods, and n + 1 is the trailing row with
	 * payment, receipt and message. The index field records the last touched input, so a rebind
	 * can give focus back to it.
	 */
	private class ConfirmListAdapter extends BaseAdapter {

		private int count = 0;
		// 获得焦点的输入框所在位置
		private int index = -1;

		/**
		 * Adds the receiver row and the trailing row to the goods count. The count is stored for
		 * getView's range checks.
		 */
		@Override
		public int getCount() {
			count = mainListjJsonArray.length() + 2;
			return count;
		}

		@Override
		public Object getItem(int position) {

			JSONObject jsonObject = null;
			try {
				jsonObject = mainListjJsonArray.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * With three main goods the count is 5: row 0 is the receiver, rows 1–3 are goods and row
		 * 4 is the trailing row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i("confirmorder", "**********************");
			if (position == 0) {
				convertView = addSetReceiverInfo(convertView);
			} else if (position > 0 && position < count - 1) {
				convertView = addGoodInfo(convertView, position);
			} else if (position == count - 1) {
				convertView = addOthersItems(convertView, position);
			}

			return convertView;
		}

		/**
		 * Reuses a recycled view only when its tag says it holds the trailing row layout, then
		 * rebinds all three sections.
		 */
		private View addOthersItems(View convertView, int position) {
			if (convertView == null || !isTypeCorrect(convertView, ItemType.TYPE_OTHERS_ITEMS)) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_confirmorder_items, null);
				ItemTag itemTag = new ItemTag();
				itemTag.type = ItemType.TYPE_OTHERS_ITEMS;
				itemTag.convertView = convertView;
				convertView.setTag(itemTag);
			} else {
				ItemTag itemTag = (ItemTag) convertView.getTag();
				convertView = itemTag.convertView;
			}

			addSetPaymentMode(convertView);
			addReceiptOrder(convertView, position);
			// The message field gets position + 1, so its focus index differs from the receipt
			// field's index, which is position.
			addMessage(convertView, position + 1);
			
			return convertView;
		}

		/**
		 * Shows the balance and a typed amount. Amounts above the balance show a toast and are not
		 * stored, and the row opens MyhedouActivity when tapped.
		 */
		private View addHedou(View convertView, final int position) {
			if (convertView == null || !isTypeCorrect(convertView, ItemType.TYPE_CARD)) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_order_hedou, null);
				hedouview = new HeDouView();
				hedouview.ll_show_hedou = (LinearLayout) convertView.findViewById(R.id.ll_common_hedou);
				hedouview.cb_common_hedou = (CheckBox) convertView.findViewById(R.id.cb_common_hedou);
				hedouview.tv_hedou_tip = (TextView) convertView.findViewById(R.id.tv_hedou_tip);
				hedouview.et_input_heshibi = (EditText) convertView.findViewById(R.id.et_input_heshibi);
				FontManager.changeFonts(hedouview.ll_show_hedou, ConfirmOrderActivity.this, "fonts/xiyuan.ttf");
				ItemTag itemTag = new ItemTag();
				itemTag.type = ItemType.TYPE_CARD;
				itemTag.hedouItem = hedouview;
				convertView.setTag(itemTag);
			} else {
				ItemTag itemTag = (ItemTag) convertView.getTag();
				hedouview = itemTag.hedouItem;
			}
			String strhedou = getString(R.string.current_hedou_value);
			strhedou = String.format(strhedou, String.valueOf(hedoumoney));
			hedouview.tv_hedou_tip.setText(strhedou);

			// Focus returns here when this row held the last touched input.
			if (index == position) {
				hedouview.et_input_heshibi.requestFocus();
			}

			hedouview.et_input_heshibi.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						index = position;
					}
					return false;
				}
			});

			// Refills the stored amount on every bind.
			hedouview.et_input_heshibi.setText(hedouvalue);

			hedouview.et_input_heshibi.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// An empty field is ignored. A value within the balance is kept in hedouvalue.
					if (!TextUtils.isEmpty(s)) {
						if (Double.parseDouble(s.toString()) > hedoumoney) {
							Toast.makeText(ConfirmOrderActivity.this,
									R.string.input_morethan_yourown,
									Toast.LENGTH_SHORT).show();
						} else {
							hedouvalue = s.toString();
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			hedouview.cb_common_hedou.setChecked(hedoucheck);

			hedouview.cb_common_hedou
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							hedoucheck = isChecked;
							hedouview.cb_common_hedou.setChecked(isChecked);
						}
					});

			hedouview.ll_show_hedou.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, MyhedouActivity.class);
					startActivity(intent);
					ConfirmOrderActivity.this.overridePendingTransition(
							R.anim.slide_right_in, R.anim.slide_left_out);
				}
			});

			return convertView;
		}

		/*
		 * 页面最上面的收货人信息
		 */
		private View addSetReceiverInfo(View convertView) {
			// Builds or reuses the receiver row and shows the address or a prompt.
			if (convertView == null
					|| !isTypeCorrect(convertView, ItemType.TYPE_RECEIVERINFO)) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_confirm_order_receiver, null);
				rcvInfoView = new ReceiverInfoView();
				rcvInfoView.receiverInfolLinearLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_receiver_info);
				rcvInfoView.receiverInfoImageView = (ImageView) convertView
						.findViewById(R.id.iv_receiver_info);
				rcvInfoView.receiverInfoTextView = (TextView) convertView
						.findViewById(R.id.tv_receiver_info);
				rcvInfoView.receiverSetAddressImageView = (ImageView) convertView
						.findViewById(R.id.iv_receiver_set_address);
				FontManager.setFont(rcvInfoView.receiverInfoTextView, mContext, "fonts/xiyuan.ttf");
				ItemTag itemTag = new ItemTag();
				itemTag.type = ItemType.TYPE_RECEIVERINFO;
				itemTag.rcvItem = rcvInfoView;
				convertView.setTag(itemTag);

			} else {
				ItemTag itemTag = (ItemTag) convertView.getTag();
				rcvInfoView = itemTag.rcvItem;
			}
			if (haveDefaultAddress) {
				rcvInfoView.receiverInfoTextView.setText(defaultAddress);
			} else {
				rcvInfoView.receiverInfoTextView
						.setText(getString(R.string.ConfirmOrderActivity_receiver_info));
			}
			// After the order is committed, the address can no longer be changed.
			if (ORDER != null) {
				rcvInfoView.receiverInfolLinearLayout.setEnabled(false);
			} else {
				rcvInfoView.receiverInfolLinearLayout.setEnabled(true);
			}
			rcvInfoView.receiverInfolLinearLayout
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							insertCodeOnClick("确认订单", "修改地址");
							// Typed text is saved before another screen opens, so that
							// recoveryChoice can refill it on return.
							saveChoice();
							// With no address the add screen opens with blank fields and
							// "isdefult" set to 1. Otherwise the picker opens with the current
							// address id.
							if (!haveAddress) {
								Intent addIntent = new Intent(mContext,
										AddAddressActivity.class);
								addIntent.putExtra("page_from", "CommitOrder");
								addIntent.putExtra("consignee_id", "");
								addIntent.putExtra("receiveUserName", "");
								addIntent.putExtra("receiveUserTel", "");
								addIntent.putExtra("provice", "");
								addIntent.putExtra("provicecode", "");
								addIntent.putExtra("city", "");
								addIntent.putExtra("citycode", "");
								addIntent.putExtra("deliveryArea", "");
								addIntent.putExtra("deliveryAreacode", "");
								addIntent.putExtra("deliveryAddress", "");
								addIntent.putExtra("deliveryZip", "");
								addIntent.putExtra("isEdit", false);
								addIntent.putExtra("pay_usertel", "");
								addIntent.putExtra("pay_username", "");
								addIntent.putExtra("isdefult", 1);
								((Activity) mContext).startActivityForResult(
										addIntent, RESULT_ADD_ADDRESS);
							} else {
								Intent intent = new Intent(mContext,
										SelectAddressActivity.class);
								intent.putExtra("AddressId", defaultAddressId);
								((Activity) mContext).startActivityForResult(
										intent, RESULT_MANAGE_ADDRESS);
							}
						}
					});
			return convertView;
		}

		// 设置支付方式选项
		private void addSetPaymentMode(View convertView) {
			// Looks up the payment views and wires their listeners on every bind, so the checkbox
			// fields always point at the current trailing row.
			payModeView = new PaymentModeView();
			payModeView.paymentModeTextView = (TextView) convertView
					.findViewById(R.id.tv_payment_mode);
			// 微信支付
			payModeView.weixinModeImageView = (ImageView) convertView
					.findViewById(R.id.iv_weixin_paymode);
			payModeView.weixinModeTextView = (TextView) convertView
					.findViewById(R.id.tv_weixin_paymode);
			weixinModeCheckBox = (CheckBox) convertView
					.findViewById(R.id.cb_select_weixin);
			// 支付宝支付
			payModeView.alipayModeImageView = (ImageView) convertView
					.findViewById(R.id.iv_alipay_paymode);
			payModeView.alipayModeTextView = (TextView) convertView
					.findViewById(R.id.tv_alipay_paymode);
			alipayModeCheckBox = (CheckBox) convertView
					.findViewById(R.id.cb_select_alipay);
			// 银联支付
			payModeView.unionpayModeImageView = (ImageView) convertView
					.findViewById(R.id.iv_unionpay_paymode);
			payModeView.unionpayModeTextView = (TextView) convertView
					.findViewById(R.id.tv_unionpay_paymode);
			unionpayModeCheckBox = (CheckBox) convertView
					.findViewById(R.id.cb_select_unionpay);
			// 和包支付
			payModeView.hebaoModeImageView = (ImageView) convertView
					.findViewById(R.id.iv_hebao_paymode);
			payModeView.hebaoModeTextView = (TextView) convertView
					.findViewById(R.id.tv_hebao_paymode);
			hebaoModeCheckBox = (CheckBox) convertView
					.findViewById(R.id.cb_select_hebao);

			FontManager.setFont(payModeView.paymentModeTextView, mContext,
					"fonts/xiyuan.ttf");
			FontManager.setFont(payModeView.weixinModeTextView, mContext,
					"fonts/xiyuan.ttf");
			FontManager.setFont(payModeView.alipayModeTextView, mContext,
					"fonts/xiyuan.ttf");
			FontManager.setFont(payModeView.unionpayModeTextView, mContext,
					"fonts/xiyuan.ttf");
			FontManager.setFont(payModeView.hebaoModeTextView, mContext,
					"fonts/xiyuan.ttf");

			// Once ORDER exists, the WX, UNIONPAY and hebao boxes are disabled.
			if (ORDER != null) {
				weixinModeCheckBox.setEnabled(false);
				unionpayModeCheckBox.setEnabled(false);
				hebaoModeCheckBox.setEnabled(false);
			} else {
				weixinModeCheckBox.setEnabled(true);
				unionpayModeCheckBox.setEnabled(true);
				hebaoModeCheckBox.setEnabled(true);
			}

			// Restores the visible choice from commitMessage.payment after a rebind.
			if (commitMessage.payment == 16) {
				weixinModeCheckBox.setChecked(true);
			} else if (commitMessage.payment == 14) {
				alipayModeCheckBox.setChecked(true);
			} else if (commitMessage.payment == 97) {
				unionpayModeCheckBox.setChecked(true);
			} else if (commitMessage.payment == 105) {
				hebaoModeCheckBox.setChecked(true);
			}

			// 设置按钮的点击事件
			weixinModeCheckBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// WX can be chosen only when its app is installed. Otherwise the box is
					// unchecked again and a toast explains why.
					if (weixincheck) {
						insertCodeOnClick("确认订单", "支付方式-微信支付");
						weixinModeCheckBox.setEnabled(true);
						// 设置不仅选中本身,且取消另外三个.
						weixinModeCheckBox.setChecked(true);
						alipayModeCheckBox.setChecked(false);
						unionpayModeCheckBox.setChecked(false);
						hebaoModeCheckBox.setChecked(false);
						commitMessage.payment = 16;
					} else {
						weixinModeCheckBox.setChecked(false);
						Toast.makeText(
								mContext,
								getString(R.string.ConfirmOrderActivity_no_weixin),
								Toast.LENGTH_LONG).show();
					}
				}
			});

			// 设置按钮的点击事件
			alipayModeCheckBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					insertCodeOnClick("确认订单", "支付方式-支付宝支付");
					// 设置不仅选中本身,且取消另外三个.
					weixinModeCheckBox.setChecked(false);
					alipayModeCheckBox.setChecked(true);
					unionpayModeCheckBox.setChecked(false);
					hebaoModeCheckBox.setChecked(false);
					commitMessage.payment = 14;
				}
			});

			// 设置按钮的点击事件
			unionpayModeCheckBox
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							insertCodeOnClick("确认订单", "支付方式-银联支付");
							// 设置不仅选中本身,且取消另外三个.
							weixinModeCheckBox.setChecked(false);
							alipayModeCheckBox.setChecked(false);
							unionpayModeCheckBox.setChecked(true);
							hebaoModeCheckBox.setChecked(false);
							commitMessage.payment = 97;
						}
					});

			
			// 设置按钮的点击事件
			hebaoModeCheckBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					insertCodeOnClick("确认订单", "支付方式-和包支付");
					// 设置不仅选中本身,且取消另外三个.
					weixinModeCheckBox.setChecked(false);
					alipayModeCheckBox.setChecked(false);
					unionpayModeCheckBox.setChecked(false);
					hebaoModeCheckBox.setChecked(true);
					commitMessage.payment = 105;
				}
			});

			// With nothing chosen and an amount still to pay, ALIPAY is selected by default. For
			// example, 50 due with no coupon sets payment to 14, after the same performClick round
			// trip as in setValue.
			if (!alipayModeCheckBox.isChecked()
					&& !weixinModeCheckBox.isChecked()
					&& !unionpayModeCheckBox.isChecked()
					&& !hebaoModeCheckBox.isChecked()
					&& EcouponValue < totalPrice1) {
				alipayModeCheckBox.setChecked(true);
				alipayModeCheckBox.performClick();
			}
		}

		/**
		 * Binds one main good, at list index position - 1. On inflation it also moves the
		 * activity's coupon view fields to this row. The last goods row carries the coupon section
		 * and totals, and a group's last good carries the delivery spinner.
		 */
		private View addGoodInfo(View convertView, final int position) {

			GoodInfoView gdInfoView = null;
			// A recycled view is reused only when it was inflated as a goods row.
			if (convertView == null || !isTypeCorrect(convertView, ItemType.TYPE_GOODINFO)) {

				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_good_order_info, null);

				gdInfoView = new GoodInfoView();

				gdInfoView.ll_shop_info = (LinearLayout) convertView
						.findViewById(R.id.ll_shop_info);
				gdInfoView.cb_store_select = (CheckBox) convertView
						.findViewById(R.id.cb_store_select);
				gdInfoView.cb_store_select.setVisibility(View.GONE);
				gdInfoView.tv_store_name = (TextView) convertView
						.findViewById(R.id.tv_store_name);

				// checkBox
				gdInfoView.goodInfoCheckBox = (CheckBox) convertView
						.findViewById(R.id.cb_select);
				gdInfoView.goodInfoCheckBox.setVisibility(View.GONE);
				gdInfoView.goodInfoImageView = (ImageView) convertView
						.findViewById(R.id.iv_good_info);
				gdInfoView.img_quan = (ImageView) convertView
						.findViewById(R.id.img_quan);
				gdInfoView.goodInfoTextView = (TextView) convertView
						.findViewById(R.id.tv_good_info);
				gdInfoView.goodSizeTextView = (TextView) convertView
						.findViewById(R.id.tv_good_size);
				gdInfoView.goodColortTextView = (TextView) convertView
						.findViewById(R.id.tv_good_color);
				gdInfoView.goodPriceTextView = (TextView) convertView
						.findViewById(R.id.tv_good_prices);
				gdInfoView.goodAmountTextView = (TextView) convertView
						.findViewById(R.id.tv_good_amount);
				gdInfoView.goodGiftTextView = (TextView) convertView
						.findViewById(R.id.tv_good_gift);

				gdInfoView.tvGoodPackage = (TextView) convertView
						.findViewById(R.id.tv_good_package);

				gdInfoView.setGoodAmountLinearLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_good_dynamic_info);
				gdInfoView.setGoodAmountLinearLayout.setVisibility(View.GONE);
				gdInfoView.giftInfoTextView = (TextView) convertView
						.findViewById(R.id.tv_good_gift_text);
				gdInfoView.giftInfoTextView.setVisibility(View.GONE);
				gdInfoView.giftLinearLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_order_gift);
				gdInfoView.dividerTextView = (TextView) convertView
						.findViewById(R.id.tv_divider);
				gdInfoView.giftTextView = (TextView) convertView
						.findViewById(R.id.tv_order_gift);
				gdInfoView.totalPriceTextView = (TextView) convertView
						.findViewById(R.id.tv_total_price);
				gdInfoView.totalPriceTextView.setVisibility(View.GONE);

				gdInfoView.rl_goods_detail = (RelativeLayout) convertView
						.findViewById(R.id.rl_goods_detail);
				gdInfoView.spinner_fare = (Spinner) convertView
						.findViewById(R.id.spinner_fare);
				gdInfoView.tv_fare = (TextView) convertView
						.findViewById(R.id.tv_fare);
				gdInfoView.tv_divider1 = (TextView) convertView
						.findViewById(R.id.tv_divider1);
				gdInfoView.ll_eCoupon = (LinearLayout) convertView
						.findViewById(R.id.ll_eCoupon);
				gdInfoView.tv_total_amount = (TextView) convertView
						.findViewById(R.id.tv_total_amount);
				gdInfoView.tv_goods_total_prices = (TextView) convertView
						.findViewById(R.id.tv_goods_total_prices);
				
				// These activity fields are reassigned whenever a goods row is inflated, so
				// setValue and checkout work on the most recently inflated row.
				tv_discount_value = (TextView) convertView.findViewById(R.id.tv_discount_value);
				tv_ecoupon_cash = (TextView) convertView.findViewById(R.id.tv_ecoupon_cash);
				togglebutton = (ToggleButton) convertView.findViewById(R.id.togglebutton);
				gdInfoView.tv_ecoupon_code = (TextView) convertView.findViewById(R.id.tv_ecoupon_code);
				tv_gain_ecoupon_code = (TextView) convertView.findViewById(R.id.tv_gain_ecoupon_code);
				et_enter_ecoupon_code = (EditText) convertView.findViewById(R.id.et_enter_ecoupon_code);
				rl_ecoupon_code = (RelativeLayout) convertView.findViewById(R.id.rl_ecoupon_code);
				gdInfoView.giftLinearLayout.setVisibility(View.GONE);
				FontManager.setFont(gdInfoView.goodInfoTextView, mContext,
						"fonts/xiyuan.ttf");
				FontManager.setFont(gdInfoView.goodSizeTextView, mContext,
						"fonts/xiyuan.ttf");
				FontManager.setFont(gdInfoView.goodColortTextView, mContext,
						"fonts/xiyuan.ttf");
				FontManager.setFont(gdInfoView.goodPriceTextView, mContext,
						"fonts/xiyuan.ttf");
				FontManager.setFont(gdInfoView.goodAmountTextView, mContext,
						"fonts/xiyuan.ttf");
				FontManager.setFont(gdInfoView.goodGiftTextView, mContext,
						"fonts/xiyuan.ttf");
				FontManager.setFont(gdInfoView.tvGoodPackage, mContext,
						"fonts/xiyuan.ttf");
				FontManager.setFont(gdInfoView.giftInfoTextView, mContext,
						"fonts/xiyuan.ttf");
				FontManager.setFont(gdInfoView.giftTextView, mContext,
						"fonts/xiyuan.ttf");
				FontManager.setFont(gdInfoView.totalPriceTextView, mContext,
						"fonts/xiyuan.ttf");
				FontManager.setFont(gdInfoView.tv_ecoupon_code, mContext,"fonts/xiyuan.ttf");
				FontManager.setFont(tv_gain_ecoupon_code, mContext,"fonts/xiyuan.ttf");
				FontManager.setFont(et_enter_ecoupon_code, mContext,"fonts/xiyuan.ttf");

				ItemTag itemTag = new ItemTag();
				itemTag.type = ItemType.TYPE_GOODINFO;
				itemTag.gdItem = gdInfoView;
				convertView.setTag(itemTag);
			} else {
				ItemTag itemTag = (ItemTag) convertView.getTag();
				gdInfoView = itemTag.gdItem;
			}
			// Only the last goods row shows the coupon section and the unit total.
			if((mainListjJsonArray.length() == position)) 
			{
				//展示电子券部分
				if(IsEnableUseECoupon != null&&IsEnableUseECoupon.equals("1")){
					gdInfoView.dividerTextView.setVisibility(View.VISIBLE);
					gdInfoView.rl_goods_detail.setVisibility(View.VISIBLE);
					gdInfoView.tv_divider1.setVisibility(View.VISIBLE);
					gdInfoView.ll_eCoupon.setVisibility(View.VISIBLE);
					tv_discount_value.setText(String.valueOf(EcouponValue));
				}
				if (totalAmount > 0){
					gdInfoView.tv_total_amount.setText(String.valueOf(totalAmount));
				}else{
					gdInfoView.tv_total_amount.setText("0");
				}
				
				// The toggle is switched on when a coupon value was found. Otherwise the coupon
				// line shows 0 and both cash lines show the full totalPrice1.
				if(ecouponflag){
					togglebutton.setEnabled(true);
					togglebutton.setChecked(true);
				}else{
					if(EcouponValue == 0){
						togglebutton.setEnabled(false);
					}
					changeDataShow(0, tv_quan_value);
					changeDataShow(totalPrice1, tv_ecoupon_cash);
					changeDataShow(totalPrice1, tv_cashpay_amount);
				}
			}
			
			// The code field becomes editable once the toggle is on.
			if(togglebutton.isChecked()){
				et_enter_ecoupon_code.setEnabled(true);
			}
			
			// Restores the code typed before this rebind.
			if( enter_ecoupon_code != null && enter_ecoupon_code != ""){
				et_enter_ecoupon_code.setText(enter_ecoupon_code);
			}
				
			// Every keystroke is copied to enter_ecoupon_code, so a rebound row keeps the code.
			et_enter_ecoupon_code.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					enter_ecoupon_code = et_enter_ecoupon_code.getText().toString();
				}
			});
			
			if(index == position){
				et_enter_ecoupon_code.requestFocus();
			}
			
			// Records this row as the focus target and logs the tap.
			et_enter_ecoupon_code.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						insertCodeOnClick("确认订单", "输入电子券验证码");
						index = position;
					}
					return false;
				}
			});
			
			// On: setValue splits the total between coupon and cash. Off: the code row is hidden,
			// all methods are enabled, ALIPAY becomes the default if nothing is chosen, and the
			// full total is shown as cash.
			togglebutton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					insertCodeOnClick("确认订单", "电子券开关");
					if(togglebutton.isChecked()){
						//勾选电子券
						ecouponflag = true;
						setValue();
					}else{
						//不勾选电子券
						ecouponflag = false;
						
						rl_ecoupon_code.setVisibility(View.GONE);
						weixinModeCheckBox.setEnabled(true);
						alipayModeCheckBox.setEnabled(true);
						unionpayModeCheckBox.setEnabled(true);
						hebaoModeCheckBox.setEnabled(true);
						if(!alipayModeCheckBox.isChecked() && !weixinModeCheckBox.isChecked() && !unionpayModeCheckBox.isChecked() && !hebaoModeCheckBox.isChecked()){
							alipayModeCheckBox.setChecked(true);
							alipayModeCheckBox.performClick();
						}
						changeDataShow(0, tv_quan_value);
						changeDataShow(totalPrice1, tv_ecoupon_cash);
						changeDataShow(totalPrice1, tv_cashpay_amount);
					}
				}
			});
			
			// Disables itself, shows 120 and starts the countdown. reciveCode = 1 makes the coupon
			// request show a progress dialog.
			tv_gain_ecoupon_code.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					insertCodeOnClick("确认订单", "获取电子券验证码");
					tv_gain_ecoupon_code.setText(String.valueOf(VERIFYCODE_VILID_TIME));
					v.setEnabled(false);
					et_enter_ecoupon_code.setEnabled(true);
					reciveCode = 1;
					timenum = VERIFYCODE_VILID_TIME;
					startTimer();
					runGainEcouponValue();
				}
			});

			// Adapter rows start at 1 for goods, so row 1 reads main index 0.
			try {
				JSONObject jsonObject = mainListjJsonArray
						.getJSONObject(position - 1);
				// 可用电子券的商品显示券标识
				if (jsonObject.has("IsEnableUseECoupon") && jsonObject.getInt("IsEnableUseECoupon") == 1) {
					// The coupon badge is shown only for goods with "IsEnableUseECoupon" equal to
					// 1.
					gdInfoView.img_quan
							.setVisibility(View.VISIBLE);
				} else {
					gdInfoView.img_quan
							.setVisibility(View.GONE);
				}
				String imgUrlString = jsonObject.getString("img_url");
				String zhaiyaoString = jsonObject.getString("title");
				jsonObject.getString("goodsid");
				jsonObject.getString("color_title");
				jsonObject.getString("unit_title");
				String priceString = jsonObject.getString("currentPrice");
				String amountString = jsonObject.getString("goodsnum");

				String unit_id = jsonObject.getString("unit_id");
				String unit_basetitle = jsonObject.getString("unit_basetitle");
				String unit_title = jsonObject.getString("unit_title");
				String color_id = jsonObject.getString("color_id");

				String color_title = jsonObject.getString("color_title");
				String color_basetitle = jsonObject
						.getString("color_basetitle");
				String package_id = jsonObject.getString("package_id");
				String package_title = jsonObject.getString("package_title");
				String package_basetitle = jsonObject
						.getString("package_basetitle");

				// 如果该页面为第一个选项，或者两个父订单不相等。（通过解析父jgName是否相同进行判断，是否展示）
				// 另一个是上一个商品带有DeliveryTypes字段
				if (position == 1) {
					// The first goods row always shows its store header.
					showShopTitle(gdInfoView.ll_shop_info, gdInfoView.tv_store_name, jsonObject);
				} else {
					// The header is shown again when the previous good's jgName does not contain
					// this one's, or when the previous good closed a delivery group. Same jgName
					// with no group break hides it.
					if(!mainListjJsonArray.getJSONObject(position-2).getString("jgName").contains(jsonObject.getString("jgName"))){
						showShopTitle(gdInfoView.ll_shop_info, gdInfoView.tv_store_name, jsonObject);
					}else{
						if(mainListjJsonArray.getJSONObject(position-2).has("DeliveryTypes")){
							showShopTitle(gdInfoView.ll_shop_info, gdInfoView.tv_store_name, jsonObject);
						}else{
							gdInfoView.ll_shop_info.setVisibility(View.GONE);
						}
					}
				}
				// 商品组的最后一项显示运送方式和运费
				if (jsonObject.has("jgAmount") && jsonObject.has("DeliveryTypes")) {
					// Only the last good of a delivery group carries both keys after
					// sortGoodsByFare, so only that row shows the spinner and group totals.
					gdInfoView.dividerTextView.setVisibility(View.VISIBLE);
					gdInfoView.rl_goods_detail.setVisibility(View.VISIBLE);
					
					// The tag gives the shared listener this row's data, even when the row view is
					// later rebound.
					SelectedTag selectedTag = new SelectedTag();
					selectedTag.position = position;
					selectedTag.jsonObject = jsonObject;
					selectedTag.tv_fare = gdInfoView.tv_fare;
					selectedTag.tv_total_amount = gdInfoView.tv_total_amount;
					selectedTag.tv_goods_total_prices = gdInfoView.tv_goods_total_prices;
					
					// The spinner shows each delivery type's DeliveryText. Selection is matched
					// back by this text.
					ArrayList<String> cities = new ArrayList<String>();
					for (int i = 0; i < jsonObject.getJSONArray("DeliveryTypes").length(); i++) {
						cities.add(jsonObject.getJSONArray("DeliveryTypes").getJSONObject(i).getString("DeliveryText"));
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,android.R.layout.simple_spinner_item, cities);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					gdInfoView.spinner_fare.setTag(selectedTag);
					gdInfoView.spinner_fare.setAdapter(adapter);
					// Reselects the option chosen before for this row, keyed by adapter position.
					if (lastFareNameHm.containsKey(position)) {
						gdInfoView.spinner_fare.setSelection(lastFareNameHm.get(position));
					}
					// On each selection, the matching freight replaces this group's previous
					// freight in totalPrice1 and is stored under the row position for the commit
					// JSON. The totals, group price and coupon split are then shown again.
					gdInfoView.spinner_fare.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
							SelectedTag tag = (SelectedTag)adapterView.getTag();
							String selected = adapterView.getItemAtPosition(pos).toString();
							JSONObject jsonObject = tag.jsonObject;
							TextView tv_fare = tag.tv_fare;
							TextView tv_goods_total_prices = tag.tv_goods_total_prices;
							int position = tag.position;
							insertCodeOnClick("确认订单", "运送方式-"+selected);
							try {
								for (int i = 0; i < jsonObject.getJSONArray("DeliveryTypes").length(); i++) {
									if (selected.equalsIgnoreCase(jsonObject.getJSONArray("DeliveryTypes").getJSONObject(i).getString("DeliveryText"))) {
										// A freight of 0 is labelled with a fixed text instead of
										// an amount.
										float fare = Float.valueOf(jsonObject.getJSONArray("DeliveryTypes").getJSONObject(i).getString("Freight"));
										// 判断是不是包邮
										if (fare == 0) {
											tv_fare.setText("包邮");
										} else {
											tv_fare.setText(getString(R.string.SortSaleActivity_unit_yuan)
													+ jsonObject.getJSONArray("DeliveryTypes").getJSONObject(i).getString("Freight"));
										}
										// For totalPrice1 = 110 that includes an old freight of
										// 10, choosing 6 gives 110 − 10 + 6 = 106.
										if(lastFareHm.containsKey(position)){
											totalPrice1 = totalPrice1 - lastFareHm.get(position) + fare;
											lastFareHm.remove(position);
											lastFareNameHm.remove(position);
											FareTypeHm.remove(position);
										}else{
											// A group's first selection just adds its freight.
											totalPrice1 += fare;
										}
										// The option index, freight and type are stored per row.
										// buildOrderDeliveryFeeJsonObject reads the freight and
										// type back by the same position.
										lastFareNameHm.put(position, pos);
										lastFareHm.put(position, fare);
										FareTypeHm.put(position, jsonObject.getJSONArray("DeliveryTypes").getJSONObject(i).getInt("DeliveryType"));
										//总计处
										if(togglebutton.isChecked()){
											setValue();
										}else{
											changeDataShow(totalPrice1, tv_ecoupon_cash);
											changeDataShow(totalPrice1, tv_cashpay_amount);
										}
										// The bottom total always shows the running amount, coupon
										// or not.
										changeDataShow(totalPrice1, tvPrice);
										// 商品组总价格加运费
										changeDataShow(Float.valueOf(jsonObject.getString("jgTotalPrice")) + fare, tv_goods_total_prices);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					// The group's unit count replaces the screen-wide count on this row.
					gdInfoView.tv_total_amount.setText(String.valueOf(jsonObject.getInt("jgAmount")));
				} else {
					gdInfoView.dividerTextView.setVisibility(View.GONE);
					gdInfoView.rl_goods_detail.setVisibility(View.GONE);
					gdInfoView.tv_fare.setVisibility(View.GONE);
				}
				/**
				 * 位图处理
				 */
				gdInfoView.goodInfoImageView.setTag(imgUrlString);
				// The image view is tagged with its URL before loading, and a 640×320 request is
				// made.
				DownloadImageFile downloadImageFile = new DownloadImageFile(640, 320);
				downloadImageFile.reflash_tag = true;
				downloadImageFile.storelogo_tag = true;// 原图
				downloadImageFile.loadimage(gdInfoView.goodInfoImageView, imgUrlString, null, true);

				gdInfoView.goodInfoTextView.setText(zhaiyaoString);
				// An id of "0" means the good has no such option, and its line is hidden.
				if (unit_id.equals("0")) {
					gdInfoView.goodSizeTextView.setVisibility(View.GONE);
				} else {
					gdInfoView.goodSizeTextView.setVisibility(View.VISIBLE);
					// A colon is appended only when a base title exists.
					if (unit_basetitle.length() > 0) {
						unit_basetitle = unit_basetitle + getString(R.string.good_colon);
					}
					gdInfoView.goodSizeTextView.setText(Html
							.fromHtml("<font color=#000000>" + unit_basetitle
									+ "</font> " + "<font color=#ff0000>"
									+ unit_title + "</font>"));
				}
				if (color_id.equals("0")) {
					gdInfoView.goodColortTextView.setVisibility(View.GONE);
				} else {
					gdInfoView.goodColortTextView.setVisibility(View.VISIBLE);
					if (color_basetitle.length() > 0) {
						color_basetitle = color_basetitle + getString(R.string.good_colon);
					}
					gdInfoView.goodColortTextView.setText(Html
							.fromHtml("<font color=#000000>" + color_basetitle
									+ "</font> " + "<font color=#ff0000>"
									+ color_title + "</font>"));
				}
				if (package_id.equals("0")) {
					gdInfoView.tvGoodPackage.setVisibility(View.GONE);
				} else {
					gdInfoView.tvGoodPackage.setVisibility(View.VISIBLE);
					if (package_basetitle.length() > 0) {
						package_basetitle = package_basetitle
								+ getString(R.string.good_colon);
					}
					gdInfoView.tvGoodPackage.setText(Html
							.fromHtml("<font color=#000000>" + package_basetitle
									+ "</font> " + "<font color=#ff0000>"
									+ package_title + "</font>"));
				}

				gdInfoView.goodPriceTextView.setText(Html
						.fromHtml("<font color=#000000>"
								+ getString(R.string.good_prices)
								+ "</font> "
								+ "<font color=#ff0000>" + priceString + "</font>"));
				gdInfoView.goodAmountTextView.setText(Html
						.fromHtml("<font color=#000000>"
								+ getString(R.string.good_amount) + "</font> "
								+ "<font color=#ff0000>" + amountString + "</font>"));
				SpannableStringBuilder ssb = null;
				// Gifts are looked up by goodsid when buying directly and by the cart line "id"
				// otherwise, matching how getPayJson links them.
				if (haveGift(jsonObject)) {
					ssb = new SpannableStringBuilder(
							getString(R.string.ConfirmOrderActivity_have_gift));
					ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
							mContext.getResources().getColor(R.color.red));
					ssb.setSpan(foregroundColorSpan, 0, getString(R.string.ConfirmOrderActivity_have_gift).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (isBuy) {
						ssb.append(getGiftFromList(jsonObject
								.getString("goodsid")));
					} else {
						ssb.append(getGiftFromList(jsonObject.getString("id")));
					}
					gdInfoView.goodGiftTextView.setText(ssb);
				} else {
					gdInfoView.goodGiftTextView.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e1) {
				// Any parse error shows a fixed toast and leaves the row partly bound.
				Toast.makeText(mContext, "Get goodinfo error", Toast.LENGTH_SHORT).show();
			}
			return convertView;

		}
		
		// 显示店铺标题
		private void showShopTitle(LinearLayout ll_layout, TextView tv, JSONObject jo)
				throws JSONException {
			// Shows the store header and resets its layout params to full width with zero margins.
			ll_layout.setVisibility(View.VISIBLE);//显示分类标题
			tv.setText(jo.getString("jgName"));
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, 0, 0, 0);
			ll_layout.setLayoutParams(layoutParams);
		}

		/**
		 * Builds the card coupon row. After commit it is locked. Before commit the checkbox is
		 * enabled only when cardArray holds cards, and tapping the row opens CardActivity with the
		 * product ids.
		 */
		private View addCard(View convertView, int position) {

			if (convertView == null || !isTypeCorrect(convertView, ItemType.TYPE_CARD)) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_order_card, null);
				cardView = new CardView();
				cardView.ll_add_card = (LinearLayout) convertView
						.findViewById(R.id.ll_add_card);
				cardView.cb_common_card = (CheckBox) convertView
						.findViewById(R.id.cb_common_card);
				cardView.tv_common_tip = (TextView) convertView
						.findViewById(R.id.tv_common_tip);
				cardView.tv_common_card = (TextView) convertView
						.findViewById(R.id.tv_common_card);
				FontManager.setFont(cardView.tv_common_card, mContext,
						"fonts/xiyuan.ttf");
				FontManager.setFont(cardView.cb_common_card, mContext,
						"fonts/xiyuan.ttf");
				ItemTag itemTag = new ItemTag();
				itemTag.type = ItemType.TYPE_CARD;
				itemTag.cardItem = cardView;
				convertView.setTag(itemTag);
			} else {
				ItemTag itemTag = (ItemTag) convertView.getTag();
				cardView = itemTag.cardItem;
			}
			if (ORDER != null) {
				cardView.ll_add_card.setEnabled(false);
				cardView.cb_common_card.setEnabled(false);
			} else {
				if (commitMessage.cardArray.size() <= 0) {
					cardView.ll_add_card.setEnabled(true);
					cardView.cb_common_card.setEnabled(false);
				} else {
					cardView.ll_add_card.setEnabled(true);
					cardView.cb_common_card.setEnabled(true);
				}
			}
			cardView.ll_add_card.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent(mContext, CardActivity.class);
					// 删除最后一位多余的符号
					if(sbproductIds.length()!=0){
						// The trailing comma is removed, so for goods 11 and 12, "11,12" is sent.
						sbproductIds.deleteCharAt(sbproductIds.length()-1);
					}
					intent.putExtra("productids", sbproductIds.toString());
					startActivityForResult(intent, RESULT_CARD);
					ConfirmOrderActivity.this.overridePendingTransition(
							R.anim.slide_right_in, R.anim.slide_left_out);
				}
			});
			return convertView;
		}
		
		/*
		 *  发票界面
		 */
		private void addReceiptOrder(View convertView, final int position) {
			// Rebuilds the receipt holder on every bind, so the listeners below always act on the
			// current views.
			rcpOrderView = new ReceiptOrderView();
			rcpOrderView.commonReceiptCheckBox = (CheckBox) convertView.findViewById(R.id.cb_common_receipt);
			rcpOrderView.specialReceiptCheckBox = (CheckBox) convertView.findViewById(R.id.cb_special_receipt);
			rcpOrderView.receiptTitleEditText = (EditText) convertView.findViewById(R.id.et_receipt_title);
			rcpOrderView.et_common_receipt = (EditText) convertView.findViewById(R.id.et_common_receipt);
			rcpOrderView.tv_special_receipt = (TextView) convertView.findViewById(R.id.tv_special_receipt);
			rcpOrderView.tv_contact_service = (TextView) convertView.findViewById(R.id.tv_contact_service);
			FontManager.setFont(rcpOrderView.receiptTitleEditText, mContext, "fonts/xiyuan.ttf");
			FontManager.setFont(rcpOrderView.et_common_receipt, mContext, "fonts/xiyuan.ttf");
			FontManager.setFont(rcpOrderView.commonReceiptCheckBox, mContext, "fonts/xiyuan.ttf");
			FontManager.setFont(rcpOrderView.specialReceiptCheckBox, mContext, "fonts/xiyuan.ttf");
			FontManager.setFont(rcpOrderView.tv_special_receipt,mContext, "fonts/xiyuan.ttf");
			FontManager.setFont(rcpOrderView.tv_contact_service,mContext, "fonts/xiyuan.ttf");
			FontManager.setFont(convertView.findViewById(R.id.tv_common_receipt),mContext, "fonts/xiyuan.ttf");


			Log.i("confirmorder", "&&&&&&&commitMessage.receiptType="+commitMessage.receiptType);
			
			// Restores the checkbox pair from receiptType: 1 common, 2 special, anything else
			// neither.
			if (commitMessage.receiptType == 1) {
				Log.i("confirmorder", "**commitMessage.receiptType == 1**");
				rcpOrderView.commonReceiptCheckBox.setChecked(true);
				rcpOrderView.specialReceiptCheckBox.setChecked(false);
			} else if (commitMessage.receiptType == 2) {
				Log.i("confirmorder", "**commitMessage.receiptType == 2**");
				rcpOrderView.commonReceiptCheckBox.setChecked(false);
				rcpOrderView.specialReceiptCheckBox.setChecked(true);
			} else {
				Log.i("confirmorder", "**null**");
				rcpOrderView.commonReceiptCheckBox.setChecked(false);
				rcpOrderView.specialReceiptCheckBox.setChecked(false);
			}
			
			//设置状态
			
			if(isCommonReceiptCheck)
			{
				// The title field stays visible while the common receipt is checked.
				rcpOrderView.et_common_receipt.setVisibility(View.VISIBLE);
			}
			
			//设置文字
			if(commitMessage.invoice != null&&commitMessage.invoice != ""){
				// The saved title is refilled after a rebind.
				rcpOrderView.et_common_receipt.setText(commitMessage.invoice);
			}
			
			//设置文字的处理
			rcpOrderView.et_common_receipt.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count){
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// The title is kept in commitMessage on every edit.
					commitMessage.invoice = rcpOrderView.et_common_receipt.getText().toString();
				}
			});

			// Tapping switches between none (0) and common (1). setChecked also fires the
			// OnCheckedChangeListener set below once it exists, and that listener updates
			// isCommonReceiptCheck and the field's visibility.
			rcpOrderView.commonReceiptCheckBox
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (commitMessage.receiptType == 1) {
								rcpOrderView.commonReceiptCheckBox
										.setChecked(false);
								rcpOrderView.specialReceiptCheckBox
										.setChecked(false);
								commitMessage.receiptType = 0;
							} else {
								insertCodeOnClick("确认订单", "发票");
								rcpOrderView.commonReceiptCheckBox
										.setChecked(true);
								rcpOrderView.specialReceiptCheckBox
										.setChecked(false);
								commitMessage.receiptType = 1;
							}
							Log.i("confirmorder",
									"#####commitMessage.receiptType="
											+ commitMessage.receiptType);
						}
					});

			// ACTION_DIAL only opens the dialer with the number filled in. It does not place the
			// call.
			rcpOrderView.tv_contact_service
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent callIntent = new Intent(
									Intent.ACTION_DIAL,
									Uri.parse(getString(R.string.ConfirmOrderActivity_call_service)));
							startActivity(callIntent);
						}
					});

			// Focus returns to the title field when it was the last one touched.
			if(index == position){
				rcpOrderView.et_common_receipt.requestFocus();
			}
			
			rcpOrderView.et_common_receipt.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						insertCodeOnClick("确认订单", "输入发票抬头");
						index = position;
					}
					return false;
				}
			});

			// Switches between none (0) and special (2). Checking special unchecks common, which
			// hides the title field and clears isCommonReceiptCheck.
			rcpOrderView.specialReceiptCheckBox
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (commitMessage.receiptType == 2) {
								rcpOrderView.commonReceiptCheckBox
										.setChecked(false);
								rcpOrderView.specialReceiptCheckBox
										.setChecked(false);
								commitMessage.receiptType = 0;
							} else {
								rcpOrderView.commonReceiptCheckBox
										.setChecked(false);
								rcpOrderView.specialReceiptCheckBox
										.setChecked(true);
								commitMessage.receiptType = 2;
							}
							Log.i("confirmorder",
									"#####commitMessage.receiptType="
											+ commitMessage.receiptType);
						}
					});

			// After commit, the receipt choice is frozen, and only an already checked common
			// receipt keeps its field visible.
			if (ORDER != null) {
				
				if(isCommonReceiptCheck == true)
				{
					rcpOrderView.et_common_receipt.setVisibility(View.VISIBLE);
				}
				else
				{
					rcpOrderView.et_common_receipt.setVisibility(View.GONE);
				}
				rcpOrderView.commonReceiptCheckBox.setEnabled(false);
				rcpOrderView.specialReceiptCheckBox.setEnabled(false);
				rcpOrderView.receiptTitleEditText.setEnabled(false);
			} else {
				rcpOrderView.commonReceiptCheckBox.setEnabled(true);
				rcpOrderView.specialReceiptCheckBox.setEnabled(true);
				rcpOrderView.receiptTitleEditText.setEnabled(true);
			}
			
			// Keeps isCommonReceiptCheck and the title field's visibility in step with the common
			// checkbox.
			rcpOrderView.commonReceiptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
					if(isCheck == true)
					{
						rcpOrderView.et_common_receipt.setVisibility(View.VISIBLE);
					}else
					{
						rcpOrderView.et_common_receipt.setVisibility(View.GONE);
					}
					
					isCommonReceiptCheck = isCheck;
				}
			});
		}
		/**
		 * Binds the buyer message field, refills it, limits its length and locks it after commit.
		 */
		private void addMessage(View convertView, final int position) {
			msgView = new MessageView();
			msgView.messageEditText = (EditText) convertView.findViewById(R.id.et_leave_message);
			//设置文字
			if(commitMessage.leaveMessage != null&&commitMessage.leaveMessage != ""){
				msgView.messageEditText.setText(commitMessage.leaveMessage);
			}
			
			FontManager.setFont(msgView.messageEditText, mContext,"fonts/xiyuan.ttf");
			
			
			// Gets focus back when it was the last input touched.
			if(index == position){
				msgView.messageEditText.requestFocus();
			}
			
			msgView.messageEditText.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						insertCodeOnClick("确认订单", "留言");
						index = position;
					}
					return false;
				}
			});

			if (ORDER != null) {
				msgView.messageEditText.setEnabled(false);
			} else {
				msgView.messageEditText.setEnabled(true);
			}
			// onTextChanged stores every change in commitMessage. afterTextChanged enforces
			// MAX_CHARACTER_COUNT and reuses a single Toast.
			msgView.messageEditText
					.addTextChangedListener(new TextWatcher() {
						Toast mToast = null;

						@Override
						public void afterTextChanged(Editable s) {

							int nSelStart = msgView.messageEditText
									.getSelectionStart();
							int nSelEnd = msgView.messageEditText
									.getSelectionEnd();
							// The limit check counts the whole text, not only the new input.
							boolean nOverMaxLength = s.length() > MAX_CHARACTER_COUNT ? true
									: false;

							if (nOverMaxLength) {
								msgView.messageEditText.setLongClickable(false);
								if (mToast == null) {
									mToast = Toast
											.makeText(
													mContext,
													((Object) ConfirmOrderActivity.this
															.getResources()
															.getText(R.string.AddWishActivity_character_count_overflow))
															.toString(),
													Toast.LENGTH_SHORT);
								}
								mToast.show();

								// Removes the character before the cursor up to the selection end.
								// Typing a 401st character with the cursor at 401 deletes the
								// range 400–401, and setTextKeepState keeps the cursor.
								s.delete(nSelStart - 1, nSelEnd);
								msgView.messageEditText.setTextKeepState(s);
							} else if (s.length() == MAX_CHARACTER_COUNT) {
								// Exactly at the limit the text stays, but a toast warns and
								// long-press paste is blocked.
								msgView.messageEditText.setLongClickable(false);
								if (mToast == null) {
									mToast = Toast
											.makeText(
													mContext,
													((Object) ConfirmOrderActivity.this
															.getResources()
															.getText(R.string.AddWishActivity_character_count_overflow))
															.toString(),
													Toast.LENGTH_SHORT);
								}
								mToast.show();
							} else {
								// Below the limit long-press is enabled again.
								msgView.messageEditText.setLongClickable(true);
							}
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start,
								int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
							commitMessage.leaveMessage = msgView.messageEditText
									.getText().toString();
						}
					});
		}

		/**
		 * True when any cart line names this good as its parent, by goodsid when buying directly
		 * or by the cart line "id" otherwise. A parse error gives false.
		 */
		private Boolean haveGift(JSONObject jsonObject) {
			try {
				for (int i = 0; i < cartListjJsonArray.length(); i++) {
					if (isBuy) {
						if (cartListjJsonArray.getJSONObject(i)
								.getString("parentid")
								.equals(jsonObject.getString("goodsid")))
							return true;
					} else {
						if (cartListjJsonArray.getJSONObject(i)
								.getString("parentid")
								.equals(jsonObject.getString("id")))
							return true;
					}
				}
				return false;
			} catch (Exception e) {
				return false;
			}

		}

		/**
		 * Joins the titles of every line whose parentid matches. For two gifts "A" and "B" the
		 * result is "A", a newline, four tabs, a space and "B". A parse error gives null.
		 */
		private String getGiftFromList(String shoppingId) {
			String str = "";
			try {
				int gNum = 0;
				for (int i = 0; i < cartListjJsonArray.length(); i++) {
					if (cartListjJsonArray.getJSONObject(i)
							.getString("parentid").equals(shoppingId)) {
						if (gNum == 0)
							str += cartListjJsonArray.getJSONObject(i)
									.getString("title");
						else
							str += "\n\t\t\t\t "
									+ cartListjJsonArray.getJSONObject(i)
											.getString("title");
						gNum++;
					}
				}
				return str;
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * A view is reusable only when it carries an ItemTag of the requested type. A null view or
		 * a view without a tag fails.
		 */
		private boolean isTypeCorrect(View convertView, int type) {
			return convertView != null && convertView.getTag() != null
					&& ((ItemTag) convertView.getTag()).type == type;
		}
	}
}
