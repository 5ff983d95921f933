/*
 * Posts productid, storeid, activitytype and activityid to GetProductById; a null reply gives 0,
 * one ok accepts gives 122, others 123, the codes GetProductTask also uses.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetProductByIdTask extends PublicAsyncTask {

	public GetProductByIdTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Product/GetProductById", map(params, "productid", "storeid", "activitytype", "activityid"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 122 : 123, result, 0, 0);
	}
}
