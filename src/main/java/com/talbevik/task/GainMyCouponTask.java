/*
 * Posts params to the Coupon GainMyCoupon endpoint and calls sendMessage with the raw reply as
 * code 303, or 0 when post returned null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GainMyCouponTask extends PublicAsyncTask {

	public GainMyCouponTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Coupon/GainMyCoupon", map(params));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 303, result, 0, 0);
	}
}
