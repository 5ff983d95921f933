/*
 * Shows an order-payment confirmation dialog built from the dialog_pay layout. The constructor
 * inflates the layout, looks up its views once, stores them in fields and applies fonts. The
 * public setters then write text, visibility, a background or click listeners straight into those
 * stored views. A caller creates the dialog, fills it through the setters, picks one or two
 * buttons with setButtonNum, attaches listeners and shows it.
 */
package com.talbevik.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbevik.R;

public class PayDialog extends Dialog {
	/**
	 * Root of the inflated layout, kept so ChangeFont can look up the description labels that have
	 * no field of their own.
	 */
	private View mDialogView;
	private TextView tvContent1;
	private TextView tvContent2;
	private TextView tvName;
	private TextView tvTel;
	private TextView tvAddress;
	private TextView tvMoney;
	private TextView tv_ecoupon;
	private TextView tvOrderNo;
	private TextView tv_message;
	private LinearLayout llcontainhead;
	private Button tvNegative;
	private Button tvPositive;
	private Context context;
	private ImageView img;

	public PayDialog(Context context) {
		super(context, R.style.WeidianAlertDialogTheme);
		mDialogView = LayoutInflater.from(context).inflate(
				R.layout.dialog_pay, null);
		setContentView(mDialogView);
		this.context = context;
		tvContent1 = (TextView) mDialogView.findViewById(R.id.tvContent1);
		tvContent2 = (TextView) mDialogView.findViewById(R.id.tvContent2);
		tvName = (TextView) mDialogView.findViewById(R.id.tvName);
		tvTel = (TextView) mDialogView.findViewById(R.id.tvTel);
		tvAddress = (TextView) mDialogView.findViewById(R.id.tvAddress);
		tvMoney = (TextView) mDialogView.findViewById(R.id.tvMoney);
		tv_ecoupon = (TextView) mDialogView.findViewById(R.id.tv_ecoupon);
		tvOrderNo = (TextView) mDialogView.findViewById(R.id.tvOrderNo);
		tv_message = (TextView) mDialogView.findViewById(R.id.tv_message);
		tvNegative = (Button) mDialogView
				.findViewById(R.id.btn_tip_dialog_negative);
		tvPositive = (Button) mDialogView
				.findViewById(R.id.btn_tip_dialog_positive);
		img=(ImageView) mDialogView
		.findViewById(R.id.img);
		
		
		// Must run after every findViewById above, because ChangeFont reads the fields; moved
		// earlier it would pass null views to FontManager.
		ChangeFont();
	}
	
	/**
	 * Uses two font files: the two content lines get zhunyuan and every other text view gets
	 * xiyuan. The three description labels are found by id here each time because they are not
	 * stored in fields.
	 */
	private void ChangeFont(){
		FontManager.setFont(tvContent1, context, "fonts/zhunyuan.ttf");
		FontManager.setFont(tvContent2, context, "fonts/zhunyuan.ttf");
		FontManager.setFont(tvName, context, "fonts/xiyuan.ttf");
		FontManager.setFont(tvTel, context, "fonts/xiyuan.ttf");
		FontManager.setFont(tvAddress, context, "fonts/xiyuan.ttf");
		FontManager.setFont(tvMoney, context, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_ecoupon, context, "fonts/xiyuan.ttf");
		FontManager.setFont(tvOrderNo, context, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_message, context, "fonts/xiyuan.ttf");
		FontManager.setFont(tvNegative, context, "fonts/xiyuan.ttf");
		FontManager.setFont(tvPositive, context, "fonts/xiyuan.ttf");
		FontManager.setFont(mDialogView.findViewById(R.id.tvDes), context,
				"fonts/xiyuan.ttf");
		FontManager.setFont(mDialogView.findViewById(R.id.tv_ecoupon_des), context,
				"fonts/xiyuan.ttf");
		
		FontManager.setFont(mDialogView.findViewById(R.id.tvOrderDes), context,
				"fonts/xiyuan.ttf");
		
	}

	/**
	 * The only two values setButtonNum reacts to.
	 */
	public static final int BUTTON_ONE = 1;
	public static final int BUTTON_TWO = 2;

	// 设置按钮数量
	public void setButtonNum(int num) {
		// Only the negative button is toggled; the positive button keeps its layout visibility.
		// Any other value changes nothing, e.g. setButtonNum(3) leaves both buttons as they were.
		switch (num) {
		case BUTTON_ONE:
			tvNegative.setVisibility(View.GONE);
			break;
		case BUTTON_TWO:
			tvNegative.setVisibility(View.VISIBLE);
			break;
		}
	}

	// 设置第1行內容
	public void setFirstLineContent(String str) {
		tvContent1.setText(str);
	}

	// 设置第2行內容
	public void setSecondLineContent(String str) {
		tvContent2.setText(str);
	}

	// 设置tvName
	public void setTvNameContent(String str) {
		tvName.setText(str);
	}

	// 设置tvTel
	public void setTvTelContent(String str) {
		tvTel.setText(str);
	}

	// 设置tvAddress
	public void setTvAddressContent(String str) {
		tvAddress.setText(str);
	}

	// 设置tvMoney
	public void setTvMoneyContent(String str) {
		tvMoney.setText(str);
	}

	// 设置tvEcoupon
	public void setTvEcouponContent(String str) {
		tv_ecoupon.setText(str);
	}

	// 设置tvOrderNo
	public void setTvOrderNoContent(String str) {
		tvOrderNo.setText(str);
	}

	// 设置message可见
	public void setMessageVisiable() {
		// No method in this class hides the message again, so until this is called it keeps
		// whatever visibility the layout gives it.
		tv_message.setVisibility(View.VISIBLE);
	}

	// 设置message内容
	public void setMessageContent(String str) {
		tv_message.setText(str);
	}
	
	//设置图片背景
	public void setImageBackground(int resid)
	{
		// This sets the view's background, not its image source, so any source image from the
		// layout is still drawn on top of it.
		img.setBackgroundResource(resid);
	}

	// 设置“否定”按钮监听
	public void setNegativeBtnListener(View.OnClickListener listener) {
		// Replaces any earlier listener. Nothing here dismisses the dialog, so the listener has to
		// call dismiss itself if the dialog should close.
		tvNegative.setOnClickListener(listener);
	}

	// 设置“肯定”按钮监听
	public void setPositiveBtnListener(View.OnClickListener listener) {
		tvPositive.setOnClickListener(listener);
	}
}
