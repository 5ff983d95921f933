/*
 * Collects a shop name, the account's phone number and a verification code, and submits them to
 * open a store. The background tasks for the SMS code, the voice code, voice-code eligibility,
 * store opening and re-login all report back through one Handler, which picks a branch by
 * msg.what. Each task field also works as a busy flag: a run method starts a task only while its
 * field is null, and the handler or stopAllTask clears it again. Two Timers tick once a second off
 * the main thread and post to timerhandler, which redraws the SMS and voice countdowns. After a
 * successful opening, the cached shop JSON is edited, a login refreshes the stored token, and the
 * activity finishes.
 */
package com.talbevik.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.task.CanOpenStoreTask;
import com.talbevik.task.CanUseIvrTask;
import com.talbevik.task.LoginAsyncTask;
import com.talbevik.task.OpenStoreTask;
import com.talbevik.task.VerifyPhoneNumberTask;
import com.talbevik.util.Contents;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenShopActivity extends BaseActivity {
	private LinearLayout ll_back,ll_get_verifycode,ll_voice;
	private TextView tv_get_code, tv_countdown_time, tvTopTitle,tv_info,tv_no_code,tv_onclick;
	private String mobile, code, shopName;
	private EditText et_shop_name, et_mobile, et_code;
	private Button btn_open_shop;
	private SharedPreferencesHelper helper;
	private Timer time,ivrTime;
	/**
	 * Seconds left in the SMS countdown; 0 means no countdown is running, which setTimer checks
	 * before starting one.
	 */
	private int timenum = 0;
	/**
	 * Seconds left in the voice-code countdown; stopIvrTimer puts it back to 0, and onClick only
	 * starts a countdown when it is 0.
	 */
	private int ivrTimenum = 0;
	/**
	 * VERIFYCODE_VILID_TIME1 records the length the voice countdown was started with (60 or 120),
	 * so timerhandler can choose the text suffix.
	 */
	private int VERIFYCODE_VILID_TIME = 120,VERIFYCODE_VILID_TIME1;
	/**
	 * Set only by message 447 when Data equals "1"; the first tap on tv_get_code uses it and
	 * clears it.
	 */
	private boolean isCanUseIvr = false;//是否进入语音验证码页面标志位
	/**
	 * Each task field is non-null while its task is outstanding, and the run methods test it to
	 * avoid launching a duplicate.
	 */
	private CanOpenStoreTask canOpenStoreTask=null;
	private OpenStoreTask openStoreTask=null;
	private LoginAsyncTask loginTask=null;
	private VerifyPhoneNumberTask verifyPhoneNumberTask=null;
	/**
	 * Keeping the voice-code request in its own field lets message 5 tell its reply apart from the
	 * SMS-code reply, since both use VerifyPhoneNumberTask.
	 */
	private VerifyPhoneNumberTask sendSmsCodeTask=null;
	private CanUseIvrTask canUseIvrTask=null;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject json = null;
			try {
				if(msg.obj!=null){
					// json stays null when msg.obj is absent, so only the branches that do not
					// read json are fine with an empty message.
					json = new JSONObject(msg.obj.toString());
				}
				switch (msg.what) {
				// Messages 0 and 155 both cancel every outstanding task through stopAllTask.
				case 0:
					stopAllTask();
					break;
				case 155:
					stopAllTask();
					break;

				// sendSmsCodeTask is checked first, so a reply is treated as the voice-code result
				// whenever that task is still pending. ResultCode 1005 on the voice path shows the
				// voice link again early, the same as an expired voice countdown.
				case 5:
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(mContext, json.getString("Message"), 0).show();
					if(sendSmsCodeTask!=null){
						sendSmsCodeTask=null;
						if(json.getInt("ResultCode")==1005){
							stopIvrTimer();
							tv_info.setVisibility(View.GONE);
							tv_onclick.setVisibility(View.VISIBLE);
							tv_no_code.setText(getResources().getText(R.string.common_unreceive_code));
							tv_onclick.setText(getResources().getText(R.string.common_onclick));
							tv_onclick.setEnabled(true);
						}
					}else if(verifyPhoneNumberTask!=null){
						verifyPhoneNumberTask=null;
						if(json.getInt("ResultCode")==1000){
							setTimer();
						}else if(json.getInt("ResultCode")==1005){
							stopTimer();
							tv_countdown_time.setText("");
							tv_get_code.setText(getString(R.string.RegActivity_resend));
							ll_get_verifycode.setBackgroundResource(R.drawable.btn_default);
							ll_get_verifycode.setClickable(true);
							tv_get_code.setClickable(true);
						}
					}
					break;
				// Login result: the cached account data is rewritten first, so the refreshed
				// fragment reads the new values.
				case 68:
					loginTask=null;
					resetLoginData(json);
					MainActivity.getInstance().myinfoFragment.refreshValue();
					break;
					case 447://判断是否允许语音验证码
						canUseIvrTask=null;
						Toast.makeText(mContext, json.getString("Message"), 0).show();
						// The match ignores case, and any other Data value leaves the flag
						// unchanged.
						if(json.getString("Data").equalsIgnoreCase("1")){
							isCanUseIvr=true;
						}
					break;
				case 436:
					ProgressDialogOperate.dismissProgressDialog();
					openStoreTask=null;
					Toast.makeText(mContext, json.getString("Message"), 0).show();
					// ResultCode is compared as the string "1000". On any other code the form
					// stays open, and openStoreTask has already been cleared, so the button can
					// submit again.
					if (json.getString("ResultCode").equals("1000")) {// 开店成功
						updateMyInfoFragment();
						finish();
					}
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	public OpenShopActivity() {
	}
	// 登录后返回的数据重新写入本地
	private void resetLoginData(JSONObject value) {
		SharedPreferencesHelper   sharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);
		try {
			// Everything comes from the Data object. A missing key stops the remaining writes, but
			// values already stored stay.
			JSONObject jsonObject = value.getJSONObject("Data");
			//我的商店的数据写入本地
			sharedPreferencesHelper.putStringValue("myshop",
					jsonObject.toString());
			//更新storeid
			sharedPreferencesHelper.putStringValue("storeid", jsonObject.getString("id"));
			//更新订单数和销售额
			JSONObject j=new JSONObject();
			j.put("myOrder",jsonObject.getString("myOrder"));
			j.put("storesNumber",jsonObject.getString("storesNumber"));
			sharedPreferencesHelper.putStringValue("sales_json",
					jsonObject.toString());
			//更新token
			sharedPreferencesHelper.putStringValue("token",jsonObject.getString("token"));
			// The in-memory token is kept in step with the stored one, so later requests use the
			// new token.
			Contents.TOKEN=jsonObject.getString("token");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//更新我的模块的内容
	private void updateMyInfoFragment() throws JSONException {
		// 统计注册为店长次数
		StatService.onEvent(this, "registerBossId", "注册为店长次数");
		// 开店注册时长
		StatService.onEventEnd(this, "registerBossDuration", "注册为店长时长");
		
		// Logs the store-owner registration click under the same page title used by the other
		// clicks.
		inserCodeOnClick(getString(R.string.become_store_master), "开店");
		SharedPreferencesHelper helper = SharedPreferencesHelper
				.getInstance(mContext);
		String shopString = helper.getStringValue("myshop");
		// An empty or malformed cached shop string throws JSONException here, which reaches
		// handleMessage, so finish is then not called.
		JSONObject shopJson = new JSONObject(shopString);
		shopJson.remove("storeMasterType");
		// Only storeMasterType (set to 0) and storeName change; the other cached shop fields are
		// written back as they were.
		shopJson.put("storeMasterType", 0);
		shopJson.remove("storeName");
		shopJson.put("storeName", shopName);
		
		helper.putStringValue("myshop", "");
		helper.putStringValue("myshop", shopJson.toString());
		MainActivity.getInstance().recommendFragment.reflashMyShop();//刷新我的店铺
		String username=helper.getStringValue(" username");
		String password=helper.getStringValue(" password");
		// A login runs only when both credentials are stored; its reply arrives as message 68.
		if(!TextUtils.isEmpty(username)&&!TextUtils.isEmpty(password)){
			String[] par={username,password};
			loginTask= new LoginAsyncTask(mContext, handler);
			loginTask.execute(par);
		}
	}
	/**
	 * 验证条件符合即开始验证码倒计时
	 */
	public void setTimer() {
		//让et_code获得焦点
		et_code.requestFocus();
		// Called when the SMS request returns 1000. It locks the get-code control and shows the
		// full 120 seconds before the first tick.
		btn_open_shop.setClickable(true);
		tv_countdown_time.setVisibility(View.VISIBLE);
		tv_countdown_time.setText(String.valueOf(VERIFYCODE_VILID_TIME));
		tv_get_code.setText(getString(R.string.layout_viewregsms_second));
		tv_get_code.setClickable(false);
		ll_get_verifycode.setBackgroundResource(R.drawable.btn_default_pressed);
		ll_get_verifycode.setClickable(false);
		
		// A countdown starts only from idle; a running one is left to finish.
		if(timenum == 0){
			timenum = VERIFYCODE_VILID_TIME;
			startTimer();
		}
		
	}
	/**
	 * 开始计时器
	 */
	private void startTimer(){
		//在开始之前先结束计时器
		stopTimer();
		time = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// The decrement runs on the Timer thread, and the views are changed only in
				// timerhandler on the main thread.
				timenum--;
				timerhandler.sendEmptyMessage(0);
			}
		};
		// With a zero delay the first tick runs at once, so starting from 120 the display shows
		// 119 almost immediately.
		time.schedule(task, 0, 1000);
	}
	/**
	 * 结束计时器
	 */
	private void stopTimer(){
		// timenum is reset only when a timer exists, which marks the countdown idle again for
		// setTimer.
		if(null != time){
			time.cancel();
			time = null;
			timenum = 0;
		}
	}
	/**
	 * 语音短信计时
	 */
	private void startIvrTimer(){
		//在开始之前先结束计时器
		stopIvrTimer();
		ivrTime = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				ivrTimenum--;
				// Message 1 sends voice-countdown ticks to the second branch of timerhandler.
				timerhandler.sendEmptyMessage(1);
			}
		};
		ivrTime.schedule(task, 0, 1000);
	}
	private void stopIvrTimer(){
		if(null != ivrTime){
			ivrTime.cancel();
			ivrTime = null;
			ivrTimenum = 0;
		}
	}
	/**
	 * 关闭所有任务
	 */
	private void stopAllTask(){
		// A pending voice request also dismisses the progress dialog and stops its countdown;
		// cancel(true) lets each task be interrupted.
		if(sendSmsCodeTask!=null){
			ProgressDialogOperate.dismissProgressDialog();
			stopIvrTimer();
			sendSmsCodeTask.cancel(true);
			sendSmsCodeTask=null;
		}
		if(canUseIvrTask!=null){
			canUseIvrTask.cancel(true);
			canUseIvrTask=null;
		}
		if(canOpenStoreTask!=null){
			canOpenStoreTask.cancel(true);
			canOpenStoreTask=null;
		}
		if(verifyPhoneNumberTask!=null){
			verifyPhoneNumberTask.cancel(true);
			verifyPhoneNumberTask=null;
		}
		if(loginTask!=null){
			loginTask.cancel(true);
			loginTask=null;
		}
	}
	// 计时器 ， 更新UI界面
	Handler timerhandler = new Handler() {
		// what 0 drives the SMS countdown and what 1 drives the voice countdown.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// At zero the timer is cancelled, and the control becomes clickable again with the
				// resend label.
				if(timenum <= 0){
					stopTimer();
					tv_countdown_time.setText("");
					tv_get_code.setText(getString(R.string.RegActivity_resend));
					ll_get_verifycode.setBackgroundResource(R.drawable.btn_default);
					ll_get_verifycode.setClickable(true);
					tv_get_code.setClickable(true);
				}else {
					tv_countdown_time.setText(String.valueOf(timenum));
					tv_get_code.setText(getString(R.string.layout_viewregsms_second));
				}
				break;
			case 1:
				if(ivrTimenum <= 0){
					stopIvrTimer();
					tv_info.setVisibility(View.GONE);
					tv_onclick.setVisibility(View.VISIBLE);
					tv_no_code.setText(getResources().getText(R.string.common_unreceive_code));
					tv_onclick.setText(getResources().getText(R.string.common_onclick));
					tv_onclick.setEnabled(true);
				}else {
					// The 60-second wait from the first code tap shows, for example, "59s后", while
					// the 120-second voice countdown shows "119s".
					if(VERIFYCODE_VILID_TIME1 == 60){
						tv_no_code.setText(ivrTimenum+ "s后");
					}else {
						tv_no_code.setText(ivrTimenum+ "s");
					}
				}
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_shop);
		
		// 开店注册时长统计开始
		StatService.onEventStart(this, "registerBossDuration", "注册为店长时长");
		
		// mContext must be set before Webtrends, the preferences helper and the tasks use it.
		mContext = this;
		// 初始化Webtrends统计
		WebtrendsConfigurator.ConfigureDC(mContext);
		
		helper = SharedPreferencesHelper.getInstance(mContext);
		// initView must run before initValue, which writes into et_mobile.
		initTopBar();
		initView();
		initValue();
	}
	private void initValue() {
		// The phone field is filled from the stored username and locked, and the voice eligibility
		// check starts straight away.
		String mobile=SharedPreferencesHelper.getInstance(mContext).getStringValue(" username").trim();
		if(mobile !=null){
			et_mobile.setText(mobile);
			et_mobile.setEnabled(false);
		}
		runCanUseIvrTask();
	}
	private void initTopBar() {
		tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
		tvTopTitle.setText(getString(R.string.become_store_master));
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		ll_back.setVisibility(View.VISIBLE);
	}
	private void initView() {
		et_shop_name = (EditText) findViewById(R.id.et_shop_name);
		et_mobile = (EditText) findViewById(R.id.et_mobile);
		et_code = (EditText) findViewById(R.id.et_code);
		ll_get_verifycode=(LinearLayout) findViewById(R.id.ll_get_verifycode);
		tv_get_code = (TextView) findViewById(R.id.tv_get_code);
		tv_get_code.setOnClickListener(this);
		tv_countdown_time=(TextView) findViewById(R.id.tv_countdown_time);
		ll_voice = (LinearLayout) findViewById(R.id.ll_voice);
		tv_info= (TextView) findViewById(R.id.tv_info);
		tv_no_code= (TextView) findViewById(R.id.tv_no_code);
		tv_onclick = (TextView) findViewById(R.id.tv_onclick);
		tv_onclick.setOnClickListener(this);
		btn_open_shop = (Button) findViewById(R.id.btn_open_shop);
		btn_open_shop.setOnClickListener(this);
	}

	/**
	 * Reports the stored username as the customer id, then the page click with its description.
	 */
	private void inserCodeOnClick(String title, String decrip){
		//顾客id统计	
		InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
		//页面点击统计
		InsertCodeUtil.insertCodePageOnClick(title, decrip);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The SMS request is always attempted. If voice codes are allowed, the first tap also
		// shows the voice panel and starts a 60-second wait before the voice link can be used.
		case R.id.tv_get_code:
			inserCodeOnClick(getString(R.string.become_store_master), "获取验证码");
			getSignCode();
			if(isCanUseIvr){
				isCanUseIvr=false;
				tv_onclick.setEnabled(false);
				ll_voice.setVisibility(View.VISIBLE);
				stopIvrTimer();
				if(ivrTimenum == 0){
					VERIFYCODE_VILID_TIME1 = 60;
					ivrTimenum = 60;
					startIvrTimer();
				}
				tv_no_code.setText(String.valueOf(60)+"s后");
				tv_onclick.setEnabled(false);
			}
			break;
		// Requests a voice code, shows the sent notice and starts a 120-second countdown; when it
		// ends, timerhandler enables the link again.
		case R.id.tv_onclick:
			inserCodeOnClick(getString(R.string.become_store_master),"获取语音验证码");
			String phonenum=et_mobile.getText().toString().trim();
			// Only emptiness is checked here, not the number pattern used for SMS codes.
			if(!TextUtils.isEmpty(phonenum)){
					ProgressDialogOperate.showProgressDialog(mContext, handler);
					runSendSmsCodeTask(phonenum);
				stopIvrTimer();
				if(ivrTimenum == 0){
					VERIFYCODE_VILID_TIME1 = VERIFYCODE_VILID_TIME;
					ivrTimenum = VERIFYCODE_VILID_TIME;
					startIvrTimer();
				}
				tv_info.setVisibility(View.VISIBLE);
				tv_onclick.setVisibility(View.GONE);
				tv_info.setText(getResources().getText(R.string.common_voice_code_send));
				tv_no_code.setText(String.valueOf(VERIFYCODE_VILID_TIME)+"s");
				tv_onclick.setEnabled(false);
			}
			break;
		case R.id.btn_open_shop:
			onclickOpenShop();
			break;
		case R.id.ll_back:
			finish();
			break;
		}
	}
	/**
	 * 获取验证码的方法
	 */
	private void getSignCode() {
		String phonenum=et_mobile.getText().toString().trim();
		// An empty number and an invalid number each get their own toast, and in those cases no
		// request or dialog is started.
		if (!TextUtils.isEmpty(phonenum)) {
			if(isPhoneNumberValid(phonenum)){
				ProgressDialogOperate.showProgressDialog(mContext, handler);
				runVerifyPhoneNumberTask(phonenum);
			}else{
				Toast.makeText(mContext, getString(R.string.RegActivity_input_right_phone), 0).show();
			}
		} else {
			Toast.makeText(mContext,getString(R.string.RegActivity_input_phone), 0).show();
		}
	}
	/**
	 * 判断电话号码是否符合正则表达式
	 * 
	 * @param phoneNumber
	 * @return true符合； false不符合
	 */
	private boolean isPhoneNumberValid(String phoneNumber) {
		// 定义正则表达式
		String expression = "^[1](([3-9])[0-9])[0-9]{8}$";
		// 参数expression就是我们所写的正则表达式
		Pattern pattern = Pattern.compile(expression);
		// The number must be exactly 11 digits: 1, then 3–9, then nine more digits. For example,
		// "13812345678" matches, but "12812345678" fails at the second digit.
		CharSequence inputStr = phoneNumber;
		// 整串匹配正则表达式
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches())
			return true;
		else
			return false;
	}
	/**
	 * 开店点击监听
	 */
	private void onclickOpenShop() {
		// The fields are checked in order (name, phone, code), and only the first empty one is
		// reported.
		shopName = et_shop_name.getText().toString().trim();
		if(shopName != null && shopName.length() >= 1){
			mobile = et_mobile.getText().toString().trim();
			if(mobile != null && mobile.length() >= 1){
				code = et_code.getText().toString().trim();
				if(code != null && code.length() >= 1){
					runOpenStoreTask(shopName,mobile,code);
				}else {
					Toast.makeText(mContext, getString(R.string.open_shop_code_null), 0).show();
				}
			}else {
				Toast.makeText(mContext, getString(R.string.open_shop_mobile_hint), 0).show();
			}
		}else {
			Toast.makeText(mContext, getString(R.string.open_shop_name_null), 0).show();
		}
	}
	/**
	 * 运行开店任务
	 *  shopName：店铺名称
	 *  mobile：手机号码
	 *  code:验证码
	 */
	private void runOpenStoreTask(String shopName,String mobile,String code) {
		// The progress dialog shown here is dismissed by message 436.
		if(openStoreTask==null){
			ProgressDialogOperate.showProgressDialog(mContext, handler);
			openStoreTask= new OpenStoreTask(mContext, handler);
			String[] par={shopName,mobile,code};
			openStoreTask.execute(par);
		}
	}
	/**
	 * 运行获取验证码任务
	 * 
	 * @param mobile
	 */
	private void runVerifyPhoneNumberTask(String mobile) {
		if(verifyPhoneNumberTask==null){
			verifyPhoneNumberTask= new VerifyPhoneNumberTask(mContext, handler);
			// The SMS request uses the same leading "4" as the voice request, which adds a third
			// parameter "1".
			String[] params = { "4", mobile };
			verifyPhoneNumberTask.execute(params);
		}
		
	}

	/**
	 * 运行判断是否可以使用语音验证码接口
	 */
	private void runCanUseIvrTask(){
		if(canUseIvrTask==null){
			canUseIvrTask=new CanUseIvrTask(mContext,handler);
			// The eligibility check takes no parameters; its answer arrives as message 447.
			String[] params = {};
			canUseIvrTask.execute(params);
		}
		
	}
	/**
	 * 运行获取语音验证码任务
	 */
	private void runSendSmsCodeTask(String mobile) {
		// Ignored while a voice request is already pending; the field is cleared by message 5 or
		// by stopAllTask.
		if(sendSmsCodeTask==null){
			sendSmsCodeTask= new VerifyPhoneNumberTask(mContext, handler);
			String[] params = { "4", mobile ,"1"};
			sendSmsCodeTask.execute(params);
		}
		
	}
}
