/*
 * Shows the exchange rules text in a custom font under the shared top bar, whose back button
 * closes the activity. onCreate sets the layout before initTopView and initView look up views in
 * it, so that order is required.
 */
package com.talbevik.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbevik.R;
import com.talbevik.util.FontManager;

public class ExchargeRulerActivity extends  FragmentActivity implements View.OnClickListener {
	private TextView tv_charge_ruler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchargeruler);

		initTopView();
		initView();
	}

	private void initView() {
		tv_charge_ruler = (TextView) findViewById(R.id.tv_charge_ruler);
		FontManager.setFont(tv_charge_ruler, this,
				"fonts/zhunyuan.ttf");
	}
	
	private void initTopView() {
		TextView titleText = (TextView) findViewById(R.id.tv_top_title);
		titleText.setText(R.string.Myhedou_excharge_ruler_title);
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		ll_back.setVisibility(View.VISIBLE);

	}
	
	@Override
	public void onClick(View v) {
		// Only the back bar is registered with this listener, so any other id falls to the empty
		// default.
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		default:
			break;
		}
	}
}
