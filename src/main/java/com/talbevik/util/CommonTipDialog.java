/*
 * Builds a reusable tip dialog with a header image, text lines, a "don't remind again" checkbox
 * and one or two buttons. The constructor inflates the layout, looks up each view and applies the
 * fonts; callers then use the setters to choose text, visibility, button count and click listeners
 * before showing it.
 */
package com.talbevik.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbevik.R;

public class CommonTipDialog extends Dialog {
	/**
	 * Accepted values for setButtonNum.
	 */
	public final static int BUTTON_ONE = 1;
	public final static int BUTTON_TWO = 2;

	// 两种文字内容（标题和内容两行）
	private TextView tvContent1, tvContent;

	/**
	 * 两个按钮
	 * 
	 */
	private Button tvPositive;
	private Button tvNegative;

	private Context context;

	private ImageView ivHead;

	private LinearLayout llcontainhead;
	private CheckBox checkbox_remind;

	/**
	 * Every view is looked up in mDialogView, so the setters can be called as soon as the
	 * constructor returns.
	 */
	public CommonTipDialog(Context context) {
		super(context, R.style.WeidianAlertDialogTheme);
		mDialogView = LayoutInflater.from(context).inflate(
				R.layout.common_dialog_tip, null);
		setContentView(mDialogView);

		this.context = context;

		// 第一行文字
		tvContent1 = (TextView) mDialogView
				.findViewById(R.id.tv_tipdialog_content1);
		// 第二行文字
		tvContent = (TextView) mDialogView
				.findViewById(R.id.tv_tip_dialog_content);

		tvNegative = (Button) mDialogView
				.findViewById(R.id.btn_tip_dialog_negative);
		tvPositive = (Button) mDialogView
				.findViewById(R.id.btn_tip_dialog_positive);
		// 不再提示
		checkbox_remind = (CheckBox) mDialogView
				.findViewById(R.id.cb_checkbox_remind);

		llcontainhead = (LinearLayout) mDialogView
				.findViewById(R.id.ll_contain_head);
		ivHead = (ImageView) mDialogView.findViewById(R.id.iv_tipdialog_head);

		ChangeFont();
	}

	private void ChangeFont() {
		FontManager.setFont(tvContent1, context, "fonts/xiyuan.ttf");
		FontManager.setFont(tvContent, context, "fonts/xiyuan.ttf");
		FontManager.setFont(tvNegative, context, "fonts/xiyuan.ttf");
		FontManager.setFont(tvPositive, context, "fonts/xiyuan.ttf");
		FontManager.setFont(checkbox_remind, context, "fonts/xiyuan.ttf");

	}

	/**
	 * Takes a drawable resource id and sets it as the image view's background, not its image
	 * source.
	 */
	public void setHeadImage(int drawable) {
		ivHead.setBackground(context.getResources().getDrawable(drawable));
	}

	public void setOneContentViewVisi(int visi) {
		tvContent.setVisibility(visi);
	}

	public void setOneContentViewGravity(int g) {
		tvContent.setGravity(g);
	}

	public void setOneContentViewText(String text) {
		tvContent.setText(text);
	}

	public void setContainHeadVisi(int visi) {
		llcontainhead.setVisibility(visi);
	}

	/**
	 * BUTTON_ONE hides the negative button and BUTTON_TWO shows it; any other value leaves its
	 * visibility unchanged.
	 */
	public void setButtonNum(int num) {
		switch (num) {
		case BUTTON_ONE:
			tvNegative.setVisibility(View.GONE);
			break;
		case BUTTON_TWO:
			tvNegative.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * 设置是否显示check box
	 * 
	 * @param visible
	 */
	public void setCheckBoxVisible(boolean visible) {
		// GONE rather than INVISIBLE, so the hidden checkbox takes no space in the layout.
		if (visible) {
			this.checkbox_remind.setVisibility(View.VISIBLE);
		} else {
			this.checkbox_remind.setVisibility(View.GONE);
		}
	}

	public void setHeadVisi(int visi) {
		ivHead.setVisibility(visi);
	}

	public void setFirstLineContent(String str) {
		tvContent1.setText(str);
	}

	public void setSecondLineContent(String str) {

	}

	public void setSecondLineContentVisi(int vis) {

	}

	public void setNegativeBtnStr(String str) {
		tvNegative.setText(str);
	}

	public void setPositiveBtnStr(String str) {
		tvPositive.setText(str);
	}

	public void setNegativeBtnListener(View.OnClickListener listener) {
		tvNegative.setOnClickListener(listener);
	}

	public void setPositiveBtnListener(View.OnClickListener listener) {
		tvPositive.setOnClickListener(listener);
	}

	public void setCheckBoxChecked(boolean isChecked) {
		checkbox_remind.setChecked(isChecked);
	}

	/**
	 * Reads the checkbox state, for example from inside a button listener.
	 */
	public boolean getCheckBoxChecked() {
		return checkbox_remind.isChecked();
	}

	private View mDialogView;
}
