package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class ReportDebugTask extends PublicAsyncTask {

	public ReportDebugTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Address/ReportDebug", map(params, "bookinfoid", "ret"));
	}

	@Override
	protected void onPostExecute(String result) {
		// The address screen reads no reply; only a missing one is reported, as a timeout.
		if (result == null)
			sendMessage(0, null, 0, 0);
	}
}
