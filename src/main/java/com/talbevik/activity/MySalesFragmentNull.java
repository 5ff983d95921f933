/*
 * Placeholder sales page that only inflates a fixed layout and sets a font on its one text view.
 */
package com.talbevik.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbevik.R;
import com.talbevik.util.FontManager;

public class MySalesFragmentNull extends Fragment {

	private Context mContext = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_mysales_null, container, false);
		mContext = getActivity();
		initView(v);
		return v;
	}
	
	
	/**
	 * Left empty without calling super, so visibility changes load nothing here.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	}
	
	private void initView(View v){
		TextView tv_null = (TextView)v.findViewById(R.id.tv_mysales_null);
		FontManager.setFont(tv_null, mContext, "fonts/zhunyuan.ttf");
	}

}
