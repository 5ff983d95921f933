/*
 * Posts the constructor's type under the type key to GetProductCategory, ignoring params, and
 * reports 0 for a null reply, 113 when ok accepts it and 114 otherwise.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetProductCategoryAsyncTask extends PublicAsyncTask {

	String type;

	public GetProductCategoryAsyncTask(Context context, Handler handler, String type) {
		mContext = context;
		mHandler = handler;
		this.type = type;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Product/GetProductCategory", map(new String[] { type }, "type"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 113 : 114, result, 0, 0);
	}
}
