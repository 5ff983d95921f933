/*
 * Posts pid and level to GetCategory; the reply is reported as 0 when null, 72 when ok accepts it
 * and 73 otherwise.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetCategoryTask extends PublicAsyncTask {

	public GetCategoryTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/ProductServer/Product/GetCategory", map(params, "pid", "level"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 72 : 73, result, 0, 0);
	}
}
