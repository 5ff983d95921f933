package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

public class DailyOrderAsyncTask extends PublicAsyncTask {

	public DailyOrderAsyncTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/DailyOrder", map(params));
	}

	@Override
	protected void onPostExecute(String result) {
		// A reply whose Data is not an object means there is no data for the chart.
		int what = 0;
		try {
			what = new JSONObject(result).optJSONObject("Data") == null ? 1020 : 20;
		} catch (Exception e) {
		}
		sendMessage(what, result, 0, 0);
	}
}
