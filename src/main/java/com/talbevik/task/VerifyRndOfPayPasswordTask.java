/*
 * Checks a verify code for an account at VerifyRndOfPayPassword and reports the outcome to the
 * handler.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class VerifyRndOfPayPasswordTask extends PublicAsyncTask {

	public VerifyRndOfPayPasswordTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Hedou/VerifyRndOfPayPassword", map(params, "verifycode", "account"));
	}

	@Override
	protected void onPostExecute(String result) {
		// null gives 0, ResultCode "1000" gives 419, and any other reply gives 420.
		sendMessage(result == null ? 0 : ok(result) ? 419 : 420, result, 0, 0);
	}
}
