/*
 * Shows the store name and logo from the "myshop" JSON kept in SharedPreferences, a balance string
 * handed in by the launching Intent, and entries that open the set, recharge and deal-detail
 * screens. onCreate binds the title, then the views, then loads values, and that order is needed
 * because initValue fills text views that initView binds. The balance can be refreshed: another
 * component calls setRefreshMycurrentBalance, the next onResume starts GetCurrentBalanceTask with
 * the stored account, and the handler writes the returned "Data" into currentBalance and the
 * remain view. The task and the progress dialog are given the same handler.
 */
package com.talbevik.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.task.GetCurrentBalanceTask;
import com.talbevik.util.FontManager;
import com.talbevik.util.Log;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.UILApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class MyhedouInfoActivity extends Activity {

    private static final String TAG = "hedou";
    private Context mContext = null;
    private SharedPreferencesHelper sharedPreferencesHelper;
    private String strAccount = null;
    /**
     * Starts as the Intent extra and is replaced by the handler's 403 result, so the value
     * forwarded to the recharge screen is the latest one fetched.
     */
    private String currentBalance = null;
    /**
     * Kept so a new refresh or stopAllTask can cancel the running task before it is dropped.
     */
    private GetCurrentBalanceTask getCurrentBalanceTask = null;
    /**
     * Static, so one flag is shared by every instance of this activity; it is read and cleared in
     * onResume.
     */
    public static boolean isNeedRefreshMycurrentBalance = false;
    private TextView tv_my_hedou_name,tv_my_hedou_remain;
    private LinearLayout ll_my_hedou_set_path,ll_my_hedou_chongzhi_path,ll_hedou_info,ll_my_hedou_dealdetails_path;
    private ImageView img_my_hedou_logo;
    /**
     * Starts as an empty object, so if the saved string fails to parse, the reads in
     * initMyhedouInfo throw JSONException instead of hitting null.
     */
    private JSONObject myShopJson = new JSONObject();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_hedou_info);
        mContext = this;
        initTopView();
        initView();
        initValue();
    }

    private void initTopView() {
        TextView tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
        tvTopTitle.setText(R.string.Myhedou_name);
        FontManager.setFont(tvTopTitle, MyhedouInfoActivity.this, "fonts/zhunyuan.ttf");
        LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(listener);
        ll_back.setVisibility(View.VISIBLE);
    }

    private void initView() {
    	currentBalance = getIntent().getStringExtra("currentBalance");
        img_my_hedou_logo = (ImageView) findViewById(R.id.img_my_hedou_logo);
        tv_my_hedou_name = (TextView) findViewById(R.id.tv_my_hedou_name);
        tv_my_hedou_remain = (TextView) findViewById(R.id.tv_my_hedou_remain);
		ll_hedou_info = (LinearLayout) findViewById(R.id.ll_hedou_info);
        ll_my_hedou_set_path = (LinearLayout) findViewById(R.id.ll_my_hedou_set_path);
        ll_my_hedou_set_path.setOnClickListener(listener);
        ll_my_hedou_chongzhi_path = (LinearLayout) findViewById(R.id.ll_my_hedou_chongzhi_path);
        ll_my_hedou_chongzhi_path.setOnClickListener(listener);
        ll_my_hedou_dealdetails_path = (LinearLayout) findViewById(R.id.ll_my_hedou_dealdetails_path);
        ll_my_hedou_dealdetails_path.setOnClickListener(listener);

    }

    private void initValue() {
        getIntent().getIntExtra("TAG", 0);
        sharedPreferencesHelper = SharedPreferencesHelper.getInstance(mContext);
        // This account string is the only parameter passed to the balance task.
        strAccount = sharedPreferencesHelper.getStringValue(" username");
		initMyhedouInfo();
    }

	private void initMyhedouInfo() {
		// Must run first, because the reads below take their fields from the myShopJson it fills.
		getSavedStoreInfo();//从本地SharedPreferences
		try {
			String storeName = myShopJson.getString("storeName");
			Log.i(TAG, "storeName is "+storeName);
			// If "storeLogo" is missing, the exception skips the lines below, so the logo, name
			// and balance all stay unset.
			String storeLogo = myShopJson.getString("storeLogo");
			DisplayImageOptions options = UILApplication.setOptions();//加载店铺logo
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(storeLogo, img_my_hedou_logo, options);
	        tv_my_hedou_name.setText(storeName);
	        tv_my_hedou_remain.setText(currentBalance);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void getSavedStoreInfo() {
		String json = sharedPreferencesHelper.getStringValue("myshop");
		try {
			myShopJson = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The back button shares this listener, so ll_back is handled in the same switch.
            switch (v.getId()) {
                case R.id.ll_my_hedou_set_path:
                    Intent intent = new Intent(mContext, MyhedouSetActivity.class);
                    startActivity(intent);

                    break;
                case R.id.ll_my_hedou_chongzhi_path:
                	Intent intentChongzhi = new Intent(mContext, MyhedouRechargeActivity.class);
                	// Forwards the current balance so the recharge screen can show it without
                	// fetching.
                	intentChongzhi.putExtra("currentBalance", currentBalance);
                    startActivity(intentChongzhi);

                	break;
                case R.id.ll_my_hedou_dealdetails_path:
                	Intent intentDealDetails = new Intent(mContext, MyhedouRechargeRecordActivity.class);
					// "record" is 0 from this screen, while the recharge screen sends 1 to the
					// same record activity.
					intentDealDetails.putExtra("record", 0);
					startActivity(intentDealDetails);
                	break;
                case R.id.ll_back:
                    finish();
                    break;
            }

        }
    };

    /**
     * Reacts to message codes: 0 means timeout and 403 carries the balance; other codes do
     * nothing.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            JSONObject jsonObject = null;
            try {
                if (msg.obj != null) {
                    // msg.obj is parsed only when present, so jsonObject stays null for messages
                    // that carry no payload.
                    jsonObject = new JSONObject(msg.obj.toString());
                }
                Log.i(TAG, "msg.what=" + msg.what);
                switch (msg.what) {
                    case 0:
                        ProgressDialogOperate.dismissProgressDialog();
                        Toast.makeText(mContext,
                                getString(R.string.common_network_timeout),
                                Toast.LENGTH_LONG).show();
                        stopAllTask();

                        break;
                    case 403:
                        stopAllTask();
                        ProgressDialogOperate.dismissProgressDialog();
                        // Stored in the field as well as shown, so a later tap on recharge passes
                        // the refreshed value.
                        currentBalance = jsonObject.getString("Data");
                        tv_my_hedou_remain.setText(currentBalance);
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
     * Called from outside to ask for a re-fetch on the next resume, without needing a reference to
     * the running activity.
     */
    public static void setRefreshMycurrentBalance() {
        isNeedRefreshMycurrentBalance = true;
    }
    private void runGetCurrentBalanceTask() {
        // Cancels any previous task still running, so at most one fetch reports to the handler.
        if (getCurrentBalanceTask != null && !getCurrentBalanceTask.isCancelled()) {
            getCurrentBalanceTask.cancel(true);
            getCurrentBalanceTask = null;
        }
        ProgressDialogOperate.showProgressDialog(mContext, handler);
        String[] strParames = new String[]{strAccount};
        // A fresh task object is built for each refresh.
        getCurrentBalanceTask = new GetCurrentBalanceTask(mContext, handler);
        getCurrentBalanceTask.execute(strParames);
    }
    /**
     * Dismisses the dialog and cancels and drops the task; it is safe to call when no task exists.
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
            // Cleared after the task starts, so later resumes do not fetch again until the flag is
            // set once more.
            isNeedRefreshMycurrentBalance = false;
        }
    }
}
