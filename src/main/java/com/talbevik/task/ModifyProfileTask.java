/*
 * Posts a profile change off the main thread and hands the raw reply text to the handler.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class ModifyProfileTask extends PublicAsyncTask {

	public ModifyProfileTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/ModifyProfile", map(params, "passPort", "gender", "birthday", "incomeRange", "nickname"));
	}

	@Override
	protected void onPostExecute(String result) {
		// Any reply goes out as 96, whatever its ResultCode; only a null one goes as 0.
		sendMessage(result == null ? 0 : 96, result, 0, 0);
	}
}
