/*
 * Empties the whole shopping cart, posting the keyless base map. It reports 202 or 203 depending
 * on ok, and 0 when the reply is null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class ClearShopCartTask extends PublicAsyncTask {

	public ClearShopCartTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Cart/ClearShopCart", map(params));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 202 : 203, result, 0, 0);
	}
}
