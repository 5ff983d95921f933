/*
 * Exchanges a rebate amount into HeDou. Any reply that is not null is reported as 429, and a null
 * reply as 0, whatever the content.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class ExchangeRebateToHeDouTask extends PublicAsyncTask {

	public ExchangeRebateToHeDouTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/ExchangeRebateToHeDou", map(params, "amount"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 429, result, 0, 0);
	}
}
