/*
 * Drives a phone-number sign-up screen. The user enters a number and requests an SMS code, or a
 * voice code when the server allows one. They then set a password twice and submit, and a
 * successful registration logs in with the same credentials. Each task is built with `handler`,
 * whose handleMessage switches on msg.what to move the flow forward. Two java.util.Timer
 * countdowns post ticks to `viewhandler`, so view updates happen on the main thread. Each task
 * field also acts as an in-flight guard: a run* method starts a task only while its field is null,
 * and the handler or stopAllTask sets it back to null.
 */
package com.talbevik.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.task.CanUseIvrTask;
import com.talbevik.task.LoginAsyncTask;
import com.talbevik.task.RegisterStoreTask;
import com.talbevik.task.VerifyPhoneNumberTask;
import com.talbevik.util.FileUtils;
import com.talbevik.util.FontManager;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.LicenseTipDialog;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 */
public class RegActivity2 extends FragmentActivity implements View.OnClickListener {

	/**
	 * Public static, so the values outlive this activity; both are set only in the
	 * registration-result case (216) of handler.
	 */
	public static Boolean IsRegister = false;
	/**
	 * Receives the "Data" string of the registration response, whatever the ResultCode.
	 */
	public static String GetPrizeUrl = "";

	private Context mContext = null;
	// 一个视图索引序号
	private int nowView = 0;

	private LinearLayout Top;
	// 返回按钮
	private LinearLayout llBack;
	private TextView tvTopTitle;

	// 手机号码
	private LinearLayout ll_reg_phone;
	// 验证码
	private LinearLayout ll_verify_code;
	// 设置密码
	private LinearLayout ll_reg_set_pass;
	private LinearLayout ll_reg_protocol;
	// 短信
	private EditText et_reg_sms;
	// 手机号
	private EditText edit_phone;
	// 同意协议
	private CheckBox cb_reg_phone;
	// 下一步按钮
	private Button btn_reg_next;
	// 获取验证码
	private LinearLayout btn_get_verifycode;
	// 秒数
	private TextView tv_sms_time_warning;
	private TextView tv_sms_time_warning1;
	private TextView tv_sms_phone;
	// 设置注册密码
	private EditText et_set_pwd;
	// 重复设置注册密码
	private EditText et_set_repeatpassword;
	// 设置邀请码
	private EditText et_set_invitcode;
	private TextView tv_fragment_password;
	// 无法接收验证码
	private TextView tv_no_code;
	// 获取语音验证码
	private TextView tv_onclick;
	private TextView tv_goods_info_web;
	private TextView tv_reg_info_web;

	/**
	 * Set by getSignCode and register from the phone field; login sends it and stores it with
	 * password.
	 */
	private String username = null;
	private String password = null;
	/**
	 * Set only by getSignCode, so the voice-code click does nothing until an SMS code has been
	 * requested at least once.
	 */
	private String phonenum = null;
	/**
	 * Seconds left before the SMS code can be requested again; 0 means no countdown is running,
	 * which is the only state in which setTimer starts one.
	 */
	private int timenum = 0;
	/**
	 * Seconds left in the voice-code countdown, with the same 0-means-idle rule as timenum.
	 */
	private int ivrTimenum = 0;
	/**
	 * Set true by handler case 447 and consumed once by getSignCode, which resets it when it
	 * reveals the voice area.
	 */
	private boolean isCanUseIvr = false;

	// 获取短信验证码和语音验证码的
	private static final String SMSTYPE_REGISTE = "1";
	private static final String SMSTYPE_FORGETPWD = "2";
	private static final String SMSTYPE_CHANGE = "3";

	//线程部分
	private Timer time = null;
	private Timer ivrTime = null;

	// 验证码有效秒数
	private static final int VERIFYCODE_VILID_TIME = 120;
	/**
	 * Starting length of the current voice countdown, 60 or 120; viewhandler compares it with 60
	 * to pick the label suffix.
	 */
	private int VERIFYCODE_VILID_TIME1;

