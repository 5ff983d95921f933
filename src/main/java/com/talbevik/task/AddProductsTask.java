/*
 * Posts a list of productids to add products. It reports 124 or 125 depending on ok, or 0 for a
 * null reply.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class AddProductsTask extends PublicAsyncTask {

	public AddProductsTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Product/AddProducts", map(params, "productids"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 124 : 125, result, 0, 0);
	}
}
