/*
 * Posts params to GetAddressList and reports 0 on a null reply, 188 when ok accepts it and 189
 * when it rejects it.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class GetAddressListTask extends PublicAsyncTask {

	public GetAddressListTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Address/GetAddressList", map(params));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 188 : 189, result, 0, 0);
	}
}
