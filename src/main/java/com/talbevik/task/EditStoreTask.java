/*
 * Edits the store's settings: name, logo, weixinNum, themeID, whether the phone number is shown,
 * and other contacts. Any reply that is not null is reported as 37.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class EditStoreTask extends PublicAsyncTask {

	public EditStoreTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/EditStore", map(params, "storeName", "storeLogo", "weixinNum", "themeID", "isShowPhoneNo", "otherContacts"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 37, result, 0, 0);
	}
}
