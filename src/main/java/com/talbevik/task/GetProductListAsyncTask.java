/*
 * Takes the handler before the context, unlike most tasks here; posts storeid and type to
 * GetProductList and sends code 16, or 0 when post returned null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetProductListAsyncTask extends PublicAsyncTask {

	public GetProductListAsyncTask(Handler handler, Context context) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Product/GetProductList", map(params, "storeid", "type"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 16, result, 0, 0);
	}
}
