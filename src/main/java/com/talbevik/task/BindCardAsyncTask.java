/*
 * Binds a coupon by posting its couponCode and password. Any reply that is not null is passed on
 * as 224, and a null reply as 0.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class BindCardAsyncTask extends PublicAsyncTask {

	public BindCardAsyncTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Coupon/BindCard", map(params, "couponCode", "password"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 224, result, 0, 0);
	}
}
