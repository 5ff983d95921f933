/*
 * Popup of six text entries for choosing how goods are ordered. The constructor inflates the
 * layout and sets the popup to a quarter of the screen width. It then fonts the entries and
 * highlights the one whose label matches the current choice string. A tap sends a bare message
 * code to the caller's handler, which must map the code back to a choice. The popup keeps no
 * selection of its own and does not dismiss itself on a tap.
 */
package com.talbevik.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talbevik.R;

	/**
	 *   商品排序处理. 
	 */
	public class GoodsFilterDropMenu extends PopupWindow implements View.OnClickListener{

		private Context mContext;
		private LinearLayout mlinearLayout;
		private TextView tv_myshop_def,tv_myshop_sales,tv_myshop_rebates,tv_myshop_type,tv_myshop_price,tv_myshop_addtime;
		private int text_blue,text_gray ;
		private String mcurshow;
		private Handler mhandler;
		
		private TextView mtv_myshop_all ;
		
		@SuppressWarnings("deprecation")
		public GoodsFilterDropMenu(Context context ,Handler handler,String curshow,TextView tv_myshop_all) {
			super(context);
			this.mContext = context;
			this.mcurshow = curshow;
			this.mhandler= handler;
			this.mtv_myshop_all = tv_myshop_all;
			// createLayout must run before initView, because initView finds the entries inside the
			// layout that createLayout inflates.
			createLayout(context);
			Log.i("xiaoming","createLayout~~" );
			initView();
			Log.i("xiaoming","haozhene~~" );
		}

		private void initView() {
			// The default entry uses the tv_myshop_all id, which is also the id onClick matches
			// for it.
			tv_myshop_def = (TextView) mlinearLayout.findViewById(R.id.tv_myshop_all);
			tv_myshop_sales = (TextView) mlinearLayout.findViewById(R.id.tv_myshop_sales);
			tv_myshop_rebates = (TextView) mlinearLayout.findViewById(R.id.tv_myshop_rebates);
			tv_myshop_addtime = (TextView) mlinearLayout.findViewById(R.id.tv_myshop_addtime);
			tv_myshop_price = (TextView) mlinearLayout.findViewById(R.id.tv_myshop_price);
			
			tv_myshop_type = (TextView) mlinearLayout.findViewById(R.id.tv_myshop_type);
			
			
			FontManager.setFont(tv_myshop_def, mContext, "fonts/xiyuan.ttf");
			FontManager.setFont(tv_myshop_sales, mContext, "fonts/xiyuan.ttf");
			FontManager.setFont(tv_myshop_rebates, mContext, "fonts/xiyuan.ttf");
			FontManager.setFont(tv_myshop_addtime, mContext, "fonts/xiyuan.ttf");
			FontManager.setFont(tv_myshop_price, mContext, "fonts/xiyuan.ttf");
			FontManager.setFont(tv_myshop_type, mContext, "fonts/xiyuan.ttf");
			
			
			tv_myshop_def.setOnClickListener(this);
			tv_myshop_sales.setOnClickListener(this);
			tv_myshop_rebates.setOnClickListener(this);
			tv_myshop_price.setOnClickListener(this);
			tv_myshop_addtime.setOnClickListener(this);
			tv_myshop_type.setOnClickListener(this);
			
			
			text_blue = mContext.getResources().getColor(R.color.default_color_main);
			text_gray = mContext.getResources().getColor(R.color.default_text_content);
			
			// With a null choice, the entries keep the layout's own colors. Otherwise all six turn
			// gray, and at most one turns to the main color: the first whose label matches,
			// ignoring case.
			if(mcurshow != null){
				tv_myshop_def.setTextColor(text_gray);
				tv_myshop_sales.setTextColor(text_gray);
				tv_myshop_rebates.setTextColor(text_gray);
				tv_myshop_price.setTextColor(text_gray);
				tv_myshop_addtime.setTextColor(text_gray);
				tv_myshop_type.setTextColor(text_gray);
				
				if(mcurshow.equalsIgnoreCase(mContext.getString(R.string.myshop_default))){
					tv_myshop_def.setTextColor(text_blue);
				}else if(mcurshow.equalsIgnoreCase(mContext.getString(R.string.myshop_sales))){
					tv_myshop_sales.setTextColor(text_blue);
				}else if(mcurshow.equalsIgnoreCase(mContext.getString(R.string.myshop_rebates))){
					tv_myshop_rebates.setTextColor(text_blue);
				}else if(mcurshow.equalsIgnoreCase(mContext.getString(R.string.myshop_price))){
					tv_myshop_price.setTextColor(text_blue);
				}else if(mcurshow.equalsIgnoreCase(mContext.getString(R.string.myshop_addtime))){
					tv_myshop_addtime.setTextColor(text_blue);
				}else if(mcurshow.equalsIgnoreCase(mContext.getString(R.string.myshop_type))){
					tv_myshop_type.setTextColor(text_blue);
				}
				
			}
		}

		private void createLayout(Context context) {
			mlinearLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.menu_goodctg_leftdropdownlist, null);
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(mlinearLayout);
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			int width = wm.getDefaultDisplay().getWidth();
			// Two eighths of the display width, so a 1080-pixel display gives a 270-pixel popup.
			setWidth(width*2/8);
			setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// PopupWindow needs a background for the outside-touch and back-key dismissal set
			// above to work on older platform versions.
			setBackgroundDrawable(new BitmapDrawable());
		}


		@Override
		public void onClick(View v) {
			// Each entry sends its own code with no data: 88, 89, 90, 94, 93 or 111.
			switch(v.getId()){
			case R.id.tv_myshop_all:
				mhandler.sendEmptyMessage(88);
				break;
			case R.id.tv_myshop_sales:
				mhandler.sendEmptyMessage(89);
				break;
			case R.id.tv_myshop_rebates:
				mhandler.sendEmptyMessage(90);
				break;
			case R.id.tv_myshop_price:
				mhandler.sendEmptyMessage(94);
				break;
				
			case R.id.tv_myshop_addtime:
				mhandler.sendEmptyMessage(93);
				break;
			case R.id.tv_myshop_type:
				mhandler.sendEmptyMessage(111);
				break;
			default:
				break;
			}
		}

		
	}
