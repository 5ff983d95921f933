/*
 * Edits the product group given by groupid, posting its title, productids and description. It
 * reports 130 or 131 by ok, or 0 for a null reply.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class EditStoreProductGroupTask extends PublicAsyncTask {

	public EditStoreProductGroupTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/ProductGroup/EditStoreProductGroup", map(params, "groupid", "title", "productids", "description"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 130 : 131, result, 0, 0);
	}
}
