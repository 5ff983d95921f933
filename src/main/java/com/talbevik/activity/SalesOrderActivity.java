/*
 * Lists sales per store for the day before now and opens a store's web page when its row is
 * tapped. onCreate sets up the top bar and list, then initValue shows a progress dialog and starts
 * GetSalesOrderAsyncTask with a date 24 hours before the current time. The handler dismisses the
 * dialog and passes message 36 to reflashOrder, which stores Data.countOrderList in jsonArray and
 * attaches a new ListAdapter. ListAdapter reads jsonArray directly, so jsonArray must be set
 * before the adapter is attached. Messages 0, 155 and 1036 cancel the task.
 */
package com.talbevik.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.task.GetSalesOrderAsyncTask;
import com.talbevik.util.FontManager;
import com.talbevik.util.HttpUtil;
import com.talbevik.util.InsertCodeUtil;
import com.talbevik.util.MUtil;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.util.SharedPreferencesHelper;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a click listener only for the back button; each row sets its own listener.
 */
public class SalesOrderActivity extends FragmentActivity implements View.OnClickListener {
    private ListView listview;
    /**
     * Null until a successful reply; ListAdapter.getCount reads it directly.
     */
    private JSONArray jsonArray;
    /**
     * listview的网络连接asyncTask
     */
    private GetSalesOrderAsyncTask salesOrderAsyncTask = null;
    /**
     * Source of the stored user name passed to every tracking call.
     */
    private SharedPreferencesHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_order);
        WebtrendsConfigurator.ConfigureDC(this);
        helper = SharedPreferencesHelper.getInstance(SalesOrderActivity.this);
        initTopBar();
        initView();
        initValue();
    }

    private void initTopBar() {
        ((TextView) findViewById(R.id.tv_top_title)).setText(R.string.n_sales_order);
        LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(SalesOrderActivity.this);
        ll_back.setVisibility(View.VISIBLE);
    }

    private void initView() {
        listview = (ListView) findViewById(R.id.listview);
    }

    /**
     * 86400000 ms is 24 hours, so the single task parameter is the current time minus one day,
     * formatted by MUtil.getStringTime.
     */
    private void initValue() {
        insertCodeLoading(getString(R.string.n_sales_order) + "加载");
        String day = MUtil.getStringTime(new Date().getTime() - 86400000);
        ProgressDialogOperate.showProgressDialog(SalesOrderActivity.this, handler);
        salesOrderAsyncTask = new GetSalesOrderAsyncTask(SalesOrderActivity.this, handler);
        salesOrderAsyncTask.execute(new String[]{day});
    }

    /**
     * Unlike the load tracking in other screens, it passes the stored name with no login check.
     */
    private void inserCodeOnClick(String title, String decrip) {
        InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
        InsertCodeUtil.insertCodePageOnClick(title, decrip);
    }

    private void insertCodeLoading(String str) {
        InsertCodeUtil.insertCodeCustomer(helper.getStringValue(" username"));
        InsertCodeUtil.insertCodePageLoading(str);
    }

    /**
     * Created on the UI thread, so results are handled there; the dialog is dismissed before the
     * message code is looked at.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            ProgressDialogOperate.dismissProgressDialog();
            // The toast appears whenever WiFi is not active, even when a reply arrived.
            if (!HttpUtil.isWiFiActive(SalesOrderActivity.this)) {
                Toast.makeText(SalesOrderActivity.this, getString(R.string.Default_check_net_conact), Toast.LENGTH_SHORT).show();
            }
            //因为存在网络连接超时的可能性，所以必须得对获取的json进行非法值判断  
            String info;
            // A null payload becomes "", which reflashOrder cannot parse, so it ends in that
            // method's timeout toast and task cancel.
            if (msg.obj != null) {
                info = msg.obj.toString();
            } else {
                info = "";
            }
            switch (msg.what) {
                case 0:
                    ProgressDialogOperate.dismissProgressDialog();
                    Toast.makeText(SalesOrderActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
                    stopAllTask();
                    break;
                case 36:
                    reflashOrder(info);
                    break;
                // Codes 155 and 1036 only cancel the task and show nothing to the user.
                case 155:
                    stopAllTask();
                    break;
                case 1036:
                    stopAllTask();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Rows are found by position only; getItem returns null and getItemId returns 0.
     */
    public class ListAdapter extends BaseAdapter {
        LayoutInflater layoutInflater;

        public ListAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return jsonArray.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("NewApi")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated and its fonts set only when no recycled view is given; otherwise
            // its holder comes back from the tag.
            ItemView itemView = null;
            if (convertView == null) {
                itemView = new ItemView();
                convertView = layoutInflater.inflate(R.layout.item_sales_order, null);
                itemView.tv_order = (TextView) convertView.findViewById(R.id.tv_order);
                FontManager.setFont(itemView.tv_order, SalesOrderActivity.this, "fonts/zhunyuan.ttf");
                itemView.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                FontManager.setFont(itemView.tv_name, SalesOrderActivity.this, "fonts/zhunyuan.ttf");
                itemView.tv_sale_money = (TextView) convertView.findViewById(R.id.tv_sale_money);
                FontManager.setFont(itemView.tv_sale_money, SalesOrderActivity.this, "fonts/zhunyuan.ttf");
                itemView.tv_sales_num = (TextView) convertView.findViewById(R.id.tv_sales_num);
                FontManager.setFont(itemView.tv_sales_num, SalesOrderActivity.this, "fonts/zhunyuan.ttf");
                convertView.setTag(itemView);
            } else {
                itemView = (ItemView) convertView.getTag();
            }
            try {
                JSONObject json = jsonArray.getJSONObject(position);
                // Each value is prefixed with a space before it is shown.
                itemView.tv_order.setText(" " + json.getString("salesorder"));
                itemView.tv_name.setText(" " + json.getString("storeName"));
                // Sets the text direction from the first strong character; the NewApi suppression
                // above covers this call.
                itemView.tv_name.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);//设置为自动判断排列方向
                itemView.tv_name.setGravity(Gravity.LEFT);//设置对齐方向
                itemView.tv_sale_money.setText(" " + json.getString("sales"));
                String sales_num = json.getString("moneyCount");
                // Example: "12.00" becomes "12", while "12.50" stays as it is.
                if (sales_num.contains(".00"))
                    sales_num = sales_num.replace(".00", "");
                itemView.tv_sales_num.setText(" " + sales_num);
                json.getString("storeId");
                // Copied into finals for the listener, which is set again on each bind so a
                // recycled row opens the store now shown.
                final String storeName = json.getString("storeName");
                final String storeurl = json.getString("storeurl");
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inserCodeOnClick(getString(R.string.n_sales_order), "storeName-" + storeName);
                        Intent intent = new Intent(SalesOrderActivity.this, WebActivity.class);
                        intent.putExtra("url", storeurl);
                        intent.putExtra("img", "");
                        intent.putExtra("info", storeName);
                        startActivity(intent);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        class ItemView {
            TextView tv_order;
            TextView tv_name;
            TextView tv_sale_money;
            TextView tv_sales_num;
        }
    }

    /**
     * Any result code other than "1000" shows the server's Message; a parse failure shows the
     * timeout toast and cancels the task.
     */
    private void reflashOrder(String str) {
        try {
            JSONObject j = new JSONObject(str);
            if (!j.getString("ResultCode").equals("1000")) {
                Toast.makeText(SalesOrderActivity.this, j.getString("Message"), Toast.LENGTH_SHORT).show();
            } else {
                // A new adapter is attached on each success instead of refreshing the old one.
                jsonArray = j.getJSONObject("Data").getJSONArray("countOrderList");
                listview.setAdapter(new ListAdapter(SalesOrderActivity.this));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(SalesOrderActivity.this, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
            stopAllTask();
        }
    }

    /**
     * The pending task is cancelled after super.onDestroy runs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAllTask();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                // Leaves through the normal back handling rather than calling finish directly.
                onBackPressed();
                break;

            default:
                break;
        }
    }

    /**
     * cancel(true) may interrupt the task; the reference is cleared afterwards.
     */
    private void stopAllTask() {
        if (salesOrderAsyncTask != null) {
            salesOrderAsyncTask.cancel(true);
            salesOrderAsyncTask = null;
        }
    }
}
