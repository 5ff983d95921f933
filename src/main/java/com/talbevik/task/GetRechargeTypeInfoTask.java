/*
 * Posts params to GetRechargeTypeInfo with no named keys and sends the raw reply as code 417, or 0
 * when it is null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetRechargeTypeInfoTask extends PublicAsyncTask {

	public GetRechargeTypeInfoTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Hedou/GetRechargeTypeInfo", map(params));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 417, result, 0, 0);
	}
}
