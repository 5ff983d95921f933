/*
 * Updates the store owner's nickName and logo path. It reports 435 for any reply that is not null,
 * and 0 when the reply is null.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class EditLogoAndNicknameTask extends PublicAsyncTask {

	public EditLogoAndNicknameTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/StoreServer/Store/EditLogoAndNickname", map(params, "nickName", "storeMasterLogoPath"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : 435, result, 0, 0);
	}
}
