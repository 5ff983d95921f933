/*
 * Shows a paged history of either deal records or recharge records, chosen by the integer "record"
 * intent extra (0 or 1). onCreate sets the title and the pull-to-refresh list, then starts the
 * first request. The matching task is given the shared handler and the page number, and
 * handleMessage branches on msg.what and parses msg.obj as JSON. A first-page success replaces
 * recordJsonArray and installs the pull-up listener that asks for the next page, while later pages
 * are merged into that same array without duplicates. ListAdapter reads the array directly, so
 * each change is followed by notifyDataSetChanged.
 */
package com.talbevik.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.task.GetConsumptionRecordsTask;
import com.talbevik.task.GetRechargeRecordsTask;
import com.talbevik.util.FontManager;
import com.talbevik.util.Log;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyhedouRechargeRecordActivity extends Activity {

	private Context mContext = null;
	private TextView tvTopTitle = null;
	private PullToRefreshListView ll_pullview = null;
	private TextView tv_myhedou_record_name;
	private TextView tv_myhedou_record_time;
	private TextView tv_myhedou_record_number;

	private SharedPreferencesHelper sharedPreferencesHelper;

	/**
	 * Which list to show, taken from the "record" extra. It is -1 when the extra is absent, which
	 * matches neither DEAL_DETAILS (0) nor RECHARGE_RECORD (1), so no title is set and no request
	 * starts.
	 */
	private int record = -1;
	private int DEAL_DETAILS = 0;
	private int RECHARGE_RECORD =1;
	private String strAccount = null;
	/**
	 * 1-based page number sent with each request. It is raised before a pull-up request and
	 * lowered again when that page fails or comes back empty.
	 */
	private int iPageIndex = 1;
	/**
	 * Kept as a string because it goes straight into the task's String parameters.
	 */
	private String iPageSize = "10";

	private GetConsumptionRecordsTask getConsumptionRecordsTask = null;
	private GetRechargeRecordsTask getRechargeRecordsTask = null;
	
	/**
	 * Rows accumulated across pages. The adapter counts and draws from this field, so replacing or
	 * appending here is what changes the list.
	 */
	private JSONArray recordJsonArray = new JSONArray();
	private ListAdapter adapter = null;

	private static final String TAG = "hedou";
	/* 列表滚动监听器 */
	OnScrollListener scrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount) {
			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hedou_record);
		record = this.getIntent().getIntExtra("record", -1);
		mContext = this;
		initTopView();
		initView();
		initValue();
	}

	private void initTopView() {
		tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
		if (record == DEAL_DETAILS) {
			tvTopTitle.setText(R.string.Myhedou_detal_record);
		}
		if (record == RECHARGE_RECORD) {
			tvTopTitle.setText(R.string.Myhedou_recharge_record);
		}
		FontManager.setFont(tvTopTitle, MyhedouRechargeRecordActivity.this,
				"fonts/zhunyuan.ttf");
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(listener);
		ll_back.setVisibility(View.VISIBLE);
	}

	private void initView() {
		ll_pullview = (PullToRefreshListView) findViewById(R.id.ll_pullview);
		adapter = new ListAdapter();
		// Only pulling up from the bottom triggers a refresh, and getRecordSeccess uses that
		// refresh to load the next page.
		ll_pullview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		ListView actualListView = ll_pullview.getRefreshableView();
		registerForContextMenu(actualListView);
		actualListView.setAdapter(adapter);
		actualListView.setOnScrollListener(scrollListener);

	}

	private void initValue() {
		sharedPreferencesHelper = SharedPreferencesHelper
				.getInstance(MyhedouRechargeRecordActivity.this);
		strAccount = sharedPreferencesHelper.getStringValue(" username");
		// At most one request starts, chosen by record.
		if (record==DEAL_DETAILS) {
			runGetHeDouTradingRecordsTask();
		}
		if (record==RECHARGE_RECORD) {
			runGetRechargeRecordsTask();
		}
	}

	private OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_back:
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 发送异步请求，获取交易记录列表
	 */
	private void runGetHeDouTradingRecordsTask() {
		// A task that is still running is cancelled and dropped first, so only one request of this
		// kind is pending at a time.
		if (getConsumptionRecordsTask != null
				&& !getConsumptionRecordsTask.isCancelled()) {
			getConsumptionRecordsTask.cancel(true);
			getConsumptionRecordsTask = null;
		}

		ProgressDialogOperate.showProgressDialog(
				MyhedouRechargeRecordActivity.this, handler);
		String[] params = null;
		// Parameters are the type marker, the current page and the page size; for example, page 3
		// sends {"2", "3", "10"}.
		params = new String[] { "2", String.valueOf(iPageIndex), iPageSize };
		getConsumptionRecordsTask = new GetConsumptionRecordsTask(
				MyhedouRechargeRecordActivity.this, handler);
		getConsumptionRecordsTask.execute(params);
	}
	/*
	*发送异步请求，获取充值记录
	*/
	private void runGetRechargeRecordsTask(){
		if (getRechargeRecordsTask != null
				&& !getRechargeRecordsTask.isCancelled()) {
			getRechargeRecordsTask.cancel(true);
			getRechargeRecordsTask = null;
		}

		ProgressDialogOperate.showProgressDialog(
				MyhedouRechargeRecordActivity.this, handler);
		String[] params = null;
		// Same layout as the deal request, but with "1" as the type marker.
		params = new String[] { "1", String.valueOf(iPageIndex), iPageSize };
		getRechargeRecordsTask = new GetRechargeRecordsTask(
				MyhedouRechargeRecordActivity.this, handler);
		getRechargeRecordsTask.execute(params);		
	}
	/*
	 * 监听器，根据获取到数据类型，做出相应的处理
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject jObject = null;
			try {
				// msg.obj is parsed from its string form. A malformed string throws JSONException,
				// which the catch below handles.
				if (msg.obj != null) {
					jObject = new JSONObject(msg.obj.toString());
				}
				Log.i(TAG,"msg.what="+msg.what);
				switch (msg.what) {
				case 0:
					// A further page was being loaded; step back so the next pull asks for it again.
					if (iPageIndex > 1) {
						iPageIndex = iPageIndex - 1;
					}
					ProgressDialogOperate.dismissProgressDialog();
					// A duration of 1 equals Toast.LENGTH_LONG.
					Toast.makeText(mContext,
							getString(R.string.common_network_timeout), 1)
							.show();
					stopAllTask();
					ll_pullview.onRefreshComplete(); // 此方法会在下拉） 刷新过程中 取消执行
					break;
				// 408 and 411 are handled alike: a first-page reply goes to getRecordSeccess,
				// which replaces the whole list.
				case 408:
					stopAllTask();
					ProgressDialogOperate.dismissProgressDialog();
					getRecordSeccess(jObject);

					break;
				// 407 and 410 only show the server's Message text and leave the page number and
				// the list unchanged.
				case 407:
					stopAllTask();
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(mContext, jObject.getString("Message"),
							Toast.LENGTH_SHORT).show();

					break;
				// 409 and 412 are next-page replies. An empty Data array means there are no more
				// records, so the page goes back one: a pull that asked for page 3 resets it to 2,
				// and the next pull asks for 3 again.
				case 409:
					stopAllTask();
					ProgressDialogOperate.dismissProgressDialog();
					// This local hides the field, so the page is merged in by
					// handleRefreshRecordsSeccess instead of replacing the list.
					JSONArray recordJsonArray = jObject.getJSONArray("Data");
					if (recordJsonArray.length() == 0) {
						iPageIndex = iPageIndex - 1;
						Toast.makeText(mContext,
								getString(R.string.Myhedou_nomore_records),
								Toast.LENGTH_SHORT).show();
						ll_pullview.onRefreshComplete(); // 此方法会在下拉） 刷新过程中 取消执行
					} else {
						handleRefreshRecordsSeccess(recordJsonArray);
					}
					break;
				case 410:
					stopAllTask();
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(mContext, jObject.getString("Message"),
							Toast.LENGTH_SHORT).show();
					break;
				case 411:
					stopAllTask();
					ProgressDialogOperate.dismissProgressDialog();
					getRecordSeccess(jObject);
					break;
				case 412:
					stopAllTask();
					ProgressDialogOperate.dismissProgressDialog();
					// Under Java switch-block scoping, this assigns the local declared under case
					// 409, not the field, so the accumulated list is kept.
					recordJsonArray = jObject.getJSONArray("Data");
					if (recordJsonArray.length() == 0) {
						iPageIndex = iPageIndex - 1;
						Toast.makeText(mContext,
								getString(R.string.Myhedou_nomore_records),
								Toast.LENGTH_SHORT).show();
						ll_pullview.onRefreshComplete(); // 此方法会在下拉） 刷新过程中 取消执行
					} else {
						handleRefreshRecordsSeccess(recordJsonArray);
					}
					break;
				}
			} catch (JSONException e) {
				// An unparsable reply is handled like a timeout.
				e.printStackTrace();
				// The guard keeps the page at 1 or above, so only pull-up pages are stepped back.
				if (iPageIndex > 1) {
					iPageIndex = iPageIndex - 1;
				}
                ProgressDialogOperate.dismissProgressDialog();
                Toast.makeText(mContext,
                        getString(R.string.common_network_timeout), 1).show();
                stopAllTask();
                ll_pullview.onRefreshComplete(); // 此方法会在下拉） 刷新过程中 取消执行
			}

		};
	};
	/**
	 * Handles a first-page reply. Data is first tested as text: the literal "null", or any text of
	 * 5 characters or fewer (such as "[]", length 2), counts as no records and shows Message
	 * instead. Otherwise the field array is replaced and the pull-up listener is installed, so
	 * paging becomes possible only after a first page has loaded.
	 */
	private void getRecordSeccess(JSONObject jObject) {
		try {
			if (!jObject.getString("Data").equalsIgnoreCase("null")
					&& jObject.getString("Data").length() > 5) {

				recordJsonArray = jObject.getJSONArray("Data");
				ll_pullview
						.setOnRefreshListener(new OnRefreshListener<ListView>() {

							@Override
							public void onRefresh(
									PullToRefreshBase<ListView> refreshView) {
								// The page is raised before the request so that the task asks for
								// the following page. The failure and empty branches in the
								// handler lower it again.
								iPageIndex = iPageIndex + 1;
								if (record == DEAL_DETAILS) {
									runGetHeDouTradingRecordsTask();
								}
								if (record == RECHARGE_RECORD) {
									runGetRechargeRecordsTask();
								}

							}
						});
				adapter.notifyDataSetChanged();
				ll_pullview.onRefreshComplete(); // 此方法会在下拉） 刷新过程中 取消执行
			} else {
				Toast.makeText(mContext, jObject.getString("Message"),
						Toast.LENGTH_SHORT).show();
				ll_pullview.onRefreshComplete(); // 此方法会在下拉） 刷新过程中 取消执行
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Runs at the start of every reply branch. It dismisses the dialog and cancels and clears both
	 * task references, so the next request method starts with no task pending.
	 */
	private void stopAllTask() {
		ProgressDialogOperate.dismissProgressDialog();
		if (getRechargeRecordsTask != null) {
			getRechargeRecordsTask.cancel(true);
			getRechargeRecordsTask = null;
		}
		if (getConsumptionRecordsTask != null) {
			getConsumptionRecordsTask.cancel(true);
			getConsumptionRecordsTask = null;
		}
	}

	/**
	 * 刷新网络请求get to 的结果处理
	 * 
	 * @param recordJsonArray
	 * @throws JSONException
	 */
	private void handleRefreshRecordsSeccess(JSONArray recordJsonArray)
			throws JSONException {
        // Appends rows after the existing ones, skipping any row whose JSON text already appears
        // inside the accumulated array's text. Example: with 10 rows held and a page of 10 where 2
        // are already present, index starts at 10 and the 8 new rows go to positions 10 through
        // 17.
        if (recordJsonArray.length() > 0) {
			int index = this.recordJsonArray.length();
			for (int i = 0; i < recordJsonArray.length(); i++) {
				// The test runs on the whole array's string, so its cost for each incoming row
				// grows with the size of the list.
				if (!this.recordJsonArray.toString().contains(
						recordJsonArray.get(i).toString())) {
					this.recordJsonArray.put(index, recordJsonArray.get(i));
					index++;
				}
			}
			adapter.notifyDataSetChanged();
			ll_pullview.onRefreshComplete(); // 此方法会在下拉） 刷新过程中 取消执行
		}
	}

	/**
	 * Rows are looked up by position in the recordJsonArray field when they are drawn, so the
	 * adapter holds no copy of its own.
	 */
	private class ListAdapter extends BaseAdapter {

		class ItemView {
			LinearLayout ll_hedou_deal_record;
			TextView tv_myhedou_record_name;
			TextView tv_myhedou_record_time;
			TextView tv_myhedou_record_number;
		}

		@Override
		public int getCount() {
			return recordJsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns null when the position holds no JSONObject; the exception is only logged.
			JSONObject jsonobject = null;
			try {
				jsonobject = recordJsonArray.getJSONObject(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonobject;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Log.i(TAG,"position is " + position);
			ItemView itemView = null;
			// Newly inflated rows keep their view lookups in an ItemView tag, so recycled rows
			// skip findViewById.
			if (convertView == null) {
				itemView = new ItemView();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_hedou_record, null);
				itemView.ll_hedou_deal_record = (LinearLayout) convertView
						.findViewById(R.id.ll_hedou_deal_record);
				itemView.tv_myhedou_record_name = (TextView) convertView
						.findViewById(R.id.tv_myhedou_record_name);
				itemView.tv_myhedou_record_time = (TextView) convertView
						.findViewById(R.id.tv_myhedou_record_time);
				itemView.tv_myhedou_record_number = (TextView) convertView
						.findViewById(R.id.tv_myhedou_record_number);
				convertView.setTag(itemView);
			} else {
				itemView = (ItemView) convertView.getTag();
			}
			FontManager.setFont(itemView.tv_myhedou_record_name,
					MyhedouRechargeRecordActivity.this, "fonts/zhunyuan.ttf");
			FontManager.setFont(itemView.tv_myhedou_record_time,
					MyhedouRechargeRecordActivity.this, "fonts/zhunyuan.ttf");
			FontManager.setFont(itemView.tv_myhedou_record_number,
					MyhedouRechargeRecordActivity.this, "fonts/zhunyuan.ttf");
			try {
				JSONObject jObject = recordJsonArray.getJSONObject(position);
				// Deal rows show the transaction id, the creation time and the amount prefixed
				// with "-". Tapping a deal row opens OrderInfoActivity for that id with order_type
				// 2.
				if (record == DEAL_DETAILS) {
					itemView.tv_myhedou_record_name.setText(jObject
							.getString("Transaction_Id"));
					// Copied into a final local so the click listener captures this row's id.
					final String id = jObject
							.getString("Transaction_Id");
					itemView.tv_myhedou_record_time.setText(jObject
							.getString("Create_time"));
					itemView.tv_myhedou_record_number.setText("-"
							+ jObject.getString("Trans_Money"));
					itemView.ll_hedou_deal_record.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent =new Intent(MyhedouRechargeRecordActivity.this,OrderInfoActivity.class);
							intent.putExtra("orderNo",id);
							intent.putExtra("order_type",2);
							startActivity(intent);
						}
					});
				}
				// Recharge rows show a fixed label, the creation time and the amount prefixed with
				// "+". This branch sets no click listener.
				if (record == RECHARGE_RECORD) {
					itemView.tv_myhedou_record_name.setText(R.string.Myhedou_youhuijuan);
					itemView.tv_myhedou_record_time.setText(jObject
							.getString("Create_time"));
					Log.i(TAG,"add_time is " + jObject
							.getString("Create_time"));
					itemView.tv_myhedou_record_number.setText("+"
							+ jObject.getString("Trans_Money"));
				}

			} catch (Exception e) {
				// A missing key stops filling the row at that field, and the row is still
				// returned.
				e.printStackTrace();
			}
			return convertView;

		}
	}

}
