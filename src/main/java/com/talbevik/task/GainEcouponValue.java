/*
 * Posts username, recivecode and productid to the Coupon GainEcouponValue endpoint; the reply goes
 * to sendMessage with code 445, or 0 when it is null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GainEcouponValue extends PublicAsyncTask {

	public GainEcouponValue(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Coupon/GainEcouponValue", map(params, "username", "recivecode", "productid"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 445, result, 0, 0);
	}
}
