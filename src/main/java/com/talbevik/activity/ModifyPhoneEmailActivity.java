/*
 * Lets the user change either a bound phone number or a bound email, chosen by an int extra read
 * in onCreate and shown by making one of two layout sections visible. Each button click checks the
 * input locally, shows a progress dialog and starts a background task that reports back through
 * the shared handler. The handler's msg.what picks the follow-up step. Requesting an SMS code
 * starts a countdown: a Timer thread decrements timenum and posts to timerHandler, which updates
 * the labels on the main thread. On success the activity returns the new value via setResult and
 * finishes.
 */
package com.talbevik.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.task.BindingEmailTask;
import com.talbevik.task.ChangePhoneNumTask;
import com.talbevik.task.VerifyPhoneNumberTask;
import com.talbevik.util.FileUtils;
import com.talbevik.util.FontManager;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.VpAux;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPhoneEmailActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * These values match the "modify_type" extra and are also used as the result codes passed to
	 * setResult on success (1 for phone, 2 for email).
	 */
	public static final int TYPE_PHONE = 1;
	public static final int TYPE_EMAIL = 2;

	private static final String EMAIL_FORMAT = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";

	/**
	 * Countdown length in ticks; the timer fires once per second, so the code button stays
	 * disabled for about 120 seconds.
	 */
	private static final int VERIFYCODE_VALID_TIME = 120;
	private Timer time;

	// 用1表示修改手机号，用2表示修改email
	private int mType = 0;
	private boolean mGetVerifyCode = false;
	/**
	 * Set when a request is submitted, so the success branch of handler returns the value that was
	 * sent rather than whatever the field holds later.
	 */
	private String mPhoneNum = "";
	private String mEmail = "";

	private LinearLayout llModifyPhone = null;
	private LinearLayout llGetVeriyCode = null;
	private LinearLayout llModifyEmail = null;
	private EditText etPhoneNum = null;
	private EditText etVerifyCode = null;
	private TextView tvSmsTimeWarning = null;
	private TextView tvSmsTimeWarning1 = null;
	private TextView tvSave = null;
	private EditText etEmail = null;
	private EditText etEmailConfirm = null;
	private Context mContext = null;
	/**
	 * Decremented by the Timer thread and read by timerHandler on the main thread.
	 */
	private int timenum = 0;

	private BindingEmailTask bindingEmailTask = null;
	private ChangePhoneNumTask changePhoneNumTask = null;
	private VerifyPhoneNumberTask getVerifyCodeTask = null;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_modify_phone_email);
		mContext = this;
		// getExtras() must not be null, so callers must start this activity with extras. A missing
		// or other "modify_type" leaves mType at 0, and neither section is made visible. Both init
		// methods below read mType, so it must be set first.
		mType = getIntent().getExtras().getInt("modify_type", 0);
		initTopView();
		initView();
	}

	private void initView() {
		llModifyPhone = (LinearLayout) findViewById(R.id.view_modify_phone);
		llModifyEmail = (LinearLayout) findViewById(R.id.view_modify_email);
		llGetVeriyCode = (LinearLayout) findViewById(R.id.modify_phone_get_verifycode);

		if (mType == TYPE_PHONE) {
			llModifyPhone.setVisibility(View.VISIBLE);
		} else if (mType == TYPE_EMAIL) {
			llModifyEmail.setVisibility(View.VISIBLE);
		}

		etPhoneNum = (EditText) findViewById(R.id.modify_phone_num);
		etVerifyCode = (EditText) findViewById(R.id.modify_phone_verify_code);
		tvSmsTimeWarning = (TextView) findViewById(R.id.modify_phone_sms_time_warning);
		tvSmsTimeWarning1 = (TextView) findViewById(R.id.modify_phone_sms_time_warning1);

		tvSave = (TextView) findViewById(R.id.modify_phone_email_save);
		etEmail = (EditText) findViewById(R.id.modify_email);
		etEmailConfirm = (EditText) findViewById(R.id.modify_email_confirm);

		tvSmsTimeWarning.setOnClickListener(this);
		tvSave.setOnClickListener(this);
		etEmail.addTextChangedListener(myetEmailTextWatcher);
		etEmailConfirm.addTextChangedListener(myetEmailConfirmTextWatcher);


		// 设置字体
		FontManager.setFont(etPhoneNum, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(etVerifyCode, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(etEmail, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(etEmailConfirm, mContext, "fonts/xiyuan.ttf");

		FontManager.setFont(tvSave, mContext, "fonts/zhunyuan.ttf");
		FontManager.setFont(tvSmsTimeWarning, mContext, "fonts/zhunyuan.ttf");
		FontManager.setFont(tvSmsTimeWarning1, mContext, "fonts/zhunyuan.ttf");
	}

	private void initTopView() {
		TextView tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
		if (mType == TYPE_PHONE)
			tvTopTitle.setText(R.string.modify_phone_title);
		else if (mType == TYPE_EMAIL)
			tvTopTitle.setText(R.string.modify_email_title);

		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		ll_back.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.modify_phone_email_save:
			// Hides the keyboard, using the window token of the focused view, before any
			// validation toast or the progress dialog appears.
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow((ModifyPhoneEmailActivity.this.getCurrentFocus().getApplicationWindowToken()), InputMethodManager.HIDE_NOT_ALWAYS);

			if (mType == TYPE_PHONE) {
				savePhoneNum();
			} else if (mType == TYPE_EMAIL) {
				saveEmail();
			}
			
			break;

		case R.id.ll_back:
			onBackPressed();
			break;

		case R.id.modify_phone_sms_time_warning:
			getVerifyCode();
			break;

		default:
			break;
		}
	}

	/*
	 * 判断Email地址是否合法
	 */
	private boolean isEmailValid(String email) {
		// An empty string counts as valid here; saveEmail already rejects empty input before
		// calling, so only non-empty text reaches the pattern check.
		boolean emailIsValid = true;

		if (email == null || !(email.equals(""))) {
			Pattern patternEmail = Pattern.compile(EMAIL_FORMAT);
			Matcher matcherEmail = patternEmail.matcher(email);
			if (!matcherEmail.matches()) {
				emailIsValid = false;
			}
		}

		return emailIsValid;
	}

	private void saveEmail() {
		// 检查email是否为空
		String email = etEmail.getText().toString().trim();
		if (TextUtils.isEmpty(email)) {
			Toast.makeText(ModifyPhoneEmailActivity.this, getString(R.string.modify_phone_email_input_email), Toast.LENGTH_SHORT).show();
			return;
		}

		// 检查email地址是否正确
		if (!isEmailValid(email)) {
			Toast.makeText(ModifyPhoneEmailActivity.this, getString(R.string.modify_phone_email_input_email_error), Toast.LENGTH_SHORT).show();
			return;
		}

		// 检查email确认是否为空
		String emailConfirm = etEmailConfirm.getText().toString().trim();
		if (TextUtils.isEmpty(emailConfirm)) {
			Toast.makeText(ModifyPhoneEmailActivity.this, getString(R.string.modify_phone_email_input_email_confirm), Toast.LENGTH_SHORT).show();
			return;
		}

		// 检查email与email确认是否相同
		if (!email.equals(emailConfirm)) {
			Toast.makeText(ModifyPhoneEmailActivity.this, getString(R.string.modify_phone_email_input_email_wrong), Toast.LENGTH_SHORT).show();
			return;
		}

		// The dialog is dismissed at the start of handler.handleMessage, whatever result the task
		// posts.
		ProgressDialogOperate.showProgressDialog(this, handler);
		mEmail = email;
		// ！！！提交服务器保存email
		String[] param = { email };
		bindingEmailTask = new BindingEmailTask(this, handler);
		bindingEmailTask.execute(param);
	}

	private void savePhoneNum() {
		// 检查手机号码是否正确
		String phoneNum = etPhoneNum.getText().toString().trim();
		// Only the length is checked, so any 11-character trimmed string passes.
		if (TextUtils.isEmpty(phoneNum) || phoneNum.length() != 11) {
			Toast.makeText(ModifyPhoneEmailActivity.this, getString(R.string.modify_phone_email_input_right_phone), Toast.LENGTH_SHORT).show();
			return;
		}
		String verifyCode = etVerifyCode.getText().toString().trim();

		// 检查验证码是否为空
		if ("".equals(verifyCode)) {
			Toast.makeText(ModifyPhoneEmailActivity.this, getString(R.string.edit_fragment_sms_vcode_hint), Toast.LENGTH_SHORT).show();
			return;
		}

		ProgressDialogOperate.showProgressDialog(this, handler);
		mPhoneNum = phoneNum;
		// ！！！提交服务器保存手机号
		String[] param = { phoneNum, verifyCode };
		changePhoneNumTask = new ChangePhoneNumTask(this, handler);
		changePhoneNumTask.execute(param);
		// After submitting, the countdown is stopped and the code button is restored to its first
		// clickable state, so a new code can be requested at once.
		mGetVerifyCode = false;
		stopTimer();
		tvSmsTimeWarning1.setText("");
		tvSmsTimeWarning1.setVisibility(View.GONE);
		tvSmsTimeWarning.setText(getString(R.string.reg_btn_verify_code));
		tvSmsTimeWarning.setClickable(true);
		llGetVeriyCode.setBackgroundResource(R.drawable.shape_btn_red);
		tvSmsTimeWarning.setVisibility(View.VISIBLE);
	}

	private void getVerifyCode() {
		// 检查手机号码是否正确
		String phoneNum = etPhoneNum.getText().toString().trim();
		if (TextUtils.isEmpty(phoneNum) || phoneNum.length() != 11) {
			Toast.makeText(ModifyPhoneEmailActivity.this, getString(R.string.modify_phone_email_input_right_phone), Toast.LENGTH_SHORT).show();
			return;
		}

		ProgressDialogOperate.showProgressDialog(this, handler);
		// The first element "3" selects the binding purpose named in the comment below; the phone
		// number is the second element.
		String[] param = { "3", phoneNum };
		// 请求验证码、绑定3
		getVerifyCodeTask = new VerifyPhoneNumberTask(this, handler);
		getVerifyCodeTask.execute(param);
		mGetVerifyCode = true;
	}

	private void savePhoneNumSuccess(JSONObject jsonob) {
		// Stores the new number in shared preferences under the key exactly as written, then
		// returns it to the caller with result code 1.
		SharedPreferencesHelper.getInstance(this).putStringValue(" username", mPhoneNum);

		Intent intent = new Intent();
		intent.putExtra("modify_result", mPhoneNum);
		setResult(1, intent);
		finish();
	}

	private void sendGetVerifyCodeMsgSuccess(JSONObject jsonob) throws JSONException {
		// Disables the code button and shows the second label, which timerHandler fills with the
		// remaining seconds.
		tvSmsTimeWarning.setText(getString(R.string.layout_viewregsms_second));
		tvSmsTimeWarning.setClickable(false);
		tvSmsTimeWarning1.setVisibility(View.VISIBLE);
		llGetVeriyCode.setBackgroundResource(R.drawable.btn_default_pressed);
		startTimer();
	}

	private void startTimer() {
		// Cancelling any earlier timer first means only one countdown thread decrements timenum at
		// a time.
		stopTimer();
		time = new Timer();
		timenum = VERIFYCODE_VALID_TIME;
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				timenum--;
				timerHandler.sendEmptyMessage(0);
			}
		};
		// With delay 0 the first tick runs at once, so the first number shown is 119. After 120
		// ticks timenum reaches 0 and timerHandler restores the button.
		time.schedule(task, 0, 1000);
	}

	private void stopTimer() {
		if (time != null) {
			time.cancel();
			time = null;
			timenum = 0;
		}
	}

	/**
	 * 停止所有正在进行的任务
	 */
	public void stopAllTask() {
		if (bindingEmailTask != null) {
			// cancel(true) also requests an interrupt of the task's worker thread; nulling each
			// reference makes repeated calls do nothing.
			bindingEmailTask.cancel(true);
			bindingEmailTask = null;
		}
		if (changePhoneNumTask != null) {
			changePhoneNumTask.cancel(true);
			changePhoneNumTask = null;
		}
		if (getVerifyCodeTask != null) {
			getVerifyCodeTask.cancel(true);
			getVerifyCodeTask = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Removing queued timerHandler messages after stopping the timer keeps a tick posted just
		// before cancellation from touching views of a destroyed activity.
		stopTimer();
		timerHandler.removeCallbacksAndMessages(null);
		stopAllTask();
		destoryImageBackGround();
		super.onDestroy();
	}

	private void destoryImageBackGround() {
		VpAux.destroyView(this);
		VpAux.destroyView(findViewById(R.id.modify_phone_email_save));
	}

	TextWatcher myetEmailTextWatcher = new TextWatcher() {
		private int cou = 0;
		int selectionEnd = 0;

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Passes the current text through FileUtils.stringFilter. When the filter changes it,
			// setText fires this callback again; the second pass finds the text already filtered
			// and only moves the cursor.
			String stringT = etEmail.getText().toString();
			String stringTS = FileUtils.stringFilter(stringT);
			if (!stringT.equals(stringTS)) {
				etEmail.setText(stringTS);
				// Example: a rejected character typed at index 4 gives start 4, so the text is
				// reset without it and the cursor goes back to 4.
				etEmail.setSelection(start);
			} else if (start < stringT.length()) {
				// An insertion inside the text puts the cursor right after the inserted run; for
				// example, start 2 and count 3 give position 5.
				etEmail.setSelection(start + count);
			} else {
				// When start is at or past the end, such as deleting the last character of "abcd"
				// (start 3), the cursor stays at start, which is now the end.
				etEmail.setSelection(start);
			}
			cou = etEmail.length();

		}
	};

	TextWatcher myetEmailConfirmTextWatcher = new TextWatcher() {
		private int cou = 0;
		int selectionEnd = 0;

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Same filtering and cursor handling as the email watcher, applied to the confirmation
			// field.
			String stringT = etEmailConfirm.getText().toString();
			String stringTS = FileUtils.stringFilter(stringT);
			if (!stringT.equals(stringTS)) {
				etEmailConfirm.setText(stringTS);
				etEmailConfirm.setSelection(start);
			} else if (start < stringT.length()) {
				etEmailConfirm.setSelection(start + count);
			} else {
				etEmailConfirm.setSelection(start);
			}
			cou = etEmailConfirm.length();

		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message dismisses the progress dialog first. A non-null obj is parsed as JSON,
			// and any ResultCode other than 1000 shows the server's Message and skips the switch.
			ProgressDialogOperate.dismissProgressDialog();
			JSONObject jsonob = null;
			try {
				if (msg.obj != null) {
					jsonob = new JSONObject(msg.obj.toString());
					if (jsonob.getInt("ResultCode") != 1000) {
						Toast.makeText(mContext, jsonob.getString("Message"), Toast.LENGTH_SHORT).show();
						return;
					}
				}

				boolean isError = false;

				// what selects the outcome: 0 is treated as a network failure, 155 cancels all
				// tasks, 5 means the SMS code was sent, 97 means the phone change succeeded and 99
				// means the email was bound.
				switch (msg.what) {
				case 0:
					isError = true;
					break;

				case 155:
					stopAllTask();
					break;

				case 5:
					// 发送验证码成功
					sendGetVerifyCodeMsgSuccess(jsonob);
					break;
				// 修改电话号码成功
				case 97:
					savePhoneNumSuccess(jsonob);
					Toast.makeText(ModifyPhoneEmailActivity.this, jsonob.getString("Message"), Toast.LENGTH_SHORT).show();
					break;
				// 绑定邮箱成功
				case 99:
					Toast.makeText(ModifyPhoneEmailActivity.this, getString(R.string.modify_phone_email_save_success), Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.putExtra("modify_result", mEmail);
					// Result code 2 matches TYPE_EMAIL, and the returned value is the address
					// stored in mEmail when the request was sent.
					setResult(2, intent);
					finish();
					break;
				default:
					break;
				}

				if (isError) {
					Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
					stopAllTask();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
				stopAllTask();
			}
		}
	};

	private Handler timerHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:

				// At zero the countdown ends: the timer is stopped, the seconds label is hidden,
				// and the button is re-enabled with the resend text. Otherwise the label shows the
				// remaining count.
				if (timenum <= 0) {
					stopTimer();
					tvSmsTimeWarning1.setText("");
					tvSmsTimeWarning1.setVisibility(View.GONE);
					tvSmsTimeWarning.setText(getString(R.string.modify_phone_email_resend));
					tvSmsTimeWarning.setClickable(true);
					llGetVeriyCode.setBackgroundResource(R.drawable.shape_btn_red);
				} else {
					tvSmsTimeWarning1.setText("" + timenum);
				}
				break;
			}
		}
	};

}
