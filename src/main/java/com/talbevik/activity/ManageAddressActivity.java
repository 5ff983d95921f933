/*
 * Shows the user's saved delivery addresses in a pull-to-refresh list and lets them add, edit or
 * delete one. The list comes either from a JSON string passed in the "address" extra or from a
 * GetAddressListTask run on a two-thread pool. Every task reports back through addressHandler,
 * which switches on the message code, dismisses the progress dialog, clears that task's field and
 * then refreshes the list, shows a toast or closes the screen. The task fields act as in-flight
 * guards: each run method starts a task only while its field is null. A successful delete sets
 * isDelete, and both back paths return it to the caller in the result intent.
 */
package com.talbevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.task.CancelBookTask;
import com.talbevik.task.GetAddressListTask;
import com.talbevik.task.SettingDefaultBookTask;
import com.talbevik.util.FontUtil;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.VpAux;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 管理送货地址
 */
public class ManageAddressActivity extends BaseActivity {
	// 刷新
	private PullToRefreshListView ll_pullview = null;
	// 顶部操作布局
	private LinearLayout viewTop = null;
	// 适配器
	private AddressListAdapter adapter = null;
	/**
	 * The inner ListView of the pull-to-refresh widget, which holds the adapter, the scroll
	 * listener and the context menu registration.
	 */
	private ListView actualListView = null;
	// 地址列表
	private JSONArray addressJsonArray = new JSONArray();
	// 地址列表
	private GetAddressListTask getAddressListTask = null;
	// 设置默认地址
	private SettingDefaultBookTask settingDefaultBookTask = null;
	// 删除地址
	private CancelBookTask cancelBookTask = null;
	// 列表滚动状态
	private int viewStatus = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	// 线程池,用于执行任务
	private ExecutorService threadPool = Executors.newFixedThreadPool(2);
	// 默认地址位置
	private int defaultPos = -1;
	private int stopIndex = 10;
	// 返回按钮
	private LinearLayout ll_back = null;
	// 标题
	private TextView tv_top_title = null;
	private static final int REFRESH_STEP = 10;
	private static final int RESULT_ADD_BOOK = 1;
	// 布局右边
	private LinearLayout ll_right_title = null;
	// 是否删除操作
	private Boolean isDelete = false;

