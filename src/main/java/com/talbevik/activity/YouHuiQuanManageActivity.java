/*
 * Shows the user's coupons in a list that cannot be pulled to refresh. onCreate builds the header
 * and the list, with an empty view and a YouHuiQuanAdapter over an empty array, then starts a
 * GainMyCouponTask. The task reports to mHandler: what 303 passes the response to
 * refreshGainMyCoupon, which replaces the adapter data, and what 0 shows a timeout toast. The
 * handler always dismisses the progress dialog and clears the task in its finally block.
 */
package com.talbevik.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.adapter.YouHuiQuanAdapter;
import com.talbevik.task.GainMyCouponTask;
import com.talbevik.util.ProgressDialogOperate;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouHuiQuanManageActivity extends BaseActivity {
	
	private static final String TAG = "YouHuiQuanManage";
	/**
	 * Starts as an empty array so the adapter has something to show before the first response.
	 */
	private JSONArray mJsonArray = new JSONArray();
	private PullToRefreshListView lv_pull;
	private ListView mListView;
	private LinearLayout ll_back;
	private TextView tv_top_title;
	
	/**
	 * Non-null while a request is running; runGainMyCouponTask starts a task only when this is
	 * null.
	 */
	private GainMyCouponTask gainMyCouponTask;
	private YouHuiQuanAdapter mAdapter;
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			try {
				// Dismissed before the switch so the dialog closes for every message code.
				ProgressDialogOperate.dismissProgressDialog();

				switch (msg.what) {
				case 303: // 获取我的优惠券
					refreshGainMyCoupon(msg.obj);
					break;
				case 0://网络故障或服务器异常
					Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
					break;

				}
			} catch (Exception ex) {
				Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
				return;
			} finally {
				// Runs even after the return in the catch block, so the task reference is always
				// cleared after any message.
				stopGainMyCouponTask();
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_youhuiquan_manage);
		 
		mContext = this;
		
		initTopView();
		initView();
		initValue();
	}

	/**
	 * Replaces the whole list with Data when ResultCode is "1000" and Data is neither "null" nor
	 * empty; otherwise it shows the server's Message. Parse errors are only logged.
	 */
	protected void refreshGainMyCoupon(Object obj){

		if(obj != null){
			try{
				JSONObject jo = new JSONObject(obj.toString());
				Log.i(TAG, "refreshGainMyCoupon:"+jo.toString());
				if(jo.getString("ResultCode").equals("1000") 
						&& !jo.getString("Data").equalsIgnoreCase("null")
						&& jo.getString("Data").length() > 0){
					mJsonArray = jo.getJSONArray("Data");
					// The adapter receives the new array explicitly, because reassigning
					// mJsonArray does not change the array the adapter was built with.
					mAdapter.setData(mJsonArray);
					mAdapter.notifyDataSetChanged();
				}else{
					Toast.makeText(mContext, jo.getString("Message"), Toast.LENGTH_SHORT).show();
				}
			}catch(JSONException e){
				Log.e(TAG, e.toString());
			}
		}
	}
	 
	private void initValue() {
		runGainMyCouponTask();
	}
	
	/********************************运行获取我的优惠券任务******************************/
	private void runGainMyCouponTask() {

		if (gainMyCouponTask == null) {
			ProgressDialogOperate.showProgressDialog(mContext);
			gainMyCouponTask = new GainMyCouponTask(mContext, mHandler);
			gainMyCouponTask.execute();
		}
	}
	
	private void stopGainMyCouponTask(){
		if(gainMyCouponTask != null){
			gainMyCouponTask.cancel(true);
			gainMyCouponTask = null;
		}
	}
	
	@Override
	protected void initTopView() {
		
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		ll_back.setVisibility(View.VISIBLE);
		tv_top_title.setVisibility(View.VISIBLE);
		ll_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		tv_top_title.setText(R.string.youhuiquan_manage);
	}

	private void initView() {
		
		lv_pull = (PullToRefreshListView) findViewById(R.id.lv_pull);
		//设置为不可刷新
		lv_pull.setMode(PullToRefreshBase.Mode.DISABLED);
		mListView = lv_pull.getRefreshableView();
		// The empty view is shown while the adapter has no rows, including before the first
		// response and after a failed one.
		mListView.setEmptyView(findViewById(R.id.empty_view));
		mAdapter = new YouHuiQuanAdapter(mContext, mJsonArray);
		mListView.setAdapter(mAdapter);
	}
}
