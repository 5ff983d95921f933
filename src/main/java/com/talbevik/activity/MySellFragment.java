/*
 * Shows one page-by-page list of sell orders in a pull-to-refresh list. The order status is fixed
 * for each instance by arg_position (0–4), and each position has its own adapter. refreshData goes
 * back to page 1, empties the accumulated rows and has initValue start GainBuyerOrderTask. Replies
 * reach handler, which passes list JSON to onJsonProcessing; that method appends the rows to
 * mSellJsonArray and gives the array to the adapter. Row buttons call onClick with the order as a
 * JSON tag. The handler's finally block cancels and nulls every task field, so a non-null task
 * field means a request is in flight and blocks starting another.
 */
package com.talbevik.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.adapter.RefundFAdapter;
import com.talbevik.adapter.WaitAppraiseFAdapter;
import com.talbevik.adapter.WaitDeliveryFAdapter;
import com.talbevik.adapter.WaitPayFAdapter;
import com.talbevik.adapter.WaitReceiptFAdapter;
import com.talbevik.task.ExpeditePayTask;
import com.talbevik.task.ExpediteTask;
import com.talbevik.task.GainBuyerOrderTask;
import com.talbevik.typeface.TypefaceHelper;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.UiUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "ValidFragment" })
public class MySellFragment extends BaseFragment {

	public String TAG = MyBuyFragment.class.getName();

	private PullToRefreshListView mPullRefreshList;
	private WaitPayFAdapter mPayAdapter = null;
	private WaitDeliveryFAdapter mDeliveryAdapter = null;
	private WaitReceiptFAdapter mReceiptAdapter = null;
	private WaitAppraiseFAdapter mAppraiseAdapter = null;
	private RefundFAdapter mRefundAdapter = null;
	// Tab index chosen at construction. It selects the adapter in initValue and notifyData,
	// indexes title, and is sent to the server as type + 1, so 1–5.
	private int arg_position;
	// One-based page number. It moves forward on pull-up and steps back when a page fails or comes
	// back empty, so the next pull-up asks for the same page again.
	private int pageindex = 1;
	private int pagesize = 10;
	private GainBuyerOrderTask mGainBuyerTask;
	private ExpediteTask expediteTask = null;
	private ExpeditePayTask expeditePayTask = null;
	// Holds every row loaded since the last refresh; null means nothing has been loaded yet.
	private JSONArray mSellJsonArray = null;

	private TextView mEmptyView;
	private com.alibaba.fastjson.JSONArray mmSellJsonArray = null;

	private String[] title = { "待付款", "待发货", "待收货", "已完成", "退货" };
	// Static, so it is shared by every instance. onResume reloads when it is set, and
	// onJsonProcessing clears it after any reply.
	public static boolean needRefresh = false;

	SharedPreferencesHelper sharedPreferencesHelper = null;
	public MySellFragment() {
	}

