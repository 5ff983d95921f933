/*
 * Fetches the MyProfit reply off the main thread and passes its raw text to the handler.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class MyProfitAsyncTask extends PublicAsyncTask {

	public MyProfitAsyncTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		// map is given no keys, so the form is empty and any params passed in are ignored.
		return post("/StoreServer/Store/MyProfit", map(params));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 28, result, 0, 0);
	}
}
