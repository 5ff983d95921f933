/*
 * Turns a push broadcast into a screen launch: it reads the "push" extra as JSON, picks a target
 * activity from the numeric msgtype, passes objectid under the key that activity reads, and starts
 * it in a new task. Types 1 and 2 need a non-empty Contents.TOKEN and return silently without one.
 * Type 4 opens without that check, and any other type is ignored.
 */
package com.talbevik.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.talbevik.activity.ActOrderInfo2;
import com.talbevik.activity.GoodsDetailActivity;
import com.talbevik.activity.SalesBestActivity;
import com.talbevik.util.Contents;

import org.json.JSONObject;

/**
 *  实现自定义的广播接收器
 * 
 */
public class CustomReceiver extends BroadcastReceiver {
	private String TAG=CustomReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		 
		// Malformed JSON, a missing msgtype or objectid, or a non-numeric msgtype throws here and
		// is only printed, so a bad payload launches nothing.
		try {
			String content = intent.getStringExtra("push");
			Log.i(TAG, "content : " + content);
			
			if (!TextUtils.isEmpty(content)) {
				Bundle bundle = new Bundle();
				Intent actionIntent = null;
				
				JSONObject jsonobj = new JSONObject(content);
				
				String msgtype = jsonobj.getString("msgtype");
				String objectid = jsonobj.getString("objectid");
				
				// Every case that does not assign actionIntent returns, so the steps after the
				// switch only run once an intent exists.
				switch (Integer.parseInt(msgtype)) {
					case 1:	
						if(!TextUtils.isEmpty(Contents.TOKEN)){
							actionIntent = new Intent(context, GoodsDetailActivity.class);	
							actionIntent.putExtra("id", objectid);
						}else{
							return;
						}
						break;
					case 2:	
						if(!TextUtils.isEmpty(Contents.TOKEN)){	
							actionIntent = new Intent(context, ActOrderInfo2.class);	
							actionIntent.putExtra("orderNo", objectid);
						}else{
							return;
						}
						break;
					case 4:
						actionIntent = new Intent(context, SalesBestActivity.class);
						actionIntent.putExtra("hot_view", objectid);
						actionIntent.putExtra("isComeFromReceiver",true);
						break;
					default:
						return;
				}
				
				actionIntent.putExtras(bundle);
				actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(actionIntent);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
	
	

}
}
