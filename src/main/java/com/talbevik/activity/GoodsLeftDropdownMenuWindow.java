/*
 * Shows a sort menu as a popup a quarter of the screen wide, with six text options. The
 * constructors call createLayout to inflate and size the popup, then initView, which finds the
 * options inside the inflated layout. For that reason createLayout must come first. initView gives
 * each option a font and this click listener, and colours blue the option whose string resource
 * matches the curshow label passed in. A click is passed back to the caller's Handler as an empty
 * message with a code that depends on the option. Five of the options close the popup first; the
 * type option leaves it open. Both constructors run the same setup.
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
import com.talbevik.util.FontManager;
import com.talbevik.util.VpAux;

/**
 * @see : 描述 ：左侧下拉菜单弹出框
 */
@SuppressWarnings("deprecation")
public class GoodsLeftDropdownMenuWindow extends PopupWindow implements
        View.OnClickListener {
    private Context mContext = null;// 上下文
    private Handler mhandler = null;
    /**
     * text_blue is the highlight colour for the current option, read from the default_color_main
     * resource.
     */
    private int text_blue, text_gray;
    private TextView tv_myshop_def, tv_myshop_sales, tv_myshop_rebates,
            tv_myshop_price, tv_myshop_addtime, tv_myshop_type;
    private LinearLayout mlinearLayout = null;
    /**
     * mcurshow is the label of the current sort. It is compared, ignoring case, with the myshop_*
     * string resources to decide which option starts highlighted.
     */
    private String mcurshow = null;
    /**
     * mtv_myshop_all is a view owned by the caller. Here it only appears in the list handed to
     * VpAux.destroyView.
     */
    private TextView mtv_myshop_all;

    public GoodsLeftDropdownMenuWindow(Context context, Handler handler,
                                       String curshow, TextView tv_myshop_all, TextView tv_preference) {// 构造函数
        super(context);
        this.mContext = context;
        this.mcurshow = curshow;
        this.mhandler = handler;
        this.mtv_myshop_all = tv_myshop_all;
        createLayout(context);
        initView();

    }

    public GoodsLeftDropdownMenuWindow(Context context, Handler handler,
                                       String curshow, TextView tv_myshop_all) {// 构造函数
        super(context);
        this.mContext = context;
        this.mcurshow = curshow;
        this.mhandler = handler;
        this.mtv_myshop_all = tv_myshop_all;
        createLayout(context);
        initView();

    }

    private void initView() {
        // 初始化选项数据

        tv_myshop_def = (TextView) mlinearLayout
                .findViewById(R.id.tv_myshop_all);
        tv_myshop_sales = (TextView) mlinearLayout
                .findViewById(R.id.tv_myshop_sales);
        tv_myshop_rebates = (TextView) mlinearLayout
                .findViewById(R.id.tv_myshop_rebates);
        tv_myshop_addtime = (TextView) mlinearLayout
                .findViewById(R.id.tv_myshop_addtime);
        tv_myshop_price = (TextView) mlinearLayout
                .findViewById(R.id.tv_myshop_price);
        tv_myshop_type = (TextView) mlinearLayout
                .findViewById(R.id.tv_myshop_type);

        // Each option is given the same font asset file.
        FontManager.setFont(tv_myshop_def, mContext, "fonts/xiyuan.ttf");
        FontManager.setFont(tv_myshop_sales, mContext, "fonts/xiyuan.ttf");
        FontManager.setFont(tv_myshop_rebates, mContext, "fonts/xiyuan.ttf");
        FontManager.setFont(tv_myshop_addtime, mContext, "fonts/xiyuan.ttf");
        FontManager.setFont(tv_myshop_price, mContext, "fonts/xiyuan.ttf");
        FontManager.setFont(tv_myshop_type, mContext, "fonts/xiyuan.ttf");
        // 添加监听
        tv_myshop_def.setOnClickListener(this);
        tv_myshop_sales.setOnClickListener(this);
        tv_myshop_rebates.setOnClickListener(this);
        tv_myshop_price.setOnClickListener(this);
        tv_myshop_addtime.setOnClickListener(this);
        tv_myshop_type.setOnClickListener(this);

        // The single-argument Resources.getColor is deprecated, which is why the class carries
        // @SuppressWarnings("deprecation").
        text_blue = mContext.getResources().getColor(
                R.color.default_color_main);
        text_gray = mContext.getResources().getColor(
                R.color.default_text_content);
        // 判断那个选项显示颜色为蓝色
        if (mcurshow != null) {
            if (mcurshow
                    .equalsIgnoreCase(mContext.getString(R.string.myshop_default))) {
                tv_myshop_def.setTextColor(text_blue);
            } else if (mcurshow
                    .equalsIgnoreCase(mContext.getString(R.string.myshop_sales))) {
                tv_myshop_sales.setTextColor(text_blue);
            } else if (mcurshow
                    .equalsIgnoreCase(mContext.getString(R.string.myshop_rebates))) {

                tv_myshop_rebates.setTextColor(text_blue);
            } else if (mcurshow
                    .equalsIgnoreCase(mContext.getString(R.string.myshop_price))) {

                tv_myshop_price.setTextColor(text_blue);
            } else if (mcurshow
                    .equalsIgnoreCase(mContext.getString(R.string.myshop_addtime))) {

                tv_myshop_addtime.setTextColor(text_blue);
            } else if (mcurshow
                    .equalsIgnoreCase(mContext.getString(R.string.myshop_type))) {

                tv_myshop_type.setTextColor(text_blue);
            }
        }
    }

    private void createLayout(Context context) {

        // 初始化界面
        mlinearLayout = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.menu_goodctg_leftdropdownlist, null);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setContentView(mlinearLayout);
        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        // 设置宽高
        this.setWidth(width * 2 / 8);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setBackgroundDrawable(new BitmapDrawable());
    }

    @Override
    public void onClick(View v) {
        // Each code is sent after dismiss(), so the caller handles it once the popup is closed.
        switch (v.getId()) {
            case R.id.tv_myshop_all:
                this.dismiss();
                mhandler.sendEmptyMessage(88);
                break;
            case R.id.tv_myshop_price:
                this.dismiss();
                mhandler.sendEmptyMessage(94);
                break;
            case R.id.tv_myshop_rebates:
                this.dismiss();
                mhandler.sendEmptyMessage(90);
                break;
            case R.id.tv_myshop_sales:
                this.dismiss();
                mhandler.sendEmptyMessage(89);
                break;
            case R.id.tv_myshop_addtime:
                this.dismiss();
                mhandler.sendEmptyMessage(93);
                break;
            case R.id.tv_myshop_type:
                // The type option sends its code without dismissing, so the popup stays on screen.
                mhandler.sendEmptyMessage(111);
                break;

            default:
                break;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private void destoryImageBackGround() {
        // The caller's mtv_myshop_all is included with the popup's own views when they are handed
        // to VpAux.destroyView.
        View[] views = { mlinearLayout, tv_myshop_def, tv_myshop_sales,
                tv_myshop_rebates, tv_myshop_price, tv_myshop_addtime,
                tv_myshop_type, mtv_myshop_all };
        VpAux.destroyView(views);
    }
}
