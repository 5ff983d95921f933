/*
 * Posts payorderno and payment to GainPayInfo and reports 0 for a null reply, 208 when ok accepts
 * it and 209 when it does not.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GainPayInfoTask extends PublicAsyncTask {

	public GainPayInfoTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Order/GainPayInfo", map(params, "payorderno", "payment"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 208 : 209, result, 0, 0);
	}
}
