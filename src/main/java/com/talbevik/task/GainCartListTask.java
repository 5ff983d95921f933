/*
 * Fetches the cart by posting params to GainCartList; sendMessage gets 0 for a null reply, 180
 * when ok accepts it and 181 otherwise.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GainCartListTask extends PublicAsyncTask {

	public GainCartListTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Cart/GainCartList", map(params));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 180 : 181, result, 0, 0);
	}
}
