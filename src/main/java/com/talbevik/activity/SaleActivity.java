/*
 * Shows a profit-statistics screen made of three seven-day bar charts (orders, amount, visitors)
 * and a ranking percentage with a progress bar. onCreate builds the title bar and the three chart
 * panels, then initValue starts three async tasks on a three-thread pool, each given the shared
 * handler. The handler parses each reply, rejects any ResultCode other than 1000, and uses
 * msg.what to pick a chart to draw, a flat zero chart, the ranking display, or a pool shutdown.
 * The last good reply for each chart is kept in a field, and the "all" links pass it on to
 * SaleDetailActivity. drawView fills seven fixed slots per panel and reuses shared view fields as
 * scratch references.
 */
package com.talbevik.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.task.DailyOrderAsyncTask;
import com.talbevik.task.DailyTuenoverAsyncTask;
import com.talbevik.task.DailyVisitAsyncTask;
import com.talbevik.util.FontManager;
import com.talbevik.util.HttpUtil;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.MUtil;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the back button; the three chart panels use their own
 * listener fields so they can share one view id.
 */
public class SaleActivity extends FragmentActivity implements OnClickListener {
    private final static String TAG = SaleActivity.class.getName();
    LinearLayout Top;
    LinearLayout ll_back;
    private TextView ll_sales_order;
    /**
     * date_view, image_view, text_view and item_view are scratch references that drawView and
     * invisiableView overwrite for each slot, so after a draw they point at the last slot touched.
     */
    private TextView date_view;// 日期
    private TextView image_view;// Y轴
    private TextView text_view;// 值
    private LinearLayout order_view;// 订单布局
    private LinearLayout amount_view;// 金额布局
    private LinearLayout visit_view;// 访客布局
    private LinearLayout item_view;// 单项布局
    /**
     * Each of these three stays null until the handler receives a ResultCode-1000 reply for its
     * chart type, and the matching click listener shows a no-record toast while it is null;
     * dailyNull leaves them as they were.
     */
    private JSONObject jsonOrder = null;
    private JSONObject jsonMoney = null;
    private JSONObject jsonPeoper = null;

    private String day;
    private String today;
    /**
     * Assigned in onCreate before initValue, because insertCodeLoading reads the stored user name
     * through it.
     */
    private SharedPreferencesHelper helper;
    private TextView tvProfit;
    private TextView title;
    private ProgressBar pb_beat_it;

