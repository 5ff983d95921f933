/*
 * Posts account to GetCurrentBalance and turns the reply's ResultCode into a message code: 403 for
 * "1000", 404 for "1004", 400 for any other code.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

public class GetCurrentBalanceTask extends PublicAsyncTask {

	public GetCurrentBalanceTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Hedou/GetCurrentBalance", map(params, "account"));
	}

	@Override
	protected void onPostExecute(String result) {
		int what = 0;
		try {
			// A null or unparsable reply, or one without ResultCode, throws here and the catch
			// leaves what at 0.
			String code = new JSONObject(result).getString("ResultCode");
			// "1004": no hedou account yet, the screen then offers to open one.
			what = code.equals("1000") ? 403 : code.equals("1004") ? 404 : 400;
		} catch (Exception e) {
		}
		sendMessage(what, result, 0, 0);
	}
}
