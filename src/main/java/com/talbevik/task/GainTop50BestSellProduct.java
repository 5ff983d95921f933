/*
 * Posts params to GainTop50BestSellProduct without named keys and sends the raw reply with code
 * 449, or 0 when post returned null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GainTop50BestSellProduct extends PublicAsyncTask {

	public GainTop50BestSellProduct(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Product/GainTop50BestSellProduct", map(params));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 449, result, 0, 0);
	}
}
