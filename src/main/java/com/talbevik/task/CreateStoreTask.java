/*
 * Creates a store by posting storename, wechatid and a logo. The logo bytes are given at
 * construction, and any reply that is not null is reported as 19.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import java.util.HashMap;

public class CreateStoreTask extends PublicAsyncTask {

	/**
	 * Logo image bytes; these may be null, in which case storelogo is sent as an empty string.
	 */
	byte[] filebyte;

	public CreateStoreTask(Context context, Handler handler, byte[] filebyte) {
		mContext = context;
		mHandler = handler;
		this.filebyte = filebyte;
	}

	@Override
	protected String doInBackground(String... params) {
		HashMap<String, Object> hm = map(params, "storename", "wechatid");
		// The logo, when given, goes along as Base64 text.
		hm.put("storelogo", filebyte == null ? "" : Base64.encodeToString(filebyte, Base64.NO_WRAP));
		return post("/StoreServer/Store/CreateStore", hm);
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 19, result, 0, 0);
	}
}
