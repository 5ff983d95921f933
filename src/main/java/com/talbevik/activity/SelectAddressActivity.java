/*
 * Shows the user's delivery addresses in a pull-to-refresh list and returns the tapped one to the
 * caller as a JSON string in the result intent. Background tasks run on a two-thread pool and
 * report back through addressHandler. The handler dismisses the progress dialog, clears the
 * finished task's field so the next request may start, and updates the list. The adapter reads
 * rows straight from addressJsonArray, so a new response reaches the screen by replacing that
 * array and calling notifyDataSetChanged. The right title button opens the address manager, and a
 * RESULT_OK from it triggers a reload.
 */
package com.talbevik.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.task.CancelBookTask;
import com.talbevik.task.GetAddressListTask;
import com.talbevik.task.SettingDefaultBookTask;
import com.talbevik.util.FontManager;
import com.talbevik.util.Log;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.VpAux;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectAddressActivity extends FragmentActivity implements
		View.OnClickListener {
	private static final int REFRESH_STEP = 10;

	/** 结果：新增图书 */
	private static final int RESULT_ADD_BOOK = 1;

	private Context mContext = null;

	private PullToRefreshListView ll_pullview = null;
	private LinearLayout viewTop = null;
	private AddressListAdapter adapter = null;

	private ListView actualListView = null;

	/**
	 * Starts empty so the adapter reports zero rows before the first response; each successful
	 * list response replaces it wholesale.
	 */
	private JSONArray addressJsonArray = new JSONArray();

	/**
	 * Whole last successful list response, passed to the address manager as its "address" extra.
	 */
	private JSONObject addressJsonObject = null;

	/**
	 * Each task field doubles as a busy flag: a run method starts a task only while its field is
	 * null, and the handler or stopAllTask sets it back to null.
	 */
	private GetAddressListTask getAddressListTask = null;

	private SettingDefaultBookTask settingDefaultBookTask = null;

	private CancelBookTask cancelBookTask = null;

	private int viewStatus = 0;

	/**
	 * Shared by all three tasks, so at most two of them run at once; it is shut down in onDestroy.
	 */
	private ExecutorService threadPool = Executors.newFixedThreadPool(2);

	private int defaultPos = -1;

	private int stopIndex = REFRESH_STEP;

	private LinearLayout ll_back = null;

	private TextView tv_top_title = null;

	private LinearLayout ll_right_title = null;

	private TextView tv_right_title = null;

	/**
	 * Id of the address the caller currently has selected, read from the launching intent; it is
	 * null if the extra is absent.
	 */
	private String AddressId;

	/**
	 * True after a list load in which AddressId matched no row's consignee_id; back navigation
	 * then reports RESULT_OK with an empty intent.
	 */
	private Boolean isDelete = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seclet_address);
		this.mContext = this;
		initView();
		initValue();
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		viewTop = (LinearLayout) findViewById(R.id.view_top);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setVisibility(View.VISIBLE);
		ll_back.setOnClickListener(this);

		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText(getString(R.string.select_addreee));

		ll_right_title = (LinearLayout) findViewById(R.id.ll_right_title);
		ll_right_title.setVisibility(View.VISIBLE);

		tv_right_title = (TextView) findViewById(R.id.tv_right_title);
		tv_right_title.setText(getString(R.string.layout_dialog_edit));
		tv_right_title.setOnClickListener(this);

		ll_pullview = (PullToRefreshListView) findViewById(R.id.pull_address);
		adapter = new AddressListAdapter();
		// BOTH enables pull-down and pull-up, and both simply reload the full list, since the list
		// task is always sent the same empty parameter.
		ll_pullview.setMode(PullToRefreshBase.Mode.BOTH);
		ll_pullview
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						try {
							// Cleared first so runGetAddressListTask starts a fresh request even
							// if an earlier one is still marked as running.
							getAddressListTask = null;
							runGetAddressListTask();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						try {
							getAddressListTask = null;
							runGetAddressListTask();
						} catch (Exception e) {
							ll_pullview.onRefreshComplete();
							e.printStackTrace();
						}
					}

				});

		actualListView = ll_pullview.getRefreshableView();
		registerForContextMenu(actualListView);
		actualListView.setAdapter(adapter);
		actualListView.setFocusable(false);
		actualListView.setOnScrollListener(scrollListener);

		adapter.notifyDataSetChanged();
	}

	/**
	 * 初始化数据
	 */
	private void initValue() {
		AddressId = getIntent().getStringExtra("AddressId");
		runGetAddressListTask();
	}

	/**
	 * 设置读者默认地址
	 */
	private void runSettingDefaultBookTask(String consignee_id) {
		ProgressDialogOperate.showProgressDialog(mContext, addressHandler);

		// Ignored while a previous request is pending; the field is reset on the set-default
		// success and failure messages.
		if (settingDefaultBookTask == null) {
			settingDefaultBookTask = new SettingDefaultBookTask(mContext,
					addressHandler);
			String[] par = { consignee_id };
			settingDefaultBookTask.executeOnExecutor(threadPool, par);
		}
	}

	/**
	 * 删除读者图书
	 */
	private void runCancelBookTask(String consignee_id) {
		ProgressDialogOperate.showProgressDialog(mContext, addressHandler);

		// Same busy-flag rule; the field is cleared on the delete success or failure message.
		if (cancelBookTask == null) {
			cancelBookTask = new CancelBookTask(mContext, addressHandler);
			String[] par = { consignee_id };
			cancelBookTask.executeOnExecutor(threadPool, par);
		}
	}

	/**
	 * Stores the Data array of a list response and recomputes isDelete. For example, with
	 * AddressId "12" and rows whose consignee_id values are "7" and "12", the loop stops at the
	 * second row and isDelete ends false; with no match, an empty array or a null AddressId it
	 * stays true. The comparison uses equals against a String, so it matches only when the JSON
	 * value is a string.
	 */
	private void getAddressList(JSONObject jsonObject) {
		try {
			addressJsonArray = jsonObject.getJSONArray("Data");
			isDelete = true;
			for (int i = 0; i < addressJsonArray.length(); i++) {
				if (addressJsonArray.getJSONObject(i).get("consignee_id")
						.equals(AddressId)) {
					isDelete = false;
					break;
				}
			}
			// An empty list still refreshes the adapter below, so stale rows disappear.
			if (addressJsonArray.length() <= 0) {
				Toast.makeText(mContext,
						getString(R.string.no_data_gainBook),
						Toast.LENGTH_SHORT).show();
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs on success and failure alike so the pull indicator stops either way.
		ll_pullview.onRefreshComplete();
	}

	/**
	 * 获取地址列表
	 */
	private void runGetAddressListTask() {
		// The list success and failure messages dismiss this dialog.
		ProgressDialogOperate.showProgressDialog(mContext, addressHandler);

		if (getAddressListTask == null) {
			getAddressListTask = new GetAddressListTask(mContext, addressHandler);
			String[] par = { "" };
			getAddressListTask.executeOnExecutor(threadPool, par);
		}
	}

	@Override
	protected void onDestroy() {
		// Tasks are cancelled before the pool is shut down; shutdownNow then interrupts whatever
		// is still running on its threads.
		stopAllTask();
		threadPool.shutdownNow();
		destoryImageBackGround();
		super.onDestroy();
	}

	/**
	 * 销毁背景
	 */
	private void destoryImageBackGround() {
		VpAux.destroyView(this);
	}

	/**
	 * 停止所有任务
	 */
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

	}

	// 监听返回键
	@Override
	public void onBackPressed() {
		// Tells the caller that its chosen address is no longer in the list.
		if (isDelete) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			if (isDelete) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
			}
			finish();
			break;
		case R.id.tv_right_title:
			Intent addIntent = new Intent();
			addIntent.putExtra("page_from", "");
			addIntent.setClass(mContext, ManageAddressActivity.class);
			// addressJsonObject is set only by a successful list response and holds the whole
			// response, not a single row. Without it the address screen loads the list itself.
			if (addressJsonObject != null) {
				addIntent.putExtra("address", addressJsonObject.toString());
				Log.i("zzzz", "addressJsonObject:" + addressJsonObject.toString());
			}
			// A RESULT_OK from the manager reloads the list in onActivityResult.
			startActivityForResult(addIntent, RESULT_ADD_BOOK);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("zzzz", "CkGoodsActivity requestCode=" + requestCode
				+ ",resultCode=" + resultCode + ",data=" + data);
		switch (requestCode) {
		case RESULT_ADD_BOOK:// 新增图书
			if (resultCode == RESULT_OK) {
				runGetAddressListTask();
			}
			break;
		default:
			break;
		}
	}

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			viewStatus = scrollState;
			// Every scroll-state change ends any running pull-to-refresh animation.
			ll_pullview.onRefreshComplete();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Runs on the main thread that created it, so tasks can post results here and the cases may
	 * touch views. msg.obj is parsed as a JSON object first; a body that is not valid JSON lands
	 * in the catch, which treats it like a timeout and cancels every task.
	 */
	Handler addressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject jsonObject = null;
				if (msg.obj != null) {
					jsonObject = new JSONObject(msg.obj.toString());
				}
				switch (msg.what) {
				case 188:// 获取收件地址列表成功
					ProgressDialogOperate.dismissProgressDialog();
					// Cleared before getAddressList so a later pull can start a new request.
					getAddressListTask = null;
					addressJsonObject = jsonObject;
					getAddressList(jsonObject);
					break;
				case 189:// 获取收件地址列表失败
					ProgressDialogOperate.dismissProgressDialog();
					getAddressListTask = null;
					ll_pullview.onRefreshComplete();
					Toast.makeText(mContext,
							getString(R.string.get_book_list_fail),
							Toast.LENGTH_SHORT).show();
					break;
				case 190:// 图书删除
					ProgressDialogOperate.dismissProgressDialog();
					cancelBookTask = null;
					// A successful delete reloads the list; the field is cleared first so the
					// reload actually starts.
					getAddressListTask = null;
					runGetAddressListTask();
					Toast.makeText(mContext,
							getString(R.string.book_delete_seccuss),
							Toast.LENGTH_SHORT).show();
					break;
				case 191:// 图书删除
					ProgressDialogOperate.dismissProgressDialog();
					cancelBookTask = null;
					Toast.makeText(mContext,
							getString(R.string.book_delete_fail),
							Toast.LENGTH_SHORT).show();
					break;
				case 196:// 设置默认地址成功
					ProgressDialogOperate.dismissProgressDialog();
					settingDefaultBookTask = null;
					// Success closes the screen without setting a result.
					finish();
					break;
				case 197:// 设置默认地址失败
					ProgressDialogOperate.dismissProgressDialog();
					settingDefaultBookTask = null;
					Toast.makeText(mContext,
							getString(R.string.book_set_default_fail),
							Toast.LENGTH_SHORT).show();
					break;
				case 0:// 网络超时
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(mContext,
							getString(R.string.common_network_timeout),
							Toast.LENGTH_SHORT).show();
					// Cancelling all tasks also resets every busy flag, so the next action starts
					// anew.
					stopAllTask();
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
		};
	};

	private class ItemType {
		/** 地址信息列表项 */
		public static final int TYPE_ADDRESSINFO = 1;
	}

	/**
	 * Rows map one-to-one to entries of addressJsonArray, ids are positions, and row views are
	 * recycled by checking an ItemTag stored as the view's tag.
	 */
	private class AddressListAdapter extends BaseAdapter {
		private int count = 0;

		@Override
		public int getCount() {
			// Read live from the field, so swapping addressJsonArray changes the row count on the
			// next notifyDataSetChanged.
			count = addressJsonArray.length();
			return count;
		}

		@Override
		public Object getItem(int position) {
			JSONObject jsonObject = null;
			try {
				// Returns null when the entry is not a JSON object.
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
			return addAddressView(position, convertView);
		}

		/**
		 * 添加解析结果
		 * 
		 * @param position
		 *            列表位置
		 * @param convertView
		 *            ConvertView
		 * 
		 * @return rowView 条目布局
		 */
		private View addAddressView(final int position, View convertView) {
			AddressItemView itemView;
			// Reuses a recycled view only if its tag marks it as an address row; otherwise
			// inflates a new one and caches its child views in a new tag.
			if (convertView == null || !isTypeCorrect(convertView, 1)) {
				itemView = new AddressItemView();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_select_address, null);
				itemView.ll_address = (LinearLayout) convertView
						.findViewById(R.id.ll_address);
				itemView.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				itemView.tv_phone = (TextView) convertView
						.findViewById(R.id.tv_phone);
				itemView.tv_default_address = (TextView) convertView
						.findViewById(R.id.tv_default_address);
				itemView.tv_address = (TextView) convertView
						.findViewById(R.id.tv_address);
				FontManager.setFont(itemView.tv_name, mContext,
						"fonts/xiyuan.ttf");
				FontManager.setFont(itemView.tv_phone, mContext,
						"fonts/xiyuan.ttf");
				FontManager.setFont(itemView.tv_default_address, mContext,
						"fonts/xiyuan.ttf");
				FontManager.setFont(itemView.tv_address, mContext,
						"fonts/xiyuan.ttf");

				ItemTag tag = new ItemTag();
				tag.type = ItemType.TYPE_ADDRESSINFO;
				tag.item = itemView;
				convertView.setTag(tag);
			} else {
				ItemTag tag = (ItemTag) convertView.getTag();
				itemView = tag.item;
			}

			try {
				final JSONObject json = addressJsonArray.getJSONObject(position);
				String type = json.getString("isdefult");
				String name = json.getString("receiveUserName");
				String phone = json.getString("receiveUserTel");
				String deliveryAddress = json.getString("deliveryAddress");
				String strPro = json.getString("provice");
				// These reads discard their values, but each still throws when its key is missing,
				// and getInt also throws when isdefult is not numeric. A throw skips the text and
				// click setup below for that row.
				json.getString("provicecode");
				String strCity = json.getString("city");
				json.getString("citycode");
				String strCounty = json.getString("deliveryArea");
				json.getString("deliveryAreacode");
				// The parts are joined with no separator: province, city, area and street run
				// together in one string.
				String address = strPro + strCity + strCounty
						+ deliveryAddress;
				json.getString("deliveryZip");
				json.getString("pay_usertel");
				json.getString("pay_username");
				json.getString("consignee_id");
				json.getInt("isdefult");

				// && binds tighter than ||. With defaultPos at -1 the badge shows exactly when
				// isdefult is "1"; a non-negative defaultPos would instead mark only that row,
				// whatever isdefult says.
				if (type.equals("1") && defaultPos == -1 || defaultPos >= 0
						&& defaultPos == position) {
					itemView.tv_default_address.setVisibility(View.VISIBLE);
				} else {
					itemView.tv_default_address.setVisibility(View.GONE);
				}
				itemView.tv_name.setText(name);
				itemView.tv_phone.setText(phone);
				itemView.tv_address.setText(address);
				final TextView tv_default_address = itemView.tv_default_address;

				// Tapping a row returns its full JSON object under "address" with RESULT_OK and
				// closes the screen.
				itemView.ll_address.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("address", json.toString());
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}

		/**
		 * 判断记录类型
		 * 
		 * @param convertView
		 *            ConvertView
		 * @param type
		 *            类型
		 * 
		 * @return 类型
		 */
		private boolean isTypeCorrect(View convertView, int type) {
			// False for a missing view or tag, so such views are never reused.
			boolean z = false;
			if (convertView != null && convertView.getTag() != null) {
				ItemTag tag = (ItemTag) convertView.getTag();
				if (tag.type == type) {
					z = true;
				}
			}
			return z;
		}
	}

	/**
	 * 地址列表项
	 */
	private class AddressItemView {
		/** 地址信息显示布局 */
		LinearLayout ll_address;
		TextView tv_name;
		TextView tv_phone;
		TextView tv_default_address;
		TextView tv_address;

	}

	/**
	 * 项标签
	 */
	private class ItemTag {
		AddressItemView item;
		int type;
	}

	@Override
	protected void onPause() {
		// Paired with StatService.onResume so the analytics service can measure time spent on this
		// screen.
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		StatService.onResume(this);
		super.onResume();
	}

}
