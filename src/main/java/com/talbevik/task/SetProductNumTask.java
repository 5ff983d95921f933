/*
 * Sets the cart quantity for a product and SKU and reports the outcome to the handler.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class SetProductNumTask extends PublicAsyncTask {

	public SetProductNumTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Cart/SetProductNum", map(params, "productid", "num", "skuid"));
	}

	@Override
	protected void onPostExecute(String result) {
		// null gives 0, ResultCode "1000" gives 204, and any other reply gives 205.
		sendMessage(result == null ? 0 : ok(result) ? 204 : 205, result, 0, 0);
	}
}
