/*
 * Posts productid, type and skuid to the Cart ModifyProductNum endpoint and reports 0 for a null
 * reply, 186 when ok accepts it, 187 otherwise.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class ModifyProductNumTask extends PublicAsyncTask {

	public ModifyProductNumTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Cart/ModifyProductNum", map(params, "productid", "type", "skuid"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 186 : 187, result, 0, 0);
	}
}
