/*
 * Shows a paged list of exchange records fetched by GainRebateToHeDouRecordTask, and adds the next
 * page each time the user pulls up from the bottom. Page 1 loads in onCreate. Each pull-up
 * increments page before starting a new task, and each result comes back through handler on the
 * main thread. handler and getExchargeRecordSuccess share page and visibleJsonArray. A successful
 * page replaces or extends the array. A timeout, parse error, empty page or other result code
 * steps page back, so the next pull asks for the same page again. MyGridAdapter reads
 * visibleJsonArray directly, so notifyDataSetChanged must follow each change.
 */
package com.talbevik.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.task.GainRebateToHeDouRecordTask;
import com.talbevik.util.FontManager;
import com.talbevik.util.Log;
import com.talbevik.util.ProgressDialogOperate;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchargeRecordsActivity extends FragmentActivity implements View.OnClickListener {
	// 时间，金额，状态
	private TextView tv_excharge_time, tv_excharge_num, tv_excharge_status;
	private PullToRefreshListView ll_pullview = null;
	private MyGridAdapter adapter = null;
	private ListView actualListView = null;
	private GainRebateToHeDouRecordTask gainRebateToHeDouRecordTask = null;
	/**
	 * Page number sent to the task. It starts at 1, rises on each pull-up and is stepped back
	 * after a failed or empty load. The checks before each decrement keep it from going below 1.
	 */
	private int page = 1;
	/**
	 * Rows currently shown, which the adapter counts and renders from directly. Page 1 replaces it
	 * and later pages append to it.
	 */
	private JSONArray visibleJsonArray = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchargerecords);
		initTopView();
		initView();
		initValue();
	}

	private void initView() {
		tv_excharge_time = (TextView) findViewById(R.id.tv_excharge_time);
		tv_excharge_num = (TextView) findViewById(R.id.tv_excharge_num);
		tv_excharge_status = (TextView) findViewById(R.id.tv_money_num);
		ll_pullview = (PullToRefreshListView) findViewById(R.id.pull_excharge_records_list);

		adapter = new MyGridAdapter();
		// 重点：此处设置上拉加载的模式
		ll_pullview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

		// The inner ListView is the view that gets the adapter and the context-menu registration;
		// the wrapper only adds the pull gesture.
		actualListView = ll_pullview.getRefreshableView();
		registerForContextMenu(actualListView);
		 actualListView.setAdapter(adapter);

		ll_pullview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			// 上拉的操作
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// 从这里进入刷新加载的页数
				page++;
				ProgressDialogOperate
						.showProgressDialog(ExchargeRecordsActivity.this);
				// page was already increased above, so this task asks for the next page; if it
				// fails, handler decrements page back.
				gainRebateToHeDouRecordTask = new GainRebateToHeDouRecordTask(
						ExchargeRecordsActivity.this, handler, page);
				gainRebateToHeDouRecordTask.execute(new String[0]);
			}
		});

		FontManager.setFont(tv_excharge_time, this,
				"fonts/zhunyuan.ttf");
		FontManager.setFont(tv_excharge_num, this,
				"fonts/zhunyuan.ttf");
		FontManager.setFont(tv_excharge_status, this,
				"fonts/zhunyuan.ttf");
	}

	private void initTopView() {
		TextView titleText = (TextView) findViewById(R.id.tv_top_title);
		titleText.setText(R.string.Mysales_excharge_detail);
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		ll_back.setVisibility(View.VISIBLE);

	}

	private void initValue() {
		ProgressDialogOperate.showProgressDialog(this);
		// Starts the first page only when no task is stored yet.
		if (gainRebateToHeDouRecordTask == null) {
			gainRebateToHeDouRecordTask = new GainRebateToHeDouRecordTask(this,
					handler, page);
			gainRebateToHeDouRecordTask.execute(new String[0]);
		}
	}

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

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The dialog is dismissed for every message before any branch, so no outcome leaves it
			// showing.
			ProgressDialogOperate.dismissProgressDialog();
			JSONObject jsonObject = null;
			try {
				// With a null obj and what 427, getExchargeRecordSuccess receives null, and the
				// resulting exception is handled by the catch below.
				if (msg.obj != null) {
					jsonObject = new JSONObject(msg.obj.toString());
				}
				switch (msg.what) {
				case 427:
					getExchargeRecordSuccess(jsonObject);
					break;
				// what 0 is handled as a network timeout, and the page increment is undone: a
				// failed pull at page 3 leaves page at 2, so the next pull asks for 3 again.
				case 0:
					gainRebateToHeDouRecordTask = null;
					Toast.makeText(
							ExchargeRecordsActivity.this,
							getString(R.string.common_network_timeout),
							Toast.LENGTH_SHORT).show();
					stopAllTask();
					ll_pullview.onRefreshComplete();
					if (page != 1) {
						page--;
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(
						ExchargeRecordsActivity.this,
						getString(R.string.common_network_timeout),
						Toast.LENGTH_SHORT).show();
				stopAllTask();
				ll_pullview.onRefreshComplete();
				if (page != 1) {
					page--;
				}
			}

		};
	};

	/**
	 * Accepts only a ResultCode of "1000" with a Data string at least five characters long that is
	 * not the text null. Otherwise it toasts the server Message and rolls page back. value must
	 * not be null.
	 */
	private void getExchargeRecordSuccess(JSONObject value) throws Exception {
		if (value.getString("ResultCode").equals("1000")
				&& value.getString("Data").length() >= 5
				&& !value.getString("Data").equalsIgnoreCase("null")) {
			JSONArray temp = value.getJSONArray("Data");
			// An empty page leaves the shown list unchanged, and page steps back so a later pull
			// requests the same number.
			if (temp.length() == 0) {
				if (page != 1) {
					page--;
				}
			} else {
				// 每次加载之后都是visibleJsonArray与JSONArray的合集
				if (page == 1) {
					visibleJsonArray = value.getJSONArray("Data");
				} else {
					// Later pages append each row whose JSON text does not already appear inside
					// the whole shown array's text, so a row identical to one already shown is
					// skipped. index starts at the current length, so put(index, ...) appends.
					int index = visibleJsonArray.length();
					for (int i = 0; i < temp.length(); i++) {
						if (!visibleJsonArray.toString().contains(
								temp.get(i).toString())) {
							visibleJsonArray.put(index, temp.get(i));
							index++;
						}
					}
				}
			}

			// Runs for every accepted response, empty or not, so the list redraws and the pull
			// indicator is released.
			adapter.notifyDataSetChanged();
			// Call onRefreshComplete when the list has been refreshed.
			ll_pullview.onRefreshComplete();

		} else {
			Toast.makeText(this, value.getString("Message"),
					Toast.LENGTH_SHORT).show();
			ll_pullview.onRefreshComplete();
			if (page != 1) {
				page--;
			}
		}
	}

	/**
	 * Does nothing when no task is stored; otherwise it cancels the task and clears the field.
	 */
	private void stopAllTask() {
		if (gainRebateToHeDouRecordTask != null) {
			gainRebateToHeDouRecordTask.cancel(true);
			gainRebateToHeDouRecordTask = null;
		}
	}

	/**
	 * Holds no copy of the rows: every call reads visibleJsonArray, so a replaced array shows up
	 * on the next notifyDataSetChanged.
	 */
	private class MyGridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			Log.i("records", "length:" + visibleJsonArray.length());

			return visibleJsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns null after printing the exception if the row is not a JSON object.
			JSONObject jsonObject = null;
			try {
				jsonObject = visibleJsonArray.getJSONObject(position);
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ItemView itemView;
			// Row views are looked up once and cached in an ItemView tag; recycled rows reuse the
			// tag instead of searching again.
			if (convertView == null) {
				itemView = new ItemView();
				convertView = LayoutInflater.from(ExchargeRecordsActivity.this)
						.inflate(R.layout.item_mysales_detail, null);
				itemView.tv_text1 = (TextView) convertView
						.findViewById(R.id.tv_text1);
				itemView.tv_text2 = (TextView) convertView
						.findViewById(R.id.tv_text2);
				itemView.tv_text3 = (TextView) convertView
						.findViewById(R.id.tv_text3);
				itemView.ll_mysales_detail = (LinearLayout) convertView
						.findViewById(R.id.ll_mysales_detail);
				convertView.setTag(itemView);
			} else {
				itemView = (ItemView) convertView.getTag();
			}
			// Even positions are white and odd ones gray, giving stripes. Both branches set a
			// color, so a recycled row never keeps its old stripe.
			if (position % 2 == 0) {
				itemView.ll_mysales_detail.setBackgroundColor(getResources()
						.getColor(R.color.white));

			} else {
				itemView.ll_mysales_detail.setBackgroundColor(getResources()
						.getColor(R.color.my_gray));
			}

			FontManager.setFont(itemView.tv_text1, ExchargeRecordsActivity.this,
					"fonts/zhunyuan.ttf");
			FontManager.setFont(itemView.tv_text2, ExchargeRecordsActivity.this,
					"fonts/zhunyuan.ttf");
			FontManager.setFont(itemView.tv_text3, ExchargeRecordsActivity.this,
					"fonts/zhunyuan.ttf");

			// Fills the three columns from Add_time, TransMoney and IsSuccess. A missing key stops
			// filling at that column, and the exception is only printed.
			try {
				JSONObject j = visibleJsonArray.getJSONObject(position);
				itemView.tv_text1.setText(j.getString("Add_time"));
				itemView.tv_text2.setText(j.getString("TransMoney"));
				itemView.tv_text3.setText(j.getString("IsSuccess"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class ItemView {
			TextView tv_text1, tv_text2, tv_text3;
			LinearLayout ll_mysales_detail;
		}
	}
}
