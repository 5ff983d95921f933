/*
 * Shows a popup list of categories taken from the "category" array of the JSON object passed in.
 * Each row shows its categoryName. The row whose name equals that of last is blue; every other row
 * is grey. Tapping a row sends the caller's Handler a message with what 108, arg1 set to mType and
 * obj set to that row's category object. The constructors run createLayout, then initValue (which
 * fills the type list), then initView (which attaches the adapter that reads the list).
 */
package com.talbevik.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talbevik.R;
import com.talbevik.util.FontManager;
import com.talbevik.util.VpAux;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @see : 描述 ：类别筛选下拉弹出框
 */
@SuppressWarnings("deprecation")
public class GoodsTypeDropdownMenuWindow extends PopupWindow implements
        View.OnClickListener {
    private Context mContext = null;// 上下文
    private Handler mhandler = null;
    private LinearLayout mlinearLayout = null;// 内容
    private ListView   listview=null;
    private int text_blue, text_gray;
    /**
     * last is the category shown as selected. It is matched by categoryName, so a separately
     * parsed object with the same name also matches.
     */
    private JSONObject last=null;
    private ArrayList<JSONObject> type=null;
    /**
     * mType is sent as arg1 so the caller can tell which list a pick came from. It is 1 unless the
     * five-argument constructor sets it.
     */
    private int mType=1;

    public GoodsTypeDropdownMenuWindow(Context context, Handler handler,
                                       JSONObject last, JSONObject json) {// 构造函数
        super(context);
        this.mContext = context;
        this.mhandler = handler;
        if(last!=null){
            this.last = last;
        }
        createLayout(context);
        initValue(json);
        initView();

    }
    /**
     * 若想改别的列表右边的话需要写参数type为几。
     * @param context
     * @param handler
     * @param last   默认选中可以是null
     * @param json  列表
     * @param type 点击时作为消息的arg1传给handler
     */
    public GoodsTypeDropdownMenuWindow(Context context, Handler handler,
                                       JSONObject last, JSONObject json,int type) {// 构造函数
        this(context, handler, last, json);
        // mType can be set after the shared setup has run, because the adapter reads it only when
        // a row is clicked.
        this.mType=type;

    }

    @Override
    public void onClick(View v) {

    }

    private void createLayout(Context context) {

        // 初始化界面
        mlinearLayout = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.menu_goods_type, null);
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
    private void initValue(JSONObject array){
        text_blue = mContext.getResources().getColor(
                R.color.default_color_main);
        text_gray = mContext.getResources().getColor(
                R.color.default_text_content);
        type = new ArrayList<JSONObject>();

        // Any exception here, for example a missing "category" key or a null argument, is caught.
        // type keeps the entries read before the failure and can be empty, which shows an empty
        // list.
        try {
            JSONArray ja = array.getJSONArray("category");
            for (int i = 0; i < ja.length(); i++) {
                type.add(ja.getJSONObject(i));
            }
        } catch (Exception e) {

        }

    }
    private void  initView(){
        listview = (ListView) mlinearLayout
                .findViewById(R.id.listview);
        listview.setAdapter(new MyListAdapter());

    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private void destoryImageBackGround() {
        View[] views = {mlinearLayout};
        VpAux.destroyView(views);
    }

    private class MyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count comes straight from type, which is filled once in initValue.
            return type.size() ;
        }

        @Override
        public Object getItem(int position) {
            return type.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            final TypeItemView itemView ;
            // Row views are recycled. A new view gets a TypeItemView holder stored in its tag, and
            // a recycled view gets its holder back from the tag.
            if (convertView == null)
            {
                itemView = new TypeItemView();
                convertView =LayoutInflater.from(mContext).inflate(R.layout.item_type_menu, null);
                itemView.tv_type = (TextView) convertView.findViewById(R.id.tv_type);

                FontManager.setFont(itemView.tv_type, mContext, "fonts/xiyuan.ttf");
                convertView.setTag(itemView);
            }else
            {
                itemView =  (TypeItemView) convertView.getTag();
            }
            try{
                final JSONObject  jo=type.get(position);
                itemView.tv_type.setText(jo.getString("categoryName"));
                // A new listener is set on every bind, so a recycled row reports the position it
                // currently shows, not the one it was first built for.
                itemView.tv_type.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.tv_type:
                                Message msg=new Message();
                                msg.what=108;
                                msg.arg1=mType;
                                // obj carries the whole category JSONObject, so the caller can
                                // read any of its fields, not only its name.
                                msg.obj	=type.get(position);
                                mhandler.sendMessage(msg);

                                break;

                            default:
                                break;
                        }
                    }
                });

                // If a row's object has no categoryName, the exception is caught before this point
                // and the row is returned without new text, listener or colour.
                if(last!=null&&last.get("categoryName").equals(jo.getString("categoryName"))){
                    itemView.tv_type.setTextColor(text_blue);
                }else{
                    itemView.tv_type.setTextColor(text_gray);
                }
            }catch(Exception e){

            }


            return convertView;
        }

    }
    /**
     * TypeItemView holds the TextView of each row so that recycled rows skip findViewById.
     */
    private class TypeItemView
    {
        TextView	   tv_type ;
    }

}
