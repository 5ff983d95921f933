/*
 * Lets a user enter a recharge amount for one of two recharge ways, chosen by the "rechargeWay"
 * intent extra, previews the converted amount, and hands the payment to a web screen. onCreate
 * reads the way, then sets up the title, views and values in that order. initValue starts a
 * background task whose reply reaches the shared handler, which stores the rate for the way's type
 * id. The text watcher multiplies each typed amount by that rate. The confirm button builds a
 * request URL that opens in WebActivity, and a RESULT_OK reply flags the balance screens to
 * refresh and closes this one.
 */
package com.talbevik.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.task.GetRechargeTypeInfoTask;
import com.talbevik.task.RechargeTask;
import com.talbevik.util.Contents;
import com.talbevik.util.FontManager;
import com.talbevik.util.HttpUtil;
import com.talbevik.util.Log;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;

import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyhedouRechargeNumberActivity extends Activity {
	private Context mContext = null;
	private TextView tvTopTitle = null;
	//充值方式
	private int rechargeWay = -1;
	
	/**
	 * Values compared against the rechargeWay extra; any other value, including the default -1,
	 * leaves the title text and both type ids unset.
	 */
	private int XIAOEHUAFEI = 0;
	private int YOUHUIQUAN = 1;	
	
	private TextView tv_my_hedou_recharge_phone;
	private EditText edit_my_hedou_recharge_phone;
	private EditText edit_my_hedou_recharge_number;
	private Button btn_hedou_number_confirm;
	private TextView tv_hedou_number,tv_hedou_notice;
	
	private SharedPreferencesHelper sharedPreferencesHelper;

	//当前用户信息
	private String strAccount = null;	
	//充值类型
	private String RechargeId = null;
	//登录手机号码
	private String LoginPhone = null;
	//支付手机号码
	private String PayPhone = null;
	//充值数量
	private String RechargeNumber = null;
	//充值类型编号（用于查找汇率）
	private String iRechargeId = null;
	
	//充值任务
	private RechargeTask rechargeTask = null;
	//充值类型任务
	private GetRechargeTypeInfoTask getRechargeTypeInfoTask = null;
	
	private String url = null;
	/**
	 * Conversion factor for the preview; it stays 0.0 until the type-info reply sets it, so
	 * amounts typed before then preview as "0".
	 */
	private double rate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_hedou_recharge_number);
		
		mContext = this;
		// Read before the three init methods because each of them branches on it.
		rechargeWay = getIntent().getIntExtra("rechargeWay", -1);
		
		initTopView();
		initView();
		initValue();
	}
	
	private void initTopView() {
		tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
		
		if (rechargeWay == YOUHUIQUAN) {
			tvTopTitle.setText(R.string.Myhedou_youhuijuan);
		} 
		
		if (rechargeWay == XIAOEHUAFEI) {
			tvTopTitle.setText(R.string.Myhedou_xiaoehuafei);
		} 
		
		FontManager.setFont(tvTopTitle, MyhedouRechargeNumberActivity.this, "fonts/zhunyuan.ttf");
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(listener);
		ll_back.setVisibility(View.VISIBLE);		
	}

	private void initView() {
		tv_my_hedou_recharge_phone = (TextView) findViewById(R.id.tv_my_hedou_recharge_phone);
		edit_my_hedou_recharge_phone = (EditText) findViewById(R.id.edit_my_hedou_recharge_phone);
		edit_my_hedou_recharge_number = (EditText) findViewById(R.id.edit_my_hedou_recharge_number);
		btn_hedou_number_confirm = (Button) findViewById(R.id.btn_hedou_number_confirm);
		tv_hedou_number = (TextView) findViewById(R.id.tv_hedou_number);
		tv_hedou_notice = (TextView) findViewById(R.id.tv_hedou_notice);		
		
		btn_hedou_number_confirm.setOnClickListener(listener);
		
		// Only YOUHUIQUAN hides the payment phone input, because onRechargeConfirm then uses the
		// logged-in account as the payer.
		if (rechargeWay == YOUHUIQUAN) {
			tv_my_hedou_recharge_phone.setVisibility(View.GONE);
			edit_my_hedou_recharge_phone.setVisibility(View.GONE);
		} 
		
		FontManager.setFont(tv_my_hedou_recharge_phone, MyhedouRechargeNumberActivity.this, "fonts/zhunyuan.ttf");
		FontManager.setFont(tv_hedou_number, MyhedouRechargeNumberActivity.this, "fonts/zhunyuan.ttf");
		FontManager.setFont(tv_hedou_number, MyhedouRechargeNumberActivity.this, "fonts/zhunyuan.ttf");
		FontManager.setFont(edit_my_hedou_recharge_phone, MyhedouRechargeNumberActivity.this, "fonts/zhunyuan.ttf");
		FontManager.setFont(btn_hedou_number_confirm, MyhedouRechargeNumberActivity.this, "fonts/zhunyuan.ttf");
		FontManager.setFont((TextView)findViewById(R.id.tv_nmber_title), MyhedouRechargeNumberActivity.this,"fonts/zhunyuan.ttf" );
		FontManager.setFont((TextView)findViewById(R.id.tv_change), MyhedouRechargeNumberActivity.this,"fonts/zhunyuan.ttf" );
		FontManager.setFont((TextView)findViewById(R.id.tv_hedou), MyhedouRechargeNumberActivity.this,"fonts/zhunyuan.ttf" );
		FontManager.setFont((TextView)findViewById(R.id.tv_hedou_notice), MyhedouRechargeNumberActivity.this,"fonts/xiyuan.ttf" );
		edit_my_hedou_recharge_number.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// Re-reads the whole field on every edit; an empty field or exactly "0" shows four
				// spaces instead of a number.
				RechargeNumber = edit_my_hedou_recharge_number.getText().toString();	
				if(RechargeNumber.equals("")||RechargeNumber.equals("0")){
					tv_hedou_number.setText("    ");      //占位空格；
				}else{
					//千分位判断；
					double hedouNumber;
					// Text that does not parse, such as a lone ".", also shows the placeholder
					// instead of throwing out of the watcher.
					try {
						hedouNumber = Double.parseDouble(RechargeNumber) * rate;
					} catch (NumberFormatException e) {
						tv_hedou_number.setText("    ");
						return;
					}
					// Uses locale-aware grouping with at most two decimals: "150" with rate 10
					// gives 1500.0, shown as "1,500" in an English locale, and "2.5" with rate 3
					// gives "7.5".
					NumberFormat ddf1 = NumberFormat.getNumberInstance();

					ddf1.setMaximumFractionDigits(2);
					String sHedouNumber=ddf1.format(hedouNumber);
					tv_hedou_number.setText(sHedouNumber);
				}
			}
		});
	}
	
	private void initValue() {
		sharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);
		// The value stored under this key becomes the login phone and, for YOUHUIQUAN, the paying
		// phone.
		strAccount = sharedPreferencesHelper.getStringValue(" username");
		runGetRechargeTypeInfoTask();
	}

	/**
	 * Fills RechargeId and PayPhone for the chosen way, then validates. YOUHUIQUAN uses type "2"
	 * with the account as payer. XIAOEHUAFEI uses type "1" and requires a typed phone. Only an
	 * empty amount is rejected here.
	 */
	private void onRechargeConfirm() {
		//登录手机号码
		LoginPhone = strAccount;
		
		if (rechargeWay == YOUHUIQUAN) {
			RechargeId = "2";
			PayPhone = strAccount;
		} 
		
		if (rechargeWay == XIAOEHUAFEI) {
			RechargeId = "1";
			//获取支付手机号码
			PayPhone = edit_my_hedou_recharge_phone.getText().toString();
			if (PayPhone.equals("")) {
				Toast.makeText(mContext, getString(R.string.Myhedou_input_phone), Toast.LENGTH_LONG).show();
				return;
			}
		}
		
		//获取充值数量
		RechargeNumber = edit_my_hedou_recharge_number.getText().toString();
		if (RechargeNumber.equals("")) {
			Toast.makeText(mContext, getString(R.string.Myhedou_hedou_input_much), Toast.LENGTH_LONG).show();
		} else {
			runRechargeTask();
		}	
	}
	private void runGetRechargeTypeInfoTask() {
		// Cancels any earlier type-info task so only the newest request is kept.
		if (getRechargeTypeInfoTask != null && !getRechargeTypeInfoTask.isCancelled()) {
			getRechargeTypeInfoTask.cancel(true);
			getRechargeTypeInfoTask = null;
		}
		// The dialog stays up until the handler receives 403, 417, 0 or a parse error.
		ProgressDialogOperate.showProgressDialog(mContext, handler);
		// Uses the same "1"/"2" ids as RechargeId; the handler matches this value against each
		// entry's "Id" in the reply.
		if (rechargeWay == YOUHUIQUAN) {
			iRechargeId = "2";
		} 
		
		if (rechargeWay == XIAOEHUAFEI) {
			iRechargeId = "1";
		} 
		getRechargeTypeInfoTask = new GetRechargeTypeInfoTask(mContext, handler);
		getRechargeTypeInfoTask.execute();
	}
	
	private void runRechargeTask() {
		// Amount and phone are URI-encoded because they come from user input; the other parameters
		// are appended unchanged.
		String digest = HttpUtil.toDigest();
		String url = Contents.url_recharge +"?appkey=YOUR_APP_KEY&v=" + Contents.VERSION_CODE + "&origin=1&digest="+  digest + "&token=" + Contents.TOKEN+"&rechargeId="+RechargeId+"&payamount="+Uri.encode(RechargeNumber)+"&payphone="+Uri.encode(PayPhone);
		Log.i("jdoe", "url = "+Contents.url_recharge);
 		Intent intent = new Intent(mContext,WebActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("hedou_recharge", true);
		// Request code 0; onActivityResult looks only at the result code.
		startActivityForResult(intent,0);
	}

	/**
	 * Called after every handled reply. It nulls both task references, so a later
	 * runGetRechargeTypeInfoTask starts without cancelling anything.
	 */
	private void stopAllTask() {
		ProgressDialogOperate.dismissProgressDialog();
		if (rechargeTask != null) {
			rechargeTask.cancel(true);
			rechargeTask = null;
		}
		
		if (getRechargeTypeInfoTask != null) {
			getRechargeTypeInfoTask.cancel(true);
			getRechargeTypeInfoTask = null;
		}
	}

	
	/**
	 * Shared by the back area and the confirm button, and dispatches on the view id.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.ll_back:
					finish();
					break;
				case R.id.btn_hedou_number_confirm:
					onRechargeConfirm();
					break;
				default:
					break;
			}
		}
	};
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject jsonObject = null;
			try {
				// The reply body arrives as msg.obj text and is parsed before the switch, so a
				// body that is not JSON goes to the catch whatever its code.
				if (msg.obj != null) {
					jsonObject = new JSONObject(msg.obj.toString());
				}	
				Log.i("hedou", "msg.what=" +msg.what);
				switch (msg.what) {
				// 403 falls through into 417. stopAllTask only clears the task references, so the
				// already parsed jsonObject is still read for the rate.
				case 403: 
					ProgressDialogOperate.dismissProgressDialog();
					stopAllTask();
					// 继续解析充值类型数据
				case 417:
					ProgressDialogOperate.dismissProgressDialog();
					JSONArray temArray = jsonObject.getJSONArray("Data");
					// Scans every entry: if several share the id, the last one's Rate wins, and if
					// none match, rate keeps its previous value.
					for(int i=0;i<temArray.length();i++){
						if(iRechargeId.equals(temArray.getJSONObject(i).getString("Id"))){
							rate = temArray.getJSONObject(i).getDouble("Rate");
						}
					}
					stopAllTask();
					break;
				// Code 0 is reported to the user as a network timeout.
				case 0:
					ProgressDialogOperate.dismissProgressDialog();
					Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_LONG).show();
					stopAllTask();
					break;
				default:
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
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// On RESULT_OK the balance screens are flagged to refresh and this screen closes. Any
		// other result keeps the user here to try again.
		if(resultCode==RESULT_OK){
			MyhedouInfoActivity.setRefreshMycurrentBalance();
			MyhedouRechargeActivity.setRefreshMycurrentBalance();
			MyhedouActivity.setRefreshMycurrentBalance();
			finish();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
