/*
 * Posts day to the Store GetSalesOrder endpoint and calls sendMessage with the raw reply as code
 * 36, or 0 when it is null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetSalesOrderAsyncTask extends PublicAsyncTask {

	public GetSalesOrderAsyncTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/GetSalesOrder", map(params, "day"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 36, result, 0, 0);
	}
}
