/*
 * Shows a dialog of six selectable image tiles, each with a caption, plus three buttons. The
 * constructor inflates the layout, finds every view and attaches one shared click listener to the
 * six tiles. A click stores the tile's position in index and redraws the tiles so only the chosen
 * one shows its pressed drawable. Callers fill the captions through the text setters, attach their
 * own button listeners and read index from there to learn the choice.
 */
package com.talbevik.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevik.R;

/**
 * 6档金额选择对话框
 *
 */
public class CreditDialog extends Dialog {
	
	/**
	 * Positions follow the tile order twenty, forty, sixty, eighty, hundred, zero as 0 to 5; once
	 * a tile is clicked nothing in this class sets it back to -1, so a reshown dialog keeps the
	 * last choice.
	 */
	public int index=-1;// 默认值，未选择
	
	private Context context;
	private View mDialogView;
	
	private TextView tv_twenty;
	private TextView tv_forty;
	private TextView tv_sixty;
	private TextView tv_eighty;
	private TextView tv_hundred;
	private TextView tv_zero;
	
	private Button btn_common_dialog_negative;
	private Button btn_common_dialog_neutral;
	private Button btn_common_dialog_positive;
	
	private ImageView img_twenty;
	private ImageView img_forty;
	private ImageView img_sixty;
	private ImageView img_eighty;
	private ImageView img_hundred;
	private ImageView img_zero;
	
	public CreditDialog(Context context) {
		super(context, R.style.WeidianAlertDialogTheme);
		
		// Inflated with no parent, so the layout params of the XML root are ignored and the dialog
		// theme decides the window size.
		mDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_credit, null);
		
		this.setContentView(mDialogView);

		this.context = context;
		
		// These lookups need the content view inflated above; an id missing from the layout leaves
		// a null field that fails at the first call using it.
		tv_twenty = (TextView) mDialogView.findViewById(R.id.tv_twenty);
		tv_forty = (TextView) mDialogView.findViewById(R.id.tv_forty);
		tv_sixty = (TextView) mDialogView.findViewById(R.id.tv_sixty);
		tv_eighty = (TextView) mDialogView.findViewById(R.id.tv_eighty);
		tv_hundred = (TextView) mDialogView.findViewById(R.id.tv_hundred);
		tv_zero = (TextView) mDialogView.findViewById(R.id.tv_zero);
		
		btn_common_dialog_negative = (Button)mDialogView.findViewById(R.id.btn_common_dialog_negative);
		btn_common_dialog_neutral = (Button)mDialogView.findViewById(R.id.btn_common_dialog_neutral);
		btn_common_dialog_positive = (Button)mDialogView.findViewById(R.id.btn_common_dialog_positive);
		
		img_twenty = (ImageView) mDialogView.findViewById(R.id.img_twenty);
		img_forty = (ImageView) mDialogView.findViewById(R.id.img_forty);
		img_sixty = (ImageView) mDialogView.findViewById(R.id.img_sixty);
		img_eighty = (ImageView) mDialogView.findViewById(R.id.img_eighty);
		img_hundred = (ImageView) mDialogView.findViewById(R.id.img_hundred);
		img_zero = (ImageView) mDialogView.findViewById(R.id.img_zero);
		
		// The listener field is already assigned here because instance initializers run right
		// after the super call, before the rest of this constructor body.
		img_twenty.setOnClickListener(listener);
		img_forty.setOnClickListener(listener);
		img_sixty.setOnClickListener(listener);
		img_eighty.setOnClickListener(listener);
		img_hundred.setOnClickListener(listener);
		img_zero.setOnClickListener(listener);
		
		FontManager.setFont(tv_twenty, context, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_forty, context, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_sixty, context, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_eighty, context, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_hundred, context, "fonts/xiyuan.ttf");
		FontManager.setFont(tv_zero, context, "fonts/xiyuan.ttf");
		
		// These are the same views held in the button fields; the neutral and positive buttons get
		// this second font.
		FontManager.setFont(mDialogView.findViewById(R.id.btn_common_dialog_neutral), context, "fonts/zhunyuan.ttf");
		FontManager.setFont(mDialogView.findViewById(R.id.btn_common_dialog_positive), context, "fonts/zhunyuan.ttf");
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.img_twenty:
					index=0;
					// Clearing all six tiles first leaves exactly one tile pressed; clicking the
					// forty tile after the twenty one sets index to 1, returns twenty to its
					// normal drawable and shows forty pressed.
					resetAllShareIcon();
					img_twenty.setBackgroundResource(R.drawable.ic_share_gold_twenty_pressed);
					break;
				case R.id.img_forty:
					index=1;
					resetAllShareIcon();
					img_forty.setBackgroundResource(R.drawable.ic_share_gold_forty_pressed);
					break;
				case R.id.img_sixty:
					index=2;
					resetAllShareIcon();
					img_sixty.setBackgroundResource(R.drawable.ic_share_gold_sixty_pressed);
					break;
				case R.id.img_eighty:
					index=3;
					resetAllShareIcon();
					img_eighty.setBackgroundResource(R.drawable.ic_share_gold_eighty_pressed);
					break;
				case R.id.img_hundred:
					index=4;
					resetAllShareIcon();
					img_hundred.setBackgroundResource(R.drawable.ic_share_gold_hundred_pressed);
					break;
				case R.id.img_zero:
					index=5;
					resetAllShareIcon();
					img_zero.setBackgroundResource(R.drawable.ic_share_gold_zero_pressed);
					break;
			}
		}

		// Restores every tile's unpressed drawable so an earlier selection doesn't stay
		// highlighted.
		private void resetAllShareIcon() {
			img_twenty.setBackgroundResource(R.drawable.ic_share_gold_twenty);
			img_forty.setBackgroundResource(R.drawable.ic_share_gold_forty);
			img_sixty.setBackgroundResource(R.drawable.ic_share_gold_sixty);
			img_eighty.setBackgroundResource(R.drawable.ic_share_gold_eighty);
			img_hundred.setBackgroundResource(R.drawable.ic_share_gold_hundred);
			img_zero.setBackgroundResource(R.drawable.ic_share_gold_zero);
		}

	};

	/**
	 * The caption setters change only the text and leave index and the tile images untouched.
	 */
	public void setTwentyText(String str) {
		tv_twenty.setText(str);
	}
	
	public void setFortyText(String str) {
		tv_forty.setText(str);
	}
	
	public void setSixtyText(String str) {
		tv_sixty.setText(str);
	}
	
	public void setEightyText(String str) {
		tv_eighty.setText(str);
	}
	
	public void setHundredText(String str) {
		tv_hundred.setText(str);
	}
	
	public void setZeroText(String str) {
		tv_zero.setText(str);
	}
	
	/**
	 * A button holds one click listener, so a later call replaces the earlier one; with none set a
	 * button does nothing, and this class never dismisses the dialog itself.
	 */
	public void setNegativeBtnListener(View.OnClickListener listener) {
		btn_common_dialog_negative.setOnClickListener(listener);
	}
	
	public void setPositiveBtnListener(View.OnClickListener listener) {
		btn_common_dialog_positive.setOnClickListener(listener);
	}
	
	public void setNeutralBtnListener(View.OnClickListener listener) {
		btn_common_dialog_neutral.setOnClickListener(listener);
	}
}
