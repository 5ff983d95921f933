/*
 * Dialog for choosing a goods quantity from 1 up to a stock limit that is given as a string. The
 * text field holds the value. A TextWatcher copies each parsed number into mNum, clamps it to the
 * stock, and greys the minus and add buttons at the limits. The plus and minus buttons only
 * rewrite the text, so the watcher does all the bookkeeping. Confirming sends mNum to the caller's
 * handler as message 215 and closes the dialog.
 */
package com.talbevik.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.talbevik.R;

	/**货品数量选择器
	 * 
	 */
	public class GoodNumerDialog extends Dialog implements View.OnClickListener {
		private Context context;
		private Handler mhandler;
		private View mDialogView;
		private EditText et_num;
		private ImageButton ib_minus;
		private ImageButton ib_add;
		private int mNum=1;
		protected String mStockString;
		protected static final String TAG = "GoodNumerDialog";
		private Button  btn_common_dialog_negative, btn_common_dialog_positive;
		
		public GoodNumerDialog(Context context,Handler handler,String stockString,int num) {
			super(context, R.style.WeidianAlertDialogTheme);
			mDialogView = LayoutInflater.from(context).inflate(
					R.layout.dialog_good_num, null);
			setContentView(mDialogView);
			this.context = context;
			mhandler = handler;
			mNum = num;
			mStockString = stockString;
			
			btn_common_dialog_negative = (Button) mDialogView
					.findViewById(R.id.btn_negative);
			btn_common_dialog_negative.setOnClickListener(this);
			
			btn_common_dialog_positive = (Button) mDialogView
					.findViewById(R.id.btn_positive);
			btn_common_dialog_positive.setOnClickListener(this);
			
			ib_add = (ImageButton) mDialogView
					.findViewById(R.id.ib_add);
			ib_add.setOnClickListener(this);
			
			ib_minus = (ImageButton) mDialogView
					.findViewById(R.id.ib_minus);
			ib_minus.setOnClickListener(this);
			// Minus starts disabled when the starting number is below 2, so the button cannot take
			// the quantity under 1.
			if (num<2) {
				ib_minus.setBackgroundResource(R.drawable.bt_minus_num_gray);
				ib_minus.setEnabled(false);
			}else {
				ib_minus.setBackgroundResource(R.drawable.bt_minus_num);
				ib_minus.setEnabled(true);
			}
			
			et_num = (EditText) mDialogView.findViewById(R.id.et_num);
			et_num.setFocusable(true);
				et_num.setText(mNum+"");
			// 设置光标到最后
			CharSequence text = et_num.getText();
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}
			
			// Posted so that the keyboard request runs after the field is attached to the window.
			et_num.post(new Runnable() {
				@Override
				public void run() {
					//弹出软键盘
					
					InputMethodManager im = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);

					im.showSoftInput(et_num, 0);
				}
			});
			
			et_num.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					try {
						// Empty or non-numeric text throws here and is only logged, so mNum keeps
						// its last parsed value.
						int oldnum = Integer.parseInt(et_num.getText()
								.toString());
						mNum = oldnum;
						
						if (oldnum<2) {
							
							ib_minus.setBackgroundResource(R.drawable.bt_minus_num_gray);
							ib_minus.setEnabled(false);
						}else {
							ib_minus.setBackgroundResource(R.drawable.bt_minus_num);
							ib_minus.setEnabled(true);
						}
						
						//超出库存限制
						if (oldnum>Integer.parseInt(mStockString)) {
							// setText re-enters this watcher at once. With stock "5" and typed
							// "7", the inner call sees 5, which is not above 5, and resets the add
							// background. This outer call then continues and greys it.
							et_num.setText(mStockString);
							mNum = Integer.parseInt(mStockString);
							Toast.makeText(
									context,
									context.getString(R.string.ChooseInfoDialog_bigger_than_stock_input,mStockString),
									Toast.LENGTH_SHORT).show();
							ib_add.setBackgroundResource(R.drawable.bt_add_num_gray);
						}else {
							ib_add.setBackgroundResource(R.drawable.bt_add_num);
						}
						
					} catch (Exception e) {
						android.util.Log.e(TAG, e.toString());
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			});
		}
		
		@Override
		public void onClick(View v) {
			
			 // The text is parsed before the switch. With empty or non-numeric text, every other
			 // button ends in the empty catch and does nothing.
			 if (v.getId() == R.id.btn_negative) {
				 dismiss();
				 return;
			 }
			 try {
				 int oldnum = Integer.parseInt(et_num.getText()
							.toString());
               //计算数量
                switch (v.getId()) {
				case R.id.btn_negative:
					 dismiss();
					break;
				case R.id.ib_minus:
					// Compares the text, not oldnum, so "1" stays as it is. "3" becomes "2", and
					// the watcher then updates mNum and the buttons.
					if (!et_num.getText().toString().equals("1")) {
						et_num.setText((oldnum-1)+"");
						// 设置光标到最后
						CharSequence text = et_num.getText();
						if (text instanceof Spannable) {
							Spannable spanText = (Spannable) text;
							Selection.setSelection(spanText, text.length());
						}
					}
				
					
					break;
				case R.id.ib_add:
					//限制当前数量是否超过库存
					if (oldnum+1<=Integer.parseInt(mStockString)) {
						et_num.setText((oldnum+1)+"");
						// 设置光标到最后
						CharSequence text = et_num.getText();
						if (text instanceof Spannable) {
							Spannable spanText = (Spannable) text;
							Selection.setSelection(spanText, text.length());
						}
					}
					else {
						//超出库存
						Toast.makeText(
								context,
								context.getString(R.string.ChooseInfoDialog_bigger_than_stock),
								Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.btn_positive:
					// Checks mNum, which the watcher last set, rather than the oldnum parsed
					// above.
					if (mNum>0) {
						
						setGoodNumberBack();
						dismiss();
					}else {
						Toast.makeText(context,
								context.getString(R.string.ChooseInfoDialog_smaller_than_one),
								Toast.LENGTH_SHORT).show();
					}
					
					break;
				default:
					break;
				}
			 
			}catch (Exception e) {
				
			}
		}
		/**
		 * 
		 * @Description:数量选择回调，前面页面显示出来
		 */
		private void setGoodNumberBack(){
			// The receiver must switch on what 215. obj carries the quantity as a boxed Integer.
			Message msg = new Message();
			msg.what = 215;
			msg.obj = mNum;
			mhandler.sendMessage(msg);
		}
	}
