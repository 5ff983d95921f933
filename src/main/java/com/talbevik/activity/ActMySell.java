/*
 * Reuses all of ActMyBuy's tab switching and changes only the title string and the fragment built
 * for each tab, which is a MySellFragment.
 */
package com.talbevik.activity;

import android.support.v4.app.Fragment;

import com.talbevik.R;

/**
 * 我的卖出: 与我的订单同样的五个标签，每个是 MySellFragment
 */
public class ActMySell extends ActMyBuy {

	@Override
	protected int getTitleRes() {
		return R.string.my_sell;
	}

	@Override
	protected Fragment newTab(int position) {
		return new MySellFragment(position, this);
	}
}
