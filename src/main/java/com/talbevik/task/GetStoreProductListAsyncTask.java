/*
 * Posts sort, pageindex, keywords, categoryid and sequence to GetStoreProductList; a null reply
 * gives 0, an ok one 78 when params[1] is "1" else 80, a rejected one 79 or 81.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetStoreProductListAsyncTask extends PublicAsyncTask {

	boolean first;

	public GetStoreProductListAsyncTask(Handler handler, Context context) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		first = "1".equals(params[1]);
		return post("/StoreServer/Store/GetStoreProductList", map(params, "sort", "pageindex", "keywords", "categoryid", "sequence"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? (first ? 78 : 80) : (first ? 79 : 81), result, 0, 0);
	}
}
