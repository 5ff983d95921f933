/*
 * Shows a paged list of transaction records (time, order number, amount) loaded by
 * GrainTransRecordTask. The first page loads when the screen opens; each pull from the list's end
 * raises page and starts another task. Results come back through handler, which merges them into
 * visibleJsonArray, the adapter's only data source. When a load fails or returns nothing, page is
 * stepped back so the next pull asks for the same page again.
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
import com.talbevik.task.GrainTransRecordTask;
import com.talbevik.util.FontManager;
import com.talbevik.util.Log;
import com.talbevik.util.ProgressDialogOperate;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CanUseProfitDetailActivity extends FragmentActivity implements View.OnClickListener {

	private PullToRefreshListView ll_pullview = null;
	private MyGridAdapter adapter = null;
	private ListView actualListView = null;

	private TextView tv_tixian_time;
	private TextView tv_order_num;
	private TextView tv_money_num;

	private JSONArray visibleJsonArray = new JSONArray();
	
	private GrainTransRecordTask grainTransRecordTask = null;
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_canuseprofitdetail);
		initTopView();
		initView();
		initValue();
	}

	private void initView() {
		tv_tixian_time = (TextView) findViewById(R.id.tv_tixian_time);
		tv_order_num = (TextView) findViewById(R.id.tv_order_num);
		tv_money_num = (TextView) findViewById(R.id.tv_money_num);

		ll_pullview = (PullToRefreshListView) findViewById(R.id.pull_canuse_profitdetail_list);
		adapter = new MyGridAdapter();
		// Only pull-up is enabled, so a refresh always loads the next page and never reloads the
		// first.
		ll_pullview.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		actualListView = ll_pullview.getRefreshableView();
		registerForContextMenu(actualListView);
		actualListView.setAdapter(adapter);

		ll_pullview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// page is raised before the request; every failure path lowers it again.
				page++;
				ProgressDialogOperate.showProgressDialog(CanUseProfitDetailActivity.this);
				grainTransRecordTask = new GrainTransRecordTask(CanUseProfitDetailActivity.this, handler, page);
				grainTransRecordTask.execute(new String[0]);
			}
		});
		
		FontManager.setFont(tv_tixian_time, CanUseProfitDetailActivity.this, "fonts/zhunyuan.ttf");
		FontManager.setFont(tv_order_num, CanUseProfitDetailActivity.this, "fonts/zhunyuan.ttf");
		FontManager.setFont(tv_money_num, CanUseProfitDetailActivity.this, "fonts/zhunyuan.ttf");
	}
	
	private void initTopView() {
		((TextView) findViewById(R.id.tv_top_title)).setText(R.string.Mysales_canuse_profit_detail);
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		ll_back.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back: finish(); break;

		default:
			break;
		}
	}
	
	private void initValue(){
		ProgressDialogOperate.showProgressDialog(this);
		// The null check prevents a second initial load; later pages create their own task in
		// onRefresh.
		if(grainTransRecordTask == null){
			grainTransRecordTask = new GrainTransRecordTask(this, handler,page);
			grainTransRecordTask.execute(new String[0]);
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The progress dialog is dismissed for every message, whatever its code.
			ProgressDialogOperate.dismissProgressDialog();
			JSONObject jsonObject = null;
			try {
				if (msg.obj != null) {
					jsonObject = new JSONObject(msg.obj.toString());
				}
				switch (msg.what) {
				case 428:
					getTransRecordSuccess(jsonObject);
					break;
				case 0: // 网络不通
					// Clears the task, stops the pull spinner and rolls page back: failing on page
					// 3 returns it to 2, so the next pull retries 3; page 1 is never lowered.
					grainTransRecordTask = null;
					Toast.makeText(CanUseProfitDetailActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
					stopAllTask();
					ll_pullview.onRefreshComplete();
					if (page != 1) {
						page -= 1;
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				// JSON errors and any exception thrown by getTransRecordSuccess get the same
				// rollback as a network failure.
				e.printStackTrace();
				Toast.makeText(CanUseProfitDetailActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
				stopAllTask();
				ll_pullview.onRefreshComplete();
				if (page != 1) {
					page -= 1;
				}
			}
		};
	};
	
	// 现金详情返回
	private void getTransRecordSuccess(JSONObject value) throws Exception{
		// Success needs ResultCode "1000" and a Data string of at least 5 characters other than
		// "null"; otherwise the server Message is shown and page rolls back.
		if (value.getString("ResultCode").equals("1000")&& value.getString("Data").length() >= 5
				&& !value.getString("Data").equalsIgnoreCase("null")) {
			JSONArray temp = value.getJSONArray("Data");
			// An empty page leaves the list unchanged and returns page to the last page that had
			// records.
			if (temp.length() == 0) {
				if (page != 1) {
					page -= 1;
				}
			} else {
				// Page 1 replaces the whole list; later pages append to it.
				if (page == 1) {
					visibleJsonArray = value.getJSONArray("Data");
				} else {
					int index = visibleJsonArray.length();
					for (int i = 0; i < temp.length(); i++) {
						// An item is skipped when its JSON text already appears in the list's
						// serialized text, which drops records repeated across pages; the whole
						// list string is rebuilt and scanned for each new item.
						if (!visibleJsonArray.toString().contains(
								temp.get(i).toString())) {
							// index tracks the next free slot so kept items stay contiguous.
							visibleJsonArray.put(index, temp.get(i));
							index += 1;
						}
					}
				}
			}
			// Runs for both the replace and append paths, including an empty page, so the spinner
			// always stops.
			adapter.notifyDataSetChanged();
			ll_pullview.onRefreshComplete();
		} else {
			Toast.makeText(CanUseProfitDetailActivity.this, value.getString("Message"), Toast.LENGTH_SHORT)
					.show();
			ll_pullview.onRefreshComplete();
			if (page != 1) {
				page -= 1;
			}
		}
	}

	// 关闭所有task
    private void stopAllTask() {
		if (grainTransRecordTask != null) {
			grainTransRecordTask.cancel(true);
			grainTransRecordTask = null;
		}
		
	}

	private class MyGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			Log.i("lisi", "length:" + visibleJsonArray.length());
			return visibleJsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			JSONObject jsonObject=null;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemView itemView;
			// New rows inflate the layout and cache their views in an ItemView tag; recycled rows
			// reuse that holder and avoid repeated findViewById.
			if (convertView == null) {
				itemView = new ItemView();
				convertView = LayoutInflater.from(CanUseProfitDetailActivity.this).inflate(R.layout.item_mysales_detail, null);
				itemView.tv_text1 = (TextView) convertView.findViewById(R.id.tv_text1);
				itemView.tv_text2 = (TextView) convertView.findViewById(R.id.tv_text2);
				itemView.tv_text3 = (TextView) convertView.findViewById(R.id.tv_text3);
				itemView.ll_mysales_detail = (LinearLayout) convertView.findViewById(R.id.ll_mysales_detail);
				convertView.setTag(itemView);
			} else {
				itemView = (ItemView) convertView.getTag();
			}
			// Even positions are white and odd ones my_gray, giving alternating stripes.
			if (position % 2 == 0) {
				itemView.ll_mysales_detail.setBackgroundColor(getResources().getColor(R.color.white));
			} else {
				itemView.ll_mysales_detail.setBackgroundColor(getResources().getColor(R.color.my_gray));
			}
			FontManager.setFont(itemView.tv_text1, CanUseProfitDetailActivity.this, "fonts/zhunyuan.ttf");
			FontManager.setFont(itemView.tv_text2, CanUseProfitDetailActivity.this, "fonts/zhunyuan.ttf");
			FontManager.setFont(itemView.tv_text3, CanUseProfitDetailActivity.this, "fonts/zhunyuan.ttf");
			try {
				// If a key is missing, the exception skips the remaining setText calls, so those
				// fields keep the recycled row's earlier text.
				JSONObject j = visibleJsonArray.getJSONObject(position);
				itemView.tv_text1.setText(j.getString("Trans_Time"));
				itemView.tv_text2.setText(j.getString("Business_Orderno"));
				itemView.tv_text3.setText(j.getString("Trans_Amount"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class ItemView {
			LinearLayout ll_mysales_detail;
			TextView tv_text1;
			TextView tv_text2;
			TextView tv_text3;
		}
	}
	
}