    // 线程池
    private ExecutorService threadPool = Executors.newFixedThreadPool(3);
    /**
     * 消息处理程序
     */
    Handler handler = new Handler() {
        // The handler is created during field initialisation with the default constructor, so it
        // is bound to the looper of the thread that creates the activity and messages are handled
        // there. Every message first closes the progress dialog, whatever its code.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ProgressDialogOperate.dismissProgressDialog();
            // Only shows a hint when isWiFiActive returns false; the message is still processed
            // normally afterwards.
            if (!HttpUtil.isWiFiActive(SaleActivity.this)) {
                Toast.makeText(SaleActivity.this, getString(R.string.Default_check_net_conact), Toast.LENGTH_SHORT)
                        .show();
            }
            if (msg.obj != null) {
                msg.obj.toString();
            }
            // When msg.obj is present it must be JSON text; a ResultCode other than 1000 shows the
            // server's Message and returns before any case runs. When msg.obj is null, jsonObject
            // stays null and is passed as-is to the chosen case.
            try {
                JSONObject jsonObject = null;
                if (msg.obj != null) {
                    jsonObject = new JSONObject(msg.obj.toString());
                    if (jsonObject.getInt("ResultCode") != 1000) {
                        String message = jsonObject.getString("Message");
                        Toast.makeText(SaleActivity.this, message, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Codes 20, 21 and 22 are the same type codes used by dailyData, drawView's
                // callers and the Intent extra "type" in the listeners, so all of them must stay
                // in step.
                switch (msg.what) {
                // Updates the ranking text and progress bar from a fresh reply; initValue may
                // already have shown a cached value.
                case 36:
                    GetSalesOrderForNew(jsonObject);
                    break;
                case 20:// 订单
                    // Cached before drawing so the detail link has data even if drawing later
                    // fails inside dailyData.
                    jsonOrder = jsonObject;
                    dailyData(jsonObject, 20);
                    break;
                case 22:// 金额
                    jsonMoney = jsonObject;
                    dailyData(jsonObject, 22);
                    break;
                case 21:// 访客
                    jsonPeoper = jsonObject;
                    dailyData(jsonObject, 21);
                    break;
                // shutdown lets already submitted tasks finish but rejects new ones; setting the
                // field to null makes the later checks here, in case 0, the catch block and
                // onDestroy skip it.
                case 155:
                    if (threadPool != null && !threadPool.isShutdown()) {
                        threadPool.shutdown();
                        threadPool = null;
                    }
                    break;
                // Shows a timeout toast and stops the pool; charts already drawn are left as they
                // are.
                case 0:
                    Toast.makeText(SaleActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT)
                            .show();

                    if (threadPool != null && !threadPool.isShutdown()) {
                        threadPool.shutdown();
                        threadPool = null;
                    }
                    break;
                // 1020, 1021 and 1022 map to chart types 20, 21 and 22, each drawn as seven zero
                // bars.
                case 1020:
                    dailyNull(20);
                    break;
                case 1021:
                    dailyNull(21);
                    break;
                case 1022:
                    dailyNull(22);
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(SaleActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT)
                        .show();

                if (threadPool != null && !threadPool.isShutdown()) {
                    threadPool.shutdown();
                    threadPool = null;
                }

            }
        };
    };
    /**
     * 订单单击事件
     */
    private OnClickListener orderListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // This listener is only attached to the order panel's "all" link, so the id check only
            // guards against other views.
            switch (v.getId()) {
            case R.id.ll_my_sales_detail:
                Intent intent = new Intent(SaleActivity.this, SaleDetailActivity.class);
                if (jsonOrder == null) {
                    Toast.makeText(SaleActivity.this, getString(R.string.layout_activitysales_no_record),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Logged only after the null check, so clicks that show the no-record toast are
                // not recorded.
                inserCodeOnClick("收益统计", "查看全部订单");
                intent.putExtra("title", getString(R.string.SaleActivity_order_title));
                intent.putExtra("data", jsonOrder.toString());
                // Type 20 tells SaleDetailActivity which layout of the JSON it receives, matching
                // the order code used in the handler.
                intent.putExtra("type", 20);
                startActivity(intent);
                break;
            }
        }
    };
    /**
     * 金额单击事件
     */
    private OnClickListener amountListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.ll_my_sales_detail:
                if (jsonMoney == null) {
                    Toast.makeText(SaleActivity.this, getString(R.string.layout_activitysales_no_record),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                inserCodeOnClick("收益统计", "查看全部成交金额");
                Intent intent = new Intent(SaleActivity.this, SaleDetailActivity.class);
                intent.putExtra("title", getString(R.string.SaleActivity_amount_title));
                intent.putExtra("data", jsonMoney.toString());
                // 22 is the amount type, matching the handler case that filled jsonMoney.
                intent.putExtra("type", 22);
                startActivity(intent);
                break;
            }
        }
    };
    /**
     * 访客单击事件
     */
    private OnClickListener visitListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            // initView attaches this listener to img_top and tv_check as well as to the visitor
            // panel's "all" link, so these two ids open the top-100 list, which needs no cached
            // data.
            case R.id.img_top:
            case R.id.tv_check:
                inserCodeOnClick("收益统计", "查看销售TOP前100");
                Intent topIntent = new Intent(SaleActivity.this, SalesOrderActivity.class);
                startActivity(topIntent);
                break;
            case R.id.ll_my_sales_detail:
                if (jsonPeoper == null) {
                    Toast.makeText(SaleActivity.this, getString(R.string.layout_activitysales_no_record),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                inserCodeOnClick("收益统计", "查看全部访客");
                Intent intent = new Intent(SaleActivity.this, SaleDetailActivity.class);
                intent.putExtra("title", getString(R.string.SaleActivity_visit_title));
                intent.putExtra("data", jsonPeoper.toString());
                // 21 is the visitor type, matching the handler case that filled jsonPeoper.
                intent.putExtra("type", 21);
                startActivity(intent);
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: setContentView must come before any findViewById, helper must be set
        // before initValue logs the load, and initView must run before initValue because initValue
        // may write tvProfit and pb_beat_it from cached data.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale);

        WebtrendsConfigurator.ConfigureDC(this);
        helper = SharedPreferencesHelper.getInstance(this);

        initTitleBar();
        initView();
        initValue();
    }

    /**
     * Looks up the shared title bar layout, sets its title and font, and wires the back button to
     * this activity's onClick.
     */
    private void initTitleBar() {
        // 初始化头程控件
        Top = (LinearLayout) findViewById(R.id.title_layout);
        TextView tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
        tvTopTitle.setText(R.string.profit_statistical);
        FontManager.setFont(tvTopTitle, this, "fonts/zhunyuan.ttf");
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);
        ll_back.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is routed here; any other id is ignored.
        switch (v.getId()) {
        case R.id.ll_back:
            onBackPressed();
            break;
        }
    }

    /**
     * The three panels have the same inner ids (ll_my_sales_title, iv_my_sales_title,
     * ll_my_sales_detail), so each lookup is scoped to its panel container. The local title
     * variable is reused, first for the panel heading and then for its "all" link, which gets the
     * panel's listener.
     */
    @SuppressWarnings("deprecation")
    private void initView() {
        tvProfit = (TextView) findViewById(R.id.tvProfit);
        FontManager.setFont(tvProfit, this, "fonts/zhunyuan.ttf");

        // 订单布局背景色
        order_view = (LinearLayout) findViewById(R.id.ll_my_sales_order);
        order_view.setBackgroundColor(getResources().getColor(R.color.white));
        title = (TextView) order_view.findViewById(R.id.ll_my_sales_title);
        FontManager.setFont(title, this, "fonts/zhunyuan.ttf");
        setImageViewIcon((ImageView) order_view.findViewById(R.id.iv_my_sales_title), R.drawable.myinfo_daily_order);
        title.setText(getString(R.string.SaleActivity_order_title));
        // From here title refers to the "all" link rather than the heading.
        title = (TextView) order_view.findViewById(R.id.ll_my_sales_detail);
        FontManager.setFont(title, this, "fonts/xiyuan.ttf");
        title.setText(getString(R.string.SaleActivity_order_all));
        title.setOnClickListener(orderListener);
        // The progress bar is looked up from the activity root, not from a panel.
        pb_beat_it = (ProgressBar) findViewById(R.id.pb_beat_it);

        // =============金额布局背景色
        amount_view = (LinearLayout) findViewById(R.id.ll_my_sales_amount);
        amount_view.setBackgroundColor(getResources().getColor(R.color.color_daily_trade));
        title = (TextView) amount_view.findViewById(R.id.ll_my_sales_title);
        FontManager.setFont(title, this, "fonts/zhunyuan.ttf");
        setImageViewIcon((ImageView) amount_view.findViewById(R.id.iv_my_sales_title), R.drawable.myinfo_daily_trade);
        title.setText(getString(R.string.SaleActivity_amount_title));
        // 添加单击事件
        title = (TextView) amount_view.findViewById(R.id.ll_my_sales_detail);
        FontManager.setFont(title, this, "fonts/xiyuan.ttf");
        title.setText(getString(R.string.SaleActivity_amount_all));
        title.setOnClickListener(amountListener);
        // ==========访客布局背景色
        visit_view = (LinearLayout) findViewById(R.id.ll_my_sales_visit);
        visit_view.setBackgroundColor(getResources().getColor(R.color.color_daily_access));
        title = (TextView) visit_view.findViewById(R.id.ll_my_sales_title);
        FontManager.setFont(title, this, "fonts/zhunyuan.ttf");
        setImageViewIcon((ImageView) visit_view.findViewById(R.id.iv_my_sales_title), R.drawable.myinfo_daily_access);
        title.setText(getString(R.string.SaleActivity_visit_title));
        // 添加单击事件
        title = (TextView) visit_view.findViewById(R.id.ll_my_sales_detail);
        FontManager.setFont(title, this, "fonts/xiyuan.ttf");
        title.setText(getString(R.string.SaleActivity_visit_all));
        title.setOnClickListener(visitListener);

        // These two views sit outside the panels and share the visitor listener, which tells them
        // apart by id.
        findViewById(R.id.img_top).setOnClickListener(visitListener);
        findViewById(R.id.tv_check).setOnClickListener(visitListener);

    }

    /**
     * Puts the icon in the view's background, not its image source, so it stretches to the
     * ImageView's size.
     */
    private void setImageViewIcon(ImageView iv, int res) {
        Drawable img = getResources().getDrawable(res);
        iv.setBackgroundDrawable(img);
    }

    /**
     * The three tasks are submitted before the cached value is read, but their replies are handled
     * on the same thread as this method, so the cached ranking from "sales_json" is always shown
     * before any network reply. If the stored text does not parse as a JSON object, the
     * JSONException is caught and the layout's default percentage stays.
     */
    private void initValue() {
        today = MUtil.getStringDate(new Date().getTime());
        // 初始化进度框
        ProgressDialogOperate.showProgressDialog(this, handler);
        insertCodeLoading("收益统计加载");
        // 订单，金额，访客
        new DailyOrderAsyncTask(this, handler).executeOnExecutor(threadPool);
        new DailyTuenoverAsyncTask(this, handler).executeOnExecutor(threadPool);
        new DailyVisitAsyncTask(this, handler).executeOnExecutor(threadPool);
        // 如果已经预加载好收益统计，就直接加载
        try {
            String salesStr = SharedPreferencesHelper.getInstance(this).getStringValue("sales_json");
            JSONObject json = new JSONObject(salesStr);
            GetSalesOrderForNew(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the customer from the stored " username" value before recording the click, so each
     * event carries the current user.
     */
    private void inserCodeOnClick(String title, String decrip) {
        InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
        InsertCodeUtil.insertCodePageOnClick(title, decrip);
    }

    /**
     * Same customer setup as inserCodeOnClick, followed by a page-load event instead of a click.
     */
    private void insertCodeLoading(String str) {
        InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
        InsertCodeUtil.insertCodePageLoading(str);
    }

    /**
     * Builds seven date keys, oldest first, each with value "0". max is 1 so drawView computes 0/1
     * = 0 height for every bar, and since no value equals 1, every bar gets the grey background. A
     * type other than 20, 21 or 22 draws nothing and shows a data-error toast.
     */
    private void dailyNull(int type) {
        ArrayList<String> drawkey = new ArrayList<String>();
        ArrayList<String> drawvalue = new ArrayList<String>();
        Date t = new Date();
        Double max = 1d;
        for (int i = 6; i >= 0; i--) {
            // 86400000 ms is one day; with i going from 6 down to 0 the keys run from six days ago
            // up to today.
            Date yesterday = new Date(t.getTime() - 86400000L * i);
            String temp = MUtil.getStringDate(yesterday.getTime());

            drawkey.add(temp);
            drawvalue.add("0");
        }
        switch (type) {
        case 20:// 订单
            drawView(order_view, drawkey, drawvalue, max);
            break;
        case 21:// 访客
            drawView(visit_view, drawkey, drawvalue, max);
            break;
        case 22:// 金额
            drawView(amount_view, drawkey, drawvalue, max);
            break;
        default:
            Toast.makeText(SaleActivity.this, getString(R.string.SaleActivity_data_error), Toast.LENGTH_SHORT).show();
            break;
        }
    }

    /**
     * 处理结果
     */
    private void dailyData(JSONObject value, int type) {
        try {
            JSONObject jsonObject = value.getJSONObject("Data");

            ArrayList<String> drawkey = new ArrayList<String>();
            ArrayList<String> drawvalue = new ArrayList<String>();

            Date t = new Date();
            // max starts at 0 and only rises when a day has a value. If no day does, drawView
            // computes 0 * Height / 0, which is NaN, and casting NaN to int gives 0, so every bar
            // has zero height.
            Double max = 0d;
            for (int i = 6; i >= 0; i--) {

                Date yesterday = new Date(t.getTime() - 86400000L * i);
                String temp = MUtil.getStringDate(yesterday.getTime());
                // temp is parsed back with yyyy-MM-dd so the day can be compared as a Date with
                // the server dates, which addDrawValue parses the same way; getStringDate has to
                // produce that form for any day to match.
                Date tempdate = MUtil.strDate2ObjDate("yyyy-MM-dd", temp);

                drawkey.add(temp);
                max = addDrawValue(drawvalue, jsonObject, type, tempdate, max);
            }
            switch (type) {
            case 20:// 订单
                drawView(order_view, drawkey, drawvalue, max);
                break;
            case 21:// 访客
                drawView(visit_view, drawkey, drawvalue, max);
                break;
            case 22:// 金额
                drawView(amount_view, drawkey, drawvalue, max);
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            dailyNull(type);
            Toast.makeText(SaleActivity.this, getString(R.string.SaleActivity_data_error), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 
     * @param drawvalue
     *            json数据值
     * @param type
     *            类型
     * @param date
     *            日期
     * @param max
     *            最大值
     */
    private Double addDrawValue(ArrayList<String> drawvalue, JSONObject jsonObject, int type, Date date, Double max) throws JSONException {
        boolean iscontain = false;
        String containvalue = "";
        switch (type) {
        case 20:
        case 22:
            JSONArray orderjsonarray = jsonObject.getJSONArray("orderList");
            for (int i = 0; i < orderjsonarray.length(); i++) {
                JSONObject itemjson = orderjsonarray.getJSONObject(i);
                String orderdate = itemjson.getString("day");
                Date objorderdate = MUtil.strDate2ObjDate("yyyy-MM-dd", orderdate);
                if (date.equals(objorderdate)) {
                    iscontain = true;
                    if (type == 20) {
                        containvalue = String.valueOf(itemjson.getInt("orders"));
                    } else if (type == 22) {
                        // String.valueOf on a double always has a decimal part, so an amount of 12
                        // is shown on its bar as "12.0".
                        containvalue = String.valueOf(itemjson.getDouble("amount"));
                    }
                    break;
                }
            }
            break;
        case 21:
            JSONArray jsonarray = jsonObject.getJSONArray("dayvisits");
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject itemjson = jsonarray.getJSONObject(i);
                String clickdate = itemjson.getString("clickdate");
                Date clickd = MUtil.strDate2ObjDate("yyyy/MM/dd", clickdate);
                if (date.equals(clickd)) {
                    iscontain = true;
                    containvalue = String.valueOf(itemjson.getInt("clicks"));
                    break;
                }
            }

            break;
        }
        if (iscontain) {
            drawvalue.add(containvalue);
            // max is compared to the parsed string, and drawView later parses the same string, so
            // the highest bar equals max exactly.
            if (max < Double.parseDouble(containvalue)) {
                max = Double.parseDouble(containvalue);
            }

        } else {
            drawvalue.add("0");
        }
        return max;
    }

    /**
     * Draws the visitor chart from a flat JSON object keyed by date string and caches it in
     * jsonPeoper. The sorted key/value lists skip the "Count" key.
     */
    private void dailyVisit(JSONObject jsonObject) {

        jsonPeoper = jsonObject;

        ArrayList<String> listkey = new ArrayList<String>();
        ArrayList<String> listvalue = new ArrayList<String>();

        ArrayList<String> drawkey = new ArrayList<String>();
        ArrayList<String> drawvalue = new ArrayList<String>();

        // 取key 并排序
        ArrayList<String> list = new ArrayList<String>();
        Iterator<String> iterator = jsonPeoper.keys();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        Collections.sort(list);
        // 构造listkey
        for (int i = 0; i < list.size(); i++) {
            String key = list.get(i);

            if (key != null && !key.equals("Count")) {
                listkey.add(key);
                try {
                    // 构造listvalue
                    listvalue.add(jsonObject.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            Date t = new Date();

            Double max = 0d;
            for (int i = 6; i >= 0; i--) {

                Date yesterday = new Date(t.getTime() - 86400000L * i);
                String temp = MUtil.getStringDate(yesterday.getTime());

                drawkey.add(temp);

                // Presence is tested on the whole JSON text, so getString(temp) throws if the date
                // string appears only inside a value; the catch then stops before drawView runs.
                if (jsonObject.toString().contains(temp)) {
                    drawvalue.add(jsonObject.getString(temp));
                    if (max < Double.parseDouble(jsonObject.getString(temp))) {
                        max = Double.parseDouble(jsonObject.getString(temp));
                    }
                } else {
                    drawvalue.add("0");
                }
            }

            drawView(visit_view, drawkey, drawvalue, max);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Hides a panel's chart row; drawView sets it visible again.
     */
    private void invisiableView(LinearLayout v) {
        item_view = (LinearLayout) v.findViewById(R.id.ll_my_sales_item);// 单项布局
        item_view.setVisibility(View.GONE);
    }

    /**
     * 绘制图形区域
     */
    private void drawView(LinearLayout v, ArrayList<String> key, ArrayList<String> value, Double max) {
        try {
            int valuesize = value.size();
            int Height;
            String drawvalue;
            int h;
            ViewGroup.LayoutParams p;
            item_view = (LinearLayout) v.findViewById(R.id.ll_my_sales_item);// 单项布局
            item_view.setVisibility(View.VISIBLE);
            // 1

            text_view = (TextView) item_view.findViewById(R.id.ll_my_sales_text1);
            date_view = (TextView) item_view.findViewById(R.id.ll_my_sales_date1);
            image_view = (TextView) item_view.findViewById(R.id.ll_my_sales_image1);
            // Height is 52% of the panel's current height; getHeight is 0 until the panel has been
            // laid out, and then every bar gets height 0.
            Height = (int) (v.getHeight() * 0.52);
            if (valuesize >= 1) {
                drawvalue = value.get(0);
            } else {
                drawvalue = "0";
            }
            text_view.setText(drawvalue);
            // substring(5) drops the first five characters of the key, so a yyyy-MM-dd key is
            // shown as MM-dd.
            date_view.setText(key.get(0).substring(5));
            // Only bars below the maximum get the grey background; the tallest bar keeps the
            // background from the layout, so it stands out.
            if (Double.parseDouble(drawvalue) != max) {
                image_view.setBackgroundResource(R.color.default_text_description);
            }
            h = (int) (Height * Double.parseDouble(drawvalue) / max);
            p = image_view.getLayoutParams();
            p.height = h;
            image_view.setLayoutParams(p);
            image_view.setVisibility(View.VISIBLE);

            // 2
            text_view = (TextView) item_view.findViewById(R.id.ll_my_sales_text2);
            date_view = (TextView) item_view.findViewById(R.id.ll_my_sales_date2);
            image_view = (TextView) item_view.findViewById(R.id.ll_my_sales_image2);

            if (valuesize >= 2) {
                drawvalue = value.get(1);
            } else {
                drawvalue = "0";
            }
            text_view.setText(drawvalue);
            date_view.setText(key.get(1).substring(5));
            if (Double.parseDouble(drawvalue) != max) {
                image_view.setBackgroundResource(R.color.default_text_description);
            }

            h = (int) (Height * Double.parseDouble(drawvalue) / max);
            p = image_view.getLayoutParams();
            p.height = h;
            image_view.setLayoutParams(p);
            image_view.setVisibility(View.VISIBLE);

            // 3

            if (valuesize >= 3) {
                drawvalue = value.get(2);
            } else {
                drawvalue = "0";
            }
            text_view = (TextView) item_view.findViewById(R.id.ll_my_sales_text3);
            date_view = (TextView) item_view.findViewById(R.id.ll_my_sales_date3);
            image_view = (TextView) item_view.findViewById(R.id.ll_my_sales_image3);

            text_view.setText(drawvalue);
            date_view.setText(key.get(2).substring(5));
            if (Double.parseDouble(drawvalue) != max) {
                image_view.setBackgroundResource(R.color.default_text_description);
            }

            h = (int) (Height * Double.parseDouble(drawvalue) / max);
            p = image_view.getLayoutParams();
            p.height = h;
            image_view.setLayoutParams(p);
            image_view.setVisibility(View.VISIBLE);

            // 4

            if (valuesize >= 4) {
                drawvalue = value.get(3);
            } else {
                drawvalue = "0";
            }
            text_view = (TextView) item_view.findViewById(R.id.ll_my_sales_text4);
            date_view = (TextView) item_view.findViewById(R.id.ll_my_sales_date4);
            image_view = (TextView) item_view.findViewById(R.id.ll_my_sales_image4);

            text_view.setText(drawvalue);
            date_view.setText(key.get(3).substring(5));
            if (Double.parseDouble(drawvalue) != max) {
                image_view.setBackgroundResource(R.color.default_text_description);
            }

            h = (int) (Height * Double.parseDouble(drawvalue) / max);
            p = image_view.getLayoutParams();
            p.height = h;
            image_view.setLayoutParams(p);
            image_view.setVisibility(View.VISIBLE);

            // 5

            if (valuesize >= 5) {
                drawvalue = value.get(4);
            } else {
                drawvalue = "0";
            }
            text_view = (TextView) item_view.findViewById(R.id.ll_my_sales_text5);
            date_view = (TextView) item_view.findViewById(R.id.ll_my_sales_date5);
            image_view = (TextView) item_view.findViewById(R.id.ll_my_sales_image5);
            text_view.setText(drawvalue);
            date_view.setText(key.get(4).substring(5));
            if (Double.parseDouble(drawvalue) != max) {
                image_view.setBackgroundResource(R.color.default_text_description);
            }

            h = (int) (Height * Double.parseDouble(drawvalue) / max);
            p = image_view.getLayoutParams();
            p.height = h;
            image_view.setLayoutParams(p);
            image_view.setVisibility(View.VISIBLE);
            // 6
            if (valuesize >= 6) {
                drawvalue = value.get(5);
            } else {
                drawvalue = "0";
            }

            text_view = (TextView) item_view.findViewById(R.id.ll_my_sales_text6);
            date_view = (TextView) item_view.findViewById(R.id.ll_my_sales_date6);
            image_view = (TextView) item_view.findViewById(R.id.ll_my_sales_image6);

            text_view.setText(drawvalue);
            date_view.setText(key.get(5).substring(5));
            if (Double.parseDouble(drawvalue) != max) {
                image_view.setBackgroundResource(R.color.default_text_description);
            }
            h = (int) (Height * Double.parseDouble(drawvalue) / max);
            p = image_view.getLayoutParams();
            p.height = h;
            image_view.setLayoutParams(p);
            image_view.setVisibility(View.VISIBLE);

            // 7
            if (valuesize >= 7) {
                drawvalue = value.get(6);
            } else {
                drawvalue = "0";
            }
            text_view = (TextView) item_view.findViewById(R.id.ll_my_sales_text7);
            date_view = (TextView) item_view.findViewById(R.id.ll_my_sales_date7);
            image_view = (TextView) item_view.findViewById(R.id.ll_my_sales_image7);

            text_view.setText(drawvalue);
            date_view.setText(key.get(6).substring(5));
            if (Double.parseDouble(drawvalue) != max) {
                image_view.setBackgroundResource(R.color.default_text_description);
            }
            h = (int) (Height * Double.parseDouble(drawvalue) / max);
            p = image_view.getLayoutParams();
            p.height = h;
            image_view.setLayoutParams(p);
            image_view.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }// 绘制

    /**
     * 显示销售TOP 1.70%
     */
    private String GetSalesOrderForNew(JSONObject SALES_JSON) {
        String myrate = "0.0";
        try {
            String strMyRate = SALES_JSON.getString("myorderrate");
            Log.i("devuser", "strMyRate=" + strMyRate);
            if (strMyRate.contains("%")) {
                int posi = strMyRate.indexOf("%");
                myrate = strMyRate.substring(0, posi).trim();
            } else {
                myrate = strMyRate.trim();
            }
            String strs = myrate + "%";
            tvProfit.setText(strs);
            pb_beat_it.setProgress((int) Float.parseFloat(myrate));
        } catch (JSONException e) {
            Log.i(TAG, "json parse error=" + e.getMessage());
            e.printStackTrace();
        } catch (NumberFormatException e) {
            Log.i(TAG, "json parse error=" + e.getMessage());
            e.printStackTrace();
        }
        return myrate;
    }

    /**
     * 获取销售排名
     */
    @SuppressWarnings("unused")
    private void GetSalesOrder(JSONObject jsonObject) throws JSONException {
        try {

            double totalPerson = 1;
            int myOrder = 1;
            // 获取我的排名
            if (jsonObject.getString("myOrder") != null) {
                myOrder = Integer.parseInt(jsonObject.getString("myOrder"));
            }

            double percent = 0;// 百分比

            // 获取SALES列表
            String totalSales = jsonObject.getString("storesNumber");
            if (totalSales != null && !"".equals(totalSales)) {
                // An empty "storesNumber" keeps the default total of 1.
                totalPerson = Double.valueOf(totalSales);
            }

            // 计算百分比
            if (totalPerson == 0) {
            } else if (myOrder == 0) {
                percent = 0;
            } else {
                percent = ((double) (totalPerson - (myOrder - 1)) / totalPerson) * 100;
            }
            String s = String.format("%.1f", percent);
            // 变色
            String strs = getString(R.string.layout_activitysale_rankbegin) + s + "%";
            int end = strs.length();
            SpannableStringBuilder style = new SpannableStringBuilder(strs);
            // The yellow span always starts at character 4 of the combined text, so its position
            // depends on the length of the rankbegin string resource.
            style.setSpan(new ForegroundColorSpan(Color.YELLOW), 4, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvProfit.setText(style);
        } catch (Exception e) {
            Log.i(TAG, "json parse error=" + e.getMessage());
        }

    }

    // 回收图片
    @Override
    protected void onDestroy() {
        // The pool is shut down first so no new tasks can be accepted while views are torn down.
        if (threadPool != null && !threadPool.isShutdown()) {
            threadPool.shutdown();
            threadPool = null;
        }

        // 头程
        destroyView(Top.findViewById(R.id.img_top_back_back));
        destroyView(Top.findViewById(R.id.img_top_back_logo));
        destroyView(Top.findViewById(R.id.img_top_menu_logo));
        destroyView(Top.findViewById(R.id.et_search_text));// 文字background
        destroyView(Top.findViewById(R.id.img_top_share));
        destroyView(Top.findViewById(R.id.img_top_add));
        destroyView(Top.findViewById(R.id.img_top_preview));
        destroyView(Top.findViewById(R.id.img_top_find));
        Top.removeAllViews();
        Top.removeAllViewsInLayout();
        // 内容
        // 1.[我的业绩收益统计]
        destroyView(ll_sales_order);

        // 3.订单
        destroyView(order_view.findViewById(R.id.ll_my_sales_item));
        // 4.金额
        destroyView(amount_view.findViewById(R.id.ll_my_sales_item));
        // 5.访客
        destroyView(visit_view.findViewById(R.id.ll_my_sales_item));

        // super.onDestroy is called last, after all view cleanup.
        getResources().flushLayoutCache();
        super.onDestroy();
    }

    /**
     * For a non-null view with a background, clears the drawable's callback so it no longer refers
     * to the view, drops the drawing cache, removes the background and asks for garbage
     * collection. A null view or one without a background is left alone, and any exception is only
     * printed.
     */
    private void destroyView(View v) {
        if (v != null) {
            Drawable d;
            try {
                d = v.getBackground();
                if (d != null) {
                    d.setCallback(null);
                    v.destroyDrawingCache();
                    v.setBackgroundDrawable(null);
                    v.setBackgroundResource(0);
                    System.gc();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        // The pause and resume calls to StatService are made in matching lifecycle methods so each
        // visit to the page is reported as a pair.
        StatService.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        StatService.onResume(this);
        super.onResume();
    }
}
