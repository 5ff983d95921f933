/*
 * Runs a standalone account-creation screen that starts on the add-account panel, where a tap
 * reveals the password form. The confirm button checks the input before sending the login and pay
 * passwords to AddHedouAccountTask. The task reports through the handler, which dismisses the
 * progress dialog and cancels the task, then shows the server message, reports a timeout, or on a
 * 401 reply opens MyhedouInfoActivity with a zero balance. Clicks go through the listener field
 * rather than the activity itself.
 */
package com.talbevik.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MyhedouAddAccountActivity extends Activity{
	private static final String TAG = "hedou";
    private Context mContext = null;

    private AddHedouAccountTask addHedouAccountTask = null;
    private GetCurrentBalanceTask getCurrentBalanceTask = null;
    
    private ExecutorService threadPool = Executors.newFixedThreadPool(3);
    
    private String strAccount = null;
    private String logInPass = null;
    private String payPass = null;
    private String currentBalance = null;
    
    private JSONObject myShopJson = new JSONObject();
    
    private static final int TAG_HEDOU_ADD_ACCOUNT = 0;
    private static final int TAG_HEDOU_SET_PASS = 1;
    private static final int TAG_HEDOU_INFO = 2;
    private int nowView = 0;
    
    private LinearLayout ll_my_hedou_chongzhi_path; 
    private LinearLayout ll_my_hedou_server_path; 
    private LinearLayout ll_my_hedou_set_path;
    private LinearLayout ll_my_hedou_dealdetails_path;

    private LinearLayout ll_hedou_add_account;
    private LinearLayout ll_hedou_set_pass;
    private LinearLayout ll_hedou_info;
    
    private EditText et_log_pass;
    private EditText et_pay_pass;

    private Button btn_hedou_pw_confirm;
    
    private TextView tv_my_hedou_name;
    private TextView tv_my_hedou_remain;
    
    private ImageView img_my_hedou_logo;
    
    private SharedPreferencesHelper sharedPreferencesHelper;
    
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.view_hedou_null);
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
        ll_back.setOnClickListener(listener);
        ll_back.setVisibility(View.VISIBLE);
    }
    
    // init view
    private void initView() {
    	ll_hedou_add_account = (LinearLayout)findViewById(R.id.ll_hedou_add_account);
    	ll_hedou_add_account.setOnClickListener(listener);
    	ll_hedou_set_pass = (LinearLayout)findViewById(R.id.ll_hedou_set_pass);
    	et_log_pass = (EditText)findViewById(R.id.edit_log_pass);
    	et_pay_pass = (EditText)findViewById(R.id.edit_pay_pass);
    	btn_hedou_pw_confirm = (Button)findViewById(R.id.btn_hedou_pw_confirm);
    	btn_hedou_pw_confirm.setOnClickListener(listener);    	
    }
    
    /**
     * A single listener serves the back control, the add-account panel and the confirm button,
     * choosing the action by view id.
     */
    private View.OnClickListener listener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_back:
				// Back closes this screen directly with finish().
				finish();
				break;
			case R.id.ll_hedou_add_account:
				setNowView(TAG_HEDOU_SET_PASS);
				break;
			case R.id.btn_hedou_pw_confirm:
				onAddHedouAccount();
			default:
				break;
			}
		}};
    
    // init value
    private void initValue() {
        sharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);  	
    	strAccount = sharedPreferencesHelper.getStringValue(" username");
    	// Unlike MyhedouActivity, no balance request is sent here; the add-account panel is shown
    	// straight away.
    	setNowView(TAG_HEDOU_ADD_ACCOUNT);
    }
    
    // 创建太豆账户
   
    private void onAddHedouAccount(){
    	String hedouLogPass = et_log_pass.getText().toString();
    	String hedouPayPass = et_pay_pass.getText().toString();
    	String password = sharedPreferencesHelper.getStringValue( " password");
    	// The login password must equal the stored " password" value and must not be empty before
    	// the pay password is examined.
    	if(hedouLogPass.equals(password) && !hedouLogPass.equals("")){
    		if(!hedouPayPass.equals("") && hedouPayPass!=null){
        	    // There is no confirmation field here, so any pay password of at least 6
        	    // characters is accepted: "123456" starts the request, while "12345" gets the
        	    // length message.
        	    if(hedouPayPass.length()<6){
        	    	Toast.makeText(mContext, getString(R.string.Myhedou_pay_pass_length), Toast.LENGTH_LONG).show();
        	    }else{
        	    	logInPass = hedouLogPass;
        	    	payPass = hedouPayPass;
        	    	runAddHedouAccountTask();
        	    }        	    
        	}else {
        		Toast.makeText(mContext, getString(R.string.Myhedou_pay_pass_null), Toast.LENGTH_LONG).show();
        	}
    	}else{
    		Toast.makeText(mContext, getString(R.string.Myhedou_login_pass_wrong), Toast.LENGTH_LONG).show();
    	}
		
	}
    
    // set now view
	public void setNowView(int nowView) {
		this.nowView = nowView;
		// Both known panels are hidden first so only the requested one stays visible; an unknown
		// value leaves both hidden.
		ll_hedou_add_account.setVisibility(View.GONE);
		ll_hedou_set_pass.setVisibility(View.GONE);
		// the info panel is never looked up in this layout
		if (ll_hedou_info != null) {
			ll_hedou_info.setVisibility(View.GONE);
		}
		switch (nowView) {
		case TAG_HEDOU_ADD_ACCOUNT:
			ll_hedou_add_account.setVisibility(View.VISIBLE);
			break;
		case TAG_HEDOU_SET_PASS:
			ll_hedou_set_pass.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	// run add hedou account task
	private void runAddHedouAccountTask() {
		// An earlier request that is still live is cancelled and dropped, so only the newest task
		// is tracked.
		if (addHedouAccountTask != null && !addHedouAccountTask.isCancelled()) {
			addHedouAccountTask.cancel(true);
			addHedouAccountTask = null;
		}
		ProgressDialogOperate.showProgressDialog(mContext, handler);
		
		// Same order as MyhedouActivity: the login password first, the pay password second.
		String[] params = { logInPass, payPass };
		addHedouAccountTask = new AddHedouAccountTask(mContext, handler);
		addHedouAccountTask.execute(params);
	}
	
	// stop all task
	private void stopAllTask() {
		// Every handled reply calls this, so the dialog is closed and the finished task is cleared
		// before the next attempt.
		ProgressDialogOperate.dismissProgressDialog();
		if (addHedouAccountTask != null) {
			addHedouAccountTask.cancel(true);
			addHedouAccountTask = null;
		}
	}

	@Override
	protected void onDestroy() {
		stopAllTask();
		// Messages already queued are discarded, so none of them is handled after destruction.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject jsonObject = null;
			try {
				if (msg.obj != null) {
					// msg.obj is parsed as a JSON object, and text that does not parse falls to
					// the catch block.
					jsonObject = new JSONObject(msg.obj.toString());
				}
				Log.i(TAG, "msg.what=" + msg.what);
				switch (msg.what) {
				// 400 only shows the reply's Message text and leaves the form open for another
				// try.
				case 400:
					stopAllTask();
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(mContext, jsonObject.getString("Message"),Toast.LENGTH_SHORT).show();
					break;
				// 401 shows the message and opens the info screen with the currentBalance extra
				// set to "0".
				case 401:
					stopAllTask();
					ProgressDialogOperate.dismissProgressDialog();

					Toast.makeText(mContext, jsonObject.getString("Message"),Toast.LENGTH_SHORT).show();
					Intent intentDealDetails = new Intent(mContext, MyhedouInfoActivity.class);
					intentDealDetails.putExtra("currentBalance",  "0");
					startActivity(intentDealDetails);
					break;
				// 0 is reported with the fixed network-timeout string.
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
