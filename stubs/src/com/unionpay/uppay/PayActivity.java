// Stand-in for the UnionPay payment screen (com.unionpay.uppay.PayActivity): it shows nothing and
// returns at once with extra "pay_result" from UPPayAssistEx (unpaid unless a test set it paid).
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unionpay.UPPayAssistEx;

public class PayActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtra("pay_result", UPPayAssistEx.result(getIntent().getStringExtra("tn")));
		setResult(RESULT_OK, data);
		finish();
	}
}
