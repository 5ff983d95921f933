/*
 * Dialog built from the dialog_hot layout with a negative and a positive image button. It attaches
 * no click behavior itself. Callers supply the listeners through the two setters and must dismiss
 * the dialog in them if it should close.
 */
package com.talbevik.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.talbevik.R;

	public class HotDialog extends Dialog {
		
		private Context context;
		private View mDialogView;
		private ImageView btn_common_dialog_negative,btn_common_dialog_positive;
		
		 
		public HotDialog(Context context) {
			super(context, R.style.WeidianAlertDialogTheme);
			mDialogView = LayoutInflater.from(context).inflate(
					R.layout.dialog_hot, null);
			setContentView(mDialogView);
			this.context = context;
			btn_common_dialog_negative = (ImageView) mDialogView.findViewById(R.id.btn_common_dialog_negative);
			btn_common_dialog_positive = (ImageView) mDialogView.findViewById(R.id.btn_common_dialog_positive);
		}
		
		public void setNegativeBtnListener(View.OnClickListener listener){
			btn_common_dialog_negative.setOnClickListener(listener);
		}
		
		public void setPositiveBtnListener(View.OnClickListener listener){
			btn_common_dialog_positive.setOnClickListener(listener);
		}
	}
