/*
 * Requests a cash withdrawal with an empty form and tells the handler whether a reply arrived.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class WithdrawCashAsyncTask extends PublicAsyncTask {

	public WithdrawCashAsyncTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/WithdrawCash", map(params));
	}

	@Override
	protected void onPostExecute(String result) {
		// Here a null reply goes as 136, not 0, and any reply goes as 135.
		sendMessage(result == null ? 136 : 135, result, 0, 0);
	}
}
