/*
 * Shows a flash-sale or "9"-type activity as a list of sub-activities, each carrying its own
 * products. onCreate reads the intent's "data" JSON for the type, parent Id, title and cover
 * image. onStart starts the sub-activity list fetch for that parent Id on a single-thread
 * executor. The handler passes message 227 to gainActivitiesSuccess, which stores the list and
 * starts a product fetch for entry 0. Each message 169 goes to reflashView, which attaches that
 * entry's products, advances childActivity and fetches the next entry, so fetches run one at a
 * time. When every entry has products, the adapter is built; message 0 shows a timeout and cancels
 * both tasks.
 */
package com.talbevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.talbevik.R;
import com.talbevik.adapter.SaleFlashAdapter;
import com.talbevik.task.GainActivitiesListTask;
import com.talbevik.task.GainActivityByIdTask;
import com.talbevik.util.FontUtil;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.LoginLogoutAction;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.talbevik.util.UILApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 限时抢购
 */
public class SaleFlashActivity extends BaseActivity {
    /**
     * tag
     */
    private static final String TAG = SaleFlashActivity.class.getSimpleName();
    /**
     * Preferences store that the tracking methods read the stored user name from.
     */
    private SharedPreferencesHelper helper;
    /**
     * 顶部返回键
     */
    LinearLayout ll_back;
    /**
     * 顶部title
     */
    TextView tv_top_title;
    /**
     * Receives the cover image from the intent's CoverImage field in showCoverImage.
     */
    ImageView iv_tip;


    /**
     * Back-to-top button; the scroll listener shows it only once the first row has scrolled out of
     * view.
     */
    ImageView img_top;

    /**
     * 限时抢购数据列表
     */
    ListView lv_sale;

