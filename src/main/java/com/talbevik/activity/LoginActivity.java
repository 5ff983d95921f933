/*
 * Lets the user sign in with a username and password, prefilled from shared preferences unless the
 * launching intent sets isforgetPwd. The methods login, register, forgetpwd and preview each
 * receive a View and start one action. login checks the fields, shows a progress dialog and runs a
 * LoginAsyncTask that answers through the shared handler. The handler dismisses the dialog and
 * parses msg.obj as JSON. For what 68 it passes the response and the entered credentials to
 * LoginLogoutAction, and for 69 it shows a failure toast. On 0, on 155 and on any exception it
 * cancels the task.
 */
package com.talbevik.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.task.LoginAsyncTask;
import com.talbevik.util.FileUtils;
import com.talbevik.util.FontManager;
import com.talbevik.util.FontUtil;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.VpAux;
import com.talbevik.util.ZteUtil;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import org.json.JSONObject;

public class LoginActivity extends FragmentActivity {
	// 用户名
	private EditText et_username = null;
	// 登录密码
	private EditText et_password = null;
	// 忘记密码
	private Button btn_forgetpw = null;
	// 立即注册
	private Button btn_register = null;
	// 登录
	private Button bt_login = null;

	/**
	 * Set in login and cleared in stopAllTask, which the handler calls on timeout, on what 155 and
	 * on errors.
	 */
	private LoginAsyncTask loginAsyncTask = null;

	Bitmap bitMap01;
	Bitmap bitMap02;
	Bitmap bitMap03;
	Bitmap bitMap04;

	SharedPreferencesHelper sharedPreferencesHelper = null;

	// 用户名，密码
	String username = "";
	/**
	 * Hold the values last read from the fields or from preferences. The handler passes these, not
	 * the current field text, to LoginLogoutAction.
	 */
	String password = "";

