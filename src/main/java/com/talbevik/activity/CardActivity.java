/*
 * Shows the user's coupon list, lets the user bind a new coupon by number and password, and
 * returns a chosen coupon to the caller as the activity result. On create it starts
 * GrainCardAsyncTask with the product ids from the intent, and BindCardAsyncTask runs when the add
 * form is confirmed. Both tasks report to the shared handler, which dismisses the progress dialog,
 * routes each reply to refreshList or refreshAdd by message code, and then cancels and clears both
 * tasks. The parsed coupons live in the value array, which the inner CardAdapter reads directly,
 * so value must be filled before an adapter is attached. The screen switches between the list, the
 * empty view and the add form only by changing visibility.
 */
package com.talbevik.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevik.R;
import com.talbevik.task.BindCardAsyncTask;
import com.talbevik.task.GrainCardAsyncTask;
import com.talbevik.util.FontManager;
import com.talbevik.util.ProgressDialogOperate;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠券页面
 */

public class CardActivity extends FragmentActivity implements View.OnClickListener {
    private LinearLayout ll_top, ll_back, ll_card;
    private TextView tv_title, tv_confirm;
    private TextView tv_nocard;
    private ImageView iv_nocard;
    private Context mContext = null;
    private LinearLayout ll_none, ll_add;
    private PullToRefreshListView lv_card;
    /**
     * Inner ListView of lv_card, assigned only when a non-empty list is first shown, so it stays
     * null until then.
     */
    private ListView lv_list;
    private CardAdapter adapter;
    /**
     * Coupon objects from the server, null until a successful list or bind reply arrives;
     * CardAdapter indexes straight into this array.
     */
    private JSONArray value = null;
    private EditText et_number, et_pwd;
    private String CARD_USED = "";
    private BindCardAsyncTask bindCardAsyncTask = null;
    private GrainCardAsyncTask grainCardAsyncTask = null;
    private String productids;
    /**
     * Handles replies from both tasks on the main thread: what 0 shows the timeout toast, 225
     * carries the coupon list and 224 the bind result. A parsing exception also ends in the
     * timeout toast, and the finally block cancels and clears both tasks whatever the code was.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                ProgressDialogOperate.dismissProgressDialog();
                switch (msg.what) {
                    case 0:// 网络超时操作
                        Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
                        break;

                    case 225:
                        refreshList(msg.obj);
                        break;

                    case 224:
                        refreshAdd(msg.obj);
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
            } finally {
                stopAllTask();
            }

        }

        ;
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_card);
        initView();
        initValue();
    }

    // 返回方法重写
    @Override
    public void onBackPressed() {
        // With the add form hidden the activity closes normally; otherwise back only leaves the
        // form and shows the list, or the empty view when value is null or empty.
        if (ll_add.getVisibility() == View.GONE) {
            super.onBackPressed();
        } else {
            if (value == null || value.length() <= 0) {
                ll_none.setVisibility(View.VISIBLE);
                lv_card.setVisibility(View.GONE);
            } else {
                ll_none.setVisibility(View.GONE);
                lv_card.setVisibility(View.VISIBLE);
            }

            ll_add.setVisibility(View.GONE);
            ll_card.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                // The title is reset here because onBackPressed does not touch it.
                tv_title.setText(R.string.card_title);
                onBackPressed();
                break;
            case R.id.ll_card:
                // Opening the add form hides the list, the empty view and the add button itself;
                // back or a successful bind shows them again.
                ll_none.setVisibility(View.GONE);
                lv_card.setVisibility(View.GONE);
                ll_add.setVisibility(View.VISIBLE);
                tv_title.setText(R.string.card_add);
                ll_card.setVisibility(View.GONE);
                break;

            case R.id.tv_use:
                onUse(v);
                break;

            case R.id.tv_confirm:
                onAdd();
                break;
        }
    }

    protected void onDestroy() {
        try {
            // Detaches the background drawables of the empty-state views and of each visible row
            // image. If lv_list was never assigned the loop throws, and the empty catch lets
            // super.onDestroy still run.
            destroyView(this.findViewById(R.id.tv_nocard));
            destroyView(this.findViewById(R.id.iv_nocard));
            View iv_image;
            for (int i = 0; i < lv_list.getChildCount(); i++) {
                iv_image = lv_list.getChildAt(i).findViewById(R.id.iv_image);
                destroyView(iv_image);
            }

        } catch (Exception e) {
        }
        super.onDestroy();
    }

    private void initView() {
        ll_top = (LinearLayout) findViewById(R.id.view_top);
        tv_title = (TextView) findViewById(R.id.tv_top_title);
        tv_title.setText(R.string.discount_coupon);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setVisibility(View.VISIBLE);
        ll_card = (LinearLayout) findViewById(R.id.ll_card);
        ll_none = (LinearLayout) findViewById(R.id.ll_none);
        ll_add = (LinearLayout) findViewById(R.id.ll_add);
        tv_nocard = (TextView) findViewById(R.id.tv_nocard);
        iv_nocard = (ImageView) findViewById(R.id.iv_nocard);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
        lv_card = (PullToRefreshListView) findViewById(R.id.lv_card);
        et_number = (EditText) findViewById(R.id.et_number);
        et_pwd = (EditText) findViewById(R.id.et_pwd);

        // 事件
        ll_back.setOnClickListener(this);
        ll_card.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);

        // 字体
        FontManager.changeFonts(ll_card, CardActivity.this, "fonts/zhunyuan.ttf");
        FontManager.setFont(tv_title, mContext, "fonts/zhunyuan.ttf");
        FontManager.setFont(tv_confirm, mContext, "fonts/zhunyuan.ttf");
        FontManager.setFont(et_number, mContext, "fonts/xiyuan.ttf");
        FontManager.setFont(et_pwd, mContext, "fonts/xiyuan.ttf");

        // The list stays hidden until refreshList has rows to show.
        lv_card.setVisibility(View.GONE);
    }

    private void initValue() {
        productids = getIntent().getStringExtra("productids");
        Log.i("zy", "zy productid =" + productids);
        // The dialog is given the handler, so whichever message arrives dismisses it; the product
        // ids string, which is null when the extra is absent, is the task's single parameter.
        ProgressDialogOperate.showProgressDialog(mContext, handler);
        grainCardAsyncTask = new GrainCardAsyncTask(mContext, handler);
        String param[] = {productids};
        grainCardAsyncTask.execute(param);
    }

    @SuppressWarnings("deprecation")
    private void refreshList(Object obj) throws Exception {
        if (obj != null) {
            JSONObject jo = new JSONObject(obj.toString());
            // Only ResultCode 1000 with a Data text that is non-empty and not "null" is accepted;
            // any other reply shows the server Message, and a missing key throws to the handler's
            // timeout toast. Example: Data "[]" passes this check but yields an empty value, so
            // the empty view is shown.
            if (jo.getString("ResultCode").equals("1000")
                    && !jo.getString("Data").equalsIgnoreCase("null") && jo.getString("Data").length() > 0) {
                JSONArray temp = jo.getJSONArray("Data");
                // value is rebuilt element by element from Data, replacing any earlier list;
                // refreshAdd later appends to this same array.
                value = new JSONArray();

                for (int i = 0; i < temp.length(); i++) {
                    jo = temp.getJSONObject(i);
                    value.put(jo);
                }

                if (value == null || value.length() <= 0) {
                    ll_none.setVisibility(View.VISIBLE);
                    lv_card.setVisibility(View.GONE);
                } else {
                    ll_none.setVisibility(View.GONE);
                    lv_card.setVisibility(View.VISIBLE);
                    // Only pulling from the end is enabled, and on every successful load the list
                    // is registered for context menus and given a new adapter.
                    lv_card.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    lv_list = lv_card.getRefreshableView();
                    registerForContextMenu(lv_list);
                    adapter = new CardAdapter(CardActivity.this);
                    lv_card.setAdapter(adapter);
                }

            } else {
                Toast.makeText(mContext, jo.getString("Message"), Toast.LENGTH_SHORT).show();
            }

        }
    }

    @SuppressWarnings("deprecation")
    private void refreshAdd(Object obj) throws Exception {
        if (obj != null) {
            JSONObject jo = new JSONObject(obj.toString());
            // The server Message is shown for success and failure alike.
            Toast.makeText(mContext, jo.getString("Message"), Toast.LENGTH_SHORT).show();
            // On ResultCode 1000 the form is cleared and closed, and the bound coupon in Data
            // becomes a row.
            if (jo.getString("ResultCode").equals("1000")) {
                et_number.setText("");
                et_pwd.setText("");

                ll_none.setVisibility(View.GONE);
                lv_card.setVisibility(View.VISIBLE);
                ll_add.setVisibility(View.GONE);
                ll_card.setVisibility(View.VISIBLE);
                tv_title.setText(R.string.card_title);

                // With an existing list the coupon is appended and the current adapter refreshed;
                // otherwise lv_list and a new adapter are set up here, as in refreshList, with the
                // new coupon as the only row.
                if (value != null && value.length() > 0) {
                    value.put(jo.getJSONObject("Data"));
                    adapter.notifyDataSetChanged();
                    lv_card.onRefreshComplete();
                } else {

                    value = new JSONArray();
                    value.put(jo.getJSONObject("Data"));

                    lv_card.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    lv_list = lv_card.getRefreshableView();
                    registerForContextMenu(lv_list);
                    adapter = new CardAdapter(CardActivity.this);
                    lv_card.setAdapter(adapter);
                }
            }
        }

    }

    private void onAdd() {
        // Both number and password must be non-empty; otherwise only a toast is shown and no task
        // starts.
        if (TextUtils.isEmpty(et_number.getText().toString())
                || TextUtils.isEmpty(et_pwd.getText().toString())) {
            Toast.makeText(mContext, getString(R.string.card_add_error), Toast.LENGTH_SHORT).show();
        } else {
            ProgressDialogOperate.showProgressDialog(mContext, handler);
            bindCardAsyncTask = new BindCardAsyncTask(mContext, handler);
            // Parameters go to BindCardAsyncTask in the order number, then password.
            String param[] = {et_number.getText().toString(), et_pwd.getText().toString()};
            bindCardAsyncTask.execute(param);
        }
    }

    private void onUse(View v) {
        // The tag is the coupon JSONObject set by CardAdapter.getView; its string form is returned
        // under the card key with RESULT_OK before the activity finishes.
        JSONObject data = (JSONObject) v.getTag();
        System.out.println("v=" + data);
        Intent intent = new Intent();
        intent.putExtra("card", v.getTag().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    // 停止所有任务
    private void stopAllTask() {
        // Called from the handler's finally after every message; an AsyncTask runs only once, so
        // clearing the references lets onAdd and initValue build fresh tasks.
        if (bindCardAsyncTask != null) {
            bindCardAsyncTask.cancel(true);
            bindCardAsyncTask = null;
        }
        if (grainCardAsyncTask != null) {
            grainCardAsyncTask.cancel(true);
            grainCardAsyncTask = null;
        }
    }


    /**
     * Reads the outer value array instead of holding its own copy, so appending to value and
     * calling notifyDataSetChanged is enough to show a new row.
     */
    public class CardAdapter extends BaseAdapter {
        public CardActivity context;

