/*
 * Posts an email address to bind it to the store account. It reports 99 for any reply that is not
 * null, and 0 for a null reply.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class BindingEmailTask extends PublicAsyncTask {

	public BindingEmailTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/BindingEmail", map(params, "email"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 99, result, 0, 0);
	}
}