    /**
     * Rebuilt around dataJsonArray each time the full list is ready, rather than updated in place.
     */
    SaleFlashAdapter adapter;
    /**
     * 临时变量
     */
    JSONArray value = null;
    /**
     * 所有activity
     */
    private JSONArray dataJsonArray = new JSONArray();
    /**
     * 根据Id获取activity下面的商品
     */
    private GainActivityByIdTask gainActivityByIdTask = null;
    /**
     * 获取活动列表
     */
    private GainActivitiesListTask gainActivitiesListTask = null;
    /**
     * Runs at most one task at a time; the run methods recreate it if it has been shut down, and
     * onDestroy shuts it down.
     */
    private ExecutorService threadPool = Executors.newSingleThreadExecutor();
    /**
     * Parent activity Id taken from the intent; it stays empty if parsing fails, and it is sent
     * both to the list task and to the detail screen.
     */
    private String ACTIVITY_ID = "";
    /**
     * Forwarded unchanged to the detail screen as the ORDERSTYLE_ID extra.
     */
    private String ORDERSTYLE_ID = "4";
    /**
     * Any value containing "9" switches the title, the tracking labels and the kind of stats calls
     * made in onResume and onPause.
     */
    private String ActivityType;
    /**
     * Index into dataJsonArray of the entry whose products are being fetched; reset to 0 for each
     * new list and advanced by reflashView.
     */
    private int childActivity = 0;
    /**
     * Created on the UI thread, so results are handled there; every message first dismisses the
     * progress dialog, and any exception while handling shows the timeout toast.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                ProgressDialogOperate.dismissProgressDialog();
                switch (msg.what) {
                    case 0:
                        Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
                        // Cancels both tasks and clears their references, so onStart or the
                        // product chain can start fresh tasks later.
                        stopAllTask();
                        break;
                    case 169:
                        reflashView(msg.obj);
                        break;
                    case 227:
                        gainActivitiesSuccess(msg.obj.toString());
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Clears the task reference first so a later runGainActivitiesListTask call can start a new
     * one. Example: Data with three entries whose first Id is non-empty starts a product fetch for
     * index 0, and reflashView carries on from there.
     */
    private void gainActivitiesSuccess(String msg) {
        gainActivitiesListTask = null;
        if (msg != null) {
            try {
                JSONObject json = new JSONObject(msg);
                // The list is used only when handleHttpResult accepts the response.
                if (handleHttpResult(json, true, true)) {
                    dataJsonArray = json.getJSONArray("Data");
                    childActivity = 0;
                    // Only the first entry's Id is tested; if it is empty the list is shown at
                    // once, with no product fetches.
                    if (dataJsonArray.getJSONObject(childActivity).getString("Id").isEmpty()) {
                        adapter = new SaleFlashAdapter(SaleFlashActivity.this, dataJsonArray);
                        lv_sale.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    } else {
                        runGainProducts(dataJsonArray.getJSONObject(childActivity).getString("Id"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * mContext is set before initView because initView and showCoverImage use it, and initValue
     * runs after initView so its title can replace the default one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 加载布局
        setContentView(R.layout.activity_sale_flash);
        mContext = SaleFlashActivity.this;
        WebtrendsConfigurator.ConfigureDC(mContext);
        helper = SharedPreferencesHelper.getInstance(mContext);
        initView();
        initValue();
    }

    /**
     * Parses the intent data separately from showCoverImage; on a JSONException the fields keep
     * their defaults, such as an empty ACTIVITY_ID.
     */
    private void initValue() {
        JSONObject js = null;
        try {
            js = new JSONObject(getIntent().getStringExtra("data"));
            ActivityType = js.getString("ActivityType");
            if (ActivityType.contains("9")) {
                tv_top_title.setText(js.getString("ActivityName"));
                FontUtil.setFont(tv_top_title, mContext, "fonts/zhunyuan.ttf");
            }
            ACTIVITY_ID = js.getString("Id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Records a click: when no user is logged in, the customer is set to null; otherwise it is set
     * to the stored name.
     */
    private void inserCodeOnClick(String title, String decrip) {
        if (!LoginLogoutAction.isLoginSuccess()) {
            InsertCodeUtil.insertCodeCustomer(null);
        } else {
            InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
        }
        InsertCodeUtil.insertCodePageOnClick(title, decrip);
    }

    /**
     * Same customer rule as inserCodeOnClick, but records a page load.
     */
    private void insertCodeLoading(String str) {
        if (!LoginLogoutAction.isLoginSuccess()) {
            InsertCodeUtil.insertCodeCustomer(null);
        } else {
            InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
        }
        InsertCodeUtil.insertCodePageLoading(str);
    }

    /**
     * Runs each time the activity becomes visible again, so the list is requested again unless a
     * list task is still pending.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (ActivityType.contains("9")) {
            insertCodeLoading("抢实惠加载");
        } else {
            insertCodeLoading("限时抢购加载");
        }
        runGainActivitiesListTask(ACTIVITY_ID);
    }

    /**
     * Shows the progress dialog on every call, but starts a task only when none is pending; the
     * parent Id is its single parameter.
     */
    private void runGainActivitiesListTask(String parentID) {
        ProgressDialogOperate.showProgressDialog(mContext, handler);
        if (threadPool == null || threadPool.isShutdown()) {
            threadPool = Executors.newSingleThreadExecutor();
        }
        if (gainActivitiesListTask == null) {
            gainActivitiesListTask = new GainActivitiesListTask(mContext, handler);
            String[] parms = {parentID};
            gainActivitiesListTask.executeOnExecutor(threadPool, parms);//不会创建太多线程
        }
    }

    /**
     * Logs a page load for each sub-activity fetched, then starts a task with the Id and "100"
     * only when no product task is pending.
     */
    private void runGainProducts(String activityId) {
        if (ActivityType.contains("9")) {
            insertCodeLoading("抢实惠加载");
        } else {
            insertCodeLoading("限时抢购加载");
        }
        ProgressDialogOperate.showProgressDialog(mContext, handler);
        if (threadPool == null || threadPool.isShutdown()) {
            threadPool = Executors.newSingleThreadExecutor();
        }
        if (gainActivityByIdTask == null) {
            gainActivityByIdTask = new GainActivityByIdTask(mContext, handler, 1);
            String[] params = {activityId, "100"};
            gainActivityByIdTask.executeOnExecutor(threadPool, params);
        }
    }

    /**
     * Both row views carry a JSONObject tag with productId; any exception here, such as a missing
     * tag, is swallowed without feedback.
     */
    @Override
    public void onClick(View v) {
        JSONObject js;
        try {
            switch (v.getId()) {
                case R.id.tv_sale:
                case R.id.ll_sale_flash://详情
                    js = (JSONObject) v.getTag();
                    onPreview(js);
                    break;
                case R.id.ll_back:
                    finish();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {

        }

    }

    /**
     * Pending tasks are cancelled before the executor is shut down, and super runs last.
     */
    @Override
    public void onDestroy() {
        stopAllTask();
        threadPool.shutdown();
        super.onDestroy();
    }

    /**
     * @Description 加载组件
     */
    private void initView() {
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);
        ll_back.setVisibility(View.VISIBLE);
        tv_top_title = (TextView) findViewById(R.id.tv_top_title);
        tv_top_title.setText(R.string.sale_flash_title);
        FontUtil.setFont(tv_top_title, mContext, "fonts/zhunyuan.ttf");
        iv_tip = (ImageView) findViewById(R.id.iv_tip);
        img_top = (ImageView) findViewById(R.id.img_top);
        img_top.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resets the scroll offset and selects row 0 so the list jumps back to the top.
                lv_sale.scrollTo(0, 0);
                lv_sale.setSelection(0);
            }
        });
        lv_sale = (ListView) findViewById(R.id.lv_sale);
        lv_sale.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 当不滚动时      
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // 判断是否滚动到底部      
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        Toast.makeText(mContext, "亲，已经显示所有商品!", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // firstVisibleItem:当前能看见的第一个列表项ID(从0开始)      
            // visibleItemCount:当前能看见的列表项个数(小半个也算)      
            // totalItemCount:列表项共数 
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Row 0 at the top hides the button, and any later first row shows it.
                if (firstVisibleItem < 1) {
                    img_top.setVisibility(View.GONE);
                } else {
                    img_top.setVisibility(View.VISIBLE);
                }
            }
        });
        showCoverImage();

    }

    /**
     * Parses the intent data again; if CoverImage is missing, the exception is caught and iv_tip
     * stays empty.
     */
    private void showCoverImage() {
        try {
            JSONObject js = new JSONObject(getIntent().getStringExtra("data"));
            String url = js.getString("CoverImage");
            DisplayImageOptions options = UILApplication.setOptions();
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(url, iv_tip, options);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getActivityId() {
        return ACTIVITY_ID;
    }

    /**
     * Clears the task reference, then accepts only ResultCode "1000" with Data that is neither the
     * text "null" nor empty. Example with three entries: after the third reply childActivity
     * becomes 3, which equals the length, so the adapter is built. A failed reply shows its
     * Message, the chain stops, and the list is not shown.
     */
    private void reflashView(Object obj) throws Exception {
        gainActivityByIdTask = null;
        JSONObject jo = new JSONObject(obj.toString());
        if (jo.getString("ResultCode").equals("1000") && !jo.getString("Data").equalsIgnoreCase("null") && jo.getString("Data").length() > 0) {
            value = jo.getJSONArray("Data");
            dataJsonArray.getJSONObject(childActivity).remove("ActivitiesProducts");
            dataJsonArray.getJSONObject(childActivity).put("ActivitiesProducts", value);
            childActivity += 1;
            if (childActivity != dataJsonArray.length()) {
                runGainProducts(dataJsonArray.getJSONObject(childActivity).getString("Id"));
            } else {
                adapter = new SaleFlashAdapter(SaleFlashActivity.this, dataJsonArray);
                lv_sale.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        } else {
            Toast.makeText(mContext, jo.getString("Message"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 商品详情
     *
     * @param jo
     * @throws Exception
     */
    private void onPreview(JSONObject jo) throws Exception {
        // Logs the click under the type's label, then opens the product detail screen with the
        // product Id, the parent activity Id and fixed order extras.
        if (ActivityType.contains("9")) {
            inserCodeOnClick("抢实惠", "product-" + jo.getString("productId"));
        } else {
            inserCodeOnClick("限时抢购", "product-" + jo.getString("productId"));
        }
        Intent intent = new Intent(mContext, GoodsDetailActivity.class);
        intent.putExtra("id", jo.getString("productId"));
        intent.putExtra("isFromTimeBuy", true);
        intent.putExtra("activityId", ACTIVITY_ID);
        intent.putExtra("orderType", 5);
        intent.putExtra("orderStyleid", 2);
        intent.putExtra("ORDERSTYLE_ID", ORDERSTYLE_ID);
        intent.putExtra("ACTIVITY_TYPE", "4");
        startActivity(intent);
    }

    /**
     * cancel(true) may interrupt the running work; nulling the references lets the run methods
     * start new tasks.
     */
    private void stopAllTask() {
        if (gainActivitiesListTask != null) {
            gainActivitiesListTask.cancel(true);
            gainActivitiesListTask = null;
        }
        if (gainActivityByIdTask != null) {
            gainActivityByIdTask.cancel(true);
            gainActivityByIdTask = null;
        }
    }

    /**
     * "9" types report a named page start, while the others report an activity resume; onPause
     * mirrors this so each start is paired with its end.
     */
    @Override
    protected void onResume() {
        if (ActivityType.contains("9")) {
            StatService.onPageStart(mContext, "抢实惠");
        } else {
            StatService.onResume(this);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (ActivityType.contains("9")) {
            StatService.onPageEnd(mContext, "抢实惠");
        } else {
            StatService.onPause(this);
        }
        super.onPause();
    }


}