	// TopBar
	private LinearLayout ll_back;
	private TextView tv_top_title;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_login);
		WebtrendsConfigurator.ConfigureDC(this);

		// Records process stage "20"; login later records "21", and the handler records "99" or
		// "-99".
		InsertCodeUtil.insertCodeProcess("登录", "20", null);
		// 登录时长
		StatService.onEventStart(LoginActivity.this, "loginDuration", "登录时长");
		sharedPreferencesHelper = SharedPreferencesHelper
				.getInstance(LoginActivity.this);
		initialization();
		// Pan mode keeps the focused field visible above the keyboard without resizing the layout.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	/**
	 * 初始化
	 * 
	 */
	private void initialization() {
		initView();

		// Defaults to false, so stored credentials are filled in unless the caller explicitly
		// passes isforgetPwd as true.
		boolean isforgetPwd = getIntent().getBooleanExtra("isforgetPwd", false);

		// 是否显示登录帐号
		if (!isforgetPwd) {
			initLogin();
		}
	}

	/**
	 * 用户点击事件处理
	 * 
	 */
	private void insertCodeOnClick(String title, String decrip) {
		// On this screen the customer is always reported as null before the click is logged.
		InsertCodeUtil.insertCodeCustomer(null);

		InsertCodeUtil.insertCodePageOnClick(title, decrip);
	}

	/**
	 * 返回键
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	/**
	 * 登录
	 */
	public void login(View view) {
		try {
			username = et_username.getText().toString();
			password = et_password.getText().toString();
			// Both fields must hold a non-blank value. For example, a password of three spaces is
			// rejected with a toast, yet the untrimmed values are what get sent.
			if (username != null && !username.trim().equals("") && password != null
					&& !password.trim().equals("")) {
				// Ends the loginDuration event started in onCreate, so it measures the time from
				// opening the screen to a submitted login.
				StatService.onEventEnd(LoginActivity.this, "loginDuration", "登录时长");
				StatService.onEvent(LoginActivity.this, "loginId", "登录次数");

				insertCodeOnClick("登录", "btn-登录");

				InsertCodeUtil.insertCodeProcess("登录", "21", null);
				ProgressDialogOperate
						.showProgressDialog(LoginActivity.this, handler);
				// The task receives the credentials as a two-element array in username, password
				// order.
				String[] par = { username, password };
				loginAsyncTask = new LoginAsyncTask(LoginActivity.this, handler);
				loginAsyncTask.execute(par);
			} else {
				ZteUtil.showToast(LoginActivity.this,
						getString(R.string.LoginActivity_login_input), 0);
			}
		} catch (Exception e) {

		}

	}

	/**
	 * 注册
	 */
	public void register(View view) {
		// register and forgetpwd both finish this screen after starting the next one. They pass a
		// login extra of 1 and 4 respectively, to different activities.
		insertCodeOnClick("登录", "立即注册");
		Intent intent = new Intent(LoginActivity.this, RegActivity2.class);
		intent.putExtra("login", 1);
		LoginActivity.this.startActivity(intent);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
		LoginActivity.this.finish();
	}

	/**
	 * 忘记密码
	 */
	public void forgetpwd(View view) {
		insertCodeOnClick("登录", "忘记密码");
		Intent intent = new Intent(LoginActivity.this, RegActivity.class);
		intent.putExtra("login", 4);
		LoginActivity.this.startActivity(intent);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
		LoginActivity.this.finish();
	}

	/**
	 * 预览
	 */
	public void preview(View view) {
		// Unlike register and forgetpwd, preview leaves this activity on the back stack.
		Intent intent = new Intent(LoginActivity.this, RoamActivity2.class);
		startActivity(intent);
	}

	/**
	 * 控件初始化
	 */
	private void initView() {

		et_username = (EditText) findViewById(R.id.edit_login_username);
		et_password = (EditText) findViewById(R.id.edit_login_pwd);
		btn_forgetpw = (Button) findViewById(R.id.btn_forget_pw);
		bt_login = (Button) findViewById(R.id.btn_login);
		btn_register = (Button) findViewById(R.id.btn_register);

		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		ll_back.setVisibility(View.VISIBLE);

		tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText("示例商城账户登录");
		FontUtil.setFont(tv_top_title, this, "fonts/zhunyuan.ttf");

		FontManager.setFont(et_username, this, "fonts/xiyuan.ttf");
		FontManager.setFont(et_password, this, "fonts/xiyuan.ttf");
		FontManager.setFont(btn_forgetpw, this, "fonts/xiyuan.ttf");
		FontManager.setFont(btn_register, this, "fonts/xiyuan.ttf");

		FontManager.setFont(findViewById(R.id.btn_Preview), this,
				"fonts/zhunyuan.ttf");
		FontManager.setFont(findViewById(R.id.btn_login), this,
				"fonts/zhunyuan.ttf");

		// Filters the password through FileUtils.stringFilter after every change. setText inside
		// onTextChanged calls the watcher again, and that nested pass only adjusts the cursor once
		// the filter returns the text unchanged.
		et_password.addTextChangedListener(new TextWatcher() {

			private int cou = 0;
			int selectionEnd = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 过滤输入的密码字符并保持光标位置
				String str1 = et_password.getText().toString();
				String str = FileUtils.stringFilter(str1);
				if (!str1.equals(str)) {
					et_password.setText(str);
					// After filtered characters are dropped, the cursor goes back to the edit's
					// start offset.
					et_password.setSelection(start);
				} else {
					// For an edit before the end, the cursor moves past the changed count: for
					// example, start 2 and count 1 give 3. When start is not before the end, as
					// after deleting the last character, the cursor stays at start.
					if (start < str1.length()) {
						et_password.setSelection(start + count);
					} else
						et_password.setSelection(start);
				}
				cou = et_password.length();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});
	}

	/**
	 * 登录初始化
	 */
	private void initLogin() {
		// 读取用户名、密码
		username = sharedPreferencesHelper.getStringValue(" username");
		password = sharedPreferencesHelper.getStringValue(" password");
		// Only non-null stored values are placed in the fields. These values also stay in the
		// username and password strings until login reads the fields again.
		if (username != null) {
			et_username.setText(username);
			et_username.setSelection(username.length());
		}
		if (password != null) {
			et_password.setText(password);
			et_password.setSelection(password.length());
		}
	}

	public void stopAllTask() {

		if (loginAsyncTask != null) {
			loginAsyncTask.cancel(true);
			loginAsyncTask = null;
		}
	}

	/**
	 * Calls super and dismisses the progress dialog before anything else, so every message,
	 * including a failing one, closes the dialog.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				ProgressDialogOperate.dismissProgressDialog();
				JSONObject jsonObject = null;

				if (msg.obj != null)
					jsonObject = new JSONObject(msg.obj.toString());

				switch (msg.what) {
				case 68:
					// 登录成功
					InsertCodeUtil.insertCodeProcess("登录", "99", null);
					// Passes the credentials captured when login ran.
					LoginLogoutAction.onLoginSuccessFromLoginActivity(LoginActivity.this,
							jsonObject, username, password);
					break;
				case 69:
					// Reports the failure stage with the server ResultCode, then picks the toast
					// by comparing Message with the exact missing-account text.
					InsertCodeUtil.insertCodeProcess("登录", "-99",
							jsonObject.getString("ResultCode"));
					if (jsonObject.getString("Message").equals("账户不存在")) {
						Toast.makeText(
								LoginActivity.this,
								getString(R.string.LoginActivity_login_fail_noUser),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(LoginActivity.this,
								getString(R.string.LoginActivity_login_fail),
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 0:
					Toast.makeText(LoginActivity.this,
							getString(R.string.common_network_timeout),
							Toast.LENGTH_SHORT).show();
					LoginActivity.this.stopAllTask();
					break;
				case 155:
					LoginActivity.this.stopAllTask();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				// Any exception, including a malformed response or a missing key, is shown as a
				// network timeout, and the task is cancelled.
				e.printStackTrace();
				Toast.makeText(LoginActivity.this,
						getString(R.string.common_network_timeout),
						Toast.LENGTH_SHORT).show();
				LoginActivity.this.stopAllTask();
			}
		};
	};

	@Override
	protected void onDestroy() {
		// Cancels the task and removes queued handler messages before the views are released
		// through VpAux.
		stopAllTask();
		handler.removeCallbacksAndMessages(null);
		destoryImageBackGround(); // 消除图片，释放内存
		super.onDestroy();
	}

	private void destoryImageBackGround() {
		// Wrapped so that a failure while releasing views cannot keep super.onDestroy from
		// running.
		try {
			VpAux.destroyView(this);
			VpAux.destroyView(findViewById(R.id.edit_login_username));
			VpAux.destroyView(findViewById(R.id.edit_login_pwd));
			VpAux.destroyView(findViewById(R.id.btn_Preview));
			VpAux.destroyView(findViewById(R.id.btn_login));
			VpAux.destroyView(findViewById(R.id.btn_forget_pw));
			VpAux.destroyView(findViewById(R.id.btn_register));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		// This onPause/onResume pair tracks the page for the statistics service, separately from
		// the loginDuration event.
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		StatService.onResume(this);
		super.onResume();
	}
}
