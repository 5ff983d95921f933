/*
 * Shows a dialog asking the user to type the characters drawn in a generated verification image,
 * with the VerificationCode singleton supplying both the image and the expected code. A matching
 * entry sends message 220 to the caller's handler and closes the dialog. A wrong entry clears the
 * field, shows an error toast and draws a new image. Tapping the image also draws a new one.
 */
package com.talbevik.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;

public class VerifyCodeDialog extends Dialog implements View.OnClickListener{
	private Context mContext;
	private Button btn_common_dialog_negative;
	private Button btn_common_dialog_positive;
	private EditText et_verifycode;
	private ImageView iv_verifycode;
	private Handler mhandler;
	/**
	 * A single Toast reused through setText, so repeated wrong entries update one toast instead of
	 * queueing new ones.
	 */
	private Toast toast;
	
	private View mDialogView;
	/**
	 * Expected answer, read again from VerificationCode after every createBitmap call.
	 */
	private String code = null;
	
	public VerifyCodeDialog(Context context,Handler handler) {

		super(context, R.style.WeidianAlertDialogTheme);
		mDialogView = LayoutInflater.from(context).inflate(
				R.layout.dialog_verify_code, null);
		this.setContentView(mDialogView);
		mContext = context;
		mhandler = handler;
		toast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		TextView tv_please_input = (TextView) mDialogView
				.findViewById(R.id.tv_please_input);
		FontManager.setFont(tv_please_input, mContext, "fonts/zhunyuan.ttf");
		btn_common_dialog_negative = (Button) mDialogView
				.findViewById(R.id.btn_negative);
		btn_common_dialog_negative.setOnClickListener(this);
		btn_common_dialog_positive = (Button) mDialogView
				.findViewById(R.id.btn_positive);
		btn_common_dialog_positive.setOnClickListener(this);
		iv_verifycode = (ImageView) mDialogView.findViewById(R.id.iv_verifycode);
		iv_verifycode.setOnClickListener(this);
		iv_verifycode.setImageBitmap(VerificationCode.getInstance()
				.createBitmap());
		code = VerificationCode.getInstance().getCode();
		et_verifycode = (EditText) mDialogView.findViewById(R.id.et_verifycode);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_negative:
			this.dismiss();
			break;
		case R.id.btn_positive:
			// The comparison ignores case, so typing "ab3x" passes for the code "AB3X"; a null
			// code matches no entry.
			if (et_verifycode.getText().toString().equalsIgnoreCase(code)) {
				Log.i("alex", "code:"+code);
				setRightCodeBack();
				this.dismiss();
			} else {// 输入错误提示并重新生成验证码
				// A wrong entry replaces the image and the code together, so the next attempt is
				// checked against the new image.
				et_verifycode.setText("");
				toast.setText(mContext.getString(R.string.VerifyCodeDialog_code_err));
				toast.show();
				iv_verifycode.setImageBitmap(VerificationCode.getInstance()
						.createBitmap());
				code = VerificationCode.getInstance().getCode();
			}
			break;
		case R.id.iv_verifycode:// 点击图片重新生成验证码
			iv_verifycode.setImageBitmap(VerificationCode.getInstance()
					.createBitmap());
			code = VerificationCode.getInstance().getCode();
			break;
		}
	}
	
	private void setRightCodeBack(){
		// The message carries only what=220 and no payload; the receiver learns only that the
		// check passed.
		Message msg = new Message();
		msg.what = 220;
		msg.obj = null;
		mhandler.sendMessage(msg);
		Log.i("alex", "msg:"+msg);
	}

}