	// The context stored here is replaced by the hosting activity in onCreateView.
	public MySellFragment(int position, Context context) {
		super();
		arg_position = position;
		mContext = context;
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mybuy, container, false);
		mContext = getActivity();
		WebtrendsConfigurator.ConfigureDC(mContext);
		sharedPreferencesHelper = SharedPreferencesHelper.getInstance(getActivity());
		TypefaceHelper.getInstance().setTypeface(container, TypefaceHelper.FONT_NORMAL);
		// The adapters must exist before anything calls initValue, which attaches them to the
		// list.
		initView();
		mEmptyView = (TextView) view.findViewById(R.id.empty_view);
		mPullRefreshList = (PullToRefreshListView)view.findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshList.setEmptyView(mEmptyView);
		// BOTH lets pull-down reload from page 1 and pull-up fetch the next page.
		mPullRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The page only moves forward when no request is pending. Example: on page 1 with
				// no task running, pull-up sets pageindex to 2 and requests page 2; while a task
				// runs, the page stays the same and runSellDataTask only dismisses the dialog.
				if (mGainBuyerTask == null)
					pageindex++;
				runSellDataTask(arg_position);
			}
		});
		// Position 0 starts its first load here, because setUserVisibleHint(true) runs
		// refreshData.
		if (arg_position == 0) {
			setUserVisibleHint(true);
		}
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (needRefresh) {
			refreshData();
		}
	}
	
	private void refreshData() {
		pageindex = 1;
		// notifyData receives the now-null array before page 1 is requested.
		mSellJsonArray = null;
		notifyData();
		initValue(arg_position);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Reloads from page 1 every time the page becomes visible; being hidden triggers nothing.
		if (isVisibleToUser) {
			refreshData();
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onClick(View v) {
		try {
			// Each clickable row view carries its order as a JSON string in its tag. A parse error
			// or a missing key ends in the empty catch, so the click does nothing.
			JSONObject object = new JSONObject(v.getTag().toString());
			switch (v.getId()) {
			case R.id.tv_pay_wait:
				inserCodeOnClick(getString(R.string.my_sell), "催付款_order-" + object.getString("orderNo"));
				onPayWait(object);
				break;
			case R.id.tv_delivery:
				inserCodeOnClick(getString(R.string.my_sell), "催发货_order-" + object.getString("orderNo"));
				onDelivery(object);
				break;
			case R.id.tv_transport:
				inserCodeOnClick(getString(R.string.my_sell), "查看物流_order-" + object.getString("orderNo"));
				onTransport(object);
				break;
			case R.id.tv_suredelivery:
				inserCodeOnClick(getString(R.string.my_sell), "退款_order-" + object.getString("orderNo"));
				onSureDelivery(object);
				break;

			default:
				break;
			}

		} catch (Exception e) {

		}
	}

	/**
	 * 初始化数据
	 * 
	 * @param argPosition
	 */
	private void initValue(int argPosition) {
		// The dialog is dismissed in the handler's finally block, or right away by runSellDataTask
		// when a request is already running.
		ProgressDialogOperate.showProgressDialog(mContext, handler);
		switch (argPosition) {
		case 0:
			mPullRefreshList.setAdapter(mPayAdapter);
			runSellDataTask(argPosition);
			break;
		case 1:
			mPullRefreshList.setAdapter(mDeliveryAdapter);
			runSellDataTask(argPosition);
			break;
		case 2:
			mPullRefreshList.setAdapter(mReceiptAdapter);
			runSellDataTask(argPosition);
			break;
		case 3:
			mPullRefreshList.setAdapter(mAppraiseAdapter);
			runSellDataTask(argPosition);
			break;
		case 4:
			mPullRefreshList.setAdapter(mRefundAdapter);
			runSellDataTask(argPosition);
			break;
		default:
			break;
		}

	}

	/**
	 * 初始化adapter
	 */
	private void initView() {
		mPayAdapter = new WaitPayFAdapter(this);
		mDeliveryAdapter = new WaitDeliveryFAdapter(this);
		mReceiptAdapter = new WaitReceiptFAdapter(this);
		mAppraiseAdapter = new WaitAppraiseFAdapter(this);
		mRefundAdapter = new RefundFAdapter(getActivity());
	}

	// Receives replies from all three tasks. Code 258 carries list JSON for onJsonProcessing, 0
	// shows a timeout toast, 259 shows a fixed string, and 302 and 304 show the reply's Message
	// field.
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 258:
					onJsonProcessing(new JSONObject(msg.obj.toString()));
					break;
				case 0:// 异常
					Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
					break;
				case 259:
					UiUtils.ToastMessage(mContext, getString(R.string.get_sell));
					break;
				case 302:
					Toast.makeText(mContext, new JSONObject(msg.obj.toString()).getString("Message"),
							Toast.LENGTH_SHORT)
							.show();
					break;
				case 304:
					Toast.makeText(mContext, new JSONObject(msg.obj.toString()).getString("Message"),
							Toast.LENGTH_SHORT)
							.show();
					break;

				default:
					break;
				}
			} catch (Exception e) {
				if (isAdded()) {
					UiUtils.ToastMessage(mContext, getString(R.string.common_network_timeout));
				}
			} finally {
				// Runs for every message, including replies from an expedite task. It ends the
				// refresh, dismisses the dialog and cancels every task, even ones still running.
				ProgressDialogOperate.dismissProgressDialog();
				mPullRefreshList.onRefreshComplete();
				stopAllTask();
			}
		}
	};
	
	// Both tracking helpers first tag the event with the stored user name, then log either a click
	// or a page load.
	private void inserCodeOnClick(String title, String decrip) {
		InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper.getStringValue(" username"));
		InsertCodeUtil.insertCodePageOnClick(title, decrip);
	}
	
	private void insertCodeLoading(String str) {
		InsertCodeUtil.insertCodeCustomer(sharedPreferencesHelper.getStringValue(" username"));
		InsertCodeUtil.insertCodePageLoading(str);
	}

	/**
	 * 请求数据
	 */
	private void runSellDataTask(int type) {
		// type must be 0–4, because title has five entries and a larger index throws.
		insertCodeLoading(title[type] + "加载");
		if (mGainBuyerTask == null) {
			mGainBuyerTask = new GainBuyerOrderTask(getActivity(), handler);
			// Parameters are page, page size and status (type + 1). Example: tab 2 on page 3 sends
			// {"3", "10", "3"}.
			String[] params = { String.valueOf(pageindex), String.valueOf(pagesize), String.valueOf(type + 1) };
			mGainBuyerTask.execute(params);
		} else {
			ProgressDialogOperate.dismissProgressDialog();
		}

	}

	// Rows are appended only when ResultCode is "1000" and Data is a real array. Every other
	// outcome shows the server Message and steps the page back, but never below 1.
	private void onJsonProcessing(JSONObject jsonObject) {
		try {
			if (jsonObject.getString("ResultCode").equals("1000")
					&& !jsonObject.getString("Data").equalsIgnoreCase("null")) {
				// A Data string of six characters or fewer counts as no rows; an empty array,
				// "[]", is two characters.
				if (jsonObject.getString("Data").length() > 6) {
					try {
						if (mSellJsonArray == null) {
							mSellJsonArray = new JSONArray();
						}
						JSONArray temp = jsonObject.getJSONArray("Data");
						if (temp.length() > 0) {
							for (int i = 0; i < temp.length(); i++) {
								mSellJsonArray.put(temp.getJSONObject(i));
							}
						} else {
							// An empty page steps back so the next pull-up asks for it again.
							// Example: page 3 comes back empty, so pageindex becomes 2, and the
							// next pull-up raises it to 3 again.
							if (pageindex > 1)
								--pageindex;
						}
					} catch (Exception e) {
						if (pageindex > 1) {
							--pageindex;
						}
						e.printStackTrace();
						Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
					}

					// Runs after every parse attempt, whether it succeeded or failed.
					notifyData();
				} else {
					Toast.makeText(mContext, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
					if (pageindex > 1) {
						--pageindex;
					}
				}
			}else {
				Toast.makeText(mContext, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
				if (pageindex > 1) {
					--pageindex;
				}
			}
		} catch (Exception e) {} finally {
			// Cleared even when the reply failed or could not be parsed.
			needRefresh = false;
			mPullRefreshList.onRefreshComplete();
		}
	}

	// Passes the whole accumulated array, not just the latest page, to the adapter for the current
	// tab.
	private void notifyData() {
		switch (arg_position) {
		case 0:
			mPayAdapter.addJsonArray(mSellJsonArray);
			mPayAdapter.notifyDataSetChanged();
			break;
		case 1:
			mDeliveryAdapter.addJsonArray(mSellJsonArray);
			mDeliveryAdapter.notifyDataSetChanged();
			break;
		case 2:
			mReceiptAdapter.addJsonArray(mSellJsonArray);
			mReceiptAdapter.notifyDataSetChanged();
			break;
		case 3:
			mAppraiseAdapter.addJsonArray(mSellJsonArray);
			mAppraiseAdapter.notifyDataSetChanged();
			break;
		case 4:
			mRefundAdapter.addJsonArray(mSellJsonArray);
			mRefundAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
	
	private void onPayWait(JSONObject jo) throws Exception {
		// Only one request of this kind at a time. The field is cleared by stopAllTask when the
		// handler gets any message.
		if (expeditePayTask == null) {
			ProgressDialogOperate.showProgressDialog(mContext, handler);
			String[] params = { jo.getString("orderNo") };
			expeditePayTask = new ExpeditePayTask(mContext, handler);
			expeditePayTask.execute(params);
		}
	}

	private void onDelivery(JSONObject jo) throws Exception {
		if (expediteTask == null) {
			ProgressDialogOperate.showProgressDialog(mContext, handler);
			String[] params = { jo.getString("orderNo") };
			expediteTask = new ExpediteTask(mContext, handler);
			expediteTask.execute(params);
		}
	}

	// Opens the order's orderStatusUrl in WebActivity without a task or a dialog.
	private void onTransport(JSONObject jo) throws Exception {
		Intent webIntent = new Intent();
		webIntent.setClass(mContext, WebActivity.class);
		webIntent.putExtra("web_title", "订单物流");
		webIntent.putExtra("url", jo.getString("orderStatusUrl"));
		startActivity(webIntent);
	}

	private void onSureDelivery(JSONObject jo) throws Exception {

	}

	// cancel(true) may interrupt a running task, and nulling the fields lets the guards in
	// runSellDataTask, onPayWait and onDelivery start new requests.
	private void stopAllTask() {
		if (mGainBuyerTask != null) {
			mGainBuyerTask.cancel(true);
			mGainBuyerTask = null;
		}

		if (expediteTask != null) {
			expediteTask.cancel(true);
			expediteTask = null;
		}

		if (expeditePayTask != null) {
			expeditePayTask.cancel(true);
			expeditePayTask = null;
		}

	}
}
