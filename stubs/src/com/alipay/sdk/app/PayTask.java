// Stand-in for the Alipay mobile SDK (com.alipay.sdk.app.PayTask): no payment is made; it answers unpaid
// (resultStatus 6001 cancelled, 4000 when there is no order info) unless a test calls setPaidForTest(true).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static boolean paid;

	public static void setPaidForTest(boolean value) {
		paid = value;
	}

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo, boolean isShowPayLoading) {
		if (orderInfo == null || orderInfo.length() == 0) {
			return "resultStatus={4000};memo={订单支付失败};result={}";
		}
		if (paid) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
