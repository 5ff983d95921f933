/*
 * Recharge hub that shows the balance passed by the Intent, applies the "fonts/zhunyuan.ttf" font
 * to the title and labels, and opens the recharge record or one of two recharge ways in
 * MyhedouRechargeNumberActivity. It refreshes the balance in the same way as the info screen:
 * setRefreshMycurrentBalance raises a static flag, onResume starts GetCurrentBalanceTask with the
 * stored account, and the handler shows the returned "Data". The flag and task here are separate
 * from the info screen's, so refreshing one screen does not refresh the other. Unlike the info
 * screen, the handler writes only to the text view and never updates currentBalance.
 */
package com.talbevik.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.task.GetCurrentBalanceTask;
import com.talbevik.util.FontManager;
import com.talbevik.util.Log;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MyhedouRechargeActivity extends Activity {
    private static final String TAG = "hedou";
    private Context mContext = null;
    private TextView tvTopTitle = null;
    private TextView tv_my_hedou_remain;
    private SharedPreferencesHelper sharedPreferencesHelper;
    private LinearLayout ll_my_hedou_recharge_record,ll_my_hedou_xiaoehuafei_recharge,ll_my_hedou_youhuiquan_recharge;
    private GetCurrentBalanceTask getCurrentBalanceTask = null;
    private String strAccount = null;
    /**
     * This static flag is separate from the info activity's flag of the same name, so each screen
     * must be flagged on its own.
     */
    public static boolean isNeedRefreshMycurrentBalance = false;
    /**
     * Set only from the Intent extra; balance refreshes change the text view but not this field.
     */
    private String currentBalance = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hedou_want_recharge);
        mContext = this;
        initTopView();
        initView();
        // Must follow initView because initValue writes into tv_my_hedou_remain.
        initValue();
    }

    private void initTopView() {
        tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
        tvTopTitle.setText(R.string.Myhedou_hedou_want_recharge);
        FontManager.setFont(tvTopTitle, MyhedouRechargeActivity.this, "fonts/zhunyuan.ttf");
        LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(listener);
        ll_back.setVisibility(View.VISIBLE);
    }

    private void initView() {
    	tv_my_hedou_remain = (TextView) findViewById(R.id.tv_my_hedou_remain);

    	//充值记录
		ll_my_hedou_recharge_record = (LinearLayout) findViewById(R.id.ll_my_hedou_recharge_record);
		ll_my_hedou_recharge_record.setOnClickListener(listener);
    	//小额话费
		ll_my_hedou_xiaoehuafei_recharge = (LinearLayout) findViewById(R.id.ll_my_hedou_xiaoehuafei_recharge);
		ll_my_hedou_xiaoehuafei_recharge.setOnClickListener(listener);
		//小额优惠券
		ll_my_hedou_youhuiquan_recharge = (LinearLayout) findViewById(R.id.ll_my_hedou_youhuiquan_recharge);
		ll_my_hedou_youhuiquan_recharge.setOnClickListener(listener);
		// The same font is applied one by one to the balance, its label, the three entry labels
		// and the section title.
		FontManager.setFont(tv_my_hedou_remain, MyhedouRechargeActivity.this, "fonts/zhunyuan.ttf");
		TextView tv_my_hedou_remian_word = (TextView)findViewById(R.id.tv_my_hedou_remian_word);
		FontManager.setFont(tv_my_hedou_remian_word, MyhedouRechargeActivity.this, "fonts/zhunyuan.ttf");
		TextView tv_my_hedou_recharge_record = (TextView)findViewById(R.id.tv_my_hedou_recharge_record);
		FontManager.setFont(tv_my_hedou_recharge_record, MyhedouRechargeActivity.this, "fonts/zhunyuan.ttf");
		TextView tv_my_hedou_xiaoehuafei_recharge = (TextView)findViewById(R.id.tv_my_hedou_xiaoehuafei_recharge);
		FontManager.setFont(tv_my_hedou_xiaoehuafei_recharge, MyhedouRechargeActivity.this, "fonts/zhunyuan.ttf");
		TextView tv_my_hedou_youhuiquan_recharge = (TextView)findViewById(R.id.tv_my_hedou_youhuiquan_recharge);
		FontManager.setFont(tv_my_hedou_youhuiquan_recharge, MyhedouRechargeActivity.this, "fonts/zhunyuan.ttf");
		TextView tv_recharge_title = (TextView)findViewById(R.id.tv_recharge_title);
		FontManager.setFont(tv_recharge_title, MyhedouRechargeActivity.this, "fonts/zhunyuan.ttf");
    }

    private void initValue() {
    	sharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);
        // The account is read here and is the only parameter sent to the balance task.
        strAccount = sharedPreferencesHelper.getStringValue(" username");
    	// If the extra is absent this is null, and the text view gets no balance until a refresh
    	// arrives.
    	currentBalance = getIntent().getStringExtra("currentBalance");
    	tv_my_hedou_remain.setText(currentBalance);
    }
	public static void setRefreshMycurrentBalance() {
		isNeedRefreshMycurrentBalance = true;
	}
	private void runGetCurrentBalanceTask() {
		// Cancels any task still running before starting a new one, so results come from a single
		// fetch.
		if (getCurrentBalanceTask != null && !getCurrentBalanceTask.isCancelled()) {
			getCurrentBalanceTask.cancel(true);
			getCurrentBalanceTask = null;
		}
		// The dialog gets the same handler as the task, so both report through handleMessage.
		ProgressDialogOperate.showProgressDialog(mContext, handler);
		String[] strParames = new String[]{strAccount};
		getCurrentBalanceTask = new GetCurrentBalanceTask(mContext, handler);
		getCurrentBalanceTask.execute(strParames);
	}

    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            	case R.id.ll_my_hedou_recharge_record:
            		Intent intent = new Intent(MyhedouRechargeActivity.this, MyhedouRechargeRecordActivity.class);
            		// "record" is 1 from this screen, while the info screen sends 0 to the same
            		// record activity.
            		intent.putExtra("record", 1);
            		startActivity(intent);
            		break;
            		
            	case R.id.ll_my_hedou_xiaoehuafei_recharge:
                	Intent intentNumerXiaoe = new Intent(MyhedouRechargeActivity.this, MyhedouRechargeNumberActivity.class);
                	// "rechargeWay" 0 selects the small phone-bill entry and 1 below selects the
                	// coupon entry; both open the same activity.
                	intentNumerXiaoe.putExtra("rechargeWay", 0);
                	startActivity(intentNumerXiaoe);
            		break;
            		
            	case R.id.ll_my_hedou_youhuiquan_recharge:
                	Intent intentNumerYouhuiquan = new Intent(MyhedouRechargeActivity.this, MyhedouRechargeNumberActivity.class);
                	intentNumerYouhuiquan.putExtra("rechargeWay", 1);
                	startActivity(intentNumerYouhuiquan);
            		break;
                case R.id.ll_back:
                	finish();
                    break;
            }

        }
    };

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            JSONObject jsonObject = null;
            try {
                // The payload is parsed only when present; a parse failure goes to the catch block
                // below.
                if(msg.obj != null){
                	jsonObject = new JSONObject(msg.obj.toString());
                }
                Log.i(TAG, "msg.what="+msg.what);
                switch (msg.what) {
                    case 403:
                    	ProgressDialogOperate.dismissProgressDialog();
                        // The balance goes straight into the view; currentBalance keeps the value
                        // from the Intent.
                        tv_my_hedou_remain.setText(jsonObject.getString("Data"));
                        stopAllTask();
                        break;
                    case 0:
                    	ProgressDialogOperate.dismissProgressDialog();
                        Toast.makeText(mContext,
                                getString(R.string.common_network_timeout),
                                Toast.LENGTH_LONG).show();
                        stopAllTask();
                        break;
                    // Other codes leave the dialog and the task as they are.
                    default:
                    	break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ProgressDialogOperate.dismissProgressDialog();
                Toast.makeText(mContext,
                        getString(R.string.common_network_timeout),
                        Toast.LENGTH_LONG).show();
                stopAllTask();
            }
        }
    };
    /**
     * Dismisses the dialog and cancels and drops the task; it does nothing extra when no task is
     * held.
     */
    private void stopAllTask() {
        ProgressDialogOperate.dismissProgressDialog();
        if (getCurrentBalanceTask != null) {
        	getCurrentBalanceTask.cancel(true);
        	getCurrentBalanceTask = null;
        }
    }
	@Override
	public void onResume() {
		super.onResume();
		if (isNeedRefreshMycurrentBalance) {
			runGetCurrentBalanceTask();
			// Cleared after the task starts, so a later resume does not fetch again until the flag
			// is set once more.
			isNeedRefreshMycurrentBalance = false;
		}
	}
}
