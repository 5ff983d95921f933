/*
 * Shows one category of orders in a pull-to-refresh list, loaded page by page in the background,
 * and handles deleting, sharing and paying for each order. Background tasks post their results to
 * the shared handler. The handler clears the list task, checks ResultCode 1000, and dispatches on
 * msg.what to fill or extend the list, reload it after a close, or start a payment. Payment runs
 * in a fixed order: tapping Pay stores the order in ORDER_INFO, and the type dialog starts
 * GainPayInfoTask. Its reply is stored in ORDER_PAY, and runPay hands it to Alipay or UnionPay,
 * whose results are reported through PayCallBackTask and shown in a PayDialog. Task fields act as
 * null guards, and stopAllTask cancels and clears them.
 */
package com.talbevik.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.demo.ShareContentCustomizeDemo;
import com.talbevik.onekeyshare.MySharePlatformView;
import com.talbevik.onekeyshare.OnekeyShare;
import com.talbevik.pay.PayOrder;
import com.talbevik.pay.PayType;
import com.talbevik.pay.ZTEPayFactory;
import com.talbevik.task.CloseOrderTask;
import com.talbevik.task.GainPayInfoTask;
import com.talbevik.task.GetOrderListAsyncTask;
import com.talbevik.task.PayCallBackTask;
import com.talbevik.util.CommonTipDialog;
import com.talbevik.util.Contents;
import com.talbevik.util.DownloadImageFile;
import com.talbevik.util.FontManager;
import com.talbevik.util.PayDialog;
import com.talbevik.util.PayTypeDialog;
import com.talbevik.util.ProgressDialogOperate;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderFragment extends Fragment implements OnClickListener {
	private ClipboardManager clip;
	private EditText inputServer;
	private LinearLayout ll_null;
	private Context mContext;
	/**
	 * The single list model, read by the adapter, the paging logic and both load paths. It is
	 * replaced wholesale on a first load and rebuilt on each refresh.
	 */
	private JSONArray jsonArray = new JSONArray();
	private PullToRefreshListView ll_pullview;
	/**
	 * The 1-based page to request next. It is reset to 1 for a fresh load and derived from
	 * jsonArray's length when the user pulls for more.
	 */
	private int page = 1;
	private int mSort = 1;
	/**
	 * Orders per page. It is used both to compute the next page and to find where a refreshed page
	 * is spliced into jsonArray.
	 */
	private int pageAmount = 20;
	private AlertDialog.Builder builder;
	private MyListAdapter adapter = null;
	/**
	 * The order category passed to GetOrderListAsyncTask and OrderInfoActivity. Only type 1 shows
	 * the share, pay and delete buttons in each row.
	 */
	private int mOrderType = 1;
	private final String ARG_KEY_SORT = "sort";
	/**
	 * Guards list fetches: a refresh starts only when this is null. The handler clears it on every
	 * message it receives.
	 */
	private GetOrderListAsyncTask task = null;
	private CloseOrderTask closeOrderTask = null;
	private GainPayInfoTask gainPayInfoTask = null;
	private PayCallBackTask payCallBackTask = null;
	private GetOrderListAsyncTask orderListTask = null;
	/**
	 * The order whose Pay button was tapped last. It is read again when the pay result dialog is
	 * built.
	 */
	private JSONObject ORDER_INFO = null;
	/**
	 * The full reply from GainPayInfoTask. Its Data object supplies the amount, pay order number
	 * and tn to runPay and to both pay callbacks.
	 */
	private JSONObject ORDER_PAY = null;
	/**
	 * Set while the progress dialog belongs to a list load, so the timeout case knows to dismiss
	 * it.
	 */
	protected boolean waitProgress = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_order_info, container, false);
		mContext = getActivity();
		clip = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		ll_pullview = (PullToRefreshListView) v.findViewById(R.id.pull_refresh_list);
		ll_null = (LinearLayout) v.findViewById(R.id.ll_null);
		// getArguments() must be non-null and carry the sort key. Only category 1 starts loading
		// here; other categories load when resumeView is called.
		int sort = getArguments().getInt(ARG_KEY_SORT);
		mOrderType = sort;
		if (sort == 1) {
			page = 1;
			ProgressDialogOperate.showProgressDialog(mContext, handler);
			waitProgress = true;
			task = new GetOrderListAsyncTask(mContext, handler, page, mOrderType, 0);
			task.execute();
		}
		inputServer = new EditText(mContext);
		builder = new AlertDialog.Builder(mContext);
		return v;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void onDestroyView() {
		super.onDestroyView();
		// Cancels all background tasks so none of them posts into the handler after the views are
		// gone.
		stopAllTask();
	}

	/**
	 * Switches the list to another order category and reloads it from page 1 behind a progress
	 * dialog.
	 */
	public void resumeView(int type) {
		mOrderType = type;
		page = 1;
		// A fetch already in flight is cancelled and replaced by one for the new type.
		if (task != null) {
			task.cancel(true);
			task = null;
		}
		// The block above always leaves task null, so a new fetch starts on every call.
		if (task == null) {
			ProgressDialogOperate.showProgressDialog(mContext, handler);
			waitProgress = true;
			task = new GetOrderListAsyncTask(mContext, handler, page, mOrderType, 0);
			task.execute();
		}

	}

	public void onClick(View v) {

	}

	/**
	 * Chooses between the empty view and the list based on the field jsonArray, which the handler
	 * sets just before calling this. For a non-empty list it attaches a fresh adapter and refresh
	 * listener, and allows pulling only from the end to load more.
	 */
	private void addOrderList(JSONArray ja) throws Exception {
		if (jsonArray.length() == 0) {
			ll_null.setVisibility(View.VISIBLE);
			ll_pullview.setVisibility(View.GONE);
		} else {
			ll_null.setVisibility(View.GONE);
			ll_pullview.setVisibility(View.VISIBLE);

			ll_pullview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// The next page follows from the number of rows held. With 45 rows and 20 per
					// page, 45/20 = 2, so page 3 is requested; 40 rows also gives page 3. The last
					// argument is 1 here, while the initial loads pass 0.
					page = jsonArray.length() / pageAmount + 1;
					// A pull is ignored while another list fetch is still pending.
					if (task == null) {
						task = new GetOrderListAsyncTask(mContext, handler, page, mOrderType, 1);
						task.execute();
					}
				}
			});

			adapter = new MyListAdapter(mContext);
			ll_pullview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			ListView actualListView = ll_pullview.getRefreshableView();
			actualListView.setDivider(this.getResources().getDrawable(R.color.default_color_line));
			registerForContextMenu(actualListView);
			actualListView.setAdapter(adapter);
		}
	}

	/**
	 * Splices a refreshed page into the list: rows before the page's start are kept, and the new
	 * rows are written from there. With page 3 and 20 per page, index is 40, so rows 0 to 39 are
	 * copied and the reply fills from 40 on, replacing any partial page 3 held before. Needs
	 * adapter, so addOrderList must have shown a list first.
	 */
	private void ReFlashOrderList(JSONArray ja) throws Exception {

		int index = (page - 1) * pageAmount;
		JSONArray temp = jsonArray;
		// A new array is built so that no old rows beyond the new page survive.
		jsonArray = new JSONArray();
		for (int i = 0; i < index; i++) {
			jsonArray.put(i, temp.get(i));
		}
		for (int i = 0; i < ja.length(); i++, index++) {
			jsonArray.put(index, ja.get(i));
		}
		adapter.notifyDataSetChanged();
		// Ends the pull animation started by the refresh gesture.
		ll_pullview.onRefreshComplete();
	}

	/**
	 * Binds rows directly from jsonArray, so calling notifyDataSetChanged is enough after that
	 * field changes.
	 */
	public class MyListAdapter extends BaseAdapter {
		LayoutInflater layoutInflater;

		public MyListAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return jsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns null when the position holds no JSON object.
			JSONObject jsonObject = null;
			try {
				jsonObject = jsonArray.getJSONObject(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ItemView itemView;
			// Inflation, view lookup and font setup happen only for a new row. Recycled rows reuse
			// the ItemView stored in their tag.
			if (convertView == null) {
				itemView = new ItemView();
				convertView = layoutInflater.inflate(R.layout.item_order, null);
				itemView.iv_pruduct_image = (ImageView) convertView.findViewById(R.id.iv_pruduct_image);
				itemView.tv_consignee = (TextView) convertView.findViewById(R.id.tv_consignee);
				FontManager.setFont(itemView.tv_consignee, getActivity(), "fonts/zhunyuan.ttf");
				itemView.tv_order_time = (TextView) convertView.findViewById(R.id.tv_order_time);
				FontManager.setFont(itemView.tv_order_time, getActivity(), "fonts/xiyuan.ttf");
				itemView.tv_phone_number = (TextView) convertView.findViewById(R.id.tv_phone_number);
				FontManager.setFont(itemView.tv_phone_number, getActivity(), "fonts/xiyuan.ttf");
				itemView.tv_delivery_address = (TextView) convertView.findViewById(R.id.tv_delivery_address);
				FontManager.setFont(itemView.tv_delivery_address, getActivity(), "fonts/xiyuan.ttf");
				itemView.btn_share = (Button) convertView.findViewById(R.id.btn_share);
				FontManager.setFont(itemView.btn_share, getActivity(), "fonts/zhunyuan.ttf");
				itemView.btn_pay = (Button) convertView.findViewById(R.id.btn_pay);
				FontManager.setFont(itemView.btn_pay, getActivity(), "fonts/zhunyuan.ttf");
				itemView.btn_del = (Button) convertView.findViewById(R.id.btn_delete);
				FontManager.setFont(itemView.btn_del, getActivity(), "fonts/zhunyuan.ttf");
				itemView.ll_info = (LinearLayout) convertView.findViewById(R.id.ll_info);
				itemView.tv_add_time = (TextView) convertView.findViewById(R.id.tv_add_time);
				FontManager.setFont(itemView.tv_add_time, getActivity(), "fonts/xiyuan.ttf");
				itemView.ll_btn = (LinearLayout) convertView.findViewById(R.id.item_order_ll_btn);
				itemView.tv_order_wuliu = (TextView) convertView.findViewById(R.id.tv_order_wuliu);
				FontManager.setFont(itemView.tv_order_wuliu, getActivity(), "fonts/xiyuan.ttf");
				convertView.setTag(itemView);
			} else {
				itemView = (ItemView) convertView.getTag();
			}
			try {
				// A missing key throws and ends binding at that point; the row is still returned.
				final JSONObject json = jsonArray.getJSONObject(position);

				final String strname = json.getString("consignee") + " ";

				final String order_No = json.getString("orderNo");
				final String date = json.getString("addtime");
				// The name, its trailing space and the add time, used only inside the share text.
				final String consignee =  strname +date;
				itemView.tv_consignee.setText(strname);
				itemView.tv_order_time.setText(date);
				final String phoneNumber = json.getString("phoneNumber");
				itemView.tv_phone_number.setText(phoneNumber);
				itemView.tv_delivery_address.setText(json.getString("deliveryAddress"));
				final int id = json.getInt("id");
				final String product = json.getString("product");
				final String productPrice = json.getString("productPrice");
				final String productQuantity = json.getString("quantity");
				final String productImage = json.getString("productImage");
				final String payurl = json.getString("payurl");
				itemView.iv_pruduct_image.setTag(productImage);
				DownloadImageFile downloadImageFile = new DownloadImageFile();
				downloadImageFile.loadimage(null,productImage,itemView.iv_pruduct_image);
				// Listeners are set again on every bind because a recycled row would otherwise
				// keep the previous order's captured values.
				if (mOrderType == 1) {
					itemView.ll_btn.setVisibility(View.VISIBLE);
					itemView.btn_share.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							shareOrder(
									getString(R.string.Order_honorific) + consignee + getString(R.string.Order_buy_info) + product + getString(R.string.Order_price) + productPrice + getString(R.string.Order_total_num) + productQuantity + getString(R.string.Order_click_pay), productImage, payurl, phoneNumber, id);
						}
					});
					itemView.btn_pay.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							// Stores the tapped order for showPayDialog and the later result
							// dialog, which reads its consignee, phone and address.
							ORDER_INFO = json;
							showPayDialog();
						}
					});

					itemView.btn_del.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							showDelDialog(order_No);
						}
					});
				} else {
					itemView.ll_btn.setVisibility(View.GONE);
				}

				// Opens the detail screen for this order with its id, category and order number.
				itemView.ll_info.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, OrderInfoActivity.class);
						intent.putExtra("orderid", id);
						intent.putExtra("order_type", mOrderType);
						intent.putExtra("orderNo", order_No);
						startActivity(intent);
					}
				});

				final String tv_orderCode = json.getString("orderNo");
				final String orderStatusUrl = json.getString("orderStatusUrl");
				// Opens the shipping status page in WebActivity, titled with the order number.
				itemView.tv_order_wuliu.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						//物流
						Intent intent = new Intent(mContext, WebActivity.class);
						intent.putExtra("url", orderStatusUrl);
						intent.putExtra("info", getString(R.string.order_info_order_num) + tv_orderCode + getString(R.string.layout_activityorderinfo_shipinfo));
						startActivity(intent);

					}
				});


			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		/**
		 * Asks for confirmation first. Only the positive button closes the order, through
		 * CloseOrderTask, whose result comes back through the shared handler.
		 */
		private void showDelDialog(final String order_No) {

			final CommonTipDialog mDialog = new CommonTipDialog(mContext);
			mDialog.setContainHeadVisi(View.GONE);
			mDialog.setOneContentViewVisi(View.VISIBLE);
			mDialog.setOneContentViewText(getString(R.string.Order_del_dialog_mes));
			mDialog.setNegativeBtnListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});

			mDialog.setPositiveBtnListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mDialog != null) {
						// Dismissing first keeps the confirmation off screen while the progress
						// dialog shows.
						mDialog.dismiss();
						runCloseOrderTask(order_No);
					}

				}

				private void runCloseOrderTask(final String order_No) {
					ProgressDialogOperate.showProgressDialog(mContext, handler);
					waitProgress = true;
					closeOrderTask = new CloseOrderTask(mContext, handler);
					String[] params = { order_No };
					closeOrderTask.execute(params);
				}
			});
			mDialog.show();
		}

		class ItemView {
			ImageView iv_pruduct_image;
			TextView tv_consignee;
			TextView tv_order_time;
			TextView tv_phone_number;
			TextView tv_delivery_address;
			Button btn_share;
			Button btn_pay;
			Button btn_del;
			LinearLayout ll_btn;
			LinearLayout ll_info;
			TextView tv_add_time;
			TextView tv_order_wuliu;
		}
	}

	/**
	 * Builds the share panel for one order. Button 5 copies the pay URL to the clipboard, and
	 * button 6 opens it in WebActivity with the image and text. Other button codes do nothing
	 * here.
	 */
	private void shareOrder(final String info, final String img, final String url, final String phone, final int id) {

		MySharePlatformView.ShareDialogOnClickListener shareDialogOnClickListener = new MySharePlatformView.ShareDialogOnClickListener() {

			@Override
			public void onClick(int itembtn) {
				switch (itembtn) {

				case 5: {
					clip.setText(url);
					Toast.makeText(mContext, getString(R.string.Order_copy_link_success), Toast.LENGTH_SHORT).show();
					break;
				}
				case 6: {
					final Intent intent = new Intent(mContext, WebActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("img", img);
					intent.putExtra("info", info);
					startActivity(intent);
					break;
				}
				}
			}
		};

		OnekeyShare oks = setshareParam(info, img, url, phone, shareDialogOnClickListener);
		oks.setTvShareTitle(getString(R.string.Order_choose_type));
		// All four flags are false, so the copy, preview, edit and delete buttons stay visible;
		// this call also shows the panel.
		setShareFrameBtnVisibility(oks, false, false, false, false);
	}

	/**
	 * Fills an OnekeyShare with the share text, URL and image. The share text is info followed
	 * directly by the URL.
	 */
	public OnekeyShare setshareParam(String info, String img, String url, String phone, MySharePlatformView.ShareDialogOnClickListener shareDialogOnClickListener) {
		OnekeyShare oks = new OnekeyShare();
		oks.setShareDialogOnClickListener(shareDialogOnClickListener);
		oks.setMyShopActvity(mContext);

		// 分享时的notification图表和name
		oks.setNotification(R.drawable.ic_launcher, this.getResources().getString(R.string.app_name));
		// title标题
		oks.setTitle(info);
		// titleUrl是标题的网络链接
		oks.setTitleUrl(url);
		// text是分享文本
		oks.setText(info + url);
		// A null, empty or .gif image is replaced by the launcher image under Contents.url_image.
		if (img == null || TextUtils.isEmpty(img) || img.endsWith(".gif"))
			oks.setImageUrl(Contents.url_image + "images/ic_launcher.png");
		else
			oks.setImageUrl(img);
		oks.setUrl(url);
		oks.setSite(this.getResources().getString(R.string.app_name));
		oks.setSiteUrl(url);
		oks.setComment(getString(R.string.MyShopActivity_share_des));
		// 是否直接分享
		oks.setSilent(false);
		// 设置自定义的外部回调
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
		return oks;
	}

	/**
	 * Applies the four button flags and then shows the panel, so it must be the last call after
	 * the parameters are set.
	 */
	public void setShareFrameBtnVisibility(OnekeyShare oks, boolean isBtnCopyInfoHidden, boolean isBtnPreHidden, boolean isBtnEditHidden, boolean isBtnDelHidden) {
		oks.setBtnCopyInfoHidden(isBtnCopyInfoHidden);
		oks.setBtnPreHidden(isBtnPreHidden);
		oks.setBtnEditHidden(isBtnEditHidden);
		oks.setBtnDelHidden(isBtnDelHidden);
		oks.show(mContext);
	}

	/**
	 * Lets the user pick a payment method for ORDER_INFO, which must already be set. On a JSON
	 * error the stack trace is printed and no dialog shows.
	 */
	public void showPayDialog() {
		try {

			final PayTypeDialog mDialog = new PayTypeDialog(mContext);
			final String Order_No = ORDER_INFO.getString("orderNo");

			mDialog.setPositiveBtnListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A payment of 0 means no method was chosen, so nothing is requested and the
					// dialog just closes. The null check blocks a second request while one is in
					// flight; the handler clears it on 208, 209 or any failure.
					if (!(mDialog.payment == 0)) {
						if (gainPayInfoTask == null) {
							ProgressDialogOperate.showProgressDialog(mContext, handler);
							gainPayInfoTask = new GainPayInfoTask(mContext, handler);
							String[] par = { Order_No, String.valueOf(mDialog.payment) };
							gainPayInfoTask.execute(par);
						}
					}
					mDialog.cancel();
				}
			});

			mDialog.setNegativeBtnListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mDialog.cancel();
				}
			});

			mDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the pay info in ORDER_PAY into a payment. Status 3003 skips the gateway and shows the
	 * success dialog at once. Otherwise payment 14 goes to Alipay, with pay_handler receiving the
	 * result, and 97 goes to UnionPay. Any other value, or any JSON error, shows the no-payment
	 * toast.
	 */
	private void runPay() {
		try {
			JSONObject value = ORDER_PAY.getJSONObject("Data");
			if (value.getString("status").equals("3003")) {
				showPayDialog("1", getString(R.string.card_pay_success));
			} else {
				// payAmount is held in hundredths and divided by 100, so 1999 becomes 19.99. The
				// pay type given here is replaced below for UnionPay.
				PayOrder orderInfo = new PayOrder(value.getString("payOrdeNo"), value.getString("payTitle"), (double) value.getDouble("payAmount") / 100.0, value.getString("payReamrk"), "", PayType.ALIPAY, value.getString("tn"), value.getString("backUrl"), value.getString("frontUrl"));
				int type = value.getInt("payment");
				if (type == 14) {
					orderInfo.setPayType(PayType.ALIPAY);
					ZTEPayFactory.getPay(PayType.ALIPAY).pay(getActivity(), new WeakReference<android.os.Handler>(pay_handler), orderInfo, false);
				} else if (type == 97) {
					if (!(value.getString("tn") == null) && value.getString("tn").length() > 0) {
						orderInfo.setPayType(PayType.UNIONPAY);
						String tn = value.getString("tn");
						// Keeps the text after tn=, so a value of abc?tn=123 yields the token 123.
						// Without tn=, indexOf returns -1 and the substring starts at index 2.
						orderInfo.setTn(tn.substring(tn.indexOf("tn=") + 3));
						ZTEPayFactory.getPay(PayType.UNIONPAY).pay(getActivity(), null, orderInfo, false);
					} else {
						Toast.makeText(mContext, value.getString("payReamrk"), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(mContext, getString(R.string.Pay_None), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, getString(R.string.Pay_None), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Receives Alipay results. Only what 100 is handled; other codes are ignored.
	 */
	Handler pay_handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 100: {
					runAliPayCallBack(msg);
					break;
				}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Reports an Alipay result: arg2 9000 maps to status 1 and anything else to 2. The same status
	 * and the msg.obj text go to the server through PayCallBackTask and to the result dialog.
	 * ORDER_PAY must still hold the pay info.
	 */
	private void runAliPayCallBack(Message msg) {
		try {
			String status = "2";

			if (msg.arg2 == 9000) {
				status = "1";
			}
			JSONObject value = ORDER_PAY.getJSONObject("Data");
			payCallBackTask = new PayCallBackTask();
			// Parameters in order: pay order number, tn, pay order number again, status, raw
			// payAmount, payment, local time as yyyy-MM-dd HH:mm:ss, an empty field, and the
			// result text.
			String[] par = { value.getString("payOrdeNo"), value.getString("tn"), value.getString("payOrdeNo"), status, value.getString("payAmount"), value.getString("payment"), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).toString(), "", msg.obj.toString() };
			payCallBackTask.execute(par);

			showPayDialog(status, msg.obj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a UnionPay result string, ignoring case. success gives status 1; null, fail and cancel
	 * give status 2 with a matching message; any other string gives status 2 with an empty
	 * message. The report and dialog then follow as for Alipay.
	 */
	public void runUnionPayCallBack(String data) {
		try {
			String msg = "";
			String status = "2";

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
			payCallBackTask = new PayCallBackTask();
			String[] par = { value.getString("payOrdeNo"), value.getString("tn"), value.getString("payOrdeNo"), status, value.getString("payAmount"), value.getString("payment"), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).toString(), "", msg };
			payCallBackTask.execute(par);
			showPayDialog(status, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the payment outcome using ORDER_PAY and ORDER_INFO, which must both be set; a missing
	 * key throws to the caller. The dialog cannot be dismissed with the back button.
	 */
	private void showPayDialog(String status, final String info) throws Exception {
		JSONObject value = ORDER_PAY.getJSONObject("Data");
		final String payId = value.getString("payOrdeNo");
		final PayDialog mDialog = new PayDialog(mContext);
		mDialog.setCancelable(false);
		mDialog.setTvNameContent(ORDER_INFO.getString("consignee"));
		mDialog.setTvTelContent(ORDER_INFO.getString("phoneNumber"));
		mDialog.setTvAddressContent(ORDER_INFO.getString("deliveryAddress"));
		// Shows the amount in whole units: a stored 500 becomes 5.0 after the money symbol.
		mDialog.setTvMoneyContent(mContext.getString(R.string.common_money_unit) + String.valueOf((double) value.getDouble("payAmount") / 100.0));
		mDialog.setTvOrderNoContent(value.getString("payOrdeNo"));

		mDialog.setPositiveBtnListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.cancel();
			}
		});
		// Only status 1 counts as success. The second line shows the card message only when info
		// equals it exactly, as happens when runPay saw status 3003.
		if (status.equals("1")) {
			mDialog.setFirstLineContent(mContext.getString(R.string.Pay_Success));
			if (info != null && info.equals(mContext.getString(R.string.card_pay_success))) {
				mDialog.setSecondLineContent(info);
			} else {
				mDialog.setSecondLineContent(mContext.getString(R.string.Pay_Success_Des));
			}
			mDialog.setButtonNum(2);
			// The second button opens the detail screen by pay order number, with category 2 and
			// id 0.
			mDialog.setNegativeBtnListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, OrderInfoActivity.class);
					intent.putExtra("orderid", 0);
					intent.putExtra("order_type", 2);
					intent.putExtra("orderNo", payId);
					startActivity(intent);
					mDialog.cancel();
				}
			});

		} else {
			// A failure shows one button, with the info text as the reason.
			mDialog.setImageBackground(R.drawable.pay_fail);
			mDialog.setFirstLineContent(mContext.getString(R.string.Pay_Fail));
			mDialog.setSecondLineContent(info);
			mDialog.setButtonNum(1);
		}
		mDialog.show();
	}

	/**
	 * The single callback for every list, close and pay-info task. A non-null msg.obj must be a
	 * JSON object with a ResultCode; any value other than 1000 shows Message and stops.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Cleared on every message so the next refresh or category switch can start a list
			// fetch.
			task = null;

			try {
				ProgressDialogOperate.dismissProgressDialog();
				JSONObject jsonObject = null;
				if (msg.obj != null) {
					jsonObject = new JSONObject(msg.obj.toString());
					if (jsonObject.getInt("ResultCode") != 1000) {
						Toast.makeText(mContext, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
						// On failure, a pending refresh (66) must still end its animation. A
						// pay-info failure (208 or 209) frees the guard so Pay can be tried again.
						if (msg.what == 66) {
							ll_pullview.onRefreshComplete();
						}
						if (msg.what == 208 || msg.what == 209) {
							gainPayInfoTask = null;
						}
						return;
					}
				}

				// Codes 0, 67 and 155 do not read the JSON body.
				switch (msg.what) {
				case 0: { // 网络超时
					if (waitProgress) {
						ProgressDialogOperate.dismissProgressDialog();
						waitProgress = false;
					}
					Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
					stopAllTask();
					break;
				}
				case 12: { // 获取订单列表
					ProgressDialogOperate.dismissProgressDialog();
					waitProgress = false;
					// Replaces the whole list with the reply's Data array, then shows either the
					// empty view or a new adapter.
					jsonArray = jsonObject.getJSONArray("Data");
					addOrderList(jsonArray);
				}
					break;
				// Code 44 has no body of its own and falls through into 226.
				case 44: {
				}
				case 226: {
					// After an order is closed, the list reloads from page 1 through orderListTask
					// rather than task.
					page = 1;
					orderListTask = new GetOrderListAsyncTask(mContext, handler, page, mOrderType, 0);
					orderListTask.execute();
					Toast.makeText(mContext, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
					closeOrderTask = null;
					break;
				}
				case 39: {
					JSONObject json;
					try {
						json = new JSONObject(msg.obj.toString());
						if (json.getBoolean("result")) {
						}
						Toast.makeText(mContext, json.getString("Message"), Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
						stopAllTask();
					}
					break;
				}
				case 66: { // 刷新订单列表
					JSONArray ja = jsonObject.getJSONArray("Data");
					// Splices the new page in at the position computed from page; see
					// ReFlashOrderList.
					ReFlashOrderList(ja);
					break;
				}
				case 67: { // 网络超时
					// A refresh that timed out still redraws the list and ends the pull animation
					// before all tasks are stopped.
					adapter.notifyDataSetChanged();
					ll_pullview.onRefreshComplete();
					Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
					stopAllTask();
					break;
				}
				case 155: {
					stopAllTask();
					break;
				}
				case 208: {
					ProgressDialogOperate.dismissProgressDialog();
					// stopAllTask also clears gainPayInfoTask, so a later Pay tap can request new
					// pay info.
					stopAllTask();
					ORDER_PAY = jsonObject;
					runPay();
					break;
				}
				case 209: {
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(mContext, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
					stopAllTask();
					break;
				}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any error while handling a message stops all tasks and reports a timeout. A
				// failure of that report itself is ignored.
				try {
					stopAllTask();
					Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
				} catch (Exception e1) {
				}
			}

		}
	};

	/**
	 * Cancels each of the five task fields that is set, interrupting it if running, and nulls it
	 * so its guard lets a new one start.
	 */
	private void stopAllTask() {
		if (closeOrderTask != null) {
			closeOrderTask.cancel(true);
			closeOrderTask = null;
		}
		if (task != null) {
			task.cancel(true);
			task = null;
		}
		if (orderListTask != null) {
			orderListTask.cancel(true);
			orderListTask = null;
		}
		if (gainPayInfoTask != null) {
			gainPayInfoTask.cancel(true);
			gainPayInfoTask = null;
		}
		if (payCallBackTask != null) {
			payCallBackTask.cancel(true);
			payCallBackTask = null;
		}
	}
}