	/**
	 * Supplies the stored customer value that each analytics call sends before its page event.
	 */
	private SharedPreferencesHelper helper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consignee_address);
		mContext = this;
		
		// Sets up the analytics collector with this context before any InsertCodeUtil call in
		// initValue or the click handlers.
		WebtrendsConfigurator.ConfigureDC(mContext);
		
		helper = SharedPreferencesHelper.getInstance(mContext);
		// initView must run before initValue, because initValue calls notifyDataSetChanged on the
		// adapter and may start a fetch whose result uses ll_pullview.
		initView();
		initValue();
	}

	/** 初始化View **/
	private void initView() {
		viewTop = (LinearLayout) findViewById(R.id.view_top);
		// 设置标题
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setVisibility(View.VISIBLE);
		ll_back.setOnClickListener(this);
		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText(getString(R.string.manage_address));

		// 右侧标题
		ll_right_title = (LinearLayout) findViewById(R.id.ll_right_title);
		ll_right_title.setVisibility(View.GONE);

		findViewById(R.id.add_address).setOnClickListener(this);

		FontUtil.setFont(tv_top_title, mContext, "fonts/zhunyuan.ttf");
		FontUtil.setFont((Button)findViewById(R.id.add_address), mContext, "fonts/zhunyuan.ttf");
		
		// 初始化
		ll_pullview = (PullToRefreshListView) findViewById(R.id.pull_address);
		adapter = new AddressListAdapter();
		// Mode.BOTH turns on both pull directions. Both listeners below reload the whole list;
		// there is no paging.
		ll_pullview.setMode(PullToRefreshBase.Mode.BOTH);
		ll_pullview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				try { // 加载最新数据
					// Clearing the field first makes the null check in runGetAddressListTask pass,
					// so each pull starts a new fetch.
					getAddressListTask = null;
					runGetAddressListTask();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				try {
					// 重新加载列表
					getAddressListTask = null;
					runGetAddressListTask();
				} catch (Exception ex) {
					// Only the pull-up path ends the refresh indicator when an exception occurs
					// here.
					ll_pullview.onRefreshComplete();
					ex.printStackTrace();
				}
			}
		});

		actualListView = ll_pullview.getRefreshableView();
		registerForContextMenu(actualListView);
		
		actualListView.setAdapter(adapter);
		actualListView.setFocusable(false);
		actualListView.setOnScrollListener(scrollListener);
		// The first notify runs against the empty array, so the list starts with zero rows.
		adapter.notifyDataSetChanged();
	}

	/** 初始化数据 **/
	private void initValue() {
		try {
			// If present, the extra must be a JSON object with a "Data" array. In that case the
			// network fetch is skipped entirely.
			String strJson = getIntent().getStringExtra("address");

			if (strJson != null) {
				JSONObject jsonMain = new JSONObject(strJson);
				addressJsonArray = jsonMain.getJSONArray("Data");
				adapter.notifyDataSetChanged();
			} else {
				// The page-loading analytics event is recorded only on the network path.
				insertCodeLoading(getString(R.string.manage_address) + "加载");
				runGetAddressListTask();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Sends the customer value first, then the click event with the page title and the
	 * description, such as "delete-" plus the consignee id.
	 */
	private void inserCodeOnClick(String title, String decrip){
		InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		InsertCodeUtil.insertCodePageOnClick(title, decrip);
	}
	
	private void insertCodeLoading(String title){
		InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		InsertCodeUtil.insertCodePageLoading(title);
	}
	
	/** 设置默认地址 **/
	private void runSettingDefaultBookTask(String consignee_id) {
		// The consignee id is the only task parameter. The handler clears settingDefaultBookTask
		// on codes 196 and 197.
		ProgressDialogOperate.showProgressDialog(mContext, addressHandler);
		if (settingDefaultBookTask == null) {
			settingDefaultBookTask = new SettingDefaultBookTask(mContext,
					addressHandler);
			String[] par = new String[] { consignee_id };
			settingDefaultBookTask.executeOnExecutor(threadPool, par);
		}
	}

	/** 删除地址 **/
	private void runCancelBookTask(String consignee_id) {
		// On code 190 the handler clears cancelBookTask and reloads the list; on code 191 it
		// clears the field and shows a failure toast.
		ProgressDialogOperate.showProgressDialog(mContext, addressHandler);
		if (cancelBookTask == null) {
			cancelBookTask = new CancelBookTask(mContext, addressHandler);
			String[] par = new String[] { consignee_id };
			cancelBookTask.executeOnExecutor(threadPool, par);
		}
	}

	/** 解析获取的地址列表 **/
	private void getAddressList(JSONObject jsonObject) {
		try {
			// The whole array is replaced. An empty array still reaches notifyDataSetChanged, so
			// old rows are cleared, and the "no data" toast is shown as well.
			addressJsonArray = jsonObject.getJSONArray("Data");
			if (addressJsonArray.length() <= 0) {
				Toast.makeText(mContext, getString(R.string.no_data_gainBook),
						Toast.LENGTH_SHORT).show();
			}
			adapter.notifyDataSetChanged();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This sits outside the try, so the refresh indicator ends even when "Data" is missing.
		ll_pullview.onRefreshComplete();
	}

	/** 获取地址列表 **/
	private void runGetAddressListTask() {
		if (getAddressListTask == null) {
			ProgressDialogOperate.showProgressDialog(mContext, addressHandler);
			getAddressListTask = new GetAddressListTask(mContext, addressHandler);
			// The task gets a single empty-string parameter.
			String[] par = new String[] { "" };
			getAddressListTask.executeOnExecutor(threadPool, par);
		}
	}

	/**
	 * msg.obj is parsed as JSON before the switch, so any case whose obj is not valid JSON ends up
	 * in the catch. For example, code 188 with a null obj leaves jsonObject null, getJSONArray
	 * throws a NullPointerException that getAddressList does not catch, and the outer catch then
	 * shows the timeout toast and stops all tasks.
	 */
	Handler addressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject jsonObject = null;
				if (msg.obj != null)
					jsonObject = new JSONObject(msg.obj.toString());
				switch (msg.what) {
				// Code 0 is handled like a timeout: it dismisses the dialog, shows a toast and
				// cancels every running task.
				case 0:
					// 取消等待进度条
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(mContext,
							getString(R.string.common_network_timeout),
							Toast.LENGTH_SHORT).show();
					stopAllTask();
					break;
				case 188:
					// 取消等待进度条
					ProgressDialogOperate.dismissProgressDialog();
					getAddressListTask = null;
					getAddressList(jsonObject);
					break;
				case 189:
					// 取消等待进度条
					ProgressDialogOperate.dismissProgressDialog();
					getAddressListTask = null;
					ll_pullview.onRefreshComplete();
					Toast.makeText(
							mContext,
							getString(R.string.get_book_list_fail),
							Toast.LENGTH_SHORT).show();
					break;
				// A successful delete clears both task fields, marks isDelete and reloads the list
				// so the deleted row disappears.
				case 190:
					// 取消等待进度条
					ProgressDialogOperate.dismissProgressDialog();
					cancelBookTask = null;
					// 刷新
					getAddressListTask = null;
					isDelete = true;
					runGetAddressListTask();
					Toast.makeText(
							mContext,
							getString(R.string.book_delete_seccuss),
							Toast.LENGTH_SHORT).show();
					break;
				case 191:
					// 取消等待进度条
					ProgressDialogOperate.dismissProgressDialog();
					cancelBookTask = null;
					Toast.makeText(
							mContext,
							getString(R.string.book_delete_fail),
							Toast.LENGTH_SHORT).show();
					break;
				// On code 196 the screen closes straight away, without calling setResult.
				case 196:
					// 取消等待进度条
					ProgressDialogOperate.dismissProgressDialog();
					settingDefaultBookTask = null;
					finish();
					break;
				case 197:
					// 取消等待进度条
					ProgressDialogOperate.dismissProgressDialog();
					settingDefaultBookTask = null;
					Toast.makeText(
							mContext,
							getString(R.string.book_set_default_fail),
							Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				ProgressDialogOperate.dismissProgressDialog();
				Toast.makeText(mContext,
						getString(R.string.common_network_timeout),
						Toast.LENGTH_SHORT).show();
				stopAllTask();
			}
		}
	};

	/**
	 * Every scroll-state change is recorded, and it also ends any active refresh indicator.
	 */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 状态改变时记录当前状态
			viewStatus = scrollState;
			// 停止刷新
			ll_pullview.onRefreshComplete();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Order matters here. The tasks are cancelled first. Queued handler messages are then removed
	 * so late results cannot touch views being destroyed. Finally shutdownNow interrupts the pool
	 * threads.
	 */
	@Override
	protected void onDestroy() {
		stopAllTask();
		addressHandler.removeCallbacksAndMessages(null);
		threadPool.shutdownNow();
		// 清理图片
		destoryImageBackGround();
		super.onDestroy();
	}

	private void destoryImageBackGround() {
		VpAux.destroyView(this);
	}

	/** 停止所有任务 */
	private void stopAllTask() {
		if (getAddressListTask != null) {
			getAddressListTask.cancel(true);
			getAddressListTask = null;
		}
		if (cancelBookTask != null) {
			cancelBookTask.cancel(true);
			cancelBookTask = null;
		}
		if (settingDefaultBookTask != null) {
			settingDefaultBookTask.cancel(true);
			settingDefaultBookTask = null;
		}
	};

	/**
	 * Matches the ll_back branch of onClick. The result is always RESULT_OK, with "isDelete" added
	 * only after a delete.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// 如果删除过地址则通知刷新
		if (isDelete) {
			intent.putExtra("isDelete", true);
		}
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	// 自定义ItemView
	private class AddressItemView {
		TextView tv_name;
		TextView tv_phone;
		TextView tv_address;
		TextView tv_default_address;
		LinearLayout ll_choise_delete;
		LinearLayout ll_address;
		TextView tv_choise_delete;

	}

	private class ItemType {
		public final static int TYPE_ADDRESSINFO = 1; // 收货地址信息
	}

	/**
	 * Set as the row view's tag. Its type is checked by isTypeCorrect before a recycled view is
	 * reused.
	 */
	private class ItemTag {
		int type;
		AddressItemView item;
	}

	// 地址列表适配器
	private class AddressListAdapter extends BaseAdapter {
		private int count = 0;

		@Override
		public int getCount() {
			count = addressJsonArray.length();
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Returns null when the index is out of range or the element is not a JSON object; the
			// exception is only printed.
			JSONObject jsonObject = null;
			try {
				// 获取当前json对象
				jsonObject = addressJsonArray.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = addAddressView(position, convertView);
			return convertView;
		}

		/**
		 * Returns false for a view with no tag or a different type. In that case addAddressView
		 * inflates a new row instead of casting the wrong tag.
		 */
		private boolean isTypeCorrect(View convertView, int type) {
			boolean isCorrect = false;

			if (convertView != null && convertView.getTag() != null) {
				ItemTag tag = (ItemTag) convertView.getTag();
				if (tag.type == type) {
					isCorrect = true;
				}
			}
			return isCorrect;
		}

		// 添加地址view
		private View addAddressView(int position, View convertView) {
			AddressItemView itemView;

			if (convertView == null || !isTypeCorrect(convertView, ItemType.TYPE_ADDRESSINFO)) {
				itemView = new AddressItemView();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_consignee_address, null);
				itemView.ll_address = (LinearLayout) convertView.findViewById(R.id.ll_address);
				itemView.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				itemView.tv_phone = (TextView) convertView.findViewById(R.id.tv_phone);
				itemView.tv_default_address = (TextView) convertView.findViewById(R.id.tv_default_address);
				itemView.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
				
				itemView.tv_choise_delete = (TextView) convertView.findViewById(R.id.tv_choise_delete);
				itemView.ll_choise_delete = (LinearLayout) convertView.findViewById(R.id.ll_choise_delete);
				
				FontUtil.setFont(itemView.tv_name, mContext, "fonts/xiyuan.ttf");
				FontUtil.setFont(itemView.tv_phone, mContext, "fonts/xiyuan.ttf");
				FontUtil.setFont(itemView.tv_default_address, mContext, "fonts/xiyuan.ttf");
				FontUtil.setFont(itemView.tv_address, mContext, "fonts/xiyuan.ttf");
				FontUtil.setFont(itemView.tv_choise_delete, mContext, "fonts/zhunyuan.ttf");
				

				ItemTag tag = new ItemTag();
				tag.type = ItemType.TYPE_ADDRESSINFO;
				tag.item = itemView;
				convertView.setTag(tag);
			} else {
				// 复用已有的view
				ItemTag tag = (ItemTag) convertView.getTag();
				itemView = tag.item;
			}

			try {
				JSONObject json = addressJsonArray.getJSONObject(position);
				// isdefult : 1-默认收货地址 0-非默认收货地址
				final String type = json.getString("isdefult");
				final String name = json.getString("receiveUserName");
				final String phone = json.getString("receiveUserTel");
				final String deliveryAddress = json.getString("deliveryAddress");
				final String strPro = json.getString("provice");
				final String strProCode = json.getString("provicecode");
				final String strCity = json.getString("city");
				final String strCityCode = json.getString("citycode");
				final String strCounty = json.getString("deliveryArea");
				final String strCountyCode = json.getString("deliveryAreacode");
				// The parts are joined with no separators. Province "A", city "B", area "C" and
				// street "D" give "ABCD".
				final String address = strPro + strCity + strCounty + deliveryAddress;
				final String strZip = json.getString("deliveryZip");
				final String payUsertel = json.getString("pay_usertel");
				final String payUsername = json.getString("pay_username");

				final String consigneeId = json.getString("consignee_id");
				final int isdefult = json.getInt("isdefult");

				// 当是第一次加载的时候，判断哪一个是默认地址，，，点击之后，，，刷新然后再判断默认地址
				if ((type.equals("1") && defaultPos == -1) || (defaultPos >= 0 && defaultPos == position)) {
					itemView.tv_default_address.setVisibility(View.VISIBLE);
				} else {
					itemView.tv_default_address.setVisibility(View.GONE);
				}

				itemView.tv_name.setText(name);
				itemView.tv_phone.setText(phone);
				itemView.tv_address.setText(address);

				// 个人中心-->管理送货地址
				TextView tv_default_address = itemView.tv_default_address;

				// The listeners are set again on every getView call, so a recycled row acts on the
				// consignee id of its current position.
				itemView.ll_choise_delete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						inserCodeOnClick(getString(R.string.manage_address), "delete-" + consigneeId);
						
						//-----删除地址------
						runCancelBookTask(consigneeId);
					}
				});

				// Opens AddAddressActivity in edit mode, with every field of this row copied into
				// the intent. The result comes back to onActivityResult under RESULT_ADD_BOOK.
				itemView.ll_address.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						inserCodeOnClick(getString(R.string.manage_address), "edit-" + consigneeId);
						
						Intent addIntent = new Intent();
						addIntent.putExtra("page_from", "");
						addIntent.putExtra("consignee_id", consigneeId);
						addIntent.putExtra("receiveUserName", name);
						addIntent.putExtra("receiveUserTel", phone);
						addIntent.putExtra("provice", strPro);
						addIntent.putExtra("provicecode", strProCode);
						addIntent.putExtra("city", strCity);
						addIntent.putExtra("citycode", strCityCode);
						addIntent.putExtra("deliveryArea", strCounty);
						addIntent.putExtra("deliveryAreacode", strCountyCode);
						addIntent.putExtra("deliveryAddress", deliveryAddress);
						addIntent.putExtra("deliveryZip", strZip);
						addIntent.putExtra("isEdit", true);
						addIntent.putExtra("pay_usertel", payUsertel);
						addIntent.putExtra("pay_username", payUsername);
						addIntent.putExtra("isdefult", isdefult);
						addIntent.setClass(mContext, AddAddressActivity.class);
						ManageAddressActivity.this.startActivityForResult(addIntent,RESULT_ADD_BOOK);
					}
				});

			} catch (JSONException e) {
				// Any missing key sends the row here. The texts, the badge and the listeners are
				// cleared so a recycled view does not show, or act on, the previous row.
				e.printStackTrace();
				itemView.tv_name.setText("");
				itemView.tv_phone.setText("");
				itemView.tv_address.setText("");
				itemView.tv_default_address.setVisibility(View.GONE);
				itemView.ll_choise_delete.setOnClickListener(null);
				itemView.ll_address.setOnClickListener(null);
			}
			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_address:
			inserCodeOnClick(getString(R.string.manage_address), "添加");
			// Uses the same extras as the edit path, but with empty strings, isEdit false and
			// isdefult 0, so the add screen starts blank.
			Intent addIntent = new Intent();
			addIntent.putExtra("page_from", "");
			addIntent.setClass(mContext, AddAddressActivity.class);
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
			addIntent.putExtra("isdefult", 0);
			startActivityForResult(addIntent, RESULT_ADD_BOOK);
			break;

		case R.id.ll_back:
			Intent intent = new Intent();
			// 如果删除过地址则通知刷新
			if (isDelete) {
				intent.putExtra("isDelete", true);
			}
			// A back tap by the user returns RESULT_OK; "isDelete" is added only if an address was
			// deleted.
			setResult(RESULT_OK, intent);
			finish();

			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The list reloads only when the add or edit screen returns RESULT_OK. The guard in
		// runGetAddressListTask skips the reload if a fetch is already in flight.
		switch (requestCode) {
		case RESULT_ADD_BOOK:
			if (resultCode == RESULT_OK) {

				// 刷新
				runGetAddressListTask();
			}
			break;

		default:
			break;
		}
	}
}
