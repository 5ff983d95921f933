package com.talbevik.pay;

public enum PayType {
	ALIPAY, UNIONPAY
}
