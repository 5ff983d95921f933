/*
 * Lets the user pick one of four payment options, using check boxes that behave like radio
 * buttons. The constructor inflates dialog_pay_type, caches the views, sets fonts and attaches one
 * shared click listener to all four check boxes. Each click stores a fixed numeric code in the
 * public payment field, checks only the clicked box and colours only its label red. The caller
 * reads payment from its own positive-button listener. One option is accepted only if
 * checkApkExist finds the package named in that branch installed.
 */
package com.talbevik.util;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;

public class PayTypeDialog extends Dialog {

	private View mDialogView;
	private Context context;
	private TextView tv_payment_mode, tv_zhifubao, tv_yinlian, tv_weixin,
			tv_hebao;
	private CheckBox cb_select_zhifubao, cb_select_yinlian, cb_select_weixin,
			cb_select_hebao;
	private Button btn_common_dialog_negative, btn_common_dialog_positive;
	/**
	 * Starts at 0 and stays 0 until a check box click succeeds, so 0 means nothing was chosen.
	 * Each box writes its own fixed code; a refused click leaves the earlier value in place.
	 */
	public int payment = 0;

	public PayTypeDialog(Context context) {
		super(context, R.style.WeidianAlertDialogTheme);

		mDialogView = LayoutInflater.from(context).inflate(
				R.layout.dialog_pay_type, null);

		setContentView(mDialogView);

		this.context = context;

		tv_payment_mode = (TextView) mDialogView
				.findViewById(R.id.tv_payment_mode);

		tv_zhifubao = (TextView) mDialogView.findViewById(R.id.tv_zhifubao);
		tv_yinlian = (TextView) mDialogView.findViewById(R.id.tv_yinlian);
		tv_weixin = (TextView) mDialogView.findViewById(R.id.tv_weixin);
		tv_hebao = (TextView) mDialogView.findViewById(R.id.tv_hebao);

		cb_select_zhifubao = (CheckBox) mDialogView
				.findViewById(R.id.cb_select_zhifubao);
		cb_select_yinlian = (CheckBox) mDialogView
				.findViewById(R.id.cb_select_yinlian);
		cb_select_weixin = (CheckBox) mDialogView
				.findViewById(R.id.cb_select_weixin);
		cb_select_hebao = (CheckBox) mDialogView
				.findViewById(R.id.cb_select_hebao);
		btn_common_dialog_negative = (Button) mDialogView
				.findViewById(R.id.btn_common_dialog_negative);
		btn_common_dialog_positive = (Button) mDialogView
				.findViewById(R.id.btn_common_dialog_positive);

		// listener is an instance field declared further down, but field initializers run before
		// the constructor body, so it is already non-null here.
		cb_select_zhifubao.setOnClickListener(listener);
		cb_select_yinlian.setOnClickListener(listener);
		cb_select_weixin.setOnClickListener(listener);
		cb_select_hebao.setOnClickListener(listener);

		FontManager.setFont(tv_payment_mode, context, "fonts/xiyuan.ttf");

		FontManager.setFont(tv_zhifubao, context, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_yinlian, context, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_weixin, context, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_hebao, context, "fonts/xiyuan.ttf");

		// The buttons are looked up again by id, which returns the same views already stored in
		// the fields; they get zhunyuan while the labels get xiyuan.
		FontManager.setFont(mDialogView.findViewById(R.id.btn_common_dialog_negative), context,
				"fonts/zhunyuan.ttf");
		
		FontManager.setFont(mDialogView.findViewById(R.id.btn_common_dialog_positive), context,
				"fonts/zhunyuan.ttf");

	}
	
	// 设置“否定”按钮监听
	public void setNegativeBtnListener(View.OnClickListener listener) {
		btn_common_dialog_negative.setOnClickListener(listener);
	}
	
	// 设置“肯定”按钮监听
	public void setPositiveBtnListener(View.OnClickListener listener) {
		btn_common_dialog_positive.setOnClickListener(listener);
	}
	/**
	 * Every case follows the same steps: set the payment code, set all four checked states, then
	 * colour the chosen label red and the other three black.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			// A CheckBox toggles itself before onClick runs, so clicking an already-checked box
			// briefly unchecks it; the explicit setChecked(true) below puts it back, which keeps
			// exactly one box checked.
			case R.id.cb_select_zhifubao:
				payment = 14;
				cb_select_zhifubao.setChecked(true);
				cb_select_yinlian.setChecked(false);
				cb_select_weixin.setChecked(false);
				cb_select_hebao.setChecked(false);
				tv_zhifubao.setTextColor(context.getResources().getColor(
						R.color.top_background_red));
				tv_yinlian.setTextColor(context.getResources().getColor(
						R.color.black));
				tv_weixin.setTextColor(context.getResources().getColor(
						R.color.black));
				tv_hebao.setTextColor(context.getResources().getColor(
						R.color.black));
				break;
			case R.id.cb_select_weixin:

				// The package check runs on every click of this box, not once at construction.
				boolean isSuccess=checkApkExist(context,"com.tencent.mm");
				//判断手机中是否安装微信客户端
				if(!isSuccess){
					Toast.makeText(context, context.getString(R.string.ConfirmOrderActivity_no_weixin),
							Toast.LENGTH_LONG).show();
					cb_select_weixin.setChecked(false);
					cb_select_weixin.setEnabled(false);
				} else {
					payment = 16;
					cb_select_weixin.setEnabled(true);
					cb_select_zhifubao.setChecked(false);
					cb_select_yinlian.setChecked(false);
					cb_select_weixin.setChecked(true);
					cb_select_hebao.setChecked(false);
					tv_zhifubao.setTextColor(context.getResources().getColor(
							R.color.black));
					tv_yinlian.setTextColor(context.getResources().getColor(
							R.color.black));
					tv_weixin.setTextColor(context.getResources().getColor(
							R.color.top_background_red));
					tv_hebao.setTextColor(context.getResources().getColor(
							R.color.black));
				}
				break;
			case R.id.cb_select_yinlian:
				payment = 97;
				cb_select_zhifubao.setChecked(false);
				cb_select_yinlian.setChecked(true);
				cb_select_weixin.setChecked(false);
				cb_select_hebao.setChecked(false);
				tv_zhifubao.setTextColor(context.getResources().getColor(
						R.color.black));
				tv_yinlian.setTextColor(context.getResources().getColor(
						R.color.top_background_red));
				tv_weixin.setTextColor(context.getResources().getColor(
						R.color.black));
				tv_hebao.setTextColor(context.getResources().getColor(
						R.color.black));
				break;
			case R.id.cb_select_hebao:
				payment = 105;
				cb_select_zhifubao.setChecked(false);
				cb_select_yinlian.setChecked(false);
				cb_select_weixin.setChecked(false);
				cb_select_hebao.setChecked(true);
				tv_zhifubao.setTextColor(context.getResources().getColor(
						R.color.black));
				tv_yinlian.setTextColor(context.getResources().getColor(
						R.color.black));
				tv_weixin.setTextColor(context.getResources().getColor(
						R.color.black));
				tv_hebao.setTextColor(context.getResources().getColor(
						R.color.top_background_red));
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 检查是否安装某应用
	 * 
	 * @param context
	 *            应用上下文
	 * @param packageName
	 *            应用包名
	 * @return
	 */
	private boolean checkApkExist(Context context, String packageName) {
		// Null or empty names return false without asking the package manager.
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			// getApplicationInfo throws NameNotFoundException when no package matches;
			// GET_UNINSTALLED_PACKAGES also counts packages that were removed but kept their data
			// as found.
			context.getPackageManager()
					.getApplicationInfo(packageName,
							PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

}
