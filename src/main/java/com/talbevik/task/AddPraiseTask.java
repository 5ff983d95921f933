/*
 * Posts a praise for one productid. It reports 213 when ok accepts the reply, 214 when ok rejects
 * it, and 0 when the reply is null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class AddPraiseTask extends PublicAsyncTask {

	public AddPraiseTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Product/AddPraise", map(params, "productid"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 213 : 214, result, 0, 0);
	}
}
