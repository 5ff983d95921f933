package com.talbevik.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.talbevik.R;

/**
 * Tells that the rebate was exchanged; the positive button leads to the balance, the negative one closes.
 */
public class ExchargeSuccessDialog extends Dialog {
	public ExchargeSuccessDialog(Context context) {
		super(context, R.style.WeidianAlertDialogTheme);
		setContentView(R.layout.dialog_excharge_success);
	}

	public void setPositiveBtnListener(View.OnClickListener listener) {
		findViewById(R.id.btn_positive).setOnClickListener(listener);
	}

	public void setNegativeBtnListener(View.OnClickListener listener) {
		findViewById(R.id.btn_negative).setOnClickListener(listener);
	}
}
