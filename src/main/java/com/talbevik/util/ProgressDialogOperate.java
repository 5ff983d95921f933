/*
 * Shows and hides one shared loading dialog through static methods. The public calls only store
 * the context and an optional caller handler, then post a message to a private static Handler.
 * That handler creates, shows or dismisses the dialog, so the dialog work runs on the handler's
 * thread whichever thread made the call. The context, the caller handler, the current dialog and
 * the isShowing flag are static, so all callers share them. Showing again replaces the current
 * dialog, and a cancel with the back key clears the state and notifies the caller handler.
 */
package com.talbevik.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talbevik.R;

public class ProgressDialogOperate {

	/**
	 * Read when the queued SHOW message is handled, not when showProgressDialog is called, so it
	 * has to stay set until then.
	 */
	private static Context context = null;
	private static Handler mHandler = null;

	private static final int SHOW_PROGRESS_DIALOG = 1;
	private static final int DISMISS_PROGRESS_DIALOG = 2;

	/**
	 * Changes only when the handler processes a message, so right after showProgressDialog returns
	 * it can still be false.
	 */
	public static boolean isShowing() {
		return isShowing;
	}

	/**
	 * Changes only the flag; no dialog is shown or dismissed.
	 */
	public static void setShowing(boolean isShowing) {
		ProgressDialogOperate.isShowing = isShowing;
	}

	private static ProgressDialog mProgressDialog;
	private static Dialog mdialog = null;
	private static boolean isShowing=false;

	/**
	 * This handler later receives message 155 if the dialog is cancelled. The one-argument
	 * overload does not clear it, so an earlier handler stays registered.
	 */
	public static void showProgressDialog(Context context, Handler handler) {
		mHandler = handler;
		showProgressDialog(context);
	}

	public static void showProgressDialog(Context context) {

		 // 加载动画
		 try {
		 ProgressDialogOperate.context=context;
		 handler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);
		 } catch (Exception e) {
		 }
	}

	public static void dismissProgressDialog() {

		// 销毁动画
		try {
			// Clearing mHandler before the dismiss is posted means a cancel after this point
			// notifies no caller.
			context=null;
			mHandler = null;
			handler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		} catch (Exception e) {
		}

	}

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that initializes this
	 * class, and handleMessage runs there.
	 */
	private static final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
            try
            {
				switch (msg.what) {
				case SHOW_PROGRESS_DIALOG:
					// Any existing dialog is dismissed and dropped first, so only one stays on
					// screen and mdialog always points to the newest one.
					if (mdialog != null) {
						
						if (mdialog.isShowing()) {
							mdialog.dismiss();
						}
						mdialog = null;
					}
					mdialog = createLoadingDialog(context);
					mdialog.show();
					isShowing=true;
					
					break;
				case DISMISS_PROGRESS_DIALOG:
					// With no current dialog this does nothing, and isShowing keeps its value.
					if (mdialog != null) {
						mdialog.dismiss();
						mdialog = null;
						isShowing=false;
					}
					
					break;
				default:
					break;
				}
            }
            	catch(Exception ex)
            {
            	
            }
			
		}

	};

	/**
	 * Returns the dialog without showing it; only dialogs created by the handler are tracked in
	 * mdialog.
	 */
	public static Dialog createLoadingDialog(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.dialog_loading1, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
		// 布局中的ImageView
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.iv_loading);
		// 加载动画
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, R.anim.dialog_loading);
		// 使用ImageView显示动画
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		
		Dialog loadingDialog = new Dialog(context, R.style.Dialog_loading1);// 创建自定义样式dialog
		try{
		// The back key cancels the dialog, which fires the cancel listener; touching outside it
		// does nothing.
		loadingDialog.setCancelable(true);// 可以用“返回键”取消
		loadingDialog.setCanceledOnTouchOutside(false); // 禁止触摸外部悬浮框关闭加载框
		
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// The identity check stops a late cancel of an already replaced dialog
						// from clearing the newer one.
						if (mdialog == dialog) {
							mdialog = null;
							isShowing = false;
						}
						if (mHandler != null) {
							mHandler.sendEmptyMessage(155);
						}
					}
				});
		loadingDialog.setContentView(v, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		}
		catch(Exception ex){
			// If setup fails, the trace is printed and the partly configured dialog is still
			// returned.
			ex.printStackTrace();
		}
		return loadingDialog;

	}

}
