package com.talbevik.pay;

/** 一笔待支付的订单 */
public class PayOrder {
	String orderNo;
	String title;
	double amount;// 元
	String remark;
	String showUrl;
	PayType payType;
	String tn;
	String backUrl;
	String frontUrl;

	public PayOrder(String orderNo, String title, double amount, String remark, String showUrl, PayType payType,
			String tn, String backUrl, String frontUrl) {
		this.orderNo = orderNo;
		this.title = title;
		this.amount = amount;
		this.remark = remark;
		this.showUrl = showUrl;
		this.payType = payType;
		this.tn = tn;
		this.backUrl = backUrl;
		this.frontUrl = frontUrl;
	}

	public void setPayType(PayType payType) {
		this.payType = payType;
	}

	public void setTn(String tn) {
		this.tn = tn;
	}
}
