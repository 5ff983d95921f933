/*
 * Lets the user view and edit their profile. onCreate binds the views, then initValue shows a
 * progress dialog, starts GetMyProfileTask and records the current time in nowCal. The two tasks
 * report back through one shared handler: the load reply fills the fields through setViewValue,
 * and the save reply closes the screen on success. The birthday is picked in a DatePickerDialog
 * whose listener checks the date against nowCal and writes it as year/month/day. saveMyProfile
 * checks it again before starting ModifyProfileTask, and phone and email changes go to
 * ModifyPhoneEmailActivity and come back through onActivityResult.
 */
package com.talbevik.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.task.GetMyProfileTask;
import com.talbevik.task.ModifyProfileTask;
import com.talbevik.util.FileUtils;
import com.talbevik.util.FontManager;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.VpAux;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileActivity extends FragmentActivity implements View.OnClickListener{
	/**
	 * At most one load and one save task are referenced at a time; the handler and stopAllTask
	 * null these fields so a finished or cancelled task is never cancelled again.
	 */
	private GetMyProfileTask getMyProfileTask = null;
	private ModifyProfileTask modifyProfileTask = null;

	private EditText etPhoneNum = null;
	private EditText etEmail = null;
	private EditText etNickName = null;
	private EditText etID = null;
	private EditText etBirthday = null;
	private RadioGroup rgGender = null;
	private RadioButton rbMale = null;
	private RadioButton rbFemail = null;
	private EditText etIncomeRange = null;
	private TextView tvSave = null;

	private TextView tvModifyPhone = null;
	private TextView tvModifyEmail = null;

	private Context mContext = null;
	private TextView tv_profile_gender=null;

	private static final int GENDER_MAIL = 1;
	private static final int GENDER_FEMAIL = 2;
	/**
	 * Public because they serve as result codes exchanged with ModifyPhoneEmailActivity through
	 * onActivityResult and setResult.
	 */
	public static final int MODIFY_PHONE_SUCCESS = 1;
	public static final int MODIFY_EMAIL_SUCCESS = 2;
	/**
	 * The server birthday is cut at the first space and only the part before it is shown, so any
	 * text after that space is dropped.
	 */
	private static final String BIRTHDAY_SEPERATER = " ";
	/**
	 * Captured once in initValue, so every birthday check compares against the moment the screen
	 * opened, not the moment of saving.
	 */
	private Calendar nowCal = null;

	/**
	 * Set whenever a date is accepted or rejected in the picker; checkBirthday validates the field
	 * only while this is true.
	 */
	private Boolean birthdayClick = false;

	/**
	 * Filters the nickname as it is typed, replacing the text with the output of
	 * FileUtils.stringFilter whenever that output differs.
	 */
	TextWatcher mynickNameTextWatcher = new TextWatcher() {

		private int cou = 0;

		int selectionEnd = 0;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			String editable = etNickName.getText().toString();
			String str = FileUtils.stringFilter(editable);
			// setText re-enters this watcher, but the second pass sees text that already equals
			// its filtered form and takes the else branch, so the recursion ends after one extra
			// call.
			if (!editable.equals(str)) {
				etNickName.setText(str);
				etNickName.setSelection(start);
			} else {
				// After an insertion or replacement the caret goes after the new text. After a
				// deletion it stays at the edit start.
				etNickName.setSelection(start + count);
			}

			cou = etNickName.length();

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	/**
	 * Same filtering as the nickname watcher, applied to the income range field.
	 */
	TextWatcher myincomTextWatcher = new TextWatcher() {

		private int cou = 0;

		int selectionEnd = 0;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			String editable = etIncomeRange.getText().toString();
			String str = FileUtils.stringFilter(editable);
			if (!editable.equals(str)) {
				etIncomeRange.setText(str);
				etIncomeRange.setSelection(start);
			} else {
				etIncomeRange.setSelection(start + count);
			}

			cou = etIncomeRange.length();

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Receives the results of both tasks on the main thread; msg.what selects the case and msg.obj
	 * carries the raw JSON reply text.
	 */
	private Handler handler = new Handler() {

		@SuppressWarnings("static-access")
		@Override
		public void handleMessage(Message msg) {
			// Runs before the switch, so every message, including unknown codes, closes the dialog
			// opened by initValue or saveMyProfile.
			ProgressDialogOperate.dismissProgressDialog();
			switch (msg.what) {
			case 0:
				// request timed out
				Toast.makeText(
						mContext,
						MyProfileActivity.this
								.getString(R.string.common_network_timeout),
						Toast.LENGTH_SHORT).show();
				stopAllTask();
				break;
			case 95:
				// profile loaded
				getMyProfileTask = null;
				try {
					// The view fields are filled only when ResultCode is "1000"; any other code
					// leaves the fields as they are, with no message to the user.
					if (msg.obj != null) {
						JSONObject jsonObject = new JSONObject(msg.obj
								.toString());
						if ("1000".equals(jsonObject.getString("ResultCode"))) {
							setViewValue( jsonObject.getJSONObject("Data"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(
							mContext,
							MyProfileActivity.this
									.getString(R.string.common_network_timeout),
							Toast.LENGTH_SHORT).show();
					stopAllTask();
				}

				break;
			case 96:
				// profile saved
				modifyProfileTask = null;
				try {
					if (msg.obj != null) {
						JSONObject jsonObject = new JSONObject(msg.obj
								.toString());
						// On "1000" the server's Message is shown and the screen closes; on any
						// other code the same Message is shown and the user stays to edit again.
						if ("1000".equals(jsonObject.getString("ResultCode"))) {
							Toast.makeText(mContext,
									jsonObject.getString("Message"), 0)
									.show();
							finish();
						} else
							Toast.makeText(mContext,
									jsonObject.getString("Message"), 0)
									.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(
							mContext,
							MyProfileActivity.this
									.getString(R.string.common_network_timeout),
							Toast.LENGTH_SHORT).show();
					stopAllTask();
				}
				break;
			// Cancels any running task, then falls through to default.
			case 155:
				stopAllTask();
			default:
				break;
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myprofile);
		mContext = this;
		initTopBar();
		initView();
		initValue();
	}

	private void initView() {
		etPhoneNum = (EditText) findViewById(R.id.my_profile_phone_num);
		etEmail = (EditText) findViewById(R.id.my_profile_email);
		etNickName = (EditText) findViewById(R.id.my_profile_nickname);
		etID = (EditText) findViewById(R.id.my_profile_id);
		etBirthday = (EditText) findViewById(R.id.my_profile_birthday);
		rgGender = (RadioGroup) findViewById(R.id.my_profile_gender);
		rbMale = (RadioButton) findViewById(R.id.my_profile_gender_male);
		rbFemail = (RadioButton) findViewById(R.id.my_profile_gender_female);
		etIncomeRange = (EditText) findViewById(R.id.my_profile_income_range);
		tvSave = (TextView) findViewById(R.id.my_profile_save);
		tvModifyPhone = (TextView) findViewById(R.id.my_profile_modify_phone);
		tvModifyEmail = (TextView) findViewById(R.id.my_profile_modify_email);

		tv_profile_gender = (TextView) findViewById(R.id.tv_profile_gender);

		// Both watchers are attached before setViewValue runs, so the server values also pass
		// through stringFilter when they are loaded.
		etNickName.addTextChangedListener(mynickNameTextWatcher);

		etIncomeRange.addTextChangedListener(myincomTextWatcher);
		
		etBirthday.setOnClickListener(this);
		tvSave.setOnClickListener(this);
		tvModifyPhone.setOnClickListener(this);
		tvModifyEmail.setOnClickListener(this);

		// The focus listener and the click listener both call modifyBirthday, so the picker opens
		// whether the field gains focus or is tapped while focused.
		etBirthday.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					modifyBirthday();

			}
		});
		// Editable fields and labels use one font file, while the three action labels use another.
		FontManager.setFont(etPhoneNum, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(etEmail, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(etNickName, mContext, "fonts/xiyuan.ttf");

		FontManager.setFont(etID, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(etBirthday, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(rgGender, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(rbMale, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(rbFemail, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(etIncomeRange, mContext, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_profile_gender, mContext, "fonts/xiyuan.ttf");

		FontManager.setFont(tvModifyEmail, mContext, "fonts/zhunyuan.ttf");
		FontManager.setFont(tvModifyPhone, mContext, "fonts/zhunyuan.ttf");
		FontManager.setFont(tvSave, mContext, "fonts/zhunyuan.ttf");

	}

	private void initValue() {
		// The handler is passed to the dialog helper as well as to the task, so both work through
		// the same message loop.
		ProgressDialogOperate.showProgressDialog(this, handler);
		getMyProfileTask = new GetMyProfileTask(this, handler);
		getMyProfileTask.execute();

		nowCal = Calendar.getInstance();
	}

	/**
	 * Cancels with interruption allowed and drops the references; called on timeout, on a bad
	 * reply, on code 155 and in onDestroy.
	 */
	private void stopAllTask() {
		if (getMyProfileTask != null) {
			getMyProfileTask.cancel(true);
			getMyProfileTask = null;
		}

		if (modifyProfileTask != null) {
			modifyProfileTask.cancel(true);
			modifyProfileTask = null;
		}
	}

	/**
	 * Each key is read in its own try block, so a missing key or a bad value skips only that field
	 * and leaves the others filled.
	 */
	private void setViewValue(JSONObject jsonObject) throws JSONException {
		try {
			String phoneNum = jsonObject.getString("phoneNumber");
			// The literal "null" is also skipped, because org.json getString turns a JSON null
			// into that text.
			if (!"".equals(phoneNum) && !"null".equals(phoneNum))
				etPhoneNum.setText(phoneNum);
		} catch (Exception e) {
		}
		try {
			String email = jsonObject.getString("email");
			if (!"".equals(email) && !"null".equals(email))
				etEmail.setText(email);
		} catch (Exception e) {
		}
		try {
			String nickname = jsonObject.getString("nickname");
			if (!"".equals(nickname) && !"null".equals(nickname))
				etNickName.setText(nickname);
		} catch (Exception e) {
		}
		try {
			String id = jsonObject.getString("passPort");
			if (!"".equals(id) && !"null".equals(id))
				etID.setText(id);
		} catch (Exception e) {
		}
		try {
			String birthday = jsonObject.getString("birthday");
			if (!"".equals(birthday) && !"null".equals(birthday))
				etBirthday.setText(birthday.split(BIRTHDAY_SEPERATER)[0]);
		} catch (Exception e) {
		}
		try {
			String incomeRange = jsonObject.getString("incomeRange");
			if (!"".equals(incomeRange) && !"null".equals(incomeRange))
				etIncomeRange.setText(incomeRange);
		} catch (Exception e) {
		}
		try {
			String gender = jsonObject.getString("gender");
			if (!"".equals(gender) && !"null".equals(gender)) {
				// Gender 1 checks male and 2 checks female; any other number, or text that does
				// not parse, leaves both buttons unchecked.
				if (Integer.parseInt(gender) == GENDER_MAIL)
					rbMale.setChecked(true);
				else if (Integer.parseInt(gender) == GENDER_FEMAIL)
					rbFemail.setChecked(true);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 设置topbar
	 */
	private void initTopBar() {
		TextView title = (TextView) findViewById(R.id.tv_top_title);
		title.setText(R.string.my_profile_title);

		// The back area is made visible here and finishes the activity in onClick.
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		ll_back.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_profile_modify_phone:
			Intent modifyPhoneIntent = new Intent(MyProfileActivity.this,
					ModifyPhoneEmailActivity.class);
			Bundle bundle = new Bundle();
			// modify_type 1 asks ModifyPhoneEmailActivity to change the phone and 2 the email;
			// both use request code 0, and the reply is told apart by its result code.
			bundle.putInt("modify_type", 1);
			modifyPhoneIntent.putExtras(bundle);
			startActivityForResult(modifyPhoneIntent, 0);
			break;
		case R.id.my_profile_modify_email:
			Intent modifyEmailIntent = new Intent(MyProfileActivity.this,
					ModifyPhoneEmailActivity.class);
			Bundle modifyEmailbundle = new Bundle();
			modifyEmailbundle.putInt("modify_type", 2);
			modifyEmailIntent.putExtras(modifyEmailbundle);
			startActivityForResult(modifyEmailIntent, 0);
			break;
		case R.id.my_profile_birthday:
			modifyBirthday();
			break;
		case R.id.my_profile_save:
			saveMyProfile();
			break;
		case R.id.ll_back:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is inspected. A phone change passes MODIFY_PHONE_SUCCESS back to
		// this screen's own caller and closes it, while an email change shows the new address from
		// the modify_result extra and stays open.
		switch (resultCode) {
		case MODIFY_PHONE_SUCCESS:
			Intent resultIntent = new Intent();
			setResult(MODIFY_PHONE_SUCCESS, resultIntent);
			finish();
			break;
		case MODIFY_EMAIL_SUCCESS:
			String email = data.getExtras().getString("modify_result");
			etEmail.setText(email);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Opens the picker on the date already in the field, or on today when the field is empty.
	 */
	private void modifyBirthday() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR), month = calendar
				.get(Calendar.MONTH) + 1, day = calendar.get(Calendar.DATE);
		String date = etBirthday.getText().toString().trim();
		// The field text must be in year/month/day form with a one-based month. For example, 3 in
		// the middle part becomes picker month index 2 after the subtraction below.
		if (!"".equals(date)) {
			String[] tmp = date.split("/");
			year = Integer.parseInt(tmp[0]);
			month = Integer.parseInt(tmp[1]);
			day = Integer.parseInt(tmp[2]);
		}
		new DatePickerDialog(this, dateListener, year,
				month - 1, day).show();
	}

	/**
	 * DatePicker months are zero-based like Calendar.MONTH, so this check compares month to
	 * nowMonth directly, and only the text written to the field adds one.
	 */
	DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker datePicker, int year, int month,
                              int dayOfMonth) {
			birthdayClick = true;
			int nowYear = nowCal.get(Calendar.YEAR);
			int nowMonth = nowCal.get(Calendar.MONTH);
			int nowDay = nowCal.get(Calendar.DAY_OF_MONTH);
			// Accepts dates strictly before the opening day and less than 100 years back. With
			// nowYear Y, year Y-100 is rejected and Y-99 accepted, and today's own date is
			// rejected by the dayOfMonth >= nowDay test.
			if (!(year <= nowYear - 100
					|| year > nowYear
					|| (year == nowYear && month > nowMonth) || (year == nowYear
					&& month == nowMonth && dayOfMonth >= nowDay))) {
				etBirthday.setText(year + "/" + (month + 1)
						+ "/" + dayOfMonth);
			} else {
				String mes = mContext
						.getString(R.string.my_profile_birhtday_right);
				Toast.makeText(mContext, mes, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * The birthday is read before validation but sent as typed or picked, in the year/month/day
	 * form that the picker writes.
	 */
	private void saveMyProfile() {
		String birthday = etBirthday.getText().toString().trim();
		if (!checkBirthday()) {
			String mes = mContext.getString(R.string.my_profile_birhtday_right);
			Toast.makeText(mContext, mes, Toast.LENGTH_SHORT).show();
		} else {
			ProgressDialogOperate.showProgressDialog(this, handler);
			String id = etID.getText().toString().trim();
			// "1" for male, "2" for female, "0" when neither button is checked; these match the
			// numbers setViewValue reads back.
			String gender = "";
			int checkedId = rgGender.getCheckedRadioButtonId();
			if (R.id.my_profile_gender_male == checkedId)
				gender += "1";
			else if (R.id.my_profile_gender_female == checkedId)
				gender += "2";
			else
				gender += "0";
			String incomeRange = etIncomeRange.getText().toString().trim();
			String nickname = etNickName.getText().toString().trim();
			// Passed to ModifyProfileTask as a positional array, so this order of id, gender,
			// birthday, income range and nickname is the contract with the task.
			String[] param = { id, gender, birthday, incomeRange, nickname };
			modifyProfileTask = new ModifyProfileTask(this, handler);
			modifyProfileTask.execute(param);
		}
	}

	/**
	 * Returns true without checking when no date was set in the picker since the last successful
	 * check, so an unchanged server birthday is sent as it came.
	 */
	private boolean checkBirthday() {
		boolean result = true;
		if (birthdayClick) {
			String date = etBirthday.getText().toString().trim();
			System.out.println("birthday  =" + date);
			if (!"".equals(date)) {
				String[] tmp = date.split("/");
				int year = Integer.parseInt(tmp[0]);
				int month = Integer.parseInt(tmp[1]);
				int day = Integer.parseInt(tmp[2]);
				int nowYear = nowCal.get(Calendar.YEAR);
				int nowMonth = nowCal.get(Calendar.MONTH);
				int nowDay = nowCal.get(Calendar.DAY_OF_MONTH);
				// Repeats the picker rule on the stored text, whose month is one-based, hence
				// nowMonth + 1. A rejected date returns early and leaves birthdayClick set, so the
				// next save checks it again.
				if (year <= nowYear - 100
						|| year > nowYear
						|| (year == nowYear && month > nowMonth + 1)
						|| (year == nowYear && month == nowMonth + 1 && day >= nowDay))
					return false;
			}
			birthdayClick = false;
		}

		return result;
	}

	/**
	 * Builds a prompt from the input or check message plus the first empty field's label, testing
	 * the fields in on-screen order, and returns true only when every field has text and a gender
	 * is chosen.
	 */
	private boolean checkControlData() {
		boolean result = false;
		String toastInput = mContext
				.getString(R.string.my_profile_input_mes);
		String toastCheck = mContext
				.getString(R.string.my_profile_check_mes);
		String toastMes = null;

		if (etPhoneNum.length() <= 0) {
			toastMes = toastInput
					+ mContext.getString(R.string.my_profile_phone_num);
			Toast.makeText(mContext, toastMes, Toast.LENGTH_SHORT).show();
		} else if (etEmail.length() <= 0) {
			toastMes = toastInput
					+ mContext.getString(R.string.my_profile_email);
			Toast.makeText(mContext, toastMes, Toast.LENGTH_SHORT).show();
		} else if (etNickName.length() <= 0) {
			toastMes = toastInput
					+ mContext.getString(R.string.my_profile_nickname);
			Toast.makeText(mContext, toastMes, Toast.LENGTH_SHORT).show();
		} else if (etID.length() <= 0) {
			toastMes = toastInput
					+ mContext.getString(R.string.my_profile_id);
			Toast.makeText(mContext, toastMes, Toast.LENGTH_SHORT).show();
		} else if (etBirthday.length() <= 0) {
			toastMes = toastCheck
					+ mContext.getString(R.string.my_profile_birthday);
			Toast.makeText(mContext, toastMes, Toast.LENGTH_SHORT).show();
		} else if (etIncomeRange.length() <= 0) {
			toastMes = toastInput
					+ mContext.getString(R.string.my_profile_income_range);
			Toast.makeText(mContext, toastMes, Toast.LENGTH_SHORT).show();
		} else if (!rbMale.isChecked() && (!rbFemail.isChecked())) {
			toastMes = toastCheck
					+ mContext.getString(R.string.my_profile_gender);
			Toast.makeText(mContext, toastMes, Toast.LENGTH_SHORT).show();
		} else
			result = true;
		return result;
	}

	/**
	 * Cancels any running load or save before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		stopAllTask();
		destoryImageBackGround();
		super.onDestroy();
	}

	private void destoryImageBackGround() {
		VpAux.destroyView(this);
	}
}
