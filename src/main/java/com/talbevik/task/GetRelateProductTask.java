/*
 * Posts pageindex, jgid, sort and sequence to GetRelateProduct, keeping params[0] as page; ok
 * picks 74 or 76 on success, 75 or 77 otherwise, by first page or later.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetRelateProductTask extends PublicAsyncTask {

	String page;

	public GetRelateProductTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		// With no params no request is made and page stays null, so onPostExecute uses the
		// first-page codes.
		if (params == null)
			return null;
		page = params[0];
		return post("/ProductServer/Product/GetRelateProduct", map(params, "pageindex", "jgid", "sort", "sequence"));
	}

	@Override
	protected void onPostExecute(String result) {
		boolean first = page == null || page.equals("1");
		sendMessage(ok(result) ? (first ? 74 : 76) : (first ? 75 : 77), result, 0, 0);
	}
}
