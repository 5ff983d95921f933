/*
 * Runs one screen that switches between phone entry, SMS code entry, password and store-creation
 * panels, and serves registration, forgotten-password reset or password change depending on the
 * launch Intent. Taps are checked locally first, then start a background task; each task field
 * also acts as an in-flight guard, and handler clears most of them when their result arrives.
 * handler then picks the next panel through setNowView based on msg.what and ResultCode. Two Timer
 * countdowns, one for SMS resend and one for the voice-code link, post each second to viewhandler
 * so view updates run on the UI thread. onDestroy cancels pending tasks and timers.
 */
package com.talbevik.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.download.DownloadExcutor;
import com.talbevik.task.CanUseIvrTask;
import com.talbevik.task.ChangePwdTask;
import com.talbevik.task.CreateStoreTask;
import com.talbevik.task.ForgetPwdTask;
import com.talbevik.task.GetStoreTask;
import com.talbevik.task.LoginAsyncTask;
import com.talbevik.task.ResetPwdTask;
import com.talbevik.task.VerifyPasswordTask;
import com.talbevik.task.VerifyPhoneNumberTask;
import com.talbevik.task.VerifySignCodeTask;
import com.talbevik.util.Contents;
import com.talbevik.util.FileUtils;
import com.talbevik.util.FontManager;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.Log;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.PictureUtil;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册/忘记密码/修改密码等页面的合集
 */
public class RegActivity extends FragmentActivity implements View.OnClickListener {
	private static final String TAG = "RegActivity";
	
	/**TAG页输入手机号注册*/
	private static final int TAG_REG_PHONE = 0;
	/**TAG页用于完善商户资料注册*/
	private static final int TAG_REG_ADDSHOP = 1;
	/**TAG页用于注册成功，引导绑定银行卡*/
	private static final int TAG_REG_ADDSHOP_SECCESS = 2;
	/**TAG页用于完善个人资料*/
	private static final int TAG_REG_PERINFO = 3;
	/**TAG页用于设置公司信息*/
	private static final int TAG_REG_SET_COMPANY = 4;
	/**TAGS页用于进行setpassword*/
	private static final int TAG_REG_SET_PASS = 5;
	/**TAGS页用于进行短信验证*/
	private static final int TAG_REG_SMS = 6;
	
	private static final int TAG_REG_LOGIN = 7;
	
	/** 有效的普通用户 */
	private static final int TAG_USER_STATE_VALID = 1;
	/** 无效的普通用户 */
	private static final int TAG_USER_STATE_INVALID = 2;
	/** 不可重复注册的用户 */
	private static final int TAG_USER_STATE_ZTE_NOT_AGAIN = 3;
	
	/**
	 * First parameter of the verify-phone task in the registration flow.
	 */
	private static final String SMSTYPE_REGISTE = "1";
	/**
	 * First parameter of both the forgot-password request and the voice-code request.
	 */
	private static final String SMSTYPE_FORGETPWD = "2";
	private static final String SMSTYPE_CHANGE = "3";
	

	/**
	 * Drives the SMS resend countdown; it is non-null only while that countdown is running.
	 */
	private Timer time;
	/**
	 * Drives the voice-code countdown; its ticks run on the Timer thread and post message 1 to
	 * viewhandler.
	 */
	private Timer ivrTime;
	/**
	 * Start value in seconds of the SMS countdown and of a voice countdown started from the voice
	 * link. Both timers tick every 1000 ms, so one unit is one second.
	 */
	private static final int VERIFYCODE_VILID_TIME = 120;
	/**
	 * Start value of the current voice countdown, 120 from the voice link or 60 from ForgetPwd.
	 * viewhandler reads it to choose the "s后" suffix (60) or the plain "s" suffix.
	 */
	private int VERIFYCODE_VILID_TIME1;

	private int nowView = 0;
	/**
	 * Seconds left on the SMS countdown. setNowView(TAG_REG_SMS) starts a new countdown only when
	 * this is 0, and stopTimer resets it to 0.
	 */
	private int timenum = 0;
	/**
	 * Seconds left on the voice countdown. The Timer thread decrements it and viewhandler reads
	 * it.
	 */
	private int ivrTimenum = 0;
	private int companynum = 0;
	private String[] s = null;
	private LinearLayout ll_reg_phone;
	private LinearLayout ll_reg_addshop;
	private LinearLayout ll_reg_set_pass;
	private LinearLayout ll_add_store_create_ic;
	private LinearLayout ll_verify_code;
	private LinearLayout ll_reg_protocol;

	private EditText edit_phone;
	private EditText et_reg_sms;
	private EditText et_set_pwd;
	private EditText et_set_repeatpassword;

	private EditText et_store_name;

	private EditText et_wechat_id;
	private EditText et_person_name_old;

	private TextView tv_goods_info_web;
	private TextView tv_reg_info_web;
	private TextView tv_sms_time_warning;
	private TextView tv_sms_time_warning1;
	private TextView tv_sms_phone;
	private TextView tv_fragment_password;

	private TextView tv_des1 = null;
	private TextView tv_des2 = null;
	private TextView tv_set_img = null;

	private CheckBox cb_reg_phone;

	private CheckBox cb_show_phone;

	private LinearLayout btn_get_verifycode;

	private Button btn_reg_shop_next;
	private Button btn_reg_shop_skip;
	private Button btn_reg_next;
	private Button btn_reg_pw_next;
	private ImageButton btn_add_store_create_ic;

	private boolean ismap = false;

	private String password;
	private SharedPreferencesHelper helper;
	private String username;
	private Dialog mDialog;
	private JSONArray mJsonArray;

	/**
	 * True in forgot-password mode. It is set from the "login" extra, restored from saved state,
	 * and cleared by setPhone or by a successful reset.
	 */
	boolean isforgetPwd = false;
	boolean isPhoneRegist;
	/**
	 * True when launched with isChangePwd. It takes priority over isforgetPwd when the password
	 * button is tapped.
	 */
	boolean isChgPwd = false;
	/**
	 * Set from the Status field of a message 3 result. Only TAG_USER_STATE_VALID leads on to the
	 * store lookup.
	 */
	int userState = TAG_USER_STATE_VALID;
	/**
	 * Phone number of the current flow. ForgetPwd and setPhone fill it, and the voice link, the
	 * SMS panel and the password tasks read it.
	 */
	private String phonenum = null;

	private int nowState = 0;
	private TextView tvTopTitle = null;
	private LinearLayout llBack = null;

	/**
	 * SMS code captured by setSignCode. It is sent again later by resetPwd and
	 * runVerifyPasswordTask, so the code check has to happen first.
	 */
	String vcode;
	/**
	 * Every task field below is non-null only while its request is outstanding. The matching run
	 * method does nothing while the field is set, so repeated taps cannot start a second request
	 * of the same kind.
	 */
	private ResetPwdTask resetPwdTask = null;
	private ChangePwdTask changePwdTask = null;
	private ForgetPwdTask forgetPwdTask = null;
	private VerifyPhoneNumberTask verifyPhoneNumberTask = null;
	private VerifyPhoneNumberTask sendSmsCodeTask = null;
	private CanUseIvrTask canUseIvrTask = null;
	private VerifySignCodeTask verifySignCodeTask = null;
	private VerifyPasswordTask verifyPasswordTask = null;
	private CreateStoreTask createStoreTask = null;

	private LinearLayout Top = null;
	private Context mContext = null;
	// 网络访问异步任务
	private LoginAsyncTask loginAsyncTask = null;

