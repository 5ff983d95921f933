package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetCustomerListTask extends PublicAsyncTask {

	int page;

	public GetCustomerListTask(Context context, Handler handler, int page) {
		mContext = context;
		mHandler = handler;
		this.page = page;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/GetCustomerList", map(new String[] { "" + page }, "pageindex"));
	}

	@Override
	protected void onPostExecute(String result) {
		// The screen handles a missing reply itself (empty view, same page again).
		sendMessage(14, result, 0, 0);
	}
}
