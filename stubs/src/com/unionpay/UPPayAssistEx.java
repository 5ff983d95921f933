// Stand-in for the UnionPay payment control (com.unionpay.UPPayAssistEx): opens the stand-in PayActivity,
// which returns to onActivityResult(requestCode 10) with extra "pay_result" "fail" (no tn) or "cancel";
// "success" only after a test calls setPaidForTest(true).
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unionpay.uppay.PayActivity;

public class UPPayAssistEx {
	static boolean paid;

	public static void setPaidForTest(boolean value) {
		paid = value;
	}

	public static String result(String tn) {
		if (tn == null || tn.length() == 0) {
			return "fail";
		}
		return paid ? "success" : "cancel";
	}

	public static int startPay(Context context, String spId, String sysProvider, String tn, String mode) {
		Intent intent = new Intent(context, PayActivity.class);
		intent.putExtra("tn", tn);
		((Activity) context).startActivityForResult(intent, 10);
		return 0;
	}
}
