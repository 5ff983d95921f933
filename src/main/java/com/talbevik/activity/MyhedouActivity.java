/*
 * Shows the user's hedou account screen. On creation it starts a balance request, and the reply
 * picks which of the layout's panels setNowView reveals; the reply reaches the shared handler as a
 * JSON string. A 404 reply shows the add-account panel, which leads to the password form, and that
 * form's checks gate an account-creation request. 401 and 403 replies show the info panel with the
 * saved store name and logo and the balance. Both background tasks report to the same handler,
 * which dismisses the progress dialog and clears the tasks, and a static flag lets other screens
 * ask for the balance to be fetched again on the next resume.
 */
package com.talbevik.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.task.AddHedouAccountTask;
import com.talbevik.task.GetCurrentBalanceTask;
import com.talbevik.util.FontManager;
import com.talbevik.util.Log;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.UILApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class MyhedouActivity extends FragmentActivity implements View.OnClickListener{
    private static final String TAG = "hedou";
    private Context mContext = null;

    private GetCurrentBalanceTask getCurrentBalanceTask = null;
    private AddHedouAccountTask addHedouAccountTask = null;
    
    private String strAccount = null;
    private String logInPass = null;
    private String payPass = null;
    private String currentBalance = null;
    
    private JSONObject myShopJson = new JSONObject();
    
    private static final int TAG_HEDOU_ADD_ACCOUNT = 0;
    private static final int TAG_HEDOU_SET_PASS = 1;
    private static final int TAG_HEDOU_INFO = 2;
    /**
     * Remembers the last panel value passed to setNowView; it starts at 0, the add-account value,
     * though setNowView is not called until a handler reply arrives.
     */
    private int nowView = 0;
    
    //一些全局变量  
    public static boolean isNeedRefreshMycurrentBalance = false;//判断是否需要刷新

    private LinearLayout ll_my_hedou_chongzhi_path; 
    private LinearLayout ll_my_hedou_set_path;
    private LinearLayout ll_my_hedou_dealdetails_path;
    private LinearLayout ll_hedou_null;
    private LinearLayout ll_hedou_add_account;
    private LinearLayout ll_hedou_set_pass;
    private LinearLayout ll_hedou_info;
    
    private EditText et_log_pass;
    private EditText et_pay_pass;
    private EditText et_again_pay_pass;

    private Button btn_hedou_pw_confirm;
    
    private TextView tv_my_hedou_name;
    private TextView tv_my_hedou_remain;
    
    private ImageView img_my_hedou_logo;
    
    private SharedPreferencesHelper sharedPreferencesHelper;
    
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_myhedou);
        mContext = this;
        initTopView();
        initView();
        initValue();
    }
    // init top view
    private void initTopView() {
        TextView tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
        tvTopTitle.setText(R.string.Myhedou_name);
        FontManager.setFont(tvTopTitle, this, "fonts/zhunyuan.ttf");
        LinearLayout ll_back = (LinearLayout)findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);
        ll_back.setVisibility(View.VISIBLE);
    }
    
    // init view
    private void initView() {
    	ll_hedou_null = (LinearLayout)findViewById(R.id.ll_hedou_null);
    	
    	ll_hedou_add_account = (LinearLayout)findViewById(R.id.ll_hedou_add_account);
    	ll_hedou_add_account.setOnClickListener(this);
    	
    	// Balance handed in by the launching screen; it is null when the extra is absent, and the
    	// 401 and 403 handler cases replace it before the info panel shows it.
    	currentBalance = getIntent().getStringExtra("currentBalance");
    	img_my_hedou_logo= (ImageView)findViewById(R.id.img_my_hedou_logo);
    	tv_my_hedou_name = (TextView)findViewById(R.id.tv_my_hedou_name);
    	tv_my_hedou_remain = (TextView)findViewById(R.id.tv_my_hedou_remain);
    	ll_hedou_set_pass = (LinearLayout)findViewById(R.id.ll_hedou_set_pass);
    	et_log_pass = (EditText)findViewById(R.id.edit_log_pass);
    	et_pay_pass = (EditText)findViewById(R.id.edit_pay_pass);
    	et_again_pay_pass = (EditText)findViewById(R.id.edit_again_pay_pass);
    	btn_hedou_pw_confirm = (Button)findViewById(R.id.btn_hedou_pw_confirm);
    	btn_hedou_pw_confirm.setOnClickListener(this);
    	ll_hedou_info = (LinearLayout)findViewById(R.id.ll_hedou_info);
    	ll_my_hedou_set_path = (LinearLayout)findViewById(R.id.ll_my_hedou_set_path);
    	ll_my_hedou_set_path.setOnClickListener(this); 
    	ll_my_hedou_chongzhi_path = (LinearLayout)findViewById(R.id.ll_my_hedou_chongzhi_path);
    	ll_my_hedou_chongzhi_path.setOnClickListener(this); 
    	ll_my_hedou_dealdetails_path = (LinearLayout)findViewById(R.id.ll_my_hedou_dealdetails_path);
    	ll_my_hedou_dealdetails_path.setOnClickListener(this); 
    	
    	FontManager.setFont(tv_my_hedou_name, this, "fonts/zhunyuan.ttf");
    	FontManager.setFont(tv_my_hedou_remain, this, "fonts/zhunyuan.ttf");
    	FontManager.setFont((TextView)findViewById(R.id.tv_remain_word), mContext, "fonts/zhunyuan.ttf");
    	FontManager.setFont(btn_hedou_pw_confirm, this, "fonts/zhunyuan.ttf");
    	FontManager.setFont((TextView)findViewById(R.id.tv_my_hedou_set_path), this, "fonts/zhunyuan.ttf");
    	FontManager.setFont((TextView)findViewById(R.id.tv_my_hedou_dealdetails_path), this, "fonts/zhunyuan.ttf");
    	FontManager.setFont((TextView)findViewById(R.id.tv_my_hedou_chongzhi_path), this, "fonts/zhunyuan.ttf");
    }
    
    // init value
    private void initValue() {
        sharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);
        strAccount = sharedPreferencesHelper.getStringValue(" username");
        	 
        // The balance request runs at every creation, and its reply, not any local state, decides
        // the first panel that becomes visible.
        runGetCurrentBalanceTask();
    }

    // 创建太豆账户
    private void onAddHedouAccount(){
    	String hedouLogPass = et_log_pass.getText().toString();
    	String hedouPayPass = et_pay_pass.getText().toString();
    	String hedouAgainPayPass = et_again_pay_pass.getText().toString();
    	
    	// The entered login password must equal the value read under the " password" key and must
    	// not be empty; only then are the pay-password checks reached.
    	String password = sharedPreferencesHelper.getStringValue( " password");
    	if(hedouLogPass.equals(password) && !hedouLogPass.equals("")){
    		if(!hedouPayPass.equals("") && hedouPayPass!=null){
        	    // Length is checked before confirmation, so each press reports at most one
        	    // problem: "12345" gets the length message, while "123456" confirmed as "123457"
        	    // gets the mismatch message.
        	    if(hedouPayPass.length()<6){
        	    	Toast.makeText(mContext, getString(R.string.Myhedou_pay_pass_length), Toast.LENGTH_LONG).show();
        	    }else if(hedouPayPass.equals(hedouAgainPayPass)){
        	    	// The accepted passwords go into fields because runAddHedouAccountTask reads
        	    	// them from there.
        	    	logInPass = hedouLogPass;
        	    	payPass = hedouPayPass;
        	    	runAddHedouAccountTask();
        	    }else{
        	    	Toast.makeText(mContext, getString(R.string.Myhedou_password_diffrent), Toast.LENGTH_LONG).show();
        	    }
        	    
        	}else {
        		Toast.makeText(mContext, getString(R.string.Myhedou_pay_pass_null), Toast.LENGTH_LONG).show();
        	}
    	}else{
    		Toast.makeText(mContext, getString(R.string.Myhedou_login_pass_wrong), Toast.LENGTH_LONG).show();
    	}
	}
    
    //设置是否需要刷新  
    public static void setRefreshMycurrentBalance(){
    	// Static, so any other screen can ask for a refresh without a reference to this activity;
    	// onResume consumes and clears the flag.
    	isNeedRefreshMycurrentBalance=true;
    }
    
    // set now view
	public void setNowView(int nowView) {
		this.nowView = nowView;
		// All four panels are hidden first, so one stays visible for a known value and none for an
		// unknown one; ll_hedou_null is hidden here and no case shows it.
		ll_hedou_null.setVisibility(View.GONE);
		ll_hedou_add_account.setVisibility(View.GONE);
		ll_hedou_set_pass.setVisibility(View.GONE);
		ll_hedou_info.setVisibility(View.GONE);
		switch (nowView) {
		case TAG_HEDOU_ADD_ACCOUNT:
			ll_hedou_add_account.setVisibility(View.VISIBLE);
			break;
		case TAG_HEDOU_SET_PASS:
			ll_hedou_set_pass.setVisibility(View.VISIBLE);
			break;
		case TAG_HEDOU_INFO:
			ll_hedou_info.setVisibility(View.VISIBLE);
			// The info panel is refilled each time it is shown, so a balance set by a later reply
			// reaches the text view.
			initMyhedouInfo();
			break;
		default:
			break;
		}
	}
	// init my hedou info
	private void initMyhedouInfo() {
		// Reloads the saved store JSON first; if parsing fails, myShopJson keeps its previous
		// content, which starts as an empty object.
		getSavedStoreInfo();
		try {
			// getString throws JSONException when a key is missing, which skips the rest of this
			// block, so a missing storeName leaves the logo, name and balance views unchanged.
			String storeName = myShopJson.getString("storeName");
			Log.i(TAG, "storeName is " + storeName);
			String storeLogo = myShopJson.getString("storeLogo");
			// The logo string is handed to ImageLoader as an image URI together with the shared
			// display options, and ImageLoader loads it into the view asynchronously.
			DisplayImageOptions options = UILApplication.setOptions(UILApplication.DEGREE_90);
			ImageLoader imageLoader = ImageLoader.getInstance();
        	imageLoader.displayImage(storeLogo,
        			img_my_hedou_logo, options);
			tv_my_hedou_name.setText(storeName);
			tv_my_hedou_remain.setText(currentBalance);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	// get saved store info
	private void getSavedStoreInfo() {
		String json = sharedPreferencesHelper.getStringValue("myshop");
		try {
			myShopJson = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			// Back is routed through the normal back handling, which by default finishes this
			// screen.
			onBackPressed();
			break;
		case R.id.ll_hedou_add_account:
			// Tapping the add-account panel only swaps to the password form; no request is sent
			// until the confirm button passes the checks.
			setNowView(TAG_HEDOU_SET_PASS);
			break;
		case R.id.ll_my_hedou_chongzhi_path:
			Intent intentChongzhi = new Intent(mContext, MyhedouRechargeActivity.class);
			// The recharge screen gets the balance as last set here, which may still be the intent
			// value, or null, if no balance reply has arrived.
			intentChongzhi.putExtra("currentBalance", currentBalance);
			startActivity(intentChongzhi);
			break;
		case R.id.ll_my_hedou_dealdetails_path:
			Intent intentDealDetails = new Intent(mContext, MyhedouRechargeRecordActivity.class);
			intentDealDetails.putExtra("record", 0);
			startActivity(intentDealDetails);
			break;
		case R.id.ll_my_hedou_set_path:
			Intent intent = new Intent(mContext, MyhedouSetActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_hedou_pw_confirm:
			onAddHedouAccount();
		default:
			break;
		}
	}

	// run get current balance task
	private void runGetCurrentBalanceTask() {
		// An earlier request that is still live is cancelled and dropped, so only the newest
		// balance task is tracked.
		if (getCurrentBalanceTask != null && !getCurrentBalanceTask.isCancelled()) {
			getCurrentBalanceTask.cancel(true);
			getCurrentBalanceTask = null;
		}
		ProgressDialogOperate.showProgressDialog(mContext, handler);
		getCurrentBalanceTask = new GetCurrentBalanceTask(mContext, handler);
		getCurrentBalanceTask.execute();
	}

	// run add hedou account task
	private void runAddHedouAccountTask() {
		if (addHedouAccountTask != null && !addHedouAccountTask.isCancelled()) {
			addHedouAccountTask.cancel(true);
			addHedouAccountTask = null;
		}
		ProgressDialogOperate.showProgressDialog(mContext, handler);	
		// The task receives the values by position: login password first, pay password second.
		String[] params = { logInPass, payPass };
		addHedouAccountTask = new AddHedouAccountTask(mContext, handler);
		addHedouAccountTask.execute(params);
	}
	
	// stop all task
	private void stopAllTask() {
		// Every handler case calls this after a reply, so the dialog is closed and both task
		// references are cleared whichever task answered; cancel(true) may also interrupt a task
		// still running.
		ProgressDialogOperate.dismissProgressDialog();
		if (getCurrentBalanceTask != null) {
			getCurrentBalanceTask.cancel(true);
			getCurrentBalanceTask = null;
		}
		if (addHedouAccountTask != null) {
			addHedouAccountTask.cancel(true);
			addHedouAccountTask = null;
		}
	}
	
	@Override
    public void onResume() {
		super.onResume();
		// The balance is fetched again only when another screen has set the static flag since the
		// last resume, and the flag is cleared right after, so each set causes one request.
		if (isNeedRefreshMycurrentBalance) {
			runGetCurrentBalanceTask();
			isNeedRefreshMycurrentBalance = false;
		}
	}

	@Override
	protected void onDestroy() {
		stopAllTask();
		// Discards messages already queued, so those are not handled after destruction.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject jsonObject = null;
			try {
				// Each reply's msg.obj is turned into text and parsed as a JSON object; a parse
				// failure goes to the catch below.
				if (msg.obj != null) {
					jsonObject = new JSONObject(msg.obj.toString());
				}
				Log.i(TAG, "msg.what=" + msg.what);
				switch (msg.what) {
				// 400 only shows the reply's Message text and leaves the panels as they are.
				case 400:
					stopAllTask();
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(mContext, jsonObject.getString("Message"),Toast.LENGTH_SHORT).show();
					break;
				// 401 shows the message, sets the balance to "0.0" and opens the info panel.
				case 401:
					stopAllTask();
					ProgressDialogOperate.dismissProgressDialog();
					
					Toast.makeText(mContext, jsonObject.getString("Message"),Toast.LENGTH_SHORT).show();
					currentBalance = "0.0";
					setNowView(TAG_HEDOU_INFO);
					break;
				// 404 shows the message and switches to the add-account panel so the user can
				// create an account.
				case 404:
					stopAllTask();
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(mContext, jsonObject.getString("Message"),Toast.LENGTH_SHORT).show();
					setNowView(TAG_HEDOU_ADD_ACCOUNT);
					break;
				// 403 carries the balance in the Data field and shows it on the info panel.
				case 403:
					stopAllTask();
					ProgressDialogOperate.dismissProgressDialog();
					currentBalance = jsonObject.getString("Data");
					setNowView(TAG_HEDOU_INFO);
					break;
				// 0 is reported with the fixed network-timeout string instead of any reply text.
				case 0:
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_LONG).show();
					stopAllTask();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ProgressDialogOperate.dismissProgressDialog();
				Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_LONG).show();
				stopAllTask();
			}
		}
	};
}
