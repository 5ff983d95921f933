/*
 * Edits a saved delivery address identified by consignee_id. It posts payer and receiver details,
 * a default flag, the province, city and area names with their codes, the street and the zip. It
 * reports 192 or 193 by ok, or 0 for a null reply.
 */
package com.talbevik.task;

import android.content.Context;
import android.os.Handler;

public class EditBookTask extends PublicAsyncTask {

	public EditBookTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Address/EditBook", map(params, "consignee_id", "pay_username", "pay_usertel", "isdefult", "receiveUserName", "receiveUserTel", "provice", "provicecode", "city", "citycode", "deliveryArea", "deliveryAreacode", "deliveryAddress", "deliveryZip"));
	}

	@Override
	protected void onPostExecute(String result) {
		sendMessage(result == null ? 0 : ok(result) ? 192 : 193, result, 0, 0);
	}
}
