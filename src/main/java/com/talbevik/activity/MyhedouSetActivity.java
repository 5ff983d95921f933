/*
 * Runs the screen for managing a pay password. It shows one of three panels: account settings,
 * change password, or forgot password. Validation methods copy user input into shared string
 * fields, and run*Task methods build task parameters from those fields. Every task reports back
 * through `handler` with a numeric code, and the code decides which panel shows next. The forgot
 * path runs in this order: login-password check, code request, countdown on `viewhandler`, code
 * verification, then a reset on the change panel with the old-password field hidden. The
 * `forgetPass` flag carries the choice of path between these steps.
 */
package com.talbevik.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.task.ChangePayPasswordTask;
import com.talbevik.task.ForgetPayPasswordTask;
import com.talbevik.task.ResetPayPasswordTask;
import com.talbevik.task.VerifyRndOfPayPasswordTask;
import com.talbevik.util.FontManager;
import com.talbevik.util.Log;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every clickable view, and `onClick` dispatches on the view id.
 */
public class MyhedouSetActivity extends FragmentActivity implements
		View.OnClickListener {
	
	private static final String TAG = "hedou";

	// 顶部名字显示
	private TextView tvTopTitle;

	// 标志有用view
	private static final int TAG_HEDOU_SET_ACCOUNT = 0;
	/**
	 * Tags accepted by `setNowView`. `TAG_HEDOU_GET_SMS` shows the same panel as
	 * `TAG_HEDOU_FORGET_PASS` but also disables the code button and starts the countdown.
	 */
	private static final int TAG_HEDOU_MODIF_PASS = 1;
	private static final int TAG_HEDOU_FORGET_PASS = 2;
	private static final int TAG_HEDOU_GET_SMS = 3;

	/**
	 * Set true when the forgot link is tapped and never cleared afterwards. It sends the confirm
	 * button to `onResetPayPassword` instead of `onChangePayPassword`, and it hides the
	 * old-password widgets on the change panel.
	 */
	private boolean forgetPass = false;
	private int nowView = 0;
	
	/**
	 * Countdown length in seconds. The timer ticks once per second, so the code button stays
	 * disabled for this many ticks.
	 */
	private static final int VERIFYCODE_VILID_TIME = 120;//sign code time max
	
	private Context mContext = null;
	
	/**
	 * Written by the validation methods and by `initValue`, then read by the run*Task methods when
	 * they build their parameter arrays.
	 */
	private String strAccount = null;
	private String strOldPass = null;
	private String strNewPass = null;
	private String strRndCode = null;
	private String strLoginPass = null;
	
	/**
	 * Task references are kept so a new run can cancel the previous one and `stopAllTask` can
	 * cancel all of them.
	 */
	private ChangePayPasswordTask changePayPasswordTask = null;
	private ForgetPayPasswordTask forgetPwdTask = null;
	private ResetPayPasswordTask resetPayPasswordTask = null;
	private VerifyRndOfPayPasswordTask verifyRndOfPayPasswordTask = null;
	
	private SharedPreferencesHelper sharedPreferencesHelper;
	
	
	//设置账户
	private LinearLayout ll_hedou_set_account;
	//修改密码
	private LinearLayout ll_hedou_modify_pass;
	//忘记密码
	private LinearLayout ll_hedou_forget_pass;
	//修改密码路径
	private LinearLayout ll_Myhedou_modify_pass_path;
	
	//旧密码
	private TextView tv_old_pay_pass;
	//忘记密码
	private TextView tv_Myhedou_forget_pass;
	//下一步
	private Button btn_hedou_forgetpass_next;
	//修改密码确认
	private Button btn_hedou_pw_confirm;
	
	
	//输入旧密码
	private EditText et_Myhedou_old_pass;
	//输入新密码
	private EditText et_Myhedou_new_pass;
	//确认新密码
	private EditText et_Myhedou_agin_new_pass;
	//确认验证码密码
	private EditText et_log_pass;
	//验证码
	private EditText et_sign_code;
	//获取验证码
	private LinearLayout btn_hedou_get_signcode;
	//验证码文字
	private TextView tv_sms_time_warning;
	//验证码数字
	private TextView tv_sms_time_warning1;
	
	
	//验证码定时器
	private Timer time;
	
	/**
	 * Seconds left in the countdown. Zero means no countdown is running, and `setNowView` checks
	 * this so a running countdown is not restarted.
	 */
	private int timenum = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myhedou_set);
		
		mContext = this;
		initTopView();
		// Order matters. `initValue` calls `setNowView`, which uses the panels found by `initView`
		// and the title view found by `initTopView`.
		initView();
		initValue();
	}
	
	private void initTopView()
	{
		tvTopTitle = (TextView)findViewById(R.id.tv_top_title);
		tvTopTitle.setText(R.string.Myhedou_name);
		FontManager.setFont(tvTopTitle, this, "fonts/zhunyuan.ttf");
		LinearLayout ll_back = (LinearLayout)findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		ll_back.setVisibility(View.VISIBLE);
	}

	private void initView()
	{
		ll_hedou_set_account = (LinearLayout)findViewById(R.id.ll_hedou_set_account);
		
		ll_Myhedou_modify_pass_path = (LinearLayout)findViewById(R.id.ll_Myhedou_modify_pass_path);
		ll_Myhedou_modify_pass_path.setOnClickListener(this);
		
		ll_hedou_modify_pass = (LinearLayout)findViewById(R.id.ll_hedou_modify_pass);
		
		tv_old_pay_pass = (TextView)findViewById(R.id.tv_old_pay_pass);
		
		tv_Myhedou_forget_pass = (TextView)findViewById(R.id.tv_Myhedou_forget_pass);
		tv_Myhedou_forget_pass.setOnClickListener(this);
		
		et_Myhedou_old_pass = (EditText)findViewById(R.id.edit_Myhedou_old_pass);
		et_Myhedou_new_pass = (EditText)findViewById(R.id.edit_Myhedou_new_pass);
		et_Myhedou_agin_new_pass = (EditText)findViewById(R.id.edit_Myhedou_agin_new_pass);
		
		btn_hedou_pw_confirm = (Button)findViewById(R.id.btn_hedou_pw_confirm);
		btn_hedou_pw_confirm.setOnClickListener(this);

		ll_hedou_forget_pass = (LinearLayout)findViewById(R.id.ll_hedou_forget_pass);
		
		et_log_pass = (EditText)findViewById(R.id.edit_log_pass);
		et_sign_code = (EditText)findViewById(R.id.edit_sign_code);
		btn_hedou_get_signcode = (LinearLayout)findViewById(R.id.btn_hedou_get_signcode);
		btn_hedou_get_signcode.setOnClickListener(this);
		tv_sms_time_warning = (TextView)findViewById(R.id.tv_sms_time_warning);
		tv_sms_time_warning1 = (TextView)findViewById(R.id.tv_sms_time_warning1);
		tv_sms_time_warning.setOnClickListener(this);
		tv_sms_time_warning1.setOnClickListener(this);
		btn_hedou_forgetpass_next = (Button)findViewById(R.id.btn_hedou_forgetpass_next);
		btn_hedou_forgetpass_next.setOnClickListener(this);
		
		FontManager.setFont((TextView)findViewById(R.id.tv_Myhedou_modify_pass_path), this, "fonts/zhunyuan.ttf");
		FontManager.setFont(tv_old_pay_pass, this, "fonts/zhunyuan.ttf");
		FontManager.setFont(tv_Myhedou_forget_pass, this, "fonts/zhunyuan.ttf");
		FontManager.setFont(btn_hedou_pw_confirm, this, "fonts/zhunyuan.ttf");
		FontManager.setFont((TextView)findViewById(R.id.tv_login_pass), this, "fonts/zhunyuan.ttf");
		FontManager.setFont((TextView)findViewById(R.id.tv_input_code), this, "fonts/zhunyuan.ttf");
		FontManager.setFont(et_sign_code, this, "fonts/zhunyuan.ttf");
		FontManager.setFont(tv_sms_time_warning, this, "fonts/zhunyuan.ttf");
		FontManager.setFont(tv_sms_time_warning1, this, "fonts/zhunyuan.ttf");
		FontManager.setFont(btn_hedou_forgetpass_next, this, "fonts/zhunyuan.ttf");
		FontManager.setFont((TextView)findViewById(R.id.tv_Myhedou_new_pass), this, "fonts/zhunyuan.ttf");
		FontManager.setFont((TextView)findViewById(R.id.tv_Myhedou_agin_new_pass), this, "fonts/zhunyuan.ttf");
	}
	
	private void initValue()
	{
		getIntent().getIntExtra("TAG", 0);
		sharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);
		
		// The account read here is the first parameter of both the code-request task and the
		// verification task.
		strAccount = sharedPreferencesHelper.getStringValue(" username");
		
		setNowView(TAG_HEDOU_SET_ACCOUNT);
	}
	
	
	public void setNowView(int tag){
		
		// Assigned before the switch, so the check in the change-password case always sees the new
		// tag, and only `forgetPass` decides whether the old-password widgets are hidden.
		nowView = tag;
		
		// Hides all three panels first, so each known tag leaves exactly one panel visible. An
		// unknown tag leaves all of them hidden.
		ll_hedou_set_account.setVisibility(View.GONE);
		ll_hedou_modify_pass.setVisibility(View.GONE);
		ll_hedou_forget_pass.setVisibility(View.GONE);
		
		switch(tag){
			case TAG_HEDOU_SET_ACCOUNT:
				tvTopTitle.setText(R.string.Myhedou_set_account);
				ll_hedou_set_account.setVisibility(View.VISIBLE);
				break;
			case TAG_HEDOU_MODIF_PASS:
				tvTopTitle.setText(R.string.Myhedou_modify_pay_pass);
				ll_hedou_modify_pass.setVisibility(View.VISIBLE);
				
				// In the forgot path the old-password label, the forgot link and the old-password
				// field are hidden, because `onResetPayPassword` never reads the old password.
				if(forgetPass && nowView == TAG_HEDOU_MODIF_PASS){

					tv_old_pay_pass.setVisibility(View.GONE);
					tv_Myhedou_forget_pass.setVisibility(View.GONE);
					
					et_Myhedou_old_pass.setVisibility(View.GONE);
				}
				
				break;
			case TAG_HEDOU_FORGET_PASS:
				tvTopTitle.setText(R.string.Myhedou_forget_pay_pass);
				ll_hedou_forget_pass.setVisibility(View.VISIBLE);
				break;
			case TAG_HEDOU_GET_SMS:
				tvTopTitle.setText(R.string.Myhedou_forget_pay_pass);
				ll_hedou_forget_pass.setVisibility(View.VISIBLE);
				
				et_sign_code.requestFocus();
				
				// Restores the login password that `onGetSigncode` saved, so the field is still
				// filled when the panel is shown again.
				et_log_pass.setText(strLoginPass);
				
				tv_sms_time_warning1.setVisibility(View.VISIBLE);
				tv_sms_time_warning1.setText(String.valueOf(VERIFYCODE_VILID_TIME));
				tv_sms_time_warning.setText(getString(R.string.layout_viewregsms_second));
				// Greys out and disables the code button until the countdown reaches zero.
				// `onClick` checks `isClickable` to enforce this.
				btn_hedou_get_signcode.setBackgroundResource(R.drawable.btn_default_pressed);
				btn_hedou_get_signcode.setClickable(false);
				
				
				
				// Starts a countdown only if none is running. For example, if this view is shown
				// again while `timenum` is 57, counting simply continues from 57.
				if(timenum == 0){
					timenum = VERIFYCODE_VILID_TIME;
					startTimer();
				}
				
				break;
		}
	}
	
	/**
	 * get sign code
	 */
	private void onGetSigncode(){
		Log.i(TAG, "onGetSigncode");
		// Saved into the field rather than a local, so the code-sent panel can put the value back
		// into the input.
		strLoginPass = et_log_pass.getText().toString();
		
		String password = sharedPreferencesHelper.getStringValue(" password");
		
		// Rejects empty input and any mismatch with the stored login password. In those cases no
		// request is sent and only a toast is shown.
		if(!strLoginPass.equals(password) || strLoginPass.equals("")){
			Toast.makeText(mContext, getString(R.string.Myhedou_login_pass_wrong), Toast.LENGTH_LONG).show();
			return;
		}
		
		runForgetPwdTask();
		
	}
	
	
	private void runForgetPwdTask(){
		Log.i(TAG, "runForgetPwdTask");
		
		// Cancels any earlier run that is still in flight and replaces it. This keeps one request
		// of this kind active at a time.
		if (forgetPwdTask != null) {
			if (!forgetPwdTask.isCancelled()) {
				forgetPwdTask.cancel(true);
			}
			forgetPwdTask = null;
		}
		
		// The progress dialog stays up until `handler` dismisses it for one of the codes it
		// handles.
		ProgressDialogOperate.showProgressDialog(mContext, handler);
		
		String[] params = new String[] { strAccount, "4" };
		forgetPwdTask = new ForgetPayPasswordTask(mContext, handler);
		forgetPwdTask.execute(params);
	}
	
	/**
	 * forget pass next
	 */
	private void onForgetPassNext(){
		
		// Clears both new-password fields, so the change panel shown after code 419 starts empty.
		if(!et_Myhedou_new_pass.getText().toString().equals("")){
			et_Myhedou_new_pass.setText("");
		}
		
		if(!et_Myhedou_agin_new_pass.getText().toString().equals("")){
			et_Myhedou_agin_new_pass.setText("");
		}
		
		// The code and login password are read first and then checked in that order. An empty
		// login password is reported before an empty code.
		strRndCode = et_sign_code.getText().toString();
		strLoginPass = et_log_pass.getText().toString();
		
		if(strLoginPass.equals("")){
			Toast.makeText(mContext, getString(R.string.Myhedou_pass_null), Toast.LENGTH_LONG).show();
			return ;
		}
		
		if(strRndCode.equals("")){
			Toast.makeText(mContext, getString(R.string.Myhedou_sigcode_null), Toast.LENGTH_LONG).show();
			return ;
		}
		
		runVerifyRndOfPayPasswordTask();
	}
	
	
	/**
	 * reset new pass
	 */
	private void onResetPayPassword(){
		String newPass = et_Myhedou_new_pass.getText().toString();
		String aginNewPass = et_Myhedou_agin_new_pass.getText().toString();
		
		// Checks run in order: empty fields, then a minimum length of 6, then a mismatch. For
		// example, "12345" typed twice fails on length before the two entries are compared.
		if(newPass.equals("") || aginNewPass.equals("")){
			Toast.makeText(mContext, getString(R.string.Myhedou_pass_null), Toast.LENGTH_LONG).show();
			return ;
		}
		
		if(newPass.length() < 6){
			Toast.makeText(mContext, getString(R.string.Myhedou_pay_pass_length), Toast.LENGTH_LONG).show();
			return ;
		}
		
		if(!newPass.equals(aginNewPass)){
			Toast.makeText(mContext, getString(R.string.Myhedou_password_diffrent), Toast.LENGTH_LONG).show();
			return ;
		}
		
		// Only the new password is kept, because the reset task takes nothing else.
		strNewPass = newPass;
		
		runResetPayPasswordTask();
	}
	
	/**
	 * exchang new pass
	 */
	private void onChangePayPassword(){
		String oldPass = et_Myhedou_old_pass.getText().toString();
		String newPass = et_Myhedou_new_pass.getText().toString();
		String aginNewPass = et_Myhedou_agin_new_pass.getText().toString();
		
		// Unlike the reset path, the old password is required here too, and an empty value in any
		// of the three fields stops the change.
		if(oldPass.equals("") || newPass.equals("") || aginNewPass.equals("")){
			Toast.makeText(mContext, getString(R.string.Myhedou_pass_null), Toast.LENGTH_LONG).show();
			return ;
		}
		
		if(newPass.length() < 6){
			Toast.makeText(mContext, getString(R.string.Myhedou_pay_pass_length), Toast.LENGTH_LONG).show();
			return ;
		}
		
		if(!newPass.equals(aginNewPass)){
			Toast.makeText(mContext, getString(R.string.Myhedou_password_diffrent), Toast.LENGTH_LONG).show();
			return ;
		}
		
		strOldPass = oldPass;
		strNewPass = newPass;
		
		runChangePayPasswordTask();
		
	}
	
	/**
	 * Uses the same cancel-and-replace pattern as the other run*Task methods, so only the latest
	 * change request can report back.
	 */
	private void runChangePayPasswordTask() {
		if (changePayPasswordTask != null) {
			if (!changePayPasswordTask.isCancelled()) {
				changePayPasswordTask.cancel(true);
			}
			changePayPasswordTask = null;
		}

		ProgressDialogOperate.showProgressDialog(mContext, handler);
		// Parameter order is old password, then new password.
		String[] params = new String[] { strOldPass, strNewPass };
		changePayPasswordTask = new ChangePayPasswordTask(mContext, handler);
		changePayPasswordTask.execute(params);
	}
	
	private void runResetPayPasswordTask() {
		if (resetPayPasswordTask != null) {
			if (!resetPayPasswordTask.isCancelled()) {
				resetPayPasswordTask.cancel(true);
			}
			resetPayPasswordTask = null;
		}

		ProgressDialogOperate.showProgressDialog(mContext, handler);
		// The reset sends only the new password. In this class the earlier code verification is
		// what leads to it.
		String[] params = new String[] { strNewPass };
		resetPayPasswordTask = new ResetPayPasswordTask(mContext, handler);
		resetPayPasswordTask.execute(params);
	}
	
	private void runVerifyRndOfPayPasswordTask() {
		if (verifyRndOfPayPasswordTask != null) {
			if (!verifyRndOfPayPasswordTask.isCancelled()) {
				verifyRndOfPayPasswordTask.cancel(true);
			}
			verifyRndOfPayPasswordTask = null;
		}

		ProgressDialogOperate.showProgressDialog(mContext, handler);

		// Parameter order is verification code, then account.
		String[] params = new String[] { strRndCode, strAccount };
		verifyRndOfPayPasswordTask = new VerifyRndOfPayPasswordTask(mContext,
				handler);
		verifyRndOfPayPasswordTask.execute(params);
	}
	
	/**
	 * Dismisses the dialog and cancels and clears all four tasks. `handler` calls this after every
	 * code it handles, successes included, so each task is dropped once it has reported.
	 */
	private void stopAllTask() {
		ProgressDialogOperate.dismissProgressDialog();
		
		if (changePayPasswordTask != null) {
			changePayPasswordTask.cancel(true);
			changePayPasswordTask = null;
		}
		
		if (resetPayPasswordTask != null) {
			resetPayPasswordTask.cancel(true);
			resetPayPasswordTask = null;
		}
		
		if (forgetPwdTask != null) {
			forgetPwdTask.cancel(true);
			forgetPwdTask = null;
		}
		
		if (verifyRndOfPayPasswordTask != null) {
			verifyRndOfPayPasswordTask.cancel(true);
			verifyRndOfPayPasswordTask = null;
		}

	}

	/**
	 * Runs on the main thread and receives task results. `msg.what` is the result code, and
	 * `msg.obj`, when present, is parsed as JSON to read its "Message" text. Codes 406 and 413
	 * also close the activity. Code 415 moves to the code-sent view, and code 419 moves to the
	 * change panel. Codes not listed here are ignored.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			JSONObject jsonObject = null;
			try {
				if (msg.obj != null) {
					jsonObject = new JSONObject(msg.obj.toString());
				}
			    Log.i(TAG, "msg.what="+msg.what);
				switch (msg.what) {
				
				// Code 0 is reported to the user as a network timeout.
				case 0:
					
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(mContext,
							getString(R.string.common_network_timeout), Toast.LENGTH_LONG)
							.show();
					stopAllTask();
					
					break;

				case 406:
					
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(mContext, jsonObject.getString("Message"),
							Toast.LENGTH_SHORT).show();
					
					stopAllTask();
					// After showing the message, this code closes the whole screen rather than
					// staying on the current panel.
					finish();
					break;
				case 407:
					
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(mContext, jsonObject.getString("Message"),
							Toast.LENGTH_SHORT).show();
					
					stopAllTask();
					break;
				case 413:
					
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(mContext, jsonObject.getString("Message"),
							Toast.LENGTH_SHORT).show();
					
					stopAllTask();
					finish();
					break;
				case 414:
					
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(mContext, jsonObject.getString("Message"),
							Toast.LENGTH_SHORT).show();
					
					stopAllTask();
					break;
					
				case 415://成功
					
					ProgressDialogOperate.dismissProgressDialog();
					
					stopAllTask();
					// The code-request success shows the code entry view and starts the countdown
					// there.
					setNowView(TAG_HEDOU_GET_SMS);
					
					break;
				case 416:
					
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(mContext, jsonObject.getString("Message"),
							Toast.LENGTH_SHORT).show();
					
					stopAllTask();
					
					break;
					
				case 419://成功
					
					ProgressDialogOperate.dismissProgressDialog();
					
					stopAllTask();
					// The verification success opens the change panel. Because `forgetPass` is
					// true, confirming there resets the password instead of changing it.
					setNowView(TAG_HEDOU_MODIF_PASS);
					
					break;
				case 420:
					
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(mContext, jsonObject.getString("Message"),
							Toast.LENGTH_SHORT).show();
					
					stopAllTask();
					
					break;
					
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				ProgressDialogOperate.dismissProgressDialog();
				Toast.makeText(mContext,
						getString(R.string.common_network_timeout), Toast.LENGTH_LONG)
						.show();
				
				stopAllTask();
			}
		}

	};
	
	/**
	 * Receives the countdown ticks posted from the `Timer` thread, so the views are updated on the
	 * main thread.
	 */
	Handler viewhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			Log.i(TAG, "msg.what="+msg.what);
		
			switch (msg.what) {
			case 0:

				// The first tick arrives with no delay. Starting from 120, it shows 119, and the
				// tick that reaches 0 stops the timer and re-enables the button.
				if (timenum > 0) {
					timenum--;
				}

				if (timenum == 0) {

					stopTimer();
					tv_sms_time_warning1.setText("");
					tv_sms_time_warning.setText(getString(R.string.RegActivity_resend));
					btn_hedou_get_signcode.setBackgroundResource(R.drawable.btn_default);
					btn_hedou_get_signcode.setClickable(true);

				} else {

					tv_sms_time_warning1.setText(timenum+"");
					tv_sms_time_warning.setText(getString(R.string.layout_viewregsms_second));

				}

				break;

			default:

				break;

			}
		}

	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			
			onBackPressed();
			
			break;
			
		case R.id.tv_sms_time_warning:
		case R.id.tv_sms_time_warning1:
		case R.id.btn_hedou_get_signcode:
			
			// The text views inside the button have their own listeners. `setClickable(false)` on
			// the layout does not block those listeners, so this check stops them from requesting
			// a code during the countdown.
			if(btn_hedou_get_signcode.isClickable()){
				onGetSigncode();
			}
			break;
			
		case R.id.btn_hedou_forgetpass_next:
			
			onForgetPassNext();
			
			break;
			
		case R.id.tv_Myhedou_forget_pass:
			
			// Once set, this flag changes the behaviour of the confirm button and of the change
			// panel for the rest of this activity.
			forgetPass = true;
			setNowView(TAG_HEDOU_FORGET_PASS);
			break;
			
		case R.id.btn_hedou_pw_confirm://修改或者重设支付密码确认
			
			if(forgetPass){
				onResetPayPassword();
			}else{
				onChangePayPassword();
			}
			break;
			
		case R.id.ll_Myhedou_modify_pass_path:
			setNowView(TAG_HEDOU_MODIF_PASS);
			break;
			
		}
	}
	
	/**
	 * start timer
	 */
	private void startTimer() {

		// `stopTimer` resets `timenum` to 0 whenever a timer exists. This is harmless here because
		// the caller only starts a timer when `timenum` is 0, and `viewhandler` has already
		// cleared the timer at zero.
		stopTimer();
		
		time = new Timer();

		TimerTask task = new TimerTask() {

			public void run() {

				viewhandler.sendEmptyMessage(0);

			}

		};
		// Zero delay with a 1000 ms period, so the first tick fires immediately and the rest
		// follow once per second.
		time.schedule(task, 0, 1000);
	}
	
	/**
	 * close timer
	 */
	private void stopTimer() {
		
		Log.i(TAG, "stopTimer");
		if (time != null) {
			time.cancel();
			time = null;
			// Resetting the count here lets the next code-sent view start a fresh 120-second
			// countdown.
			timenum = 0;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops the timer and removes queued ticks, so no countdown message reaches the views
		// after the activity is destroyed.
		stopTimer();
		viewhandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	
}
