/*
 * Requests one page of orders from GetOrderList using only constructor values, page, a fixed
 * pagesize of 20 and type as ordertype, so params is ignored.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetOrderListAsyncTask extends PublicAsyncTask {

	int page;
	int type;
	int flag;

	public GetOrderListAsyncTask(Context context, Handler handler, int page, int type, int flag) {
		mContext = context;
		mHandler = handler;
		this.page = page;
		this.type = type;
		this.flag = flag;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Order/GetOrderList", map(new String[] { "" + page, "20", "" + type }, "pageindex", "pagesize", "ordertype"));
	}

	/**
	 * With flag 0 the codes are 0 for a null reply and 12 otherwise; any other flag gives 67 for
	 * null and 66 otherwise.
	 */
	@Override
	protected void onPostExecute(String result) {
		// flag 1: a further page pulled onto the list.
		if (flag == 0)
			sendMessage(result == null ? 0 : 12, result, 0, 0);
		else
			sendMessage(result == null ? 67 : 66, result, 0, 0);
	}
}
