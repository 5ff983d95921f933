/*
 * Shows a paged list of customers loaded by GetCustomerListTask, with each page appended to one
 * JSONArray that the list adapter reads. The page counter goes up before each request and is
 * rolled back when a request fails or returns nothing, so the next try asks for the same page. A
 * non-null task field blocks a second request while one is pending. Results arrive through the
 * handler under the codes 0, 155 and 14. Tapping a row logs the click and opens
 * CustomerInfoActivity with that customer's id.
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
import com.talbevik.task.GetCustomerListTask;
import com.talbevik.util.FontManager;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.VpAux;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerActivity extends FragmentActivity implements View.OnClickListener{

	private ListView listview = null;
	private MyListAdapter mAdapter = null;
	/**
	 * All loaded customers in page order; null until the first page with ResultCode 1000 arrives.
	 */
	private JSONArray jsonArray = null;
	private JSONArray tempArray =null;
	private GetCustomerListTask getCustomerListTask = null;
	private LinearLayout ll_null = null;
	/**
	 * Total customer count reported by the server; compared with jsonArray's length to decide
	 * whether more pages exist.
	 */
	private int totalCount = 0;
	/**
	 * Number of the last page requested; 0 before any request, 1 after the first.
	 */
	private int page = 0;
	private SharedPreferencesHelper helper = null;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_customer);
		WebtrendsConfigurator.ConfigureDC(this);
		helper =SharedPreferencesHelper.getInstance(this);
		initTopView();
		initView();
		initValue();
	}
	
	private void initTopView() {
		TextView tvTopTitle = (TextView) this.findViewById(R.id.tv_top_title);
		tvTopTitle.setText(R.string.fragment_mysales_customer);
		FontManager.setFont(tvTopTitle, this, "fonts/zhunyuan.ttf");
		LinearLayout ll_back = (LinearLayout) this.findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		ll_back.setVisibility(View.VISIBLE);
	}
	
	private void initView() {
		listview = (ListView) findViewById(R.id.listview);
		ll_null = (LinearLayout) findViewById(R.id.ll_null);
		mAdapter = new MyListAdapter(this);
		listview.setAdapter(mAdapter);
		listview.setOnScrollListener(scrollListener);
	}
	
	private void initValue() {
		insertCodeLoading(getString(R.string.fragment_mysales_customer) + "加载");
		// The dialog is dismissed by the handler on any message it receives.
		ProgressDialogOperate.showProgressDialog(this, handler);
		runGetCustomerListTask();
	}
	
	AbsListView.OnScrollListener scrollListener =new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
				// Acts only when scrolling stops with the last row visible. For example, with
				// TotalCount 25 and 25 rows loaded a toast says all are shown; with 20 loaded the
				// next page is requested. A zero total or null array always triggers a request.
				if(view.getLastVisiblePosition()== view.getCount() -1){
					if(jsonArray != null && totalCount == jsonArray.length() && totalCount != 0){
						Toast.makeText(CustomerActivity.this, "已经显示所有商品",
								Toast.LENGTH_SHORT).show();
					}else{
						runGetCustomerListTask();
					}
				}
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};
	
	public class MyListAdapter extends BaseAdapter {

    	LayoutInflater layoutInflater=null;
    	
    	/**
    	 * Kept in a field, so it stays 0 until jsonArray is first set.
    	 */
    	private int count = 0;
        public MyListAdapter(Context context){
        	layoutInflater =LayoutInflater. from(context);
        }
        @Override   
        public int getCount() {
        	if(jsonArray != null){
        		count = jsonArray.length();
        	}
            return count;   
        }   

        @Override   
        public Object getItem(int position) {  
            JSONObject jsonObject =null;
			try {
				// Returns null if the position is outside the array or the entry is not an object.
				jsonObject = jsonArray.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
            return jsonObject;
        }   

        @Override   
        public long getItemId(int id) {   
            return id;   
        }   
        @Override   
        public View getView(final int position, View convertView, ViewGroup parent) {
        	ItemView itemView =null;
        	// Inflates and sets fonts only for a new row; a recycled row reuses the views stored
        	// in its tag.
        	if(convertView ==null){
        		itemView =new ItemView();
	        	convertView =layoutInflater.inflate(R.layout.item_customer, null);
	        	itemView.tv_consignee =(TextView)convertView.findViewById(R.id.tv_consignee);
	        	itemView.tv_phoneNumber =(TextView)convertView.findViewById(R.id.tv_phoneNumber);
	        	itemView.tv_deliveryAddress =(TextView)convertView.findViewById(R.id.tv_deliveryAddress);
	        	
	        	FontManager.setFont(itemView.tv_consignee, CustomerActivity.this, "fonts/zhunyuan.ttf");
	        	FontManager.setFont(itemView.tv_phoneNumber, CustomerActivity.this, "fonts/xiyuan.ttf");
	        	FontManager.setFont(itemView.tv_deliveryAddress, CustomerActivity.this, "fonts/xiyuan.ttf");
	        	
	           	convertView.setTag(itemView);
        	}else{
        		itemView =(ItemView) convertView.getTag();
        	}
        	
        	try {
	        	JSONObject json =jsonArray.getJSONObject(position);
	        	// The id is captured per bind and the click listener replaced each time, so a
	        	// recycled row opens the customer it now shows.
	        	final int id =json.getInt("id");
	        	itemView.tv_consignee.setText("" + json.getString("consignee"));
	        	itemView.tv_phoneNumber.setText("" + json.getString("phoneNumber"));
	        	itemView.tv_deliveryAddress.setText("" + json.getString("deliveryAddress"));
	        	convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { 
						inserCodeOnClick(getString(R.string.fragment_mysales_customer), "customer-" + id);
						Intent intent = new Intent(CustomerActivity.this,CustomerInfoActivity.class);
						intent.putExtra("customerid", id);
						startActivity(intent);
					}
				});
			   } catch (JSONException e) {
				e.printStackTrace();
			}
        	
            return convertView;
        }
        
        class ItemView
        {
            TextView tv_consignee;
            TextView tv_phoneNumber;
            TextView tv_deliveryAddress;
        }
    }
	
	private void inserCodeOnClick(String title, String decrip) {
		InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		InsertCodeUtil.insertCodePageOnClick(title, decrip);
	}
	
	private void insertCodeLoading(String text) {
		InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		InsertCodeUtil.insertCodePageLoading(text);
	}
	
	/**
	 * Does nothing while a task is pending; otherwise page is raised first, so the first call asks
	 * for page 1.
	 */
	private void runGetCustomerListTask(){
		if(getCustomerListTask ==null){
			++page;
			getCustomerListTask = new GetCustomerListTask(this, handler,page);
			getCustomerListTask.execute("");
		}
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// Runs for every message code before any branch, so every response closes the
				// loading dialog.
				ProgressDialogOperate.dismissProgressDialog();
				switch (msg.what) {
				// Code 0 is a timeout: a toast is shown, then the pending task is cancelled and
				// the page rolled back.
				case 0:
					Toast.makeText(CustomerActivity.this,getString(R.string.common_network_timeout),
							Toast.LENGTH_SHORT).show();
					stopAllTask();
					break;
				case 155:
					stopAllTask();
					break;
				case 14:
					//获取客户
					getCustomerListTask = null;
					try {
						// An empty body shows the empty view when nothing is loaded yet and rolls
						// page back, so the same page is asked for again.
						if(msg.obj ==null || msg.obj.toString().equals("")){
							if(jsonArray == null || jsonArray.length() == 0){
								ll_null.setVisibility(View.VISIBLE);
        						listview.setVisibility(View.GONE);
							}
        					--page;
							break;
						}
						JSONObject json =new JSONObject(msg.obj.toString());
						// ResultCode 1000 marks success. Page 1 replaces jsonArray outright; later
						// pages append item by item, for example 10 new rows on top of 10 loaded
						// gives 20.
						if(json.getInt("ResultCode") == 1000) {
							ll_null.setVisibility(View.GONE);
        					listview.setVisibility(View.VISIBLE);
							totalCount =json.getInt("TotalCount");
							tempArray =json.getJSONArray("Data");
							if(page>1){
								for(int i=0; i<tempArray.length(); i++){
									jsonArray.put(tempArray.getJSONObject(i));
								}
		    				}else{
		    					jsonArray = json.getJSONArray("Data");
		    				}
							mAdapter.notifyDataSetChanged();
						}else{
        					// Shows the server's message and rolls page back so the same page is
        					// asked for again.
        					Toast.makeText(CustomerActivity.this,json.getString("Message"),
        							Toast.LENGTH_SHORT).show();
        					--page;
        				}
					} catch (JSONException e) {
						e.printStackTrace();
						// stopAllTask then finds the task field already null, so page drops only
						// once here.
						--page;
						Toast.makeText(CustomerActivity.this,getString(R.string.common_network_timeout),
								Toast.LENGTH_SHORT).show();
						stopAllTask();
					}
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(CustomerActivity.this,getString(R.string.common_network_timeout),
						Toast.LENGTH_SHORT).show();
				stopAllTask();
			}
		}
	};
	
	/**
	 * Acts only while a task is pending: rolls page back when it is above zero, cancels the task
	 * with interruption and clears the field so a new request can start.
	 */
	private void stopAllTask(){
		if (getCustomerListTask != null) {
			if(page>0){
				--page;
			}
			getCustomerListTask.cancel(true);
			getCustomerListTask = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			this.onBackPressed();
			break;
		}
	}
	@Override
	protected void onDestroy() {
		destoryImageBackGround();
		super.onDestroy();
		// Cancels any load still pending when the activity goes away.
		stopAllTask();
	}

	private void destoryImageBackGround() {
		VpAux.destroyView(CustomerActivity.this);
	}

	protected void onPause() {
		// Paired with the StatService.onResume call so the analytics service sees each visible
		// period of this screen.
		StatService.onPause(this);
		super.onPause();
	}

	protected void onResume() {
		StatService.onResume(this);
		super.onResume();
	}
	
	
}
