/*
 * Starts recovery of the Hedou pay password for an account of a given type. It reports 415 or 416
 * depending on ok, or 0 when the reply is null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class ForgetPayPasswordTask extends PublicAsyncTask {

	public ForgetPayPasswordTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Hedou/ForgetPayPassword", map(params, "account", "type"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 415 : 416, result, 0, 0);
	}
}
