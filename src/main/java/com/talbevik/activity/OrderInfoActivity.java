/*
 * Shows one order's details: consignee, product rows, prices, points, times and a link to its
 * shipping status. onCreate sets up the title bar, binds views and fonts, then initValue reads the
 * launching Intent's extras. The order JSON either arrives in those extras or is fetched by a
 * GetOrderTask, whose result comes back through the shared handler, which then calls initOrderInfo
 * to fill the screen. The getOrderTask field blocks parallel fetches and is cancelled by
 * stopAllTask on errors and in onDestroy. orderStatusUrl is set while the screen is filled and is
 * read later by the shipping-detail click.
 */
package com.talbevik.activity;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.task.GetOrderTask;
import com.talbevik.util.DownloadImageFile;
import com.talbevik.util.FontManager;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.VpAux;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the title bar's back row.
 */
public class OrderInfoActivity extends FragmentActivity implements
		View.OnClickListener {

	private TextView tv_orderDescription;
	private TextView tv_paymentTime;
	private TextView tv_orderedTime;
	private TextView tv_orderCode;
	private TextView tvOrderProfit;
	private TextView tvOrderIntegral;
	private TextView tv_ordersOffers;
	private TextView tv_shippingRates;
	private TextView tv_totalPrice;
	private TextView tv_consignee;
	private TextView tv_phoneNumber;
	private TextView tv_buyerRemark;
	private TextView tv_deliveryAddress;
	private LinearLayout ll_poduct_goods;
	private LinearLayout ll_shipinfo;
	private TextView tv_shipinfo;

	/**
	 * Status code from the extras; values 1 to 5 pick the title text in initValue, and other
	 * values leave that text unchanged.
	 */
	private int order_type;
	/**
	 * Order number passed to GetOrderTask as its only parameter.
	 */
	private String order_No;
	private int orderid;
	/**
	 * Shipping-status page URL from the order JSON; it is null until initOrderInfo has run, and an
	 * empty value hides the shipping block.
	 */
	private String orderStatusUrl;

	private TextView tv_shipdetail;
	private TextView tv_type_title;

	/**
	 * False means the order JSON came in the extras under order_info; initValue reads this as true
	 * when the extra is absent.
	 */
	private boolean mLoadInfo = false;
	private SharedPreferencesHelper helper;

	/**
	 * Non-null while a fetch is in flight; runGetOrderTask starts nothing new until stopAllTask or
	 * a successful result resets it to null.
	 */
	private GetOrderTask getOrderTask = null;

	private Context mContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_info);

		mContext = this;
		// Sets up Webtrends data collection for this activity before any page events are logged.
		WebtrendsConfigurator.ConfigureDC(mContext);
		helper = SharedPreferencesHelper.getInstance(mContext);

		// Order matters: initView binds the views that initValue then writes the status title and
		// order data into.
		initTitleBar();
		initView();
		initValue();
	}

	@Override
	protected void onDestroy() {
		destoryImageBackGround();
		// Cancels any fetch still running as the activity goes away.
		stopAllTask();
		super.onDestroy();
	}

	private void destoryImageBackGround() {
		VpAux.destroyView(this);
	}

	private void initTitleBar() {

		((TextView) findViewById(R.id.tv_top_title))
				.setText(R.string.order_info_name);

		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		ll_back.setVisibility(View.VISIBLE);
	}

	private void initView() {

		tv_type_title = (TextView) findViewById(R.id.tv_type_title);
		tv_orderDescription = (TextView) findViewById(R.id.tv_orderDescription);
		tv_paymentTime = (TextView) findViewById(R.id.tv_paymentTime);
		tv_orderedTime = (TextView) findViewById(R.id.tv_orderedTime);
		tv_orderCode = (TextView) findViewById(R.id.tv_orderCode);
		tvOrderProfit = (TextView) findViewById(R.id.tv_order_profit);
		tvOrderIntegral = (TextView) findViewById(R.id.tv_order_integral);
		tv_ordersOffers = (TextView) findViewById(R.id.tv_ordersOffers);
		tv_shippingRates = (TextView) findViewById(R.id.tv_shippingRates);
		tv_totalPrice = (TextView) findViewById(R.id.tv_totalPrice);
		tv_consignee = (TextView) findViewById(R.id.tv_consignee);
		tv_phoneNumber = (TextView) findViewById(R.id.tv_phoneNumber);
		tv_buyerRemark = (TextView) findViewById(R.id.tv_buyerRemark);
		tv_deliveryAddress = (TextView) findViewById(R.id.tv_deliveryAddress);
		ll_poduct_goods = (LinearLayout) findViewById(R.id.ll_poduct_goods);
		ll_shipinfo = (LinearLayout) findViewById(R.id.activityorderinfo_ll_shipinfo);
		tv_shipinfo = (TextView) findViewById(R.id.activityorderinfo_shipinfo);
		tv_shipdetail = (TextView) findViewById(R.id.tv_check_shipnfo);

		modifyFont();

		// Making the link focusable in touch mode and requesting focus gives it the first focus
		// when the screen opens.
		tv_shipdetail.setFocusable(true);
		tv_shipdetail.setFocusableInTouchMode(true);
		tv_shipdetail.requestFocus();
		tv_shipdetail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Logs the click with the current orderStatusUrl before opening that URL.
				insertCodeOnClick(
						"订单详情",
						"查看物流_link-" + orderStatusUrl);
				// WebActivity gets the URL plus a caption built from the order-number label, the
				// displayed order code and the shipping-info suffix.
				Intent intent = new Intent(OrderInfoActivity.this,
						WebActivity.class);
				intent.putExtra("url", orderStatusUrl);
				intent.putExtra("info", getString(R.string.order_info_order_num)
						+ tv_orderCode.getText().toString()
						+ getString(R.string.layout_activityorderinfo_shipinfo));
				startActivity(intent);
			}
		});

		tv_orderCode.setLongClickable(true);
		tv_orderCode.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				Toast.makeText(
						OrderInfoActivity.this,
						getString(R.string.layout_activityorderinfo_copy),
						Toast.LENGTH_SHORT).show();
				// Copies the displayed order number to the clipboard; returning false reports the
				// long press as not consumed.
				ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(tv_orderCode.getText().toString());
				return false;
			}
		});

	}

	/**
	 * 修改字体
	 */
	private void modifyFont() {
		// Headings and the shipping link get one typeface; contact, price, time and remark rows
		// get another, applied to whole row containers through changeFonts.
		FontManager.setFont(tv_type_title, this, "fonts/zhunyuan.ttf");

		FontManager.setFont(tv_shipdetail, this, "fonts/zhunyuan.ttf");
		FontManager.setFont((TextView) findViewById(R.id.tv_receive_persion_info),
				this, "fonts/zhunyuan.ttf");
		FontManager.setFont((TextView) findViewById(R.id.tv_goods_detail), this,
				"fonts/zhunyuan.ttf");
		FontManager.setFont((TextView) findViewById(R.id.tv_order_detail), this,
				"fonts/zhunyuan.ttf");

		FontManager.setFont(tv_consignee, this, "fonts/xiyuan.ttf");
		FontManager.changeFonts((LinearLayout) findViewById(R.id.ll_phonenumber),
				this, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_deliveryAddress, this, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_buyerRemark, this, "fonts/xiyuan.ttf");

		FontManager.changeFonts((LinearLayout) findViewById(R.id.ll_order_price),
				this, "fonts/xiyuan.ttf");
		FontManager.changeFonts((LinearLayout) findViewById(R.id.ll_ship_fee),
				this, "fonts/xiyuan.ttf");
		FontManager.changeFonts(
				(LinearLayout) findViewById(R.id.ll_order_discount), this,
				"fonts/xiyuan.ttf");
		FontManager.changeFonts(
				(LinearLayout) findViewById(R.id.ll_order_number), this,
				"fonts/xiyuan.ttf");
		FontManager.changeFonts(
				(LinearLayout) findViewById(R.id.ll_get_discount), this,
				"fonts/xiyuan.ttf");
		FontManager.changeFonts(
				(LinearLayout) findViewById(R.id.ll_sendout_integral), this,
				"fonts/xiyuan.ttf");

		FontManager.changeFonts((LinearLayout) findViewById(R.id.ll_order_time),
				this, "fonts/xiyuan.ttf");
		FontManager.changeFonts((LinearLayout) findViewById(R.id.ll_pay_time),
				this, "fonts/xiyuan.ttf");
		FontManager.changeFonts(
				(LinearLayout) findViewById(R.id.ll_order_remark), this,
				"fonts/xiyuan.ttf");
		FontManager.changeFonts(
				(LinearLayout) findViewById(R.id.ll_orderinfo_delivertime), this,
				"fonts/xiyuan.ttf");
		FontManager.changeFonts(
				(LinearLayout) findViewById(R.id.ll_orderinfo_delivercompany),
				this, "fonts/xiyuan.ttf");
		FontManager.changeFonts(
				(LinearLayout) findViewById(R.id.ll_orderinfo_delivertime2),
				this, "fonts/xiyuan.ttf");
		FontManager.changeFonts(
				(LinearLayout) findViewById(R.id.activityorderinfo_ll_shipinfo),
				this, "fonts/xiyuan.ttf");

	}

	private void initValue() {
		Bundle bundle = getIntent().getExtras();

		// A missing int extra reads as 0, which matches no status case below.
		orderid = bundle.getInt("orderid");

		// 订单号
		order_No = bundle.getString("orderNo");

		// 订单类型
		order_type = bundle.getInt("order_type");

		// Cases 4 and 5 both show the closed status; unknown types keep the layout's default
		// title.
		switch (order_type) {
		case 1:
			tv_type_title
					.setText(getString(R.string.order_info_status_unpayment));

			break;
		case 2:
			tv_type_title
					.setText(getString(R.string.order_info_status_payment));

			break;
		case 3:
			tv_type_title.setText(getString(R.string.order_info_status_deliver));

			break;
		case 4:
			tv_type_title.setText(getString(R.string.order_info_status_close));

			break;
		case 5:
			tv_type_title.setText(getString(R.string.order_info_status_close));

			break;
		default:
			break;
		}

		mLoadInfo = bundle.getBoolean("load_info", true);

		try {
			if (!mLoadInfo) {
				// Order JSON supplied by the caller is parsed and shown with no network call.
				initOrderInfo(new JSONObject(bundle.getString("order_info")));
			} else {
				insertCodeLoading("订单详情加载");
				runGetOrderTask();
			}
		} catch (Exception e) {
			// Any failure, such as a null extra, bad JSON or a missing key, falls back to
			// fetching. Clearing the goods container first drops rows that initOrderInfo may
			// already have added, so the fetched list is not appended to them.
			ll_poduct_goods.removeAllViews();
			runGetOrderTask();
		}
	}

	/**
	 * Each analytics call first tags the customer with the stored username, then records a click
	 * with its title and description.
	 */
	private void insertCodeOnClick(String title, String decrip) {
		InsertCodeUtil.insertCodeCustomer(helper
				.getStringValue(" username"));
		InsertCodeUtil.insertCodePageOnClick(title, decrip);
	}

	private void insertCodeLoading(String title) {
		InsertCodeUtil.insertCodeCustomer(helper
				.getStringValue(" username"));
		InsertCodeUtil.insertCodePageLoading(title);
	}

	/**
	 * Shows the progress dialog, passing it the same handler, and starts one fetch keyed by the
	 * order number. Repeated calls while a fetch is pending do nothing.
	 */
	private void runGetOrderTask() {
		if (getOrderTask == null) {
			ProgressDialogOperate.showProgressDialog(mContext, handler);

			getOrderTask = new GetOrderTask(this, handler);
			String[] params = { "" + order_No };
			getOrderTask.execute(params);
		}
	}

	/**
	 * Expects Data to hold a customer object, a productList array and string fields for totals,
	 * points, times and the status URL. A missing key throws JSONException to the caller and
	 * leaves the fields already set in place.
	 */
	private void initOrderInfo(JSONObject jsonObject) throws JSONException {
		JSONObject dataJSON = jsonObject.getJSONObject("Data");

		JSONObject customerJSON = dataJSON.getJSONObject("customer");

		tv_consignee.setText("" + customerJSON.getString("consignee"));
		tv_phoneNumber.setText("" + customerJSON.getString("phoneNumber"));
		tv_phoneNumber.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String inputStr = tv_phoneNumber.getText().toString();
				// A number that is empty or only whitespace opens no dialog.
				if (inputStr.trim().length() == 0) {
					return;
				} else {
					new AlertDialog.Builder(v.getContext())
							.setTitle(
									getString(R.string.order_info_conact_consignee)
											+ inputStr)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton(
									getString(R.string.order_info_conact_consignee),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// 给收货人打电话
											Intent phoneIntent = new Intent(
													"android.intent.action.CALL",
													Uri.parse("tel:" + inputStr));
											startActivity(phoneIntent);
											dialog.cancel();
											dialog.dismiss();
										}
									})
							.setNegativeButton(
									getString(R.string.order_info_send_sms),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// 给收货人发信息
											Uri smsToUri = Uri.parse("smsto:"
													+ inputStr);
											// ACTION_SENDTO with an smsto URI opens a messaging
											// app addressed to the number without sending
											// anything.
											Intent intent2 = new Intent(
													android.content.Intent.ACTION_SENDTO,
													smsToUri);
											startActivity(intent2);

											dialog.cancel();
											dialog.dismiss();
										}
									}).show();
				}
			}
		});

		tv_buyerRemark.setText(getString(R.string.order_info_remark)
				+ customerJSON.getString("buyerRemark"));
		tv_deliveryAddress
				.setText(getString(R.string.layout_activityorderinfo_address)
						+ customerJSON.getString("deliveryAddress"));

		JSONArray jsonArray = dataJSON.getJSONArray("productList");

		// Each product gets its own inflated row appended to ll_poduct_goods; rows are added here,
		// never replaced.
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject json = jsonArray.getJSONObject(i);

			View view = LayoutInflater.from(this).inflate(
					R.layout.view_order_info_goods, null);

			TextView tv_productName = (TextView) view
					.findViewById(R.id.tv_productName);
			TextView tv_productPrice = (TextView) view
					.findViewById(R.id.tv_productPrice);
			TextView tv_productQuantity = (TextView) view
					.findViewById(R.id.tv_productQuantity);
			ImageView iv_productImage = (ImageView) view
					.findViewById(R.id.iv_productImage);

			tv_productName.setText(json.getString("productName"));
			tv_productPrice.setText(json.getString("productPrice"));
			tv_productQuantity.setText(json.getString("quantity"));

			// 加载图片
			String productImage = json.getString("productImage");

			DownloadImageFile downloadImageFile = new DownloadImageFile();
			// The image URL is stored as the view's tag before the load starts.
			iv_productImage.setTag(productImage);
			downloadImageFile.loadimage(null, productImage, iv_productImage);

			ll_poduct_goods.addView(view);
		}

		// Fonts are applied after the loop so they reach the rows just added.
		FontManager.changeFonts(ll_poduct_goods, this, "fonts/zhunyuan.ttf");

		// 商品合计
		tv_totalPrice.setText("" + dataJSON.getString("totalPrice"));

		// 邮费
		tv_shippingRates.setText("" + dataJSON.getString("shippingRates"));

		// 优惠金额
		tv_ordersOffers.setText("" + dataJSON.getString("ordersOffers"));

		// 订单号码
		tv_orderCode.setText("" + dataJSON.getString("orderNo"));
		// 获得利润
		tvOrderProfit.setText("" + dataJSON.getString("profit"));

		// 获得积分
		tvOrderIntegral.setText("" + dataJSON.getString("integral"));

		// 下单时间
		tv_orderedTime.setText("" + dataJSON.getString("orderedTime"));

		// 支付时间
		tv_paymentTime.setText("" + dataJSON.getString("paymentTime"));

		// 订单描述
		tv_orderDescription
				.setText("" + dataJSON.getString("orderDescription"));

		// 订单物流地址
		orderStatusUrl = dataJSON.getString("orderStatusUrl");
		// With no status URL the whole shipping block is hidden, so its link cannot be tapped.
		if (orderStatusUrl == null || "".equals(orderStatusUrl)) {
			ll_shipinfo.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the back row is registered with this listener; other ids are ignored.
		switch (v.getId()) {
		case R.id.ll_back:
			onBackPressed();
			break;
		default:
			break;
		}

	}

	/**
	 * Handles messages from GetOrderTask and ProgressDialogOperate, both of which are given this
	 * handler; every message first closes the progress dialog.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ProgressDialogOperate.dismissProgressDialog();
			super.handleMessage(msg);

			ProgressDialogOperate.dismissProgressDialog();
			JSONObject jsonObject = null;

			try {
				// A non-null payload must be JSON with ResultCode 1000. Any other code shows the
				// server's Message, cancels the fetch and skips the dispatch on what; for example,
				// ResultCode 1001 shows Message and returns.
				if (msg.obj != null) {
					jsonObject = new JSONObject(msg.obj.toString());

					if (jsonObject.getInt("ResultCode") != 1000) {
						Toast.makeText(mContext,
								jsonObject.getString("Message"),
								Toast.LENGTH_SHORT).show();

						stopAllTask();

						return;
					}
				}

				switch (msg.what) {
				// A what of 0 cancels the fetch and shows the network-timeout message.
				case 0: {
					stopAllTask();

					Toast.makeText(
							OrderInfoActivity.this,
							getString(R.string.common_network_timeout),
							Toast.LENGTH_SHORT).show();

					break;
				}

				case 26: {
					// The finished task is only dropped, not cancelled, so a later runGetOrderTask
					// can fetch again.
					getOrderTask = null;

					// 读取订单信息
					initOrderInfo(jsonObject);

					break;
				}

				// A what of 155 only cancels any running fetch.
				case 155: {
					stopAllTask();

					break;
				}

				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();

				// 给予用户一个友好的提示
				Toast.makeText(mContext,
						getString(R.string.common_network_timeout),
						Toast.LENGTH_SHORT).show();

				stopAllTask();
			}
		}
	};

	/**
	 * 停止任务
	 */
	private void stopAllTask() {
		// Nulling the field lets runGetOrderTask start a new fetch later; a second call does
		// nothing.
		if (getOrderTask != null) {
			getOrderTask.cancel(true);
			getOrderTask = null;
		}
	}

}
