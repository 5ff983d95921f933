/*
 * Robolectric tests of the buyer's order list, one tab per order status, and of the two
 * order-detail screens. Orders come from the stub server's database, and the tests also change
 * order rows directly to move orders between tabs. Every tab shows its orders in the same
 * pull-to-refresh scroll view, so the tab helper clicks a tab and returns that shared view. After
 * each action the tests idle until the stub database records the change and the row leaves the
 * list.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.talbevik.activity.ActMyBuy;
import com.talbevik.activity.ActOrderInfo2;
import com.talbevik.activity.MainActivity;
import com.talbevik.activity.OrderInfoActivity;
import com.talbevik.activity.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** My purchase orders by status (cancel, remind the seller, logistics, confirm receipt); an order's details. */
public class ShopMyOrdersTest extends ShopBuyerBase {

    static View tab(ActMyBuy buy, int i) throws Exception {
        // Clicks the i-th child of the tabs container, so the index follows the tabs' order in the
        // layout.
        click(((ViewGroup) buy.findViewById(R.id.act_my_buy_tabs)).getChildAt(i));
        return buy.findViewById(R.id.pull_refresh_scrollview);
    }

    @Test
    public void ordersByStatusCancelRemindLogisticsAndReceipt() throws Exception {
        // Adds a second unpaid order so the cancel action has a row to work on.
        unpaidOrder("20240605100003");
        ActMyBuy buy = myOrders(signedIn(), R.id.tv_not_paid).get();
        View list = buy.findViewById(R.id.pull_refresh_scrollview);
        waitText(list, "云裳纯棉衬衫");
        click(inRow(list, R.id.tv_close, "云裳纯棉衬衫"));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_tip_dialog_positive));
        // Cancelling is confirmed in the tip dialog; the stub database then holds status 6 for the
        // order, and the row must leave the unpaid list.
        idleUntil(() -> order("20240605100003").getInt("status") == 6);
        idleUntil(() -> !boundText(list).contains("云裳纯棉衬衫"));

        View paid = tab(buy, 1);
        waitText(paid, "云裳纯棉衬衫");
        click(inRow(paid, R.id.tv_delivery, "云裳纯棉衬衫"));
        // The remind-seller button sets the order's expedite flag to 1 and shows a confirming
        // toast.
        idleUntil(() -> order("20240602100002").optInt("expedite") == 1);
        assertEquals("已提醒卖家尽快发货", toast());

        order("20240602100002").put("status", 3); // shipped by the merchant's back office
        View shipped = tab(buy, 2);
        waitText(shipped, "云裳纯棉衬衫");
        click(inRow(shipped, R.id.tv_transport, "云裳纯棉衬衫"));
        Intent web = shadowOf(buy).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The logistics button opens the web screen with a preview URL that carries the order
        // number as the orderno query parameter.
        assertEquals("http://preview.example/order.html?orderno=20240602100002", web.getStringExtra("url"));
        click(inRow(shipped, R.id.tv_suredelivery, "云裳纯棉衬衫"));
        // Confirming receipt moves the order to status 4, which takes it off the shipped tab and
        // onto the finished tab, where it is listed with the older finished order.
        idleUntil(() -> order("20240602100002").getInt("status") == 4);
        idleUntil(() -> !boundText(shipped).contains("云裳纯棉衬衫"));

        View done = tab(buy, 3);
        waitText(done, "云裳纯棉衬衫");
        assertTrue(boundText(done).contains("星辰X1智能手机"));
    }

    @Test
    public void ordersComeBackWhenTheScreenIsRecreated() throws Exception {
        unpaidOrder("20240605100003");
        ActivityController<ActMyBuy> buy = myOrders(signedIn(), R.id.tv_not_paid);
        // Recreating the activity rebuilds the screen, and the unpaid tab must load its orders
        // again instead of staying empty.
        buy.recreate(); // the screen turned
        waitText(buy.get().findViewById(R.id.pull_refresh_scrollview), "云裳纯棉衬衫");
    }

    @Test
    public void anEmptyTabSaysSo() throws Exception {
        ActMyBuy buy = myOrders(signedIn(), R.id.tv_order_return).get();
        // A tab with no orders shows a no-data toast and makes the empty view visible.
        idleUntil(() -> "暂无数据".equals(toast()));
        assertTrue(buy.findViewById(R.id.empty_view).isShown());
    }

    @Test
    public void orderRowOpensItsDetailsAndPriceBreakdown() throws Exception {
        ActMyBuy buy = myOrders(signedIn(), R.id.tv_order_close).get();
        View list = buy.findViewById(R.id.pull_refresh_scrollview);
        waitText(list, "星辰X1智能手机");
        click(inRow(list, R.id.ll_goods, "星辰X1智能手机"));
        ActOrderInfo2 info = next(buy, ActOrderInfo2.class);
        View screen = info.getWindow().getDecorView();
        waitText(screen, "20240601100001");
        String s = screenText(screen);
        assertTrue(s, s.contains("已完成"));
        assertTrue(s, s.contains("¥1699.00"));
        assertTrue(s, s.contains("¥10.00"));
        // The breakdown shows the 1699.00 goods price, 10.00 freight and their sum of 1709.00.
        assertTrue(s, s.contains("¥1709.00"));
        assertTrue(s, s.contains("黑色 标准套餐"));
        assertTrue(s, s.contains("北京市北京市朝阳区建国路1号"));
    }

    @Test
    public void soldOrderDetailsFromAProfitEntry() throws Exception {
        MainActivity main = signedIn();
        // The seller-side details screen is opened the way a profit entry opens it: an order id of
        // 0, an order type of 3 and the order number.
        OrderInfoActivity info = Robolectric.buildActivity(OrderInfoActivity.class, new Intent(main, OrderInfoActivity.class)
                .putExtra("orderid", 0).putExtra("order_type", 3).putExtra("orderNo", "20240601100001")).setup().get();
        View screen = info.getWindow().getDecorView();
        waitText(screen, "星辰X1智能手机");
        String s = screenText(screen);
        assertTrue(s, s.contains("20240601100001"));
        assertTrue(s, s.contains("1699.00"));
        assertTrue(s, s.contains("小明"));
    }

    @Test
    public void pushAboutAnUnknownOrderShowsTheServerMessage() throws Exception {
        MainActivity main = signedIn();
        // An order number the stub server does not know makes the details screen show the server's
        // error message as a toast.
        Robolectric.buildActivity(ActOrderInfo2.class, new Intent(main, ActOrderInfo2.class).putExtra("orderNo", "20990101000000")).setup();
        idleUntil(() -> "订单不存在".equals(toast()));
    }
}
