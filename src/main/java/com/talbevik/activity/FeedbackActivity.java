/*
 * Feedback screen with an info text and a call button that opens the phone dialer with the number
 * from the feedback_phone_num string resource. Before dialing, it records an analytics event and
 * tags the customer with the stored username only when the user is logged in. Page tracking for
 * analytics is tied to onResume and onPause, and view backgrounds are released in onDestroy.
 */
package com.talbevik.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.util.FontManager;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.Log;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.VpAux;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

public class FeedbackActivity extends FragmentActivity implements
		View.OnClickListener {
	private TextView tvInfo = null;
	private TextView tvCall = null;
	private SharedPreferencesHelper helper;  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		WebtrendsConfigurator.ConfigureDC( this );
		
		// Kept as a field because onClick reads the stored username from it.
		helper = SharedPreferencesHelper.getInstance( this );  

		initTopView();
		initView();
	}
	
	private void initView() {
		tvInfo = (TextView) findViewById(R.id.feedback_info);
		tvCall = (TextView) findViewById(R.id.feedback_call);
		tvCall.setOnClickListener(this);
		
		FontManager.setFont(tvInfo, this, "fonts/xiyuan.ttf");
		FontManager.setFont(tvCall, this, "fonts/zhunyuan.ttf");
	}

	private void initTopView() {
		TextView titleText = (TextView) findViewById(R.id.tv_top_title);
		titleText.setText(R.string.menu_sliding_feed);
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		ll_back.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.feedback_call:
			// Logged-out users are recorded with a null customer id.
			if(!LoginLogoutAction.isLoginSuccess()){
				InsertCodeUtil.insertCodeCustomer(null);
			}else {
				InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
				Log.i("", "---ceshi:"+helper.getStringValue(" username"));
			}
			InsertCodeUtil.insertCodePageOnClick("侧边栏","反馈咨询");
			Intent intent = new Intent();
			// ACTION_DIAL only puts the number into the dialer, so the user still has to place the
			// call and no call permission is needed.
			intent.setAction(Intent.ACTION_DIAL);
			String str = "tel:" + getString(R.string.feedback_phone_num);
			intent.setData(Uri.parse(str));
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		destoryImageBackGround();
		super.onDestroy();
	}
	
	/**
	 * 回收控件的背景图片
	 */
	private void destoryImageBackGround() {
		// 释放图片资源
		VpAux.destroyView(this);
		VpAux.destroyView(findViewById(R.id.feedback_call));
	}
	
	@Override 
	protected void onPause() { 
	       // Paired with StatService.onResume in onResume so the analytics service can time each
	       // visit to this page.
	       StatService.onPause(this); 
	        super.onPause(); 
    }
	
	@Override 
	protected void onResume() { 
        StatService.onResume(this);
        super.onResume(); 
    }

}
