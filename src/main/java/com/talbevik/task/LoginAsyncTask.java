/*
 * Posts credentials to VerifyAccount, params[0] as username and params[1] as password, each passed
 * through Base64Util.encodeStr; codes are 0 for a null reply, 68 when ok accepts it, 69 otherwise.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

import com.talbevik.util.Base64Util;

import java.util.HashMap;

public class LoginAsyncTask extends PublicAsyncTask {

	public LoginAsyncTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		// Same request as HttpUtil.loginBackground.
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("username", Base64Util.encodeStr(params[0]));
		hm.put("password", Base64Util.encodeStr(params[1]));
		return post("/StoreServer/Store/VerifyAccount", hm);
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 68 : 69, result, 0, 0);
	}
}