        public CardAdapter(CardActivity act) {
            this.context = act;
        }

        @Override
        public int getCount() {
            // Relies on value being non-null, which holds because an adapter is only attached
            // after value is filled.
            return value.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for an out-of-range position instead of throwing.
            Object o = null;
            try {
                o = value.get(position);
            } catch (Exception e) {
            }
            return o;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemView itemView;
            // A row is inflated once and its child views cached in an ItemView tag, so recycled
            // rows skip the lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_youhuiquan, null);
                itemView = new ItemView();
                itemView.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
                itemView.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                itemView.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
                itemView.tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);
                itemView.tv_immediate_use = (TextView) convertView.findViewById(R.id.tv_immediate_use);
                convertView.setTag(itemView);
            } else {
                itemView = (ItemView) convertView.getTag();
            }

            // Texts are cleared first so a recycled row shows no stale values if parsing below
            // fails part way.
            itemView.tv_money.setText("");
            itemView.tv_title.setText("");
            itemView.tv_date.setText("");
            itemView.tv_desc.setText("");
            try {
                JSONObject json = CardActivity.this.value.getJSONObject(position);
                String amount = json.getString("amount");
                // The amount is cut at its decimal point, so 50.00 becomes 50, while a value
                // without a point is kept as is.
                if (amount.indexOf(".") >= 0) {
                    amount = amount.substring(0, amount.indexOf("."));
                }
                itemView.tv_money.setText(amount);
                itemView.tv_title.setText(CardActivity.this.mContext.getString(
                        R.string.youhuiquan_title, amount));

                itemView.tv_date.setText(CardActivity.this.mContext.getString(
                        R.string.youhuiquan_date, json.getString("beginTime"), json.getString("endTime")));

                itemView.tv_desc.setText(json.getString("Description"));

                // The button carries the coupon JSON as its tag for onUse to return.
                itemView.tv_immediate_use.setTag(json);
                itemView.tv_immediate_use.setVisibility(View.VISIBLE);
                itemView.tv_immediate_use.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CardActivity.this.onUse(v);
                    }
                });

            } catch (JSONException e) {
                // A coupon missing any read field hides the button and drops its tag, so that row
                // cannot be chosen.
                itemView.tv_immediate_use.setTag(null);
                itemView.tv_immediate_use.setVisibility(View.GONE);
                Log.e("zy", e.toString());
            }
            return convertView;

        }

        private class ItemView {
            private TextView tv_money;
            private TextView tv_title;
            private TextView tv_date;
            private TextView tv_desc;
            private TextView tv_immediate_use;
        }
    }

    protected void destroyView(View v) {
        if (v != null) {
            try {
                // A view without a background throws here; the exception is printed and that view
                // is skipped.
                v.getBackground().setCallback(null);
                v.destroyDrawingCache();
                v.setBackgroundDrawable(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
