/*
 * Fetches the integral list from the server on a background thread, sending an empty parameter
 * map, then posts the raw response to the handler on the UI thread: what is 60 when a body came
 * back and 61 otherwise.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.talbevik.util.HttpUtil;

import java.util.HashMap;

public class getGetIntegralListAsyncTask extends AsyncTask<Void, Void, String> {
	Context context = null;
	Handler handler = null;
	public getGetIntegralListAsyncTask(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;

	}
	@Override
	protected String doInBackground(Void... arg0) {
		String result = null;
		try {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			result = HttpUtil.getHttp("/ProductServer/Integral/GainIntegralList", hm);
		} catch (Exception e) {
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		Message msg = handler.obtainMessage();
		// Any exception in the request is swallowed and leaves result null, so a failed call and a
		// null body both become 61.
		if (result == null) {
			msg.what = 61;
		} else {
			msg.what = 60;
		}

		msg.obj = result;
		msg.arg1 = 0; // 未使用
		msg.arg2 = 0; // 未使用
		handler.sendMessageDelayed(msg, 0);
	}

}