	private TextView tv_no_code;
	private LinearLayout ll_voice;
	private TextView tv_info;
	private TextView tv_onclick;
	private TextView tv_phone_num = null;
	/**
	 * Set by the message 447 result when the server's Data is "1". ForgetPwd consumes it once to
	 * reveal the voice-code panel.
	 */
	private boolean isCanUseIvr = false;

	/**
	 * Builds the views before initValue, because initValue calls setNowView and needs the panel
	 * fields to be assigned already.
	 */
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		// 初始化基本控件（1.顶部导航栏）
		setContentView(R.layout.activity_reg);
		mContext = this;
		WebtrendsConfigurator.ConfigureDC(mContext);
		// Shared preferences helper used later by the password and change-password branches of
		// onClick.
		helper = SharedPreferencesHelper.getInstance(mContext);
		initTopBar();
		initview();// 统一初始化控件
		// 根据启动参数设置初始页面
		initValue();

	}

	private void initTopBar() {
		// 初始化顶部导航栏
		Top = (LinearLayout) findViewById(R.id.view_top);
		tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
		tvTopTitle.setText(R.string.tv_reg);
		llBack = (LinearLayout) findViewById(R.id.ll_back);
		llBack.setVisibility(View.VISIBLE);
		llBack.setOnClickListener(this);
	}

	/**
	 * Looks up the panels and inputs, registers this activity as click listener for the action
	 * buttons, and attaches filtering watchers to the three password fields.
	 */
	private void initview() {
		// 变量的统一初始化
		ll_reg_phone = (LinearLayout) findViewById(R.id.ll_reg_phone);
		ll_verify_code = (LinearLayout) findViewById(R.id.ll_verify_code);
		ll_reg_addshop = (LinearLayout) findViewById(R.id.ll_reg_addshop);
		
		ll_reg_set_pass = (LinearLayout) findViewById(R.id.ll_reg_set_pass);
		ll_add_store_create_ic = (LinearLayout) findViewById(R.id.ll_add_store_create_ic);

		tv_goods_info_web = (TextView) findViewById(R.id.tv_goods_info_web);
		tv_reg_info_web = (TextView) findViewById(R.id.tv_reg_info_web);

		et_reg_sms = (EditText) findViewById(R.id.et_reg_sms);

		edit_phone = (EditText) findViewById(R.id.edit_phone);

		cb_reg_phone = (CheckBox) findViewById(R.id.cb_reg_phone);

		cb_show_phone = (CheckBox) findViewById(R.id.cb_show_phone);

		btn_get_verifycode = (LinearLayout) findViewById(R.id.btn_get_verifycode);

		btn_reg_next = (Button) findViewById(R.id.btn_reg_next);
		tv_sms_time_warning = (TextView) findViewById(R.id.tv_sms_time_warning);
		tv_sms_time_warning1 = (TextView) findViewById(R.id.tv_sms_time_warning1);
		tv_sms_phone = (TextView) findViewById(R.id.tv_sms_phone);
		ll_reg_protocol = (LinearLayout) findViewById(R.id.ll_reg_protocol);

		tv_goods_info_web.setOnClickListener(this);
		tv_reg_info_web.setOnClickListener(this);
		tv_sms_time_warning.setOnClickListener(this);
		btn_get_verifycode.setOnClickListener(this);
		btn_reg_next.setOnClickListener(this);

		et_set_pwd = (EditText) findViewById(R.id.et_set_pwd);
		et_set_repeatpassword = (EditText) findViewById(R.id.et_set_repeatpassword);
		btn_reg_pw_next = (Button) findViewById(R.id.btn_reg_pw_next);
		btn_reg_pw_next.setOnClickListener(this);

		et_store_name = (EditText) findViewById(R.id.et_store_name);
		et_wechat_id = (EditText) findViewById(R.id.et_wechat_id);
		btn_add_store_create_ic = (ImageButton) findViewById(R.id.btn_add_store_create_ic);
		btn_add_store_create_ic.setOnClickListener(this);
		btn_reg_shop_next = (Button) findViewById(R.id.btn_reg_shop_next);
		btn_reg_shop_next.setOnClickListener(this);
		btn_reg_shop_skip = (Button) findViewById(R.id.btn_reg_shop_skip);
		btn_reg_shop_skip.setOnClickListener(this);

		et_person_name_old = (EditText) findViewById(R.id.et_person_name_old);
		tv_fragment_password = (TextView) findViewById(R.id.tv_fragment_password);

		tv_des1 = (TextView) findViewById(R.id.tv_des1);
		tv_des2 = (TextView) findViewById(R.id.tv_des2);
		tv_set_img = (TextView) findViewById(R.id.tv_set_img);

		tv_phone_num = (TextView) findViewById(R.id.tv_phone_num);

		// These watchers are field initializers, so they already exist here; they rewrite
		// disallowed characters as the user types.
		et_person_name_old.addTextChangedListener(mynameOldTextWatcher);
		et_set_pwd.addTextChangedListener(mysetPwdTextWatcher);
		et_set_repeatpassword.addTextChangedListener(mysetRepeatpasswordTextWatcher);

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
		FontManager.setFont(btn_reg_pw_next, mContext, "fonts/zhunyuan.ttf");

		FontManager.setFont(et_store_name, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(et_wechat_id, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(btn_add_store_create_ic, mContext, "fonts/zhunyuan.ttf");
		FontManager.setFont(btn_reg_shop_skip, mContext, "fonts/zhunyuan.ttf");

		FontManager.setFont(et_person_name_old, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_fragment_password, mContext, "fonts/xiyuan.ttf");

		FontManager.setFont(tv_goods_info_web, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_reg_info_web, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_des1, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_des2, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_set_img, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_set_img, mContext, "fonts/xiyuan.ttf");
	}

	/**
	 * 根据启动Intent中的参数初始化页面状态（注册、忘记密码、修改密码）
	 */
	private void initValue() {
		// Launch extras choose the mode: TAG picks the first panel (default TAG_REG_PHONE),
		// isChangePwd selects change-password mode, and a "login" value of 4 selects
		// forgot-password mode.
		Intent intent = getIntent();
		// 未传入TAG时默认为0，即输入手机号注册页面
		int nowView = intent.getIntExtra("TAG", 0);

		isChgPwd = intent.getBooleanExtra("isChangePwd", false);
		// setNowView runs before the "login" extra is read. The forgot-password title set below
		// therefore replaces whatever title setNowView chose.
		setNowView(nowView);
		// 判断一下此时是不是点击了登录页面中的忘记密码按钮
		if (intent.getIntExtra("login", 0) == 4) {
			isforgetPwd = true;
		}
		// 初始化上传数据dialog中的options功能
		s = new String[] { getString(R.string.Activity_album), getString(R.string.Activity_taking_photo) };

		// Change-password mode takes priority, so the protocol row and the forgot-password title
		// only apply to a plain forgot-password launch.
		if (isforgetPwd && !isChgPwd) {
			// 如果是忘记密码
			ll_reg_protocol.setVisibility(View.GONE);
			tvTopTitle.setText(R.string.tv_forget_pw);
		}

		edit_phone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		if (isChgPwd) {
			llBack.setVisibility(View.VISIBLE);
		}
		// Asks the server whether voice codes are available; the answer arrives as message 447.
		runCanUseIvrTask();

	}

	/**
	 * 用户退出：清除本地数据并返回登录页
	 */
	private void exit() {
		// Logs out: reads the stored username and hot_time_share, wipes the preferences, then
		// writes those two back along with the netRemind and oneint flags.
		SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(mContext);
		String username = helper.getStringValue(" username");
		String hotTimeShare = helper.getStringValue("hot_time_share");
		// The values read above are restored after clearing, so they survive the logout while
		// every other stored key is dropped.
		helper.clearPreference();
		helper.putStringValue(" username", username);
		helper.putBooleanValue("netRemind", true);
		helper.putBooleanValue("oneint", true);
		if (hotTimeShare != null) {
			helper.putStringValue("hot_time_share", hotTimeShare);
		}
		// Clears the in-memory token and stops any running downloads before opening the login
		// screen.
		Contents.TOKEN = "";
		if (DownloadExcutor.getInstance().hasThread()) {
			DownloadExcutor.getInstance().shutdown();
		}
		Intent intent = new Intent(mContext, LoginActivity.class);
		mContext.startActivity(intent);
	}

	private void toastResultMessage(JSONObject jo) {
		try {
			// Shows the server's Message field. A missing Message only prints the JSONException,
			// so callers keep going.
			Toast.makeText(this, jo.getString("Message"), Toast.LENGTH_SHORT).show();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	private void createStoreInfo() {
		// Logs in with the registration credentials, falling back to stored values when username
		// or password is null or empty. The result comes back as message 68 on success or 69 on
		// failure.
		ProgressDialogOperate.showProgressDialog(this, handler);
		// 用户名或密码为空时从本地存储中读取
		SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(mContext);
		if ((username == null) || "".equals(username)) {
			username = helper.getStringValue(" username");
		}
		if ((password == null) || "".equals(password)) {
			password = helper.getStringValue(" password");
		}
		String[] par = { username, password };
		// 然后去登陆
		loginAsyncTask = new LoginAsyncTask(this, handler);
		loginAsyncTask.execute(par);
	}

	/**
	 * 注册成功，跳转到绑定银行卡页面
	 */
	private void finishReg() {
		// Saves the credentials, then opens AddBankNumActivity with addbank=true and closes this
		// screen.
		SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper.getInstance(this);
		sharedPreferencesHelper.putStringValue(" username", username);
		sharedPreferencesHelper.putStringValue(" password", password);
		Toast.makeText(this, getString(R.string.tv_title_store_open), Toast.LENGTH_SHORT).show();
		// setNowView has no case for TAG_REG_ADDSHOP_SECCESS, so this only hides the store and
		// password panels and records the value.
		setNowView(TAG_REG_ADDSHOP_SECCESS);
		Intent in = new Intent(this, AddBankNumActivity.class);
		in.putExtra("addbank", true);
		startActivity(in);
		finish();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only the forgot-password flag is carried across recreation; every other field starts
		// again from its initializer.
		if (savedInstanceState != null) {
			isforgetPwd = savedInstanceState.getBoolean("isForgetPwd");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("isForgetPwd", isforgetPwd);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {

		// Dispatches every registered tap. Several buttons reach the same action, and the password
		// button's action depends on the current mode.
		Log.i(TAG, "btn_get_verifycode=" + btn_get_verifycode.isClickable() + ",v.getId()=" + v.getId());
		switch (v.getId()) {
		
		/*注册页面*/
		case R.id.tv_onclick:
			// phonenum is only filled after ForgetPwd or setPhone has run, so the voice link does
			// nothing before a phone number has been submitted.
			if (!TextUtils.isEmpty(phonenum)) {
				ProgressDialogOperate.showProgressDialog(mContext, handler);
				InsertCodeUtil.insertCodePageOnClick("忘记密码", "获取语音验证码");
				// 点击语音，开始请求网络获取语音验证码
				runSendSmsCodeTask(phonenum);
				// 语音倒计时渲染（原来存在就合理处理、销毁、最终-稳定时间的刷新）
				stopIvrTimer();
				// stopIvrTimer sets ivrTimenum to 0 when a timer was running, so this always
				// restarts the countdown from 120 rather than resuming an older one.
				if (ivrTimenum == 0) {
					VERIFYCODE_VILID_TIME1 = VERIFYCODE_VILID_TIME;
					ivrTimenum = VERIFYCODE_VILID_TIME1;
					startIvrTimer();
				}
				// 控件渲染，最终的位置
				tv_info.setVisibility(View.VISIBLE);
				tv_onclick.setVisibility(View.GONE);
				tv_info.setText(getResources().getText(R.string.common_voice_code_send));
				// Shows the full 120s at once. The timer's first tick runs immediately and changes
				// it to 119s.
				tv_no_code.setText(String.valueOf(VERIFYCODE_VILID_TIME) + "s");
				tv_onclick.setEnabled(false);
			}
			break;

		case R.id.btn_get_verifycode:
		case R.id.tv_sms_time_warning:
		case R.id.tv_sms_time_warning1:
			Log.i(TAG, "btn_get_verifycode" + btn_get_verifycode.isClickable());
			// The button is unclickable while the SMS countdown runs, so taps on it or on its
			// countdown labels are ignored until viewhandler or a 1005 result re-enables it.
			if (btn_get_verifycode.isClickable()) {
			if (isforgetPwd) {
				// 忘记密码-重新请求验证码
				InsertCodeUtil.insertCodePageOnClick("忘记密码", "获取验证码");
				ForgetPwd();
			} else {
				setPhone();
			}
			}
			break;
		case R.id.tv_reg_info_web:
			String ruaUrl = "http://portal.example/rua.html";
			// Opens the page in a dialog-hosted WebView instead of leaving the app.
			showWebviewDialog(ruaUrl);
			break;
		case R.id.tv_goods_info_web:
			String lcmUrl = "http://portal.example/lcm.html";
			showWebviewDialog(lcmUrl);
			break;
		case R.id.btn_reg_next:
			// Checks the SMS code; on success, message 7 moves to the password panel.
			setSignCode();
			break;

		case R.id.ll_back:
			onBackPressed();

			break;
		case R.id.btn_add_store_create_ic:
			cbImage();
			break;
		case R.id.btn_reg_shop_next:
			createStore();
			break;
		case R.id.btn_reg_shop_skip:
			createStoreInfo();
			break;
			
		case R.id.btn_reg_pw_next:
			// Change-password mode takes priority, then forgot-password reset, and registration is
			// the fallback.
			if (isChgPwd) {
				// 修改密码
				InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
				InsertCodeUtil.insertCodePageOnClick("修改密码", "修改密码完成");
				changePwd();
			} else if (isforgetPwd) {
				// 重置密码
				InsertCodeUtil.insertCodeCustomer(null);
				InsertCodeUtil.insertCodePageOnClick("忘记密码", "重置密码完成");
				resetPwd();
			} else {
				setPass();
			}
			break;
		default:
			break;

		}
	}
	
	/**
	 * 用WebView弹窗显示指定网页
	 * @param url
	 */
	private void showWebviewDialog(String url) {
		// The WebView becomes the dialog's whole content with zero padding; the confirm button
		// only dismisses the dialog.
		WebView wv = new WebView(this);
		wv.loadUrl(url);
		wv.setBackgroundResource(R.drawable.shape_btn_red);
		Dialog dialog = new AlertDialog.Builder(this).setPositiveButton(R.string.common_confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				}).create();
		 ((AlertDialog) dialog).setView(wv, 0, 0, 0, 0);
		 dialog.show();
	}
	
	/**
	 * 网络访问-重置密码
	 */
	private void resetPwd() {
		// Reset path: checks the two new-password fields and sends them together with the SMS code
		// stored in vcode.
		String newPwd = et_set_pwd.getText().toString();
		String newPwdRetype = et_set_repeatpassword.getText().toString();
		// Accepts 6 to 16 characters: length 6 passes (6 > 5) and length 17 fails (17 < 17 is
		// false). Both mismatch toasts can appear together.
		if (newPwd.length() > 5 && newPwd.length() < 17 && newPwdRetype.equals(newPwd)) {
			ProgressDialogOperate.showProgressDialog(this, handler);
			// The first argument lands in runResetPwdTask's pwd slot, so the request parameters
			// are {vcode, new password, phonenum}.
			runResetPwdTask(vcode, newPwd);
		} else {		
			if (newPwd.length() < 6 || newPwd.length() > 16)
				Toast.makeText(this, getString(R.string.RegActivity_password_pattern), Toast.LENGTH_SHORT).show();
			if (!newPwdRetype.equals(newPwd))
				Toast.makeText(this, getString(R.string.RegActivity_password_diffrent), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void runResetPwdTask(String pwd, String repeatPwd) {
		// Starts a request only if no reset is pending; message 42 clears the field.
		if (resetPwdTask == null) {
			resetPwdTask = new ResetPwdTask(this, handler);
			String[] params = { pwd, repeatPwd, phonenum };
			resetPwdTask.execute(params);
		}
	}

	private void runCanUseIvrTask() {
		// Sent with an empty parameter array; the reply arrives as message 447.
		if (canUseIvrTask == null) {
			canUseIvrTask = new CanUseIvrTask(mContext, handler);
			String[] params = {};
			canUseIvrTask.execute(params);
		}
	}

	private void runSendSmsCodeTask(String phonenum) {
		// Requests a voice code using the forgot-password type, the phone number and "1". The
		// reply is message 5, which is routed by this field still being set.
		if (sendSmsCodeTask == null) {
			sendSmsCodeTask = new VerifyPhoneNumberTask(mContext, handler);
			String[] params = { SMSTYPE_FORGETPWD, phonenum, "1" };
			sendSmsCodeTask.execute(params);
		}
	}
	
	/**
	 * 修改密码（该密码修改是在输入原始密码的前提下）
	 */
	private void changePwd() {
		// Change-password path: checks the old password, then that the two new entries match, then
		// the new length. Each failure shows its own toast.
		String oldPwd = et_person_name_old.getText().toString();
		String newPwd1 = et_set_pwd.getText().toString();
		String newPwd2 = et_set_repeatpassword.getText().toString();
		// 前端判断原始/新密码输入是否规范
		if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd1) || TextUtils.isEmpty(newPwd2)) {
			Toast.makeText(this, getString(R.string.RegActivity_input_password), Toast.LENGTH_SHORT).show();
		} else {
			// The old password must also be 6 to 16 characters before any new-password check runs.
			if (oldPwd.length() > 5 && oldPwd.length() < 17) {
				if (newPwd1.equals(newPwd2)) {
					if (newPwd1.length() > 5 && newPwd1.length() < 17) {
						ProgressDialogOperate.showProgressDialog(this, handler);
						runChangePwdTask(oldPwd, newPwd1);
					} else {
						Toast.makeText(this, getString(R.string.RegActivity_new_password_error), Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(this, getString(R.string.RegActivity_two_new_password_dif), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(this, getString(R.string.RegActivity_old_password_length_error), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
	
	private void runChangePwdTask(String oldPwd, String newPwd1) {
		if (changePwdTask == null) {
			// Keeps the new password so message 43 can store it once the server accepts the
			// change.
			password = newPwd1;
			changePwdTask = new ChangePwdTask(this, handler);
			String[] params = { oldPwd, newPwd1 };
			changePwdTask.execute(params);
		}
	}
	
	/** 忘记密码点击发送按钮逻辑处理 */
	private void ForgetPwd() {

		// Forgot-password send: checks only that the number has 11 characters, with no pattern
		// test, then requests an SMS code. The result arrives as message 41.
		phonenum = edit_phone.getText().toString();
		if (TextUtils.isEmpty(phonenum) || (phonenum.length() != 11)) {
			// 前端基本合理性校验
			Toast.makeText(this, getString(R.string.RegActivity_input_right_phone), Toast.LENGTH_SHORT).show();
		} else {
			ProgressDialogOperate.showProgressDialog(this, handler);
			runForgetPwdTask();
			// 判断是否可以拨打语音电话
			if (isCanUseIvr) {
				// Clears the flag so the voice panel and its 60-second countdown are revealed once
				// per voice-capability answer.
				isCanUseIvr = false;
				tv_onclick.setEnabled(false);
				ll_voice.setVisibility(View.VISIBLE);
				// 语音倒计时渲染（原来存在就合理处理、销毁、最终-稳定时间的刷新）
				stopIvrTimer();
				if (ivrTimenum == 0) {
					// This 60-second start makes viewhandler add the "s后" suffix; the voice link's
					// own countdown uses 120 and a plain "s".
					VERIFYCODE_VILID_TIME1 = 60;
					ivrTimenum = VERIFYCODE_VILID_TIME1;
					startIvrTimer();
				}
				tv_no_code.setText(String.valueOf(60) + "s后");
				tv_onclick.setEnabled(false);
			}
		}
	}

	private void runForgetPwdTask() {
		// Requests the forgot-password SMS; on ResultCode 1000, message 41 opens the SMS panel and
		// starts its countdown.
		if (forgetPwdTask == null) {
			forgetPwdTask = new ForgetPwdTask(this, handler);
			String[] params = { SMSTYPE_FORGETPWD, phonenum };
			forgetPwdTask.execute(params);
		}
	}

	private void setPhone() {
		// 设置用户手机号
		isforgetPwd = false;
		// Switches to registration mode and requires cb_reg_phone to be checked before the number
		// is even read.
		if (cb_reg_phone.isChecked()) {
			phonenum = null;
			phonenum = edit_phone.getText().toString();
			if (!TextUtils.isEmpty(phonenum)) {
				// The number must match isPhoneNumberValid. Otherwise the toast for an invalid
				// number is shown, while an empty field gets a separate prompt below.
				if (isPhoneNumberValid(phonenum)) {
					// 手机号校验（基本的前端正则校验规则）
					username = phonenum;
					ProgressDialogOperate.showProgressDialog(this, handler);
					runVerifyPhoneNumberTask();
				} else {
					Toast.makeText(this, getString(R.string.RegActivity_input_right_phone), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, getString(R.string.RegActivity_input_phone), Toast.LENGTH_SHORT).show();

			}
		} else {
			Toast.makeText(this, getString(R.string.RegActivity_read_ruler), Toast.LENGTH_SHORT).show();
		}
	}

	private void runVerifyPhoneNumberTask() {
		// 注册-获取验证码
		if (verifyPhoneNumberTask == null) {
			// Registration code request. Its result shares message 5 with the voice request and is
			// handled only when sendSmsCodeTask is null.
			verifyPhoneNumberTask = new VerifyPhoneNumberTask(this, handler);
			String[] params = { SMSTYPE_REGISTE, phonenum };
			verifyPhoneNumberTask.execute(params);
		}
	}

	private void setLogin() {
	}

	private void setSignCode() {
		// 校验短信验证码
		String sms = et_reg_sms.getText().toString();
		// Stored before validation, so vcode always holds the last entered value, even one
		// rejected below.
		vcode = sms;
		String phone = edit_phone.getText().toString();
		Log.i(TAG, "onClick-sms length=" + sms.length());
		if (!TextUtils.isEmpty(sms)) {
			// Only a 5-character code is sent; any other non-empty length toasts the code error.
			if (sms.length() == 5) {
				// A check already in flight makes later taps silent; message 7 clears the field.
				if (verifySignCodeTask == null) {
					verifySignCodeTask = new VerifySignCodeTask(this, handler);
					String[] params = { sms, phone };
					ProgressDialogOperate.showProgressDialog(this, handler);
					verifySignCodeTask.execute(params);
				}
			} else {
				Toast.makeText(this, getString(R.string.RegActivity_validate_code_error), Toast.LENGTH_SHORT).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.edit_fragment_sms_vcode_hint), Toast.LENGTH_SHORT).show();
		}
	}

	private void setPerinfo() {
	}

	private void createStore() {
		// 商户新建
		String store_name = et_store_name.getText().toString();
		String wechat_id = et_wechat_id.getText().toString();
		// Accepts 1 to 10 characters. A name of 11 or more shows both the length toast and the
		// general prompt, while an empty name shows only the prompt.
		if (!TextUtils.isEmpty(store_name) && store_name.length() < 11) {
			runCreateStoreTask(store_name, wechat_id, null);
		} else {
			if (store_name.length() > 10) {
				Toast.makeText(this, getString(R.string.RegActivity_shopname_length), Toast.LENGTH_SHORT).show();
			}
			Toast.makeText(this, getString(R.string.RegActivity_input_shop_info), Toast.LENGTH_SHORT).show();
		}

	}

	private void initStoreStep() {
		// 以默认图标创建商户
		String store_name = et_store_name.getText().toString();
		String wechat_id = "";
		byte[] filebyte;
		try {
			// Encodes the drawable resource btn_add_icon as PNG bytes and submits it as the store
			// image. Any failure is only printed, and no task starts.
			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.btn_add_icon);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the 90 quality argument has no effect on the bytes.
			bm.compress(Bitmap.CompressFormat.PNG, 90, baos);
			filebyte = baos.toByteArray();
			ProgressDialogOperate.showProgressDialog(this, handler);
			Log.i("wh", "注册");
			runCreateStoreTask(store_name, wechat_id, filebyte);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private String getRandomStoreName() {
		// 产生一个10位的随机大写字母串作为商户名
		String str = "";
		// Builds 10 characters one by one by string concatenation.
		for (int i = 1; i <= 10; i++) {
			// Math.random() lies in [0, 1), so the value covers 65 to 89 after truncation, which
			// is 'A' through 'Y'; for example 0.5 gives 77, 'M'.
			int ma = (int) (Math.random() * 25 + 65);
			char ca = (char) ma;
			str = str + ca;
		}
		return str;
	}

	private void runCreateStoreTask(String store_name, String wechat_id, byte[] filebyte) {
		// The optional image bytes go to the task constructor, and the name and the wechat id are
		// passed as execute parameters. The reply is message 19.
		if (createStoreTask == null) {
			createStoreTask = new CreateStoreTask(this, handler, filebyte);
			String[] params = { store_name, wechat_id };
			createStoreTask.execute(params);
		}
	}

	private void setPass() {
		// 设置用户密码
		String pwd = et_set_pwd.getText().toString();
		// Registration password step. It requires both fields, 6 to 16 characters each, and equal
		// values.
		String repeatpassword = et_set_repeatpassword.getText().toString();
		if (!TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(repeatpassword)) {
			if (!isforgetPwd) {
				if (pwd.length() > 5 && pwd.length() < 17 && repeatpassword.length() > 5
						&& repeatpassword.length() < 17) {
					if (pwd.equals(repeatpassword)) {
						// Kept so message 1 can store it and createStoreInfo can log in with it
						// later.
						password = pwd;

						ProgressDialogOperate.showProgressDialog(this, handler);
						runVerifyPasswordTask(pwd, repeatpassword);
					} else {
						Toast.makeText(this, getString(R.string.RegActivity_two_password_dif), Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(this, getString(R.string.RegActivity_password_length_error), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				// 重置密码
				if (pwd.length() == 5 && repeatpassword.length() > 5 && repeatpassword.length() < 17) {
					// In forgot mode this branch expects the first field to be exactly 5
					// characters and the second 6 to 16, and passes both straight to
					// runResetPwdTask.
					runResetPwdTask(pwd, repeatpassword);
				} else {
					if (pwd.length() != 5) {
						Toast.makeText(this, getString(R.string.RegActivity_validate_code_info), Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(this, getString(R.string.RegActivity_new_password_info), Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		} else {
			if (!isforgetPwd) {
				Toast.makeText(this, getString(R.string.RegActivity_input_password), Toast.LENGTH_SHORT).show();
			} else {
				if (TextUtils.isEmpty(pwd)) {
					Toast.makeText(this, getString(R.string.edit_sms_vcode_hint), Toast.LENGTH_SHORT).show();
				}
				if (TextUtils.isEmpty(repeatpassword)) {
					Toast.makeText(this, getString(R.string.RegActivity_input_reset_password), Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	private void runVerifyPasswordTask(String pwd, String repeatpassword) {
		// Sends the phone, the SMS code from setSignCode and both password entries. Message 1
		// carries the answer.
		if (verifyPasswordTask == null) {
			verifyPasswordTask = new VerifyPasswordTask(this, handler);
			String[] params = { phonenum, vcode, pwd, repeatpassword };
			verifyPasswordTask.execute(params);
		}
	}

	private void notZTEEmpAlertDialog() {
	}

	private void seendSmsDialog(String phone) {
	}

	private void seendNumDialog(String info) {
	}

	private void setCompany() {
	}

	/**
	 * Only shows the reg_no_photo toast; no picker is opened from here.
	 */
	private void cbImage() {
		// 暂不支持上传图片，仅作提示
		Toast.makeText(mContext, getString(R.string.reg_no_photo), Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 0 is RESULT_CANCELED, so cancelled pickers, camera and crop screens fall through to the
		// superclass untouched.
		if (resultCode != 0) {
			getContentResolver();
			Log.i("", "YBB-requestCode=" + requestCode + ",resultCode=" + resultCode + ",data" + data);
			switch (requestCode) {
			case 0:// 当选择从本地获取图片时
				// Request 0 returns a gallery Uri in data, which goes straight into the crop step.
				startPhotoZoom(data.getData());
				break;

			case 1:// 当选择拍照时
				String state = Environment.getExternalStorageState();
				Log.i("", "YBB-state=" + state);
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					// Request 1 expects the camera to have written faceImage.jpg under
					// Contents.imagepath, and crops that file only when external storage is
					// mounted.
					File tempFile = new File(Contents.imagepath + "faceImage.jpg");
					startPhotoZoom(Uri.fromFile(tempFile));
				} else {
					Toast.makeText(this, getString(R.string.RegActivity_no_take_photo), Toast.LENGTH_SHORT).show();
				}
				break;

			case 2:// 裁剪返回的结果
				// Request 2 is the crop started by startPhotoZoom; the cropped bitmap is carried
				// in data's extras.
				if (data != null)

					getImageToView(data);
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public static boolean isPhoneNumberValid(String phoneNumber) {
		boolean isValid = false;

		// Eleven digits: a leading 1, a second digit 3 to 9, then nine more digits. For example
		// 13812345678 passes and 12812345678 fails at the second digit.
		String expression = "^[1](([3-9])[0-9])[0-9]{8}$";

		CharSequence inputStr = phoneNumber;

		Pattern pattern = Pattern.compile(expression);

		Matcher matcher = pattern.matcher(inputStr);
		// matches() must consume the whole input, so the anchors only restate what it already
		// requires.
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	public void startPhotoZoom(Uri uri) {
		Log.i("==========android.os.Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
		Intent intent = new Intent("com.android.camera.action.CROP");

		// From API 19 the Uri is turned into a file path through PictureUtil.getPath and handed to
		// the crop activity as a file Uri.
		if (Build.VERSION.SDK_INT >= 19) {
			String path = PictureUtil.getPath(this, uri);
			intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
		}else {
			intent.setDataAndType(uri, "image/*");
		}

		
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		// Asks the crop activity for a 100x100 square returned inline as the "data" extra, which
		// getImageToView reads.
		intent.putExtra("return-data", true);
		// Request code 2 routes the result to the crop branch of onActivityResult.
		startActivityForResult(intent, 2);
	}

	private void getImageToView(Intent data) {
		// Shows the cropped bitmap on the store icon button, then writes it as JPEG quality 90 to
		// faceImage.jpg.
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			Drawable drawable = new BitmapDrawable(getResources(), photo);
			btn_add_store_create_ic.setImageDrawable(drawable);
			try {

				// Set before the write, so it is true even if the write below fails.
				ismap = true;

				// Same path that the camera branch reads, so a later crop overwrites the camera
				// capture. finally closes the stream even if compress throws.
				FileOutputStream out = new FileOutputStream(Contents.imagepath + "faceImage.jpg");
				try {
					photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
				} finally {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void startTimer() {
		// Cancels any previous SMS timer first. Callers set timenum beforehand and rely on no
		// timer running, because stopTimer would otherwise reset that fresh count to 0.
		stopTimer();
		time = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				viewhandler.sendEmptyMessage(0);
			}
		};
		// No initial delay, so the first tick happens right away. Counting from 120, the display
		// shows 119 immediately and reaches 0 on the tick 119 seconds later.
		time.schedule(task, 0, 1000);
	}

	private void stopTimer() {
		/** 计时器停止，防止多次开启 */
		Log.i(TAG, "stopTimer");
		// Guarded by null so that calling it with no timer running leaves timenum unchanged.
		if (time != null) {
			time.cancel();
			time = null;
			timenum = 0;
		}

	}

	private void startIvrTimer() {
		// As with startTimer, callers set ivrTimenum after their own stopIvrTimer, so this inner
		// call finds no timer and keeps the count.
		stopIvrTimer();
		ivrTime = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				// Decremented on the Timer thread, while viewhandler reads it on the UI thread.
				ivrTimenum--;
				viewhandler.sendEmptyMessage(1);
			}
		};
		ivrTime.schedule(task, 0, 1000);
	}

	private void stopIvrTimer() {
		// Resets the count only when a timer existed, matching stopTimer.
		if (ivrTime != null) {
			ivrTime.cancel();
			ivrTime = null;
			ivrTimenum = 0;
		}
	}

	/** 
	 * 网络请求成功-返回结果与UI处理结合 -
	 */
	Handler handler = new Handler() {
		// Created during construction on the main thread, so task results are handled on the UI
		// thread. Each case matches a task's message code and usually clears that task's field
		// first.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every task message ends the blocking progress dialog, whatever its outcome.
			ProgressDialogOperate.dismissProgressDialog();
			try {
				JSONObject jsonObject = null;
				// jsonObject stays null when no body arrived or the body equals "anyType{}";
				// otherwise msg.obj's text is parsed as a JSON object.
				if (msg.obj != null && !msg.obj.equals("anyType{}")) {
					jsonObject = new JSONObject(msg.obj.toString());
				}
				Log.i(TAG, "msg.what=" + msg.what);
				switch (msg.what) {
				case 0:
					// Message 0 cancels every pending task and shows the change-password failure
					// toast or the general timeout toast, depending on the mode.
					stopAllTask();
					if (isChgPwd) {
						Toast.makeText(RegActivity.this, getString(R.string.RegActivity_modify_password_fail),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(RegActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
					}
					break;

				case 68:
					loginAsyncTask = null;
					// Login done after store creation; LoginLogoutAction takes over with the
					// credentials kept on this screen.
					LoginLogoutAction.onLoginSuccess(RegActivity.this, jsonObject, username, password, false);
					break;
				case 69:
					loginAsyncTask = null;
					Toast.makeText(RegActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT)
							.show();
					break;
				case 42:
					resetPwdTask = null;
					toastResultMessage(jsonObject);
					// A reset counts as successful only with ResultCode 1000. The login screen
					// then opens with isforgetPwd=true and this screen closes.
					if (jsonObject.getInt("ResultCode") == 1000) {
						isforgetPwd = false;
						Intent intent = new Intent(RegActivity.this, LoginActivity.class);
						intent.putExtra("isforgetPwd", true);
						startActivity(intent);
						finish();
					}
					break;
				case 43:
					changePwdTask = null;
					toastResultMessage(jsonObject);
					if (jsonObject.getInt("ResultCode") == 1000) {
						SharedPreferencesHelper shelper = SharedPreferencesHelper.getInstance(RegActivity.this);
						// Stores the password kept by runChangePwdTask before exit() clears
						// preferences; exit() keeps only the listed keys, so this stored value
						// does not survive it.
						shelper.putStringValue(" password", password);
						isChgPwd = false;
						exit();
						finish();
					}
					break;
					
				case 41:
					forgetPwdTask = null;
					toastResultMessage(jsonObject);
					if (jsonObject.getInt("ResultCode") == 1000) {
						// Moving to the SMS panel also starts the 120-second resend countdown
						// inside setNowView.
						setNowView(TAG_REG_SMS);
					}	
					break;
				/** 语音验证码发送结果，或注册时获取短信验证码的结果 */
				case 5:
					// Two request kinds report as message 5. The field still set decides which
					// branch runs, and the voice request is checked first and returns through its
					// own break.
					if (sendSmsCodeTask != null) {
						sendSmsCodeTask = null;
						Toast.makeText(mContext, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
						// On 1005 the voice countdown stops and the "didn't receive a code" link
						// becomes tappable again.
						if (jsonObject.getInt("ResultCode") == 1005) {
							// 倒计时停止
							stopIvrTimer();
							tv_info.setVisibility(View.GONE);
							tv_onclick.setVisibility(View.VISIBLE);
							// 恢复
							tv_no_code.setText(getResources().getText(R.string.common_unreceive_code));
							tv_onclick.setText(getResources().getText(R.string.common_onclick));
							tv_onclick.setEnabled(true);
						}
						break;
					}
					if (verifyPhoneNumberTask != null) {
						verifyPhoneNumberTask = null;
						// 1000 opens the SMS panel. 1005 ends the countdown and re-enables the
						// send button at once. Any other code shows the server's message.
						if (jsonObject.getInt("ResultCode") == 1000) {
							setNowView(TAG_REG_SMS);
						} else if (jsonObject.getInt("ResultCode") == 1005) {
							stopTimer();
							tv_sms_time_warning1.setText("");
							tv_sms_time_warning.setText(getString(R.string.RegActivity_resend));
							btn_get_verifycode.setBackgroundResource(R.drawable.btn_default);
							btn_get_verifycode.setClickable(true);
						} else {
							String message = jsonObject.getString("Message");
							Toast.makeText(RegActivity.this, message, Toast.LENGTH_SHORT).show();
						}
					} 
					break;

				case 7:

					verifySignCodeTask = null;
					if (jsonObject.getInt("ResultCode") == 1000) {
						// Stops the resend countdown before leaving the SMS panel, so no further
						// ticks update hidden views.
						stopTimer();
						setNowView(TAG_REG_SET_PASS);
					} else	{
						toastResultMessage(jsonObject);
					}
					break;

				case 1:
					verifyPasswordTask = null;
					toastResultMessage(jsonObject);
					if (jsonObject.getInt("ResultCode") == 1000) {
						// Credentials are saved as soon as the password is accepted, before the
						// store step.
						SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(mContext);
						helper.putStringValue(" username", username);
						helper.putStringValue(" password", password);
						setNowView(TAG_REG_ADDSHOP);
					} 
					break;

				case 19:
					createStoreTask = null;
					 if (jsonObject.getInt("ResultCode") == 1000) {
						 // The store exists, so the next step is logging in with the saved
						 // credentials.
						 createStoreInfo();  
						 break;
	                 } else	{
	                	 toastResultMessage(jsonObject);
	                 	     break;
	                 	}
				case 447:
					canUseIvrTask = null;
					Toast.makeText(mContext, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
					// Data is compared as a string ignoring case, so only a value of "1" enables
					// the voice option.
					if (jsonObject.getString("Data").equalsIgnoreCase("1")) {
						isCanUseIvr = true;
					}
					break;

				case 155:
					stopAllTask();
					break;
				case 11:
					if (jsonObject.getBoolean("result")) {
						// 切换引导页面
						setNowView(TAG_REG_ADDSHOP);
						et_store_name.requestFocus();
					} else {
						Toast.makeText(RegActivity.this, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
					}
					break;

				case 3:
					if (jsonObject.getBoolean("result")) {
						try {
							// A missing Status is treated as a valid user.
							userState = jsonObject.getInt("Status");
						} catch (JSONException e) {
							userState = TAG_USER_STATE_VALID;
						}
						if (userState == TAG_USER_STATE_VALID) {
							// Fetches the store of a valid user; the reply comes back as message
							// 15.
							GetStoreTask getStoreTask = new GetStoreTask(handler, RegActivity.this);
							getStoreTask.execute(new String[] { "" });
						}
						if (userState == TAG_USER_STATE_ZTE_NOT_AGAIN) {
							notZTEEmpAlertDialog();
						}
					} else {
						Toast.makeText(RegActivity.this, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
						userState = TAG_USER_STATE_INVALID;
					}
					break;

				case 15:

					try {

						JSONArray ja = jsonObject.getJSONArray("store");
						// Only the first store in the array is kept, as JSON under myshop and its
						// id under storeid.
						JSONObject jo = ja.getJSONObject(0);
						SharedPreferencesHelper sharedPreferencesHelper = SharedPreferencesHelper
								.getInstance(RegActivity.this);
						sharedPreferencesHelper.putStringValue("myshop", jo.toString());
						sharedPreferencesHelper.putStringValue("storeid", jo.getString("id"));
					} catch (Exception e) {
						// A missing or malformed store list cancels pending tasks, but finishReg
						// still runs below, so registration ends either way.
						stopAllTask();
					}
					finishReg();
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				// Any JSONException from the cases above, including a missing ResultCode or
				// Message, shows the timeout toast and cancels all pending tasks.
				e.printStackTrace();
				Toast.makeText(mContext, getString(R.string.common_network_timeout), 0).show();
				stopAllTask();
			}

		}
	};

	/** 倒计时刷新：0为短信验证码，1为语音验证码 */
	Handler viewhandler = new Handler() {
		// Receives Timer ticks: message 0 is the SMS countdown and message 1 is the voice
		// countdown. Both run on the UI thread so they can touch views.
		public void handleMessage(Message msg) {
			Log.i(TAG, "msg.what=" + msg.what);
			switch (msg.what) {
			case 0:
				// Ticks already queued when stopTimer ran are dropped here, so the count cannot go
				// below 0 after a stop.
				if (time == null) {
					break;
				}
				// The count is decremented here on the UI thread, unlike the voice count. From 1
				// it goes to 0, the timer stops and the button shows the resend text and becomes
				// clickable.
				timenum--;
				if (timenum <= 0) {
					stopTimer();
					tv_sms_time_warning1.setText("");
					tv_sms_time_warning.setText(getString(R.string.RegActivity_resend));
					btn_get_verifycode.setBackgroundResource(R.drawable.btn_default);
					btn_get_verifycode.setClickable(true);

				} else {
					tv_sms_time_warning1.setText(timenum + "");
					tv_sms_time_warning.setText(getString(R.string.layout_viewregsms_second));

				}
				break;
			case 1:
				// 语音倒计时刷新显示
				if (ivrTimenum <= 0) {
					// At 0 or below the voice timer stops and the tappable link returns with its
					// original text.
					stopIvrTimer();
					tv_info.setVisibility(View.GONE);
					tv_onclick.setVisibility(View.VISIBLE);
					// 恢复
					tv_no_code.setText(getResources().getText(R.string.common_unreceive_code));
					tv_onclick.setText(getResources().getText(R.string.common_onclick));
					tv_onclick.setEnabled(true);

				} else {
					// A countdown started at 60 shows e.g. "59s后"; one started at 120 shows
					// "119s".
					if (VERIFYCODE_VILID_TIME1 == 60) {
						tv_no_code.setText(ivrTimenum + "s后");
					} else
						tv_no_code.setText(ivrTimenum + "s");
				}
				break;
			default:
				break;
			}
		}
	};

	public void setNowView(int nowView) {
		// Records the panel id, then hides the store and password panels before showing the
		// requested one. Values without a case, such as TAG_REG_ADDSHOP_SECCESS, leave only those
		// two hidden.
		this.nowView = nowView;
		ll_reg_addshop.setVisibility(View.GONE);
		ll_reg_set_pass.setVisibility(View.GONE);
		switch (nowView) {
		case TAG_REG_PHONE:

			ll_reg_phone.setVisibility(View.VISIBLE);
			tvTopTitle.setText(R.string.tv_reg);
			break;
		case TAG_REG_ADDSHOP:
			ll_reg_phone.setVisibility(View.GONE);
			ll_reg_set_pass.setVisibility(View.GONE);
			ll_reg_addshop.setVisibility(View.VISIBLE);
			tvTopTitle.setText(R.string.tv_title_store_create);
			nowState = 1;

			break;

		case TAG_REG_SMS:

			ll_reg_phone.setVisibility(View.VISIBLE);
			et_reg_sms.requestFocus();
			// Echoes the number the code was sent to on the SMS panel.
			String phonenumber = phonenum;

			tv_sms_phone.setText(phonenumber);
			btn_reg_next.setClickable(true);

			tv_sms_time_warning1.setVisibility(View.VISIBLE);
			tv_sms_time_warning1.setText(String.valueOf(VERIFYCODE_VILID_TIME));
			tv_sms_time_warning.setText(getString(R.string.layout_viewregsms_second));

			// Locks the send button; viewhandler or a 1005 result unlocks it again.
			btn_get_verifycode.setBackgroundResource(R.drawable.btn_default_pressed);
			btn_get_verifycode.setClickable(false);
			Log.i(TAG, "timenum=" + timenum);
			// A countdown already in progress keeps running with its remaining seconds, so
			// re-entering this panel does not reset it to 120.
			if (timenum == 0) {
				timenum = VERIFYCODE_VILID_TIME;
				startTimer();
			}
			break;

		case TAG_REG_SET_PASS:
			ll_reg_phone.setVisibility(View.GONE);
			ll_reg_set_pass.setVisibility(View.VISIBLE);
			// Same panel, three labelings. Only change-password mode shows the old-password field,
			// and the password rule note stays visible only during registration.
			if (isChgPwd) {
				tvTopTitle.setText(R.string.set_menu_pwdmodify);
				et_person_name_old.setVisibility(View.VISIBLE);
				et_set_pwd.setHint(R.string.hint_change_pwd_new);
				et_set_repeatpassword.setHint(R.string.hint_change_pwd_new_retype);
				btn_reg_pw_next.setText(R.string.common_finish);
				tv_fragment_password.setVisibility(View.GONE);
			} else if (isforgetPwd) {
				tvTopTitle.setText(R.string.tv_resetPwd);
				et_set_pwd.setHint(R.string.hint_change_pwd_new);
				et_set_repeatpassword.setHint(R.string.hint_change_pwd_new_retype);
				tv_fragment_password.setVisibility(View.GONE);// 仅注册时展示密码规则项
			} else {
				tvTopTitle.setText(R.string.n_top_setpass);
			}

			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Outside change-password mode, going back always lands on a fresh login screen. In every
		// case this activity finishes.
		if (!isChgPwd) {
			// 如果不是修改密码
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Drops view backgrounds and the store icon, clears the top bar, then cancels tasks and both
	 * timers so no result or tick reaches this activity after it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		// 统一销毁控件
		destroyView(edit_phone);
		destroyView(btn_get_verifycode);
		destroyView(cb_reg_phone);
		destroyView(btn_reg_next);

		destroyView(ll_add_store_create_ic);
		destroyView(et_store_name);
		destroyView(et_wechat_id);

		destroyView(cb_show_phone);
		destroyView(et_person_name_old);
		destroyView(et_set_pwd);
		destroyView(et_set_repeatpassword);
		destroyView(btn_reg_pw_next);
		destroyImage(btn_add_store_create_ic);
		destroyView(Top.findViewById(R.id.img_top_back_back));
		destroyView(Top.findViewById(R.id.img_top_back_logo));
		destroyView(Top.findViewById(R.id.img_top_menu_logo));
		destroyView(Top.findViewById(R.id.et_search_text));
		destroyView(Top.findViewById(R.id.img_top_share));
		destroyView(Top.findViewById(R.id.img_top_add));
		destroyView(Top.findViewById(R.id.img_top_preview));
		destroyView(Top.findViewById(R.id.img_top_find));
		Top.removeAllViews();
		Top.removeAllViewsInLayout();
		getResources().flushLayoutCache();

		stopAllTask();
		stopTimer();
		stopIvrTimer();
		super.onDestroy();
	}

	private void destroyView(View v) {
		// Acts only on views that have a background: it detaches the drawable's callback and
		// removes the background. Any exception is printed and ignored.
		if (v != null) {
			try {
				Drawable d = v.getBackground();
				if (d != null) {
					d.setCallback(null);
					v.destroyDrawingCache();

					v.setBackgroundDrawable(null);
					v.setBackgroundResource(0);
					System.gc();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void destroyImage(ImageButton v) {
		// Clears the button's image through both the resource and the drawable setters.
		if (v != null) {
			try {
				v.setImageResource(0);
				v.setImageDrawable(null);
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void stopAllTask() {

		// Cancels each pending task and clears its field, so later run calls can start fresh.
		// Cancelling the voice request also stops its countdown.
		if (sendSmsCodeTask != null) {
			stopIvrTimer();
			sendSmsCodeTask.cancel(true);
			sendSmsCodeTask = null;
		}
		if (canUseIvrTask != null) {
			canUseIvrTask.cancel(true);
			canUseIvrTask = null;
		}
		if (resetPwdTask != null) {
			resetPwdTask.cancel(true);
			resetPwdTask = null;
		}
		if (changePwdTask != null) {
			changePwdTask.cancel(true);
			changePwdTask = null;
		}
		if (forgetPwdTask != null) {
			forgetPwdTask.cancel(true);
			forgetPwdTask = null;
		}
		if (verifyPhoneNumberTask != null) {
			verifyPhoneNumberTask.cancel(true);
			verifyPhoneNumberTask = null;
		}
		if (verifySignCodeTask != null) {
			verifySignCodeTask.cancel(true);
			verifySignCodeTask = null;
		}
		if (verifyPasswordTask != null) {
			verifyPasswordTask.cancel(true);
			verifyPasswordTask = null;
		}
		if (createStoreTask != null) {
			createStoreTask.cancel(true);
			createStoreTask = null;
		}
		if (loginAsyncTask != null) {
			loginAsyncTask.cancel(true);
			loginAsyncTask = null;
		}

	}

	@Override
	protected void onPause() {
		// 百度统计
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// 百度统计
		StatService.onResume(this);
		super.onResume();
	}
	/**
	 * Replaces disallowed characters in the old-password field using FileUtils.stringFilter and
	 * keeps the caret where the edit happened.
	 */
	TextWatcher mynameOldTextWatcher = new TextWatcher() {
		private int cou = 0;
		int selectionEnd = 0;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String text = et_person_name_old.getText().toString();

			String filtered = FileUtils.stringFilter(text);

			// setText calls onTextChanged again with the filtered text. That second pass finds
			// nothing left to filter and goes to the caret branch.
			if (!text.equals(filtered)) {
				et_person_name_old.setText(filtered);
				et_person_name_old.setSelection(start);
			} else {

				// For an edit before the end of the text, the caret stays at start after a
				// deletion or moves past the inserted text. For example, typing one character at
				// index 3 gives start 3 and count 1, so the caret moves to 4.
				if (start < text.length()) {
					if (before > 0) {
						et_person_name_old.setSelection(start);
					} else {
						et_person_name_old.setSelection(start + count);
					}
				} else {
					et_person_name_old.setSelection(start);
				}
			}
			this.cou = et_person_name_old.length();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	};

	/**
	 * Same filtering and caret handling as mynameOldTextWatcher, applied to the new-password
	 * field.
	 */
	TextWatcher mysetPwdTextWatcher = new TextWatcher() {
		private int cou = 0;
		int selectionEnd = 0;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String text = et_set_pwd.getText().toString();

			String filtered = FileUtils.stringFilter(text);

			if (!text.equals(filtered)) {
				et_set_pwd.setText(filtered);
				et_set_pwd.setSelection(start);
			} else {

				if (start < text.length()) {
					if (before > 0) {
						et_set_pwd.setSelection(start);
					} else {
						et_set_pwd.setSelection(start + count);
					}
				} else {
					et_set_pwd.setSelection(start);
				}
			}
			this.cou = et_set_pwd.length();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	};

	/**
	 * Same filtering and caret handling, applied to the repeat-password field.
	 */
	TextWatcher mysetRepeatpasswordTextWatcher = new TextWatcher() {
		private int cou = 0;
		int selectionEnd = 0;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String text = et_set_repeatpassword.getText().toString();

			String filtered = FileUtils.stringFilter(text);

			if (!text.equals(filtered)) {
				et_set_repeatpassword.setText(filtered);
				et_set_repeatpassword.setSelection(start);
			} else {

				if (start < text.length()) {
					if (before > 0) {
						et_set_repeatpassword.setSelection(start);
					} else {
						et_set_repeatpassword.setSelection(start + count);
					}
				} else {
					et_set_repeatpassword.setSelection(start);
				}
			}
			this.cou = et_set_repeatpassword.length();

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	};
}
