/*
 * Shows a fixed menu of three rows, each pairing a drawable with a string resource taken from two
 * parallel arrays at the same index.
 */
package com.talbevik.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevik.R;

@SuppressLint("InflateParams")
public class MyInfoAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * picArry and titleArray are read at the same position and getCount uses only picArry's
	 * length, so both arrays must keep the same length and order.
	 */
	private int [] picArry={R.drawable.my_address,R.drawable.my_card,R.drawable.my_youhuiquan};
	private int [] titleArray={R.string.fragment_mysales_address,R.string.fragment_mysales_bank,R.string.fragment_mysales_order};
	
	public MyInfoAdapter(Context context) {
		mContext=context;
		mInflater=LayoutInflater.from(mContext);
	}
	
	@Override
	public int getCount() {
		return picArry.length;
	}

	@Override
	public Object getItem(int position) {
		// The menu has no backing data objects; callers identify a row by position alone.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyInfoView myInfo;
		// A new view gets a holder stored as its tag; a recycled view reuses that holder, and both
		// icon and title are reset for the new position.
		if(convertView==null){
			convertView=mInflater.inflate(R.layout.item_myinfo, null);
			myInfo=new MyInfoView();
			myInfo.iv_pic=(ImageView) convertView.findViewById(R.id.iv_pic);
			myInfo.tv_title=(TextView) convertView.findViewById(R.id.tv_title);
			convertView.setTag(myInfo);
		}else {
			myInfo=(MyInfoView) convertView.getTag();
		}
		myInfo.iv_pic.setBackgroundResource(picArry[position]);
		myInfo.tv_title.setText(titleArray[position]);
		return convertView;
	}
	
	private static class MyInfoView{
		private ImageView iv_pic;
		private TextView  tv_title;
	}

}