	// 语音验证码布局
	private LinearLayout ll_voice;
	private TextView tv_info;

	private Dialog mDialog;
	// 任务
	private VerifyPhoneNumberTask verifyPhoneNumberTask = null;
	/**
	 * A second VerifyPhoneNumberTask used for the voice request; handler case 5 tells the two
	 * replies apart by which field is non-null, checking this one first.
	 */
	private VerifyPhoneNumberTask sendSmsCodeTask = null;
	private CanUseIvrTask canUseIvrTask = null;
	private RegisterStoreTask registerStoreTask = null;
	private LoginAsyncTask loginAsyncTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initTopBar and initview must run before runCanUseIvrTask, because its result reaches
		// handler, which touches the views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg2);
		mContext = this;
		WebtrendsConfigurator.ConfigureDC(mContext);
		InsertCodeUtil.insertCodeProcess("注册", "20", null);
		StatService.onEventStart(mContext, "registerDuration", "注册时长");
		initTopBar();
		initview();
		runCanUseIvrTask();
	}

	// 按键监听--重写手机返回键的点击事件
	@Override
	public void onBackPressed() {
		// Back always returns to LoginActivity and finishes this screen; the on-screen back button
		// routes here as well.
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
		finish();
		super.onBackPressed();
	}
	
	// 初始化上部的显示部分
	private void initTopBar() {
		// 设置顶部
		Top = (LinearLayout) findViewById(R.id.view_top);
		// 设置标题
		tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
		tvTopTitle.setText(R.string.tv_reg);
		// 设置返回按钮
		llBack = (LinearLayout) findViewById(R.id.ll_back);
		// 设置返回按钮可见
		llBack.setVisibility(View.VISIBLE);
		// 返回按钮事件
		llBack.setOnClickListener(this);
	}

	/**
	 * 初始化页面
	 */
	private void initview() {
		// 验证部分
		// 手机号码
		ll_reg_phone = (LinearLayout) findViewById(R.id.ll_reg_phone);
		// 验证码
		ll_verify_code = (LinearLayout) findViewById(R.id.ll_verify_code);
		// 设置密码
		ll_reg_set_pass = (LinearLayout) findViewById(R.id.ll_reg_set_pass);
		// 短信
		et_reg_sms = (EditText) findViewById(R.id.et_reg_sms);
		// 手机号
		edit_phone = (EditText) findViewById(R.id.edit_phone);
		// 服务协议
		cb_reg_phone = (CheckBox) findViewById(R.id.cb_reg_phone);
		// 获得验证码
		btn_get_verifycode = (LinearLayout) findViewById(R.id.btn_get_verifycode);
		// 下一步按钮
		btn_reg_next = (Button) findViewById(R.id.btn_reg_next);
		// 重新获得验证码(秒)
		tv_sms_time_warning = (TextView) findViewById(R.id.tv_sms_time_warning);
		tv_sms_time_warning1 = (TextView) findViewById(R.id.tv_sms_time_warning1);
		// 显示手机号
		tv_sms_phone = (TextView) findViewById(R.id.tv_sms_phone);
		// 协议
		ll_reg_protocol = (LinearLayout) findViewById(R.id.ll_reg_protocol);
		// 协议的点击
		tv_goods_info_web = (TextView) findViewById(R.id.tv_goods_info_web);
		tv_reg_info_web = (TextView) findViewById(R.id.tv_reg_info_web);
		// 协议的监听事件
		tv_goods_info_web.setOnClickListener(this);
		tv_reg_info_web.setOnClickListener(this);
		// 监听
		tv_sms_time_warning.setOnClickListener(this);
		btn_get_verifycode.setOnClickListener(this);

		btn_reg_next.setOnClickListener(this);
		// 密码部分
		// 密码1
		et_set_pwd = (EditText) findViewById(R.id.et_set_pwd);
		// 密码2
		et_set_repeatpassword = (EditText) findViewById(R.id.et_set_repeatpassword);
		// 邀请码
		et_set_invitcode = (EditText) findViewById(R.id.et_set_invitcode);
		// 变量密码框提示信息1
		tv_fragment_password = (TextView) findViewById(R.id.tv_fragment_password);
		// 密码框1字符限制
		et_set_pwd.addTextChangedListener(mysetPwdTextWatcher);
		// 密码框2字符限制
		et_set_repeatpassword.addTextChangedListener(mysetRepeatpasswordTextWatcher);

		// 语音验证码部分
		ll_voice = (LinearLayout) findViewById(R.id.ll_voice);
		tv_info = (TextView) findViewById(R.id.tv_info);
		tv_no_code = (TextView) findViewById(R.id.tv_no_code);
		tv_onclick = (TextView) findViewById(R.id.tv_onclick);
		tv_onclick.setOnClickListener(this);

		FontManager.setFont(edit_phone, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(et_reg_sms, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_sms_time_warning, mContext, "fonts/zhunyuan.ttf");
		FontManager.setFont(tv_sms_time_warning1, mContext, "fonts/zhunyuan.ttf");
		FontManager.setFont(tv_sms_phone, mContext, "fonts/xiyuan.ttf");

		FontManager.setFont(et_set_pwd, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(et_set_repeatpassword, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(et_set_invitcode, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_fragment_password, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_goods_info_web, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_reg_info_web, mContext, "fonts/xiyuan.ttf");
	}

	// 统单事件注册 --拥有ClickID
	private void insertCodeOnClick(String moudleName, String clickId) {
		InsertCodeUtil.insertCodeCustomer(null);
		InsertCodeUtil.insertCodePageOnClick(moudleName, clickId);
	}

	// 各按钮点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_onclick:
			// Requires phonenum from an earlier getSignCode. stopIvrTimer zeroes ivrTimenum when a
			// timer exists, so a 120-second countdown normally replaces any 60-second one, and the
			// label has no suffix because VERIFYCODE_VILID_TIME1 becomes 120.
			if (!TextUtils.isEmpty(phonenum)) {
				insertCodeOnClick("注册", "获取语音验证码");
				runSendSmsCodeTask(phonenum);
				stopIvrTimer();
				if (ivrTimenum == 0) {
					VERIFYCODE_VILID_TIME1 = RegActivity2.VERIFYCODE_VILID_TIME;
					ivrTimenum = RegActivity2.VERIFYCODE_VILID_TIME;
					startIvrTimer();
				}
				tv_info.setVisibility(View.VISIBLE);
				tv_onclick.setVisibility(View.GONE);
				tv_info.setText(getResources().getText(R.string.common_voice_code_send));
				tv_no_code.setText(String.valueOf(VERIFYCODE_VILID_TIME) + "s");
				tv_onclick.setEnabled(false);
			}
			break;
		case R.id.tv_sms_time_warning:
		case R.id.tv_sms_time_warning1:
		case R.id.btn_get_verifycode:
			// All three views share one action. btn_get_verifycode's clickable flag acts as the
			// lock while the countdown runs, so taps on the two labels are ignored too; setTimer
			// clears the flag and viewhandler or handler restores it.
			if (btn_get_verifycode.isClickable()) {
				insertCodeOnClick("注册", "获取验证码");
				getSignCode();
			}
			break;
		case R.id.tv_reg_info_web:
			showLicenseDialog(getString(R.string.register_license));
			break;

		case R.id.tv_goods_info_web:
			showLicenseDialog(getString(R.string.register_goods_limit));
			break;

		case R.id.btn_reg_next:
			insertCodeOnClick("注册", "下一步");
			register();
			break;
		case R.id.ll_back:
			onBackPressed();
			break;
		}
	}

	// 显示隐私条款的Dialog
	private void showLicenseDialog(String content) {
		final LicenseTipDialog mDialog = new LicenseTipDialog(this);
		mDialog.setOneContentViewText(content);
		mDialog.setPositiveBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.cancel();
			}
		});
		mDialog.show();
	}

	private void showWebviewDialog(String url) {
		WebView wv = new WebView(mContext);
		wv.loadUrl(url);
		wv.setBackgroundResource(R.drawable.shape_btn_red);
		Dialog dialog = new AlertDialog.Builder(mContext).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		}).create();
		((AlertDialog) dialog).setView(wv, 0, 0, 0, 0);
		dialog.show();
	}

	// 获取手机验证码
	private void getSignCode() {
		// Validates the field before any request. username is copied here, and the progress dialog
		// is dismissed by the first step of handler.
		phonenum = null;
		phonenum = edit_phone.getText().toString();
		if (!TextUtils.isEmpty(phonenum)) {
			if (isPhoneNumberValid(phonenum)) {
				username = phonenum;
				ProgressDialogOperate.showProgressDialog(mContext, handler);
				runVerifyPhoneNumberTask();
				
				// When the server allowed voice codes, the first valid request also shows the
				// voice area with a 60-second wait before the voice option becomes tappable;
				// resetting isCanUseIvr means this happens only once.
				if (isCanUseIvr) {
					isCanUseIvr = false;
					tv_onclick.setEnabled(false);
					ll_voice.setVisibility(View.VISIBLE);
					stopIvrTimer();
					if (ivrTimenum == 0) {
						VERIFYCODE_VILID_TIME1 = 60;
						ivrTimenum = 60;
						startIvrTimer();
					}
					tv_no_code.setText(String.valueOf(60) + "s后");
					tv_onclick.setEnabled(false);
				}
			} else {
				Toast.makeText(mContext, getString(R.string.RegActivity_input_right_phone), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(mContext, getString(R.string.RegActivity_input_phone), Toast.LENGTH_SHORT).show();
		}
	}

	// 测试手机是否可以使用,然后发验证码
	private void runVerifyPhoneNumberTask() {
		// While a request is pending the field is non-null, so repeated taps send nothing; handler
		// case 5 or stopAllTask clears it.
		if (verifyPhoneNumberTask == null) {
			verifyPhoneNumberTask = new VerifyPhoneNumberTask(mContext, handler);
			String[] params = { SMSTYPE_REGISTE, phonenum };
			verifyPhoneNumberTask.execute(params);
		}
	}

	// 注册
	private void runRegisterStoreTask(String phone, String sms, String pwd, String repeatpwd, String invitecode) {
		// Same null guard; the field is cleared only by stopAllTask, which handler calls for
		// result 216, timeouts and JSON errors.
		if (registerStoreTask == null) {
			registerStoreTask = new RegisterStoreTask(mContext, handler);
			String[] params = { phone, sms, pwd, repeatpwd, invitecode };
			registerStoreTask.execute(params);
		}
	}

	// 测试语音能否进行
	private void runCanUseIvrTask() {
		if (canUseIvrTask == null) {
			canUseIvrTask = new CanUseIvrTask(mContext, handler);
			String[] params = {};
			canUseIvrTask.execute(params);
		}
	}

	// 发送语音验证码
	private void runSendSmsCodeTask(String phonenum) {
		if (sendSmsCodeTask == null) {
			sendSmsCodeTask = new VerifyPhoneNumberTask(mContext, handler);
			// The trailing "1" is the only difference from the SMS request built in
			// runVerifyPhoneNumberTask.
			String[] params = { RegActivity2.SMSTYPE_REGISTE, phonenum, "1" };
			sendSmsCodeTask.execute(params);
		}
	}

	/**
	 * 检测手机号码有效性
	 */
	public static boolean isPhoneNumberValid(String phoneNumber) {
		boolean isValid = false;
		// Eleven digits: a leading 1, a second digit from 3 to 9, then nine more. "13912345678"
		// matches; "12912345678" fails on the second digit; "1391234567" fails with ten digits.
		String expression = "^[1](([3-9])[0-9])[0-9]{8}$";
		CharSequence inputStr = phoneNumber;
		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	// 设置计时器--获取验证码
	public void setTimer() {
		// Called only for handler case 5 with ResultCode 1000. It locks the request button, and it
		// starts the 120-second countdown only when none is running.
		ll_reg_phone.setVisibility(View.VISIBLE);
		et_reg_sms.requestFocus();
		tv_sms_phone.setText(phonenum);
		btn_reg_next.setClickable(true);
		tv_sms_time_warning1.setVisibility(View.VISIBLE);
		tv_sms_time_warning1.setText(String.valueOf(VERIFYCODE_VILID_TIME));
		tv_sms_time_warning.setText(getString(R.string.layout_viewregsms_second));
		btn_get_verifycode.setBackgroundResource(R.drawable.btn_default_pressed);
		btn_get_verifycode.setClickable(false);
		if (timenum == 0) {
			timenum = VERIFYCODE_VILID_TIME;
			startTimer();
		}
	}

	/**
	 * 验证码倒计时
	 */
	private void startTimer() {
		// Replacing any old Timer keeps two threads from decrementing timenum at once. The first
		// run has zero delay, so 120 shows as 119 right away, and about 119 seconds later
		// viewhandler sees 0.
		stopTimer();
		time = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				timenum--;
				// timenum is changed on the timer thread, but views are touched only in
				// viewhandler on the main thread.
				viewhandler.sendEmptyMessage(0);
			}
		};
		time.schedule(task, 0, 1000);
	}

	private void stopTimer() {
		// Resets timenum only when a timer existed, so calling it while idle changes nothing.
		if (time != null) {
			time.cancel();
			time = null;
			timenum = 0;
		}
	}

	/**
	 * 语音验证码倒计时函数
	 */
	private void startIvrTimer() {
		stopIvrTimer();
		ivrTime = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				ivrTimenum--;
				// Message 1 is the voice countdown tick, kept separate from the SMS tick 0.
				viewhandler.sendEmptyMessage(1);
			}
		};
		ivrTime.schedule(task, 0, 1000);
	}

	private void stopIvrTimer() {
		if (ivrTime != null) {
			ivrTime.cancel();
			ivrTime = null;
			ivrTimenum = 0;
		}
	}

	// 注册
	private void register() {
		String sms = et_reg_sms.getText().toString();
		username = edit_phone.getText().toString();
		password = et_set_pwd.getText().toString();
		String repeatpassword = et_set_repeatpassword.getText().toString();
		String invitCode = et_set_invitcode.getText().toString();
		// Checks run in order and only the first failure is shown. The password must be 6 to 16
		// characters inclusive, so "12345" is rejected and a 16-character one passes; it must
		// equal the repeat, and the agreement box must be checked.
		if (TextUtils.isEmpty(username)) {
			Toast.makeText(mContext, getString(R.string.RegActivity_input_phone), Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(sms)) {
			Toast.makeText(mContext, getString(R.string.edit_fragment_sms_vcode_hint), Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(password)) {
			Toast.makeText(mContext, getString(R.string.RegActivity_input_password), Toast.LENGTH_SHORT).show();
		} else {
			if (password.length() < 6 || password.length() > 16) {
				Toast.makeText(mContext, getString(R.string.RegActivity_password_length_error), Toast.LENGTH_SHORT).show();
			} else if (!password.equals(repeatpassword)) {
				Toast.makeText(mContext, getString(R.string.RegActivity_password_diffrent), Toast.LENGTH_SHORT).show();
			} else if (!cb_reg_phone.isChecked()) {
				Toast.makeText(mContext, getString(R.string.RegActivity_read_ruler), Toast.LENGTH_SHORT).show();
			} else {
				InsertCodeUtil.insertCodeProcess("注册", "21", null);
				ProgressDialogOperate.showProgressDialog(mContext, handler);
				runRegisterStoreTask(username, sms, password, repeatpassword, invitCode);
			}
		}
	}

	// 登陆
	private void login() {
		// Runs only after registration returns ResultCode 1000. Unlike the run* methods it has no
		// null guard and always starts a new LoginAsyncTask.
		StatService.onEventEnd(mContext, "registerDuration", "注册时长");
		StatService.onEvent(mContext, "registerId", "注册次数");
		SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(mContext);
		// The preference keys are written exactly as shown, including the leading space.
		helper.putStringValue(" username", username);
		helper.putStringValue(" password", password);
		String[] par = { username, password };
		ProgressDialogOperate.showProgressDialog(mContext, handler);
		loginAsyncTask = new LoginAsyncTask(mContext, handler);
		loginAsyncTask.execute(par);
	}

	private void stopAllTask() {
		// Each task is cancelled and its field nulled, so the matching run* guard accepts a new
		// request later. The voice timer stops along with the voice task, but the SMS countdown
		// keeps running.
		if (sendSmsCodeTask != null) {
			stopIvrTimer();
			sendSmsCodeTask.cancel(true);
			sendSmsCodeTask = null;
		}
		if (canUseIvrTask != null) {
			canUseIvrTask.cancel(true);
			canUseIvrTask = null;
		}
		if (registerStoreTask != null) {
			registerStoreTask.cancel(true);
			registerStoreTask = null;
		}
		if (verifyPhoneNumberTask != null) {
			verifyPhoneNumberTask.cancel(true);
			verifyPhoneNumberTask = null;
		}
		if (loginAsyncTask != null) {
			loginAsyncTask.cancel(true);
			loginAsyncTask = null;
		}
	}

	/**
	 * UI
	 */
	Handler viewhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread for the timers' ticks: what 0 belongs to the SMS countdown
			// and what 1 to the voice countdown.
			switch (msg.what) {
				case 0:
					// At zero the timer is stopped, the label changes to resend, and the request
					// button is unlocked again.
					if (timenum <= 0) {
						stopTimer();
						tv_sms_time_warning1.setText("");
						tv_sms_time_warning.setText(getString(R.string.RegActivity_resend));
						btn_get_verifycode.setBackgroundResource(R.drawable.btn_default);
						btn_get_verifycode.setClickable(true);
					} else {
						tv_sms_time_warning1.setText("" + timenum);
						tv_sms_time_warning.setText(getString(R.string.layout_viewregsms_second));
					}
					break;

				case 1:
					if (ivrTimenum <= 0) {
						stopIvrTimer();
						tv_info.setVisibility(View.GONE);
						tv_onclick.setVisibility(View.VISIBLE);
						tv_no_code.setText(getResources().getText(R.string.common_unreceive_code));
						tv_onclick.setText(getResources().getText(R.string.common_onclick));
						tv_onclick.setEnabled(true);
					} else {
						// The 60-second wait started by getSignCode shows an "s后" suffix, and the
						// 120-second wait from a voice request shows only "s".
						if (VERIFYCODE_VILID_TIME1 == 60) {
							tv_no_code.setText(ivrTimenum + "s后");
						} else {
							tv_no_code.setText(ivrTimenum + "s");
						}
					}
					break;
			}
		}
	};

	// 监听注册密码变化
	TextWatcher mysetPwdTextWatcher = new TextWatcher() {
		private int cou = 0;
		int selectionEnd = 0;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Reads the field instead of s and runs it through FileUtils.stringFilter. If the
			// filter changes the text, setText fires this callback again with text that already
			// passes, so the recursion ends after one round.
			String editable = et_set_pwd.getText().toString();
			// 过滤特殊字符串
			String str = FileUtils.stringFilter(editable);
			if (!editable.equals(str)) {
				et_set_pwd.setText(str);
				et_set_pwd.setSelection(start);
			} else {
				// 控制光标的位置
				if (start < editable.length()) {
					et_set_pwd.setSelection(start + count);
				} else {
					et_set_pwd.setSelection(start);
				}
			}
			cou = et_set_pwd.length();
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	// 监听重复注册密码的变化
	TextWatcher mysetRepeatpasswordTextWatcher = new TextWatcher() {
		private int cou = 0;
		int selectionEnd = 0;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Same filtering and cursor rules as the first password field, applied to the repeat
			// field.
			String editable = et_set_repeatpassword.getText().toString();
			// 过滤特殊字符串
			String str = FileUtils.stringFilter(editable);
			if (!editable.equals(str)) {
				et_set_repeatpassword.setText(str);
				et_set_repeatpassword.setSelection(start);
			} else {
				// 控制光标的位置
				if (start < editable.length()) {
					et_set_repeatpassword.setSelection(start + count);
				} else {
					et_set_repeatpassword.setSelection(start);
				}
			}
			cou = et_set_repeatpassword.length();
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every result first dismisses the progress dialog. msg.obj, when present, is parsed
			// as JSON; a null obj leaves jsonObject null, and a case that reads it would then
			// fail. Codes not listed are ignored.
			super.handleMessage(msg);
			JSONObject jsonObject = null;
			ProgressDialogOperate.dismissProgressDialog();
			try {
				if (msg.obj != null) {
					jsonObject = new JSONObject(msg.obj.toString());
				}
				switch (msg.what) {
					case 0:
					// Both codes are treated as a network timeout: every task is cancelled and a
					// message is shown.
					case 69:
						stopAllTask();
						Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
						break;
					case 5:// 手机验证码
						Toast.makeText(mContext, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
						// Reply to either code request; the voice task is checked first, so if
						// both are pending this reply is credited to the voice request.
						if (sendSmsCodeTask != null) {
							sendSmsCodeTask = null;
							// A 1005 result on the voice request restores the "didn't receive the
							// code" state, so the user can try again.
							if (1005 == jsonObject.getInt("ResultCode")) {
								stopIvrTimer();
								tv_info.setVisibility(View.GONE);
								tv_onclick.setVisibility(View.VISIBLE);
								tv_no_code.setText(getResources().getText(R.string.common_unreceive_code));
								tv_onclick.setText(getResources().getText(R.string.common_onclick));
								tv_onclick.setEnabled(true);
							}
						} else if (verifyPhoneNumberTask != null) {
							verifyPhoneNumberTask = null;
							// 1000 starts the SMS countdown, and 1005 unlocks the request button
							// at once; other codes only show the toast.
							if (1000 == jsonObject.getInt("ResultCode")) {
								setTimer();
							} else if (1005 == jsonObject.getInt("ResultCode")) {
								stopTimer();
								tv_sms_time_warning1.setText("");
								tv_sms_time_warning.setText(getString(R.string.RegActivity_resend));
								btn_get_verifycode.setBackgroundResource(R.drawable.btn_default);
								btn_get_verifycode.setClickable(true);
							}
						}
						break;
					case 68:
						stopAllTask();
						// Login result: the JSON and the just-registered credentials go to
						// LoginLogoutAction.
						LoginLogoutAction.onLoginSuccess(mContext, jsonObject, username, password, true);
						break;
					case 155:
						stopAllTask();
						break;
					case 216:
						stopAllTask();
						IsRegister = true;
						// getString throws JSONException when "Data" is missing, which sends
						// control to the catch block before the toast.
						GetPrizeUrl = jsonObject.getString("Data");
						Toast.makeText(mContext, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
						if (1000 == jsonObject.getInt("ResultCode")) {
							InsertCodeUtil.insertCodeProcess("注册", "99", null);
							login();
						}
						// Recorded for every registration result, including a success after login
						// has already started.
						InsertCodeUtil.insertCodeProcess("注册", "-99", jsonObject.getString("ResultCode"));
						break;
					case 447:
						canUseIvrTask = null;
						Toast.makeText(mContext, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
						// The voice option turns on only when "Data" is "1", compared without
						// regard to case; it takes effect at the next getSignCode.
						if (jsonObject.getString("Data").equalsIgnoreCase("1")) {
							isCanUseIvr = true;
						}
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
				stopAllTask();
			}
		}
	};

	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		StatService.onResume(this);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Timers go first so their threads stop posting ticks; queued messages on both handlers
		// are then dropped, so nothing updates views after destruction.
		stopTimer();
		stopIvrTimer();
		stopAllTask();
		viewhandler.removeCallbacksAndMessages(null);
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
