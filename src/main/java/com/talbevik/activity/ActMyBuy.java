/*
 * Shows a row of tab views above one content area and swaps in a new fragment from newTab whenever
 * a tab is chosen, starting with the tab given by the "position" extra. Each tab view stores its
 * index in its tag, and current holds the chosen index, which select sets and onClick compares
 * against. Subclasses change only the title and the fragment type, through getTitleRes and newTab.
 * A payment result for REQUEST_UNIONPAY that arrives in onActivityResult is passed on to the
 * static MyBuyFragment.instance.
 */
package com.talbevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbevik.R;

/**
 * 我的订单: 待付款/待发货/待收货/已完成/退货 五个标签，打开 extra "position" 指定的那个
 */
public class ActMyBuy extends BaseActivity {
	private static final int REQUEST_UNIONPAY = 10;
	private ViewGroup tabs;
	/**
	 * -1 means no tab has been selected yet, so onStart makes the first selection only once and
	 * not on every restart.
	 */
	private int current = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_my_buy);
		((TextView) findViewById(R.id.act_my_buy_title)).setText(getTitleRes());
		findViewById(R.id.act_my_buy_back).setOnClickListener(this);
		tabs = (ViewGroup) findViewById(R.id.act_my_buy_tabs);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			// The tag is the tab index that onClick reads back; select casts every child to
			// TextView, so the tab row must hold only TextViews.
			tabs.getChildAt(i).setTag(i);
			tabs.getChildAt(i).setOnClickListener(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 碎片在 onCreateView 之后才能刷新，所以第一次选择放在 onStart
		if (current < 0) {
			// A missing extra selects tab 0.
			select(getIntent().getIntExtra("position", 0));
		}
	}

	protected int getTitleRes() {
		return R.string.my_buy;
	}

	protected Fragment newTab(int position) {
		return new MyBuyFragment(position, this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.act_my_buy_back) {
			finishWithAnim();
		} else if (v.getTag() instanceof Integer && (Integer) v.getTag() != current) {
			select((Integer) v.getTag());
		}
	}

	private void select(int position) {
		current = position;
		for (int i = 0; i < tabs.getChildCount(); i++) {
			((TextView) tabs.getChildAt(i)).setTextColor(getResources().getColor(
					i == position ? R.color.act_my_buy_tab_on : R.color.act_my_buy_tab_off));
		}
		Fragment fragment = newTab(position);
		// The synchronous commit attaches the fragment before setUserVisibleHint is called below;
		// allowing state loss lets the switch go through even after state has been saved.
		getSupportFragmentManager().beginTransaction().replace(R.id.act_my_buy_content, fragment)
				.commitNowAllowingStateLoss();
		// 第0个标签在 onCreateView 里自己加载，其余的显示时加载
		if (position != 0) {
			fragment.setUserVisibleHint(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 银联支付结果
		if (requestCode == REQUEST_UNIONPAY && data != null && MyBuyFragment.instance != null) {
			// The pay_result string is passed on as is; nothing happens when no MyBuyFragment
			// instance is set.
			MyBuyFragment.instance.runUnionPayCallBack(data.getStringExtra("pay_result"));
		}
	}
}
