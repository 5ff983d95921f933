/*
 * Shows one month's profit records as a paged pull-to-refresh list and lets the user request a
 * cash withdrawal by tapping a background area. Both background tasks report back through one
 * Handler keyed on message codes. Detail results go to handlerProfit, which merges the JSON rows
 * into the shared string list value, sorts them by addTime and refreshes the adapter. A successful
 * withdrawal rewrites row statuses and switches the list to pull-from-end paging. The task fields
 * double as in-flight flags and are cleared when their result or failure arrives, and in
 * stopAllTask.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.task.GetProfitDetailsAsyncTask;
import com.talbevik.task.WithdrawCashAsyncTask;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.VpAux;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfitDetailActivity extends FragmentActivity{
	TextView tv_top_title;
	LinearLayout ll_bg_profit=null;
	private PullToRefreshListView ll_pullview = null;//列表
	private GetProfitDetailsAsyncTask task_detail = null;
	private WithdrawCashAsyncTask task_cash=null;
	
	private ImageView img_back;
	/**
	 * Read from the "month" intent extra and passed as the second task argument on every load; it
	 * stays null if the extra is absent.
	 */
	private String month=null;
	/**
	 * Advanced before a next-page load and rolled back when that load is empty or fails. For
	 * example, on page 3 a pull up requests 4, and an empty reply sets it back to 3.
	 */
	private int page=1;//分页的页数
	/**
	 * Each entry is the raw JSON text of one record. The adapter reads this field on every call,
	 * so assigning a new list is picked up once notifyListChanged runs.
	 */
	private ArrayList<String> value = null;
	/**
	 * Ensures initPullFreshView runs only once, on the first detail result.
	 */
	private boolean initFreshListView=false;//初始化下拉刷新控件
	private boolean isToast=false;
	private SharedPreferencesHelper helper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profit_detail);
		WebtrendsConfigurator.ConfigureDC(this);
		helper=SharedPreferencesHelper.getInstance(this);
		initTitleBar();
		initView();
		initValue();
	}
	private void initTitleBar() {
		tv_top_title=(TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText(R.string.ProfitDetailActivity_title);
		tv_top_title.setVisibility(View.VISIBLE);

		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(clickListener);
		ll_back.setVisibility(View.VISIBLE);
	}

	private void initView() {
		ll_pullview=(PullToRefreshListView)findViewById(R.id.ll_pullview);
		ll_bg_profit=(LinearLayout) findViewById(R.id.ll_bg_profit);
		ll_bg_profit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A non-null task_cash means a withdrawal is still pending, so a second tap only
				// shows a toast. It is cleared by handler codes 135 and 136 and by stopAllTask.
				if(task_cash==null){
					ProgressDialogOperate.showProgressDialog(ProfitDetailActivity.this, handler);
					task_cash=new WithdrawCashAsyncTask(ProfitDetailActivity.this, handler);
					String[] p={};
					task_cash.execute(p);
				}else{
					Toast.makeText(ProfitDetailActivity.this, getString(R.string.ProfitDetailActivity_task_exist),Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	private void initValue() {
		month=getIntent().getStringExtra("month");
		value=new ArrayList<String>();
		insertCodeLoading(getString(R.string.ProfitDetailActivity_title)+"加载");
		ProgressDialogOperate.showProgressDialog(this, handler);
		task_detail = new GetProfitDetailsAsyncTask(this, handler);
		// Task parameters are the page number as text, then the month.
		String[] p = { String.valueOf(page),month };
		task_detail.execute(p);
	}
	
	private void initPullFreshView(){
      
      ll_pullview.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resetting to page 1 makes handlerProfit discard the accumulated rows instead of
				// appending to them.
				page=1;
				task_detail = new GetProfitDetailsAsyncTask(
						ProfitDetailActivity.this, handler);
				String[] p = { String.valueOf(page),month };
				task_detail.execute(p);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				page++;
				// Cancels any still-running load before the next page is requested.
				if(task_detail!=null&&!task_detail.isCancelled()){
					task_detail.cancel(true);
					task_detail=null;
				}
				task_detail = new GetProfitDetailsAsyncTask(
						ProfitDetailActivity.this, handler);
				String[] p = { String.valueOf(page) ,month};
				task_detail.execute(p);
			}
		});
	  // BOTH enables pull down (reload from page 1) and pull up (next page).
	  ll_pullview.setMode(Mode.BOTH);


    	ListView actualListView = ll_pullview.getRefreshableView();
    	registerForContextMenu(actualListView);
        actualListView.setAdapter(new ListAdapter(this));
        
	}
	
	private void insertCodeOnClick(String title,String decrip){
		// Sets the analytics customer from the stored preference before recording the click event.
		InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		InsertCodeUtil.insertCodePageOnClick(title, decrip);
	}
	private void insertCodeLoading(String text){
		InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		InsertCodeUtil.insertCodePageLoading(text);
	}
	private void handlerProfit(JSONObject json){
		try {
			// Success needs ResultCode "1000" and a non-empty Data string; otherwise the server
			// Message is shown and, past page 1, the page is rolled back.
			if("1000".equals(json.getString("ResultCode"))&&json.getString("Data").length()>0){
				if(page==1){//重新刷新
					value = new ArrayList<String>();
					if(ll_pullview.getState()==State.REFRESHING){
    					ll_pullview.onRefreshComplete();
    				}
				}
				JSONArray ja=json.getJSONArray("Data");
				ArrayList<String> list_value=new ArrayList<String>();
				Map<String, String> map=new HashMap<String, String>();
				// An empty array undoes the page advance. A first-page reply that is empty takes
				// page from 1 to 0 and shows the tip; a later empty reply shows the no-more-data
				// message.
				if(ja.length()==0){//没有数据可加载
					page--;
					if(page==0){
						Toast.makeText(ProfitDetailActivity.this, getString(R.string.ProfitDetailActivity_tip), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(ProfitDetailActivity.this, getString(R.string.ProfitDetailActivity_no_moredata),Toast.LENGTH_SHORT).show();
					}
				}
				for(int i=0;i<ja.length();i++){
					value.add(ja.getString(i));
				}
				// Re-sorts the whole list, old and new rows together, so new rows do not simply
				// land at the end.
				Collections.sort(value, comparator);
				// Shows how many rows this reply added.
				if(page>=1&&ja.length()>0){
					Toast.makeText(ProfitDetailActivity.this, getString(R.string.ProfitDetailActivity_start)+ja.length()+getString(R.string.ProfitDetailActivity_end), Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(ProfitDetailActivity.this, json.getString("Message"), Toast.LENGTH_SHORT).show();
				if(page!=1){
					page--;
				}
			}
				
		} catch (Exception e) {
			e.printStackTrace();
			value = new ArrayList<String>();
			Toast.makeText(ProfitDetailActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
			stopAllTask();
		}
		// Listener and adapter are attached after the first reply, even a failed one, so the list
		// exists before notifyListChanged.
		if(!initFreshListView){
			initPullFreshView();
			initFreshListView=true;
		}
		notifyListChanged();
		// Ends the refresh indicator on every path, including errors.
		ll_pullview.onRefreshComplete();
		return;
	}
	
	private void notifyListChanged(){
		// When the list has header views, the adapter it returns is a HeaderViewListAdapter
		// wrapper, so it is unwrapped to reach the BaseAdapter.
		android.widget.ListAdapter a = ll_pullview.getRefreshableView().getAdapter();
		if(a instanceof HeaderViewListAdapter){
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		}
		if(a instanceof BaseAdapter){
			((BaseAdapter) a).notifyDataSetChanged();
		}
	}
	
	/**
	 * Orders newest first by comparing the addTime values as plain strings, so order follows their
	 * character order. Rows that fail to parse compare as equal.
	 */
	Comparator<String> comparator=new Comparator<String>() {

		@Override
		public int compare(String obj1, String obj2) {
			int result=0;
			try {
				JSONObject j1=new JSONObject(obj1);
				JSONObject j2=new JSONObject(obj2);
				result=j2.getString("addTime").compareTo(j1.getString("addTime"));
			} catch (Exception e) {
			}
			return result;
		}
	};
	private void handlerCash(String result){
		try {
		// Only ResultCode "1000" changes rows; any other code leaves the list as is.
		if(result!=null&&result.equals("1000")){
			for(int i=0;i<value.size();i++){
				String temp=value.get(i);
				JSONObject j=new JSONObject(temp);
				String status=j.getString("status");
				// Every status other than "1" becomes "3", which getView shows with the third
				// layout.
				if(status!=null&&!status.equals("1")){
					j.remove("status");
					j.put("status", "3");
				}
				// Replacing at the same index keeps the size unchanged, so the loop index stays
				// valid.
				value.remove(i);
				value.add(i, j.toString());
				
			}
			
			// Replaces the two-way listener with a single callback that only loads the next page.
			ll_pullview.setOnRefreshListener(new OnRefreshListener<ListView>(){
                @Override
                public void onRefresh(
                        PullToRefreshBase<ListView> refreshView) {
					page++;
					if(task_detail!=null&&!task_detail.isCancelled()){
						task_detail.cancel(true);
						task_detail=null;
					}
					task_detail = new GetProfitDetailsAsyncTask(
							ProfitDetailActivity.this, handler);
					String[] p = { String.valueOf(page) ,month};
					task_detail.execute(p);
					}
                
                });
			ll_pullview.setMode(Mode.PULL_FROM_END);
	    	ListView actualListView = ll_pullview.getRefreshableView();
	    	registerForContextMenu(actualListView);
	        // A new adapter over the same list makes the rewritten statuses show.
	        actualListView.setAdapter(new ListAdapter(this));
	        
		}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(ProfitDetailActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
			stopAllTask();
		}
	}
	/**
	 * Created on the main thread, so results are handled there. Every message first dismisses the
	 * progress dialog, and msg.obj is parsed as JSON text when present.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONObject json = null;
			ProgressDialogOperate.dismissProgressDialog();
			try {
				if(msg.obj != null){
					json = new JSONObject(msg.obj.toString());
				}
				switch (msg.what) {
				case 155:
					stopAllTask();
					break;
				// Codes 101 and 102 are handled alike as a detail result; 102 also resets isToast.
				case 101:
					task_detail=null;
					handlerProfit(json);
					break;
				case 102:
					task_detail=null;
					handlerProfit(json);
					isToast=false;
					break;
				case 135:
					task_cash=null;
					Toast.makeText(ProfitDetailActivity.this, json.getString("Message"), Toast.LENGTH_SHORT).show();
					handlerCash(json.getString("ResultCode"));
					break;
				// Code 0 is a detail-load failure: it ends the refresh, clears task_detail and
				// stops all tasks.
				case 0:
					if(ll_pullview.getState()==State.REFRESHING){
						ll_pullview.onRefreshComplete();
					}
					task_detail=null;
					Toast.makeText(ProfitDetailActivity.this, getString(R.string.common_network_timeout),
							Toast.LENGTH_SHORT).show();
					stopAllTask();
					break;
				case 136:
					task_cash=null;
					Toast.makeText(ProfitDetailActivity.this, getString(R.string.common_network_timeout),
							Toast.LENGTH_SHORT).show();
					stopAllTask();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(ProfitDetailActivity.this, getString(R.string.common_network_timeout),
						Toast.LENGTH_SHORT).show();
				stopAllTask();
			}
		}
	};
	
	/**
	 * Reads the activity's value field directly, so its count and rows always reflect the current
	 * list.
	 */
	public class ListAdapter extends BaseAdapter{
		LayoutInflater layoutInflater;
		public ListAdapter(Context context){
			layoutInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return value.size();
		}

		@Override
		public Object getItem(int position) {
			// An out-of-range position returns null instead of throwing.
			Object obj=null;
			try {
				obj=value.get(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return obj;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Holder cached in the row's tag so recycled rows skip the findViewById lookups.
		 */
		class ItemView{
			TextView profit_money;
			TextView profit_order;
			TextView profit_des;
			TextView profit_time;
			LinearLayout ll_profit1;
			LinearLayout ll_profit2;
			LinearLayout ll_profit3;
			LinearLayout ll_profit_info;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ItemView itemView;
			if (convertView == null) {
				itemView = new ItemView();
				convertView = layoutInflater.inflate(
						R.layout.item_profit_detail, null);
				itemView.profit_money = (TextView) convertView
						.findViewById(R.id.profit_money);
				itemView.profit_order = (TextView) convertView
						.findViewById(R.id.profit_order);
				itemView.profit_des = (TextView) convertView
						.findViewById(R.id.profit_des);
				itemView.profit_time = (TextView) convertView
						.findViewById(R.id.profit_time);
				itemView.ll_profit1=(LinearLayout) convertView.findViewById(R.id.ll_profit1);
				itemView.ll_profit2=(LinearLayout) convertView.findViewById(R.id.ll_profit2);
				itemView.ll_profit3=(LinearLayout) convertView.findViewById(R.id.ll_profit3);
				itemView.ll_profit_info=(LinearLayout)convertView.findViewById(R.id.ll_profit_info);
				
				convertView.setTag(itemView);
			} else {
				itemView = (ItemView) convertView.getTag();
			}
			JSONObject j;
			try {
				// Each bind parses the row's JSON again from its string.
				j = new JSONObject(value.get(position));
				itemView.profit_money.setText(j.getString("profit"));
				final String order_No=j.getString("order_no");
				itemView.profit_order.setText(getString(R.string.ProfitActivity_order)+order_No);
				itemView.profit_des.setText(getString(R.string.ProfitActivity_des)+j.getString("description"));
				itemView.profit_time.setText(getString(R.string.ProfitActivity_time)+j.getString("addTime"));
				String order_type=j.getString("status");
				// Non-numeric status or order_id throws here; the catch below leaves the recycled
				// row partly rebound.
				final int orderType=Integer.parseInt(order_type);
				final int id=Integer.parseInt(j.getString("order_id"));
				// Opens OrderInfoActivity with the order id, the status as order_type and the
				// order number.
				itemView.ll_profit_info.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						insertCodeOnClick(getString(R.string.ProfitDetailActivity_title), "返利订单-"+order_No);
						Intent intent=new Intent(ProfitDetailActivity.this,OrderInfoActivity.class);
						intent.putExtra("orderid", id);
						intent.putExtra("order_type", orderType);
						intent.putExtra("orderNo", order_No);
						startActivity(intent);
					}
				});
				String status=j.getString("status");
				// Exactly one of the three layouts is shown for status 1, 2 or 3. Any other status
				// keeps whatever visibility the recycled view had.
				if(status.equals("1")){
					itemView.ll_profit1.setVisibility(View.VISIBLE);
					itemView.ll_profit2.setVisibility(View.GONE);
					itemView.ll_profit3.setVisibility(View.GONE);
				}else if(status.equals("2")){
					itemView.ll_profit1.setVisibility(View.GONE);
					itemView.ll_profit2.setVisibility(View.VISIBLE);
					itemView.ll_profit3.setVisibility(View.GONE);
				}else if(status.equals("3")){
					itemView.ll_profit1.setVisibility(View.GONE);
					itemView.ll_profit2.setVisibility(View.GONE);
					itemView.ll_profit3.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
	}

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				switch (v.getId()) {
				case R.id.ll_back:
					onBackPressed();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	@Override
	public void onDestroy() {
		// Pending tasks are cancelled before teardown so their results are not delivered to the
		// destroyed screen.
		stopAllTask();
		destoryImageBackGround();
		super.onDestroy();
	}
	private void destoryImageBackGround() {
		VpAux.destroyView(this);
	}
	private void stopAllTask(){
		// Cancels with interruption and nulls both fields, which also lets the withdraw tap start
		// a new request.
		if(task_cash!=null){
			task_cash.cancel(true);
			task_cash=null;
		}
		if(task_detail!=null){
			task_detail.cancel(true);
			task_detail=null;
		}
	}
	@Override
	protected void onPause() {
		// Pairs with StatService.onResume so the analytics service can time the page.
		StatService.onPause(this);
		super.onPause();
	}
	@Override
	protected void onResume() {
		StatService.onResume(this);
		super.onResume();
	}
	
}
