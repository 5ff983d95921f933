/*
 * Inflates a static layout and sets a bundled font on its single text view. setUserVisibleHint is
 * overridden with an empty body that does not call super.
 */
package com.talbevik.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talbevik.R;
import com.talbevik.util.FontManager;

public class MyShopFragmentNull extends Fragment {
	private FragmentActivity mConextActivity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_myshop_null, container,
				false);
		mConextActivity = getActivity();
		initView(v);
		return v;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		
	}
	
	private void initView(View v)
	{
		FontManager.setFont(v.findViewById(R.id.tv_myshop_null),mConextActivity,"fonts/zhunyuan.ttf");
	}

}
