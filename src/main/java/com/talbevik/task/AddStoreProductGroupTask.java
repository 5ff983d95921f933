/*
 * Creates a store product group from a title, productids and a description. It reports 128 or 129
 * depending on ok, or 0 when the reply is null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class AddStoreProductGroupTask extends PublicAsyncTask {

	public AddStoreProductGroupTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/ProductGroup/AddStoreProductGroup", map(params, "title", "productids", "description"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 128 : 129, result, 0, 0);
	}
}
