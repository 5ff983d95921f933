/*
 * Records a product share by posting storeid, productid, integralid, rebate and sharetype, then
 * hands the reply on through sendMessage.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class AddProductShareAsyncTask extends PublicAsyncTask {

	public AddProductShareAsyncTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Product/AddProductShare", map(params, "storeid", "productid", "integralid", "rebate", "sharetype"));
	}

	@Override
	protected void onPostExecute(String result) {
		// The reply content is not checked here; only null, which gives 63, is told apart from 62.
		sendMessage(result == null ? 63 : 62, result, 0, 0);
	}
}
