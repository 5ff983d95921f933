/*
 * Removes the listed productids from the shopping cart. It reports 200 when ok accepts the reply,
 * 201 when ok rejects it, and 0 for a null reply.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class ClearShopCartByProductIdTask extends PublicAsyncTask {

	public ClearShopCartByProductIdTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Cart/ClearShopCartByProductId", map(params, "productids"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 200 : 201, result, 0, 0);
	}
}
