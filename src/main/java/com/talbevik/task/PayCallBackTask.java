/*
 * Posts the nine payment fields to PayCallBack; it reports nothing itself, because it has no
 * onPostExecute.
 */
package com.talbevik.task;

public class PayCallBackTask extends PublicAsyncTask {

	@Override
	protected String doInBackground(String... params) {
		return post("/OrderServer/Pay/PayCallBack", map(params, "payorderno", "tn", "orderno", "status", "payamount", "payment", "paytime", "remark", "message"));
	}
}
