/*
 * Shows a filter menu as a popup a quarter of the screen wide, with five text options.
 * createLayout inflates and sizes it before initView looks up the options, attaches this listener
 * and highlights in blue the option whose string resource matches curshow. Four of the options
 * close the popup, colour the caller's two header TextViews (the preference header blue, the "all"
 * header grey) and send an empty message code to the caller's Handler. The type option keeps the
 * popup open and moves the highlight inside the menu instead. This class changes the caller's
 * views directly, so both header views must be non-null for those clicks.
 */
package com.talbevik.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talbevik.R;
import com.talbevik.util.VpAux;

/**
 * @see : 描述 ：筛选下拉弹出框
 */
@SuppressWarnings("deprecation")
public class GoodsRightDropdownMenuWindow extends PopupWindow implements
        View.OnClickListener {
    private Context mContext = null;//上下文
    private Handler mhandler = null;
    private LinearLayout mlinearLayout = null;// 内容
    /**
     * text_blue and text_gray come from the default_color_main and default_text_content resources.
     * They are used both for the highlight in the menu and for the caller's headers.
     */
    private int						text_blue,text_gray;
    private TextView tv_preference_def,tv_preference_sales, tv_preference_price, tv_preference_addtime,tv_preference_type;
    private String mcurshow=null;
    /**
     * mtv_preference and mtv_myshop_all are the caller's header views, recoloured when one of the
     * closing options is clicked.
     */
    private TextView mtv_preference,mtv_myshop_all;
    public GoodsRightDropdownMenuWindow(Context context,Handler handler,String curshow,TextView tv_preference,TextView tv_myshop_all){// 构造函数
        super(context);
        this.mContext = context;
        this.mcurshow=curshow;
        this.mhandler = handler;
        this.mtv_preference= tv_preference;
        this.mtv_myshop_all=tv_myshop_all;
        // createLayout must run before initView, because initView finds its views inside
        // mlinearLayout.
        createLayout(context);
        initView();

    }
    private  void initView(){
        // 初始化选项数据

        tv_preference_def = (TextView) mlinearLayout.findViewById(R.id.tv_preference_def);
        tv_preference_def.setOnClickListener(this);
        tv_preference_type = (TextView) mlinearLayout.findViewById(R.id.tv_preference_type);
        tv_preference_type.setOnClickListener(this);
        tv_preference_sales = (TextView) mlinearLayout.findViewById(R.id.tv_preference_sales);
        tv_preference_sales.setOnClickListener(this);
        tv_preference_price = (TextView) mlinearLayout.findViewById(R.id.tv_preference_price);
        tv_preference_price.setOnClickListener(this);
        tv_preference_addtime = (TextView) mlinearLayout.findViewById(R.id.tv_preference_addtime);
        tv_preference_addtime.setOnClickListener(this);
        text_blue = mContext.getResources().getColor(R.color.default_color_main);
        text_gray = mContext.getResources().getColor(R.color.default_text_content);
        //判断那个选项显示颜色为蓝色
        if(mcurshow!=null){
            if(mcurshow.equalsIgnoreCase(mContext.getString(R.string.myshop_default))){
                tv_preference_def.setTextColor(text_blue);
            }else if(mcurshow.equalsIgnoreCase(mContext.getString(R.string.myshop_type))){
                tv_preference_type.setTextColor(text_blue);
            }else if(mcurshow.equalsIgnoreCase(mContext.getString(R.string.myshop_sales))){
                tv_preference_sales.setTextColor(text_blue);
            }else if(mcurshow.equalsIgnoreCase(mContext.getString(R.string.myshop_price))){
                tv_preference_price.setTextColor(text_blue);
            }else if(mcurshow.equalsIgnoreCase(mContext.getString(R.string.myshop_addtime))){
                tv_preference_addtime.setTextColor(text_blue);
            }
        }
    }

    private void createLayout(Context context) {

        // 初始化界面
        mlinearLayout = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.menu_goodctg_rightdropdownlist, null);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setContentView(mlinearLayout);
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        // 设置宽高
        this.setWidth(width*2/8);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setBackgroundDrawable(new BitmapDrawable());
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.tv_preference_def:
                this.dismiss();
                // The preference header turns blue and the "all" header turns grey, marking that a
                // filter option, not the default list, is active.
                mtv_preference.setTextColor(text_blue);
                mtv_myshop_all.setTextColor(text_gray);
                mhandler.sendEmptyMessage(91);
                break ;
            case R.id.tv_preference_type:
                // This case does not dismiss. It moves the highlight from the default option to
                // the type option and sends 107, and the popup stays open.
                tv_preference_type.setTextColor(text_blue);
                tv_preference_def.setTextColor(text_gray);
                mhandler.sendEmptyMessage(107);
                break ;
            case R.id.tv_preference_price:
                this.dismiss();
                mtv_preference.setTextColor(text_blue);
                mtv_myshop_all.setTextColor(text_gray);
                mhandler.sendEmptyMessage(116);
                break ;
            case R.id.tv_preference_sales:
                this.dismiss();
                mtv_preference.setTextColor(text_blue);
                mtv_myshop_all.setTextColor(text_gray);
                mhandler.sendEmptyMessage(115);
                break ;
            case R.id.tv_preference_addtime:
                this.dismiss();
                mtv_preference.setTextColor(text_blue);
                mtv_myshop_all.setTextColor(text_gray);
                mhandler.sendEmptyMessage(117);
                break ;

            default:
                break ;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
    private void destoryImageBackGround()
    {
        // The caller's two header views are handed to VpAux.destroyView together with the popup's
        // own views.
        View[] views ={mlinearLayout, tv_preference_def, tv_preference_sales,
                tv_preference_price, tv_preference_addtime, tv_preference_type, mtv_myshop_all,mtv_preference} ;
        VpAux.destroyView(views);
    }

}
