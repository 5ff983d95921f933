package com.talbevik.pay;

import android.app.Activity;
import android.os.Handler;

import com.alipay.sdk.app.PayTask;
import com.unionpay.UPPayAssistEx;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * 支付宝结果: what=100, arg2=resultStatus(9000成功), obj=memo;
 * 银联结果: 在 onActivityResult(requestCode 10) 的 extra "pay_result" (success/fail/cancel)
 */
public class ZTEPayFactory {

	public interface ZTEPay {
		void pay(Activity activity, WeakReference<Handler> handler, PayOrder order, boolean showLoading);
	}

	public static ZTEPay getPay(PayType type) {
		return type == PayType.UNIONPAY ? UNIONPAY : ALIPAY;
	}

	private static final ZTEPay ALIPAY = new ZTEPay() {
		@Override
		public void pay(final Activity activity, final WeakReference<Handler> handler, PayOrder order,
				final boolean showLoading) {
			final String info = alipayInfo(order);
			new Thread() {
				@Override
				public void run() {
					String result = new PayTask(activity).pay(info, showLoading);
					Handler h = handler == null ? null : handler.get();
					if (h == null) {
						return;
					}
					int status;
					try {
						status = Integer.parseInt(field(result, "resultStatus"));
					} catch (NumberFormatException e) {
						status = 0;
					}
					h.sendMessage(h.obtainMessage(100, 0, status, field(result, "memo")));
				}
			}.start();
		}
	};

	private static final ZTEPay UNIONPAY = new ZTEPay() {
		@Override
		public void pay(Activity activity, WeakReference<Handler> handler, PayOrder order, boolean showLoading) {
			// "00" 正式环境
			UPPayAssistEx.startPay(activity, null, null, order.tn, "00");
		}
	};

	private static String alipayInfo(PayOrder order) {
		StringBuilder sb = new StringBuilder();
		sb.append("out_trade_no=\"").append(order.orderNo).append("\"");
		sb.append("&subject=\"").append(order.title).append("\"");
		sb.append("&body=\"").append(order.remark).append("\"");
		sb.append("&total_fee=\"").append(String.format(Locale.US, "%.2f", order.amount)).append("\"");
		sb.append("&notify_url=\"").append(order.backUrl).append("\"");
		sb.append("&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"");
		if (order.showUrl != null && order.showUrl.length() > 0) {
			sb.append("&show_url=\"").append(order.showUrl).append("\"");
		}
		if (order.frontUrl != null && order.frontUrl.length() > 0) {
			sb.append("&return_url=\"").append(order.frontUrl).append("\"");
		}
		return sb.toString();
	}

	/** 取 "resultStatus={9000};memo={...};result={...}" 中某项的值 */
	private static String field(String result, String key) {
		if (result == null) {
			return "";
		}
		int start = result.indexOf(key + "={");
		if (start < 0) {
			return "";
		}
		start += key.length() + 2;
		int end = result.indexOf("}", start);
		return end < 0 ? result.substring(start) : result.substring(start, end);
	}
}
