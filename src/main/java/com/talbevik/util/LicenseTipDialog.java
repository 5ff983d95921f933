/*
 * Shows a tip dialog with one button. The constructor inflates the layout under the dialog theme,
 * finds the content text and the positive button, and applies a custom font to both. Callers then
 * set the text, the button label and the click listener.
 */
package com.talbevik.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talbevik.R;

public class LicenseTipDialog extends Dialog {
	//对话框
	private View mDialogView;
	//提示内容
	private TextView tvContent;
	//上下文
	private Context context;
	//确定按钮
	private Button tvPositive ;
	/**
	 * 1. 对话框的内容({@link#setOneContentViewText})
	 * 2. 设置确定按钮上面的文字({@link#setPositiveBtnStr})
	 * 3. 对确定按钮设置监听({@link#setPositiveBtnListener})
	 * @param context
	 */
	public LicenseTipDialog(Context context){
		super(context,R.style.WeidianAlertDialogTheme);
		mDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_register_license, null);
		setContentView(mDialogView);
		this.context = context;
		tvContent = (TextView) mDialogView.findViewById(R.id.tv_tip_dialog_content);
		tvPositive = (Button) mDialogView.findViewById(R.id.btn_tip_dialog_positive);
		// The font is applied once, here, so text set later keeps it.
		ChangeFont();
	}
	/**
	 * 使用自定义字体
	 */
	private void ChangeFont() {
		FontManager.setFont(tvContent, context,"fonts/xiyuan.ttf");
		FontManager.setFont(tvPositive, context,"fonts/xiyuan.ttf");
	}
	/**
	 * 设置只有一个textView的时候用的方法
	 * @param str
	 */
	public void setOneContentViewText(String str) {
		this.tvContent.setText(str);
	}
	/**
	 * 设置确定按钮上面的文字
	 * @param str
	 */
	public void setPositiveBtnStr(String str){
		this.tvPositive.setText(str);
	}
	/**
	 * 设置确定按钮的监听事件
	 * @param listener
	 */
	public void setPositiveBtnListener(android.view.View.OnClickListener listener){
		// Nothing in this class dismisses the dialog, so the listener has to do so if needed.
		this.tvPositive.setOnClickListener(listener);
	}
	
	
}
