/*
 * Tests the seller's side of the shop hub: orders by status with payment and delivery reminders,
 * sales statistics charts, and the customer list. Each test logs in as the owner, opens a screen
 * from the hub and polls with idleUntil until the bound list or chart text shows the data. Orders
 * are made or edited in the stub server first with commitOrder and direct puts, so the screens
 * load them on their next request. The orders helper unwraps the pull-to-refresh wrapper to reach
 * the ListView whose bound text the checks read.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talbevik.activity.ActMySell;
import com.talbevik.activity.CustomerActivity;
import com.talbevik.activity.CustomerInfoActivity;
import com.talbevik.activity.ManageShopActivity;
import com.talbevik.activity.SaleActivity;
import com.talbevik.activity.SaleDetailActivity;
import com.talbevik.activity.SalesOrderActivity;
import com.talbevik.util.MUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Seller orders, sales statistics, customers. */
public class ShopSalesTest extends ShopOwnerBase {

    /**
     * The pull-to-refresh view wraps the real ListView; the checks need the inner list to read
     * rows and find buttons near a given order number.
     */
    private static ListView orders(ActMySell sell) {
        return ((PullToRefreshListView) sell.findViewById(R.id.pull_refresh_scrollview)).getRefreshableView();
    }

    @Test
    public void sellerOrdersByStatusWithReminders() throws Exception {
        ManageShopActivity hub = hub(login());
        JSONObject order = commitOrder("201", "2002", 1);
        // A newly committed order starts at status 1, the state listed under the not-paid tab
        // opened next.
        assertEquals(1, order.getInt("status"));
        ActMySell sell = press(hub, hub.findViewById(R.id.tv_not_paid), ActMySell.class);
        idleUntil(() -> boundText(orders(sell)).contains(order.getString("orderNo")));
        // Clicks the pay-reminder button in the row that holds this order's number.
        near(orders(sell), order.getString("orderNo"), R.id.tv_pay_wait).performClick();
        idleUntil(() -> "已提醒买家付款".equals(toast()));
        // Reminding the buyer to pay sets expeditePay on the order and leaves the delivery
        // reminder flag at 0.
        assertEquals(1, order.optInt("expeditePay"));
        assertEquals(0, order.optInt("expedite"));
        // the paid tab: remind to deliver
        ((ViewGroup) sell.findViewById(R.id.act_my_buy_tabs)).getChildAt(1).performClick();
        idleUntil(() -> boundText(orders(sell)).contains("20240602100002"));
        // The new unpaid order must not appear in the paid tab, which proves the tabs filter by
        // status.
        assertTrue(!screenText(orders(sell)).contains(order.getString("orderNo")));
        near(orders(sell), "20240602100002", R.id.tv_delivery).performClick();
        idleUntil(() -> "已提醒卖家尽快发货".equals(toast()));
        assertEquals(1, row("orders", "orderNo", "20240602100002").optInt("expedite"));
    }

    @Test
    public void sellerOrdersComeBackWhenTheScreenIsRecreated() throws Exception {
        ManageShopActivity hub = hub(login());
        JSONObject order = commitOrder("201", "2002", 1);
        hub.findViewById(R.id.tv_not_paid).performClick();
        idleUntil(() -> shadowOf(hub).peekNextStartedActivity() != null);
        // The activity is built from the intent the hub started, not through press, so the
        // controller can recreate it.
        ActivityController<ActMySell> sell = Robolectric.buildActivity(ActMySell.class, shadowOf(hub).getNextStartedActivity()).setup();
        sell.recreate(); // the screen turned
        idleUntil(() -> boundText(orders(sell.get())).contains(order.getString("orderNo")));
    }

