/*
 * Receives the result of a WeChat payment: the WeChat API object is created and registered, then
 * the launching intent is passed to handleIntent, which calls back onReq or onResp. A payment
 * response stores its error code in shared preferences and closes the activity; other response
 * types leave it open.
 */
package com.talbevik.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.talbevik.R;
import com.talbevik.util.SharedPreferencesHelper;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "weixin";

    private IWXAPI api;
    private Button gotoBtn, regBtn, launchBtn, checkBtn;
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
    SharedPreferencesHelper sharedPreferencesHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weixin_callback);
        
        TextView tvTopTitle = (TextView)findViewById(R.id.tv_top_title);
		tvTopTitle.setText(getString(R.string.ConfirmOrderActivity_top_title));
        
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        
        api.registerApp("YOUR_WECHAT_APP_ID");
        
        // handleIntent calls this activity's onReq or onResp synchronously with the result carried
        // in the intent.
        api.handleIntent(getIntent(), this);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see this delivery instead of the
        // one that created the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i(TAG, "onPayFinish, errCode = " + resp.errCode);
		
		// 5: pay response
		if (resp.getType() == 5) {
			sharedPreferencesHelper = SharedPreferencesHelper.getInstance(this);
			// Persists the error code under "weixinErrCode" so it outlives this activity once
			// finish is called.
			sharedPreferencesHelper.putIntegerValue("weixinErrCode", resp.errCode);
			this.finish();
		}
	}

}
