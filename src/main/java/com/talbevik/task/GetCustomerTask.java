/*
 * Posts customerid to the Store GetCustomer endpoint and calls sendMessage with the raw reply as
 * code 13, or 0 when post returned null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetCustomerTask extends PublicAsyncTask {

	public GetCustomerTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/GetCustomer", map(params, "customerid"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 13, result, 0, 0);
	}
}
