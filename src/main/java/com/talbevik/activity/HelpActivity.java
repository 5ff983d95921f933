/*
 * Shows a static help screen with a titled top bar whose back control finishes the activity; on
 * destroy it passes the activity and five help image views to VpAux.destroyView before asking for
 * garbage collection.
 */
package com.talbevik.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbevik.R;
import com.talbevik.util.VpAux;

public class HelpActivity extends FragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		initTopBar();
	}

	@Override
	protected void onDestroy() {
		// Done before super.onDestroy, while the content view set in onCreate is still in place
		// for the findViewById lookups.
		destoryImageBackGround();
		System.gc();
		super.onDestroy();
	}

	private void destoryImageBackGround() {
		VpAux.destroyView(this);
		VpAux.destroyView(findViewById(R.id.iv_help1));
		VpAux.destroyView(findViewById(R.id.iv_help2));
		VpAux.destroyView(findViewById(R.id.iv_help3));
		VpAux.destroyView(findViewById(R.id.iv_help4));
		VpAux.destroyView(findViewById(R.id.iv_help5));
	}

	/**
	 * 初始化顶部栏
	 */
	private void initTopBar() {
		TextView tv_top_title = (TextView) findViewById(R.id.tv_top_title);
		tv_top_title.setText(R.string.set_menu_help);
		LinearLayout ll_back = ((LinearLayout) findViewById(R.id.ll_back));
		// The activity itself is the listener, and onClick reacts only to the ll_back id and
		// ignores any other view.
		ll_back.setOnClickListener(this);
		ll_back.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			this.finish();
			break;

		default:
			break;
		}
	}
}
