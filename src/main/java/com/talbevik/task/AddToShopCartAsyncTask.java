/*
 * Adds an item to the shopping cart, posting the product, sku, store, type, quantity, order style
 * and activity ids. It reports 206 or 207 by ok, or 0 for a null reply.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class AddToShopCartAsyncTask extends PublicAsyncTask {

	public AddToShopCartAsyncTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Cart/AddToShopCart", map(params, "productid", "skuid", "storeid", "type", "quantity", "orderstyleid", "activityid"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 206 : 207, result, 0, 0);
	}
}
