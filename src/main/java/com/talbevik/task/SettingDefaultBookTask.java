/*
 * Marks one consignee address as the default and reports the outcome to the handler.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class SettingDefaultBookTask extends PublicAsyncTask {

	public SettingDefaultBookTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Address/SettingDefaultBook", map(params, "consignee_id"));
	}

	@Override
	protected void onPostExecute(String result) {
		// null gives 0, ResultCode "1000" gives 196, and any other reply gives 197.
		sendMessage(result == null ? 0 : ok(result) ? 196 : 197, result, 0, 0);
	}
}
