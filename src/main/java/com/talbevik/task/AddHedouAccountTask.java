/*
 * Opens a Hedou account by posting the login and pay passwords. It reports 401 or 400 depending on
 * ok, or 0 for a null reply.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class AddHedouAccountTask extends PublicAsyncTask {

	public AddHedouAccountTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Hedou/AddHedouAccount", map(params, "loginpassword", "paypassword"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 401 : 400, result, 0, 0);
	}
}