    @Test
    public void anEmptyStatusTabSaysSo() throws Exception {
        ManageShopActivity hub = hub(login());
        ActMySell sell = press(hub, hub.findViewById(R.id.tv_order_return), ActMySell.class);
        // An empty status tab reports no data in a toast and shows the empty view instead of a
        // list.
        idleUntil(() -> "暂无数据".equals(toast()));
        assertEquals(View.VISIBLE, sell.findViewById(R.id.empty_view).getVisibility());
    }

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    @Test
    public void salesChartsADaysDetailAndYesterdaysTop100() throws Exception {
        ManageShopActivity hub = hub(login());
        JSONObject order = commitOrder("202", "2004", 2);
        // 86400000 ms is one day, so this is yesterday's date string.
        String yesterday = MUtil.getStringDate(System.currentTimeMillis() - 86400000L);
        // Marking the order paid yesterday at noon puts it in the chart's sixth slot, yesterday,
        // and leaves the seventh, today, at 0.
        order.put("status", 2).put("addtime", yesterday + " 12:00:00"); // paid yesterday
        SaleActivity sale = press(hub, hub.findViewById(R.id.rl_sales), SaleActivity.class);
        View orders = sale.findViewById(R.id.ll_my_sales_order), amount = sale.findViewById(R.id.ll_my_sales_amount);
        idleUntil(() -> text(orders, R.id.ll_my_sales_text6).equals("1"));
        // The chart labels drop the first five characters of the date; the rest must match.
        assertEquals(yesterday.substring(5), text(orders, R.id.ll_my_sales_date6));
        assertEquals("0", text(orders, R.id.ll_my_sales_text7));
        // The amount chart's yesterday value is the order's RealAmount formatted by String.valueOf
        // on the double.
        idleUntil(() -> text(amount, R.id.ll_my_sales_text6).equals(String.valueOf(order.getDouble("RealAmount"))));
        SaleDetailActivity day = press(sale, orders.findViewById(R.id.ll_my_sales_detail), SaleDetailActivity.class);
        idleUntil(() -> boundText(day.findViewById(R.id.listview)).contains(yesterday));
        // The day detail lists yesterday's new sale beside the seeded older one.
        assertTrue(boundText(day.findViewById(R.id.listview)).contains("2024-06-01"));
        SalesOrderActivity top = press(sale, sale.findViewById(R.id.tv_check), SalesOrderActivity.class);
        idleUntil(() -> boundText(top.findViewById(R.id.listview)).contains("小明的微店"));
        // The top-100 list shows the order's total price after a space, and the shop's name.
        assertTrue(boundText(top.findViewById(R.id.listview)).contains(" " + order.getString("totalPrice")));
    }

    @Test
    public void visitorsDetailWithoutVisitsSaysNoRecord() throws Exception {
        // The visits table is emptied before the hub opens, so the statistics screen loads no
        // visits.
        stubserver.StubServer.db.root.put("visits", new org.json.JSONArray());
        ManageShopActivity hub = hub(login());
        SaleActivity sale = press(hub, hub.findViewById(R.id.rl_sales), SaleActivity.class);
        View visits = sale.findViewById(R.id.ll_my_sales_visit);
        String today = MUtil.getStringDate(System.currentTimeMillis()).substring(5);
        // The visits chart labelling its last slot with today shows the statistics have loaded
        // before the detail is pressed.
        idleUntil(() -> text(visits, R.id.ll_my_sales_date7).equals(today));
        visits.findViewById(R.id.ll_my_sales_detail).performClick();
        assertEquals(sale.getString(R.string.layout_activitysales_no_record), toast());
        // With no visits the detail press only toasts and starts no screen.
        assertTrue(shadowOf(sale).peekNextStartedActivity() == null);
    }

    @Test
    public void customersAndOneCustomersDetail() throws Exception {
        ManageShopActivity hub = hub(login());
        CustomerActivity customers = press(hub, hub.findViewById(R.id.rl_customer), CustomerActivity.class);
        ListView l = customers.findViewById(R.id.listview);
        idleUntil(() -> boundText(l).contains("13800000000"));
        assertTrue(boundText(l).contains("小明") && boundText(l).contains("北京市北京市朝阳区建国路1号"));
        CustomerInfoActivity info = press(customers, l.getChildAt(0), CustomerInfoActivity.class);
        // The customer detail sums that customer's orders into one line: count, then total amount.
        idleUntil(() -> text(info.getWindow().getDecorView(), R.id.tv_sales).equals("2单    ¥2037.00"));
        assertEquals("请尽快发货", text(info.getWindow().getDecorView(), R.id.et_add_remark));
        info.findViewById(R.id.img_call).performClick();
        Intent dial = shadowOf(info).getNextStartedActivity();
        // The call icon starts a dial intent with a tel: URI for the customer's phone.
        assertEquals("tel:13800000000", dial.getDataString());
    }

    @Test
    public void flingingPastTheLastCustomerSaysAllAreShown() throws Exception {
        ManageShopActivity hub = hub(login());
        CustomerActivity customers = press(hub, hub.findViewById(R.id.rl_customer), CustomerActivity.class);
        ListView l = customers.findViewById(R.id.listview);
        idleUntil(() -> boundText(l).contains("13800000000"));
        // Flinging past the only page makes the list try to load more; having none, it toasts that
        // everything is shown.
        l.fling(2000); // the user flings towards the end of the list
        idleUntil(() -> "已经显示所有商品".equals(toast()));
    }
}
