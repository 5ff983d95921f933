/*
 * Checks the shop owner's profit screens against orders seeded in StubServer: the per-month list,
 * one month's entries, withdrawing, and the list of withdrawable rebates. Tests reach
 * ProfitActivity or ProfitDetailActivity from the manage-shop hub with press() and read the bound
 * text of rows. Seeded rows are changed with row() or put() before the screens load, so they
 * request the altered data. entries() unwraps the pull-to-refresh view to its inner ListView so
 * row lookups see the adapter's children.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talbevik.activity.CanUseProfitDetailActivity;
import com.talbevik.activity.ManageShopActivity;
import com.talbevik.activity.ProfitActivity;
import com.talbevik.activity.ProfitDetailActivity;
import com.talbevik.util.MUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Profit: by month, a month's entries, withdrawing, the withdrawable transactions. */
public class ShopProfitTest extends ShopOwnerBase {

    private static ListView entries(ProfitDetailActivity d) {
        return ((PullToRefreshListView) d.findViewById(R.id.ll_pullview)).getRefreshableView();
    }

    @Test
    public void monthlyProfitEntriesAndWithdrawing() throws Exception {
        // A bank account is added before login, since withdrawing without one is refused, as the
        // third test shows.
        row("accounts", "id", "1").put("bankaccount", "6222020000000000000").put("bankname", "工商银行");
        ManageShopActivity hub = hub(login());
        ProfitActivity profit = press(hub, hub.findViewById(R.id.tv_total_rebate), ProfitActivity.class);
        View june = profit.findViewById(R.id.ll_detail_1);
        // With only the seeded months, the first month row holds 2024-06 with a total of ¥ 80.00.
        assertTrue(boundText(june).contains("2024-06") && boundText(june).contains("¥ 80.00"));
        ProfitDetailActivity detail = press(profit, june.findViewById(R.id.ll_detail), ProfitDetailActivity.class);
        idleUntil(() -> boundText(entries(detail)).contains("20240602100002"));
        assertTrue(boundText(entries(detail)).contains("20240601100001"));
        // the completed order's rebate can be withdrawn
        View done = near(entries(detail), "20240601100001", R.id.ll_profit2);
        assertEquals(View.VISIBLE, done.getVisibility());
        detail.findViewById(R.id.ll_bg_profit).performClick();
        idleUntil(() -> "提现申请已提交".equals(toast()));
        // The withdrawal is stored as one row for 50.00, after which the same entry switches to
        // its ll_profit3 label.
        assertEquals("50.00", StubServer.db.list("withdrawals").getJSONObject(0).getString("amount"));
        idleUntil(() -> near(entries(detail), "20240601100001", R.id.ll_profit3).getVisibility() == View.VISIBLE);
        assertEquals("已提现", screenText(near(entries(detail), "20240601100001", R.id.ll_profit3)).trim());
    }

    @Test
    public void anOrderForMyShopShowsInThisMonthsProfitAndTheWithdrawableList() throws Exception {
        com.talbevik.activity.MainActivity main = login();
        JSONObject order = commitOrder("201", "2001", 1);
        // Marking the new order paid is what makes its rebate count toward this month's ¥15.00.
        order.put("status", 2); // paid
        ManageShopActivity hub = hub(main);
        idleUntil(() -> ((android.widget.TextView) hub.findViewById(R.id.tv_rebate_month)).getText().toString().equals("¥15.00"));
        ProfitDetailActivity month = press(hub, hub.findViewById(R.id.tv_rebate_month), ProfitDetailActivity.class);
        // The month screen is started with the current month from MUtil.getStringMonth.
        assertEquals(MUtil.getStringMonth(), month.getIntent().getStringExtra("month"));
        idleUntil(() -> boundText(entries(month)).contains(order.getString("orderNo")));
        // once received, its rebate is listed as withdrawable
        order.put("status", 4);
        CanUseProfitDetailActivity canUse = Robolectric.buildActivity(CanUseProfitDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CanUseProfitDetailActivity.class)).setup().get();
        View list = canUse.findViewById(R.id.pull_canuse_profitdetail_list);
        idleUntil(() -> boundText(list).contains(order.getString("orderNo")));
        assertTrue(boundText(list).contains("20240601100001") && boundText(list).contains("15.00"));
    }

    @Test
    public void withdrawingWithoutABankCardIsRefused() throws Exception {
        ManageShopActivity hub = hub(login());
        ProfitDetailActivity month = press(hub, hub.findViewById(R.id.tv_rebate_month), ProfitDetailActivity.class);
        // The tip toast shown when the month screen opens is waited out first, so the next toast
        // read is the refusal.
        idleUntil(() -> month.getString(R.string.ProfitDetailActivity_tip).equals(toast()));
        month.findViewById(R.id.ll_bg_profit).performClick();
        idleUntil(() -> "请先绑定银行卡".equals(toast()));
        assertEquals(0, StubServer.db.list("withdrawals").length());
    }

    @Test
    public void thirteenMonthsOfSalesShowTheNewestTwelveMonths() throws Exception {
        JSONObject sold = row("orders", "orderNo", "20240602100002");
        // m runs 5 to 16: the year is 2023 + m / 12 and the month is m % 12 + 1, so m = 5 gives
        // 2023-06, m = 12 gives 2024-01 and m = 16 gives 2024-05, twelve months that make thirteen
        // with the seeded June.
        for (int m = 5; m < 17; m++) { // one order a month from 2023-06 to 2024-05, before the seed's 2024-06
            String month = String.format("%d-%02d", 2023 + m / 12, m % 12 + 1);
            // Each copy gets an order number built from its month's digits, so every month's order
            // number is distinct.
            StubServer.db.list("orders").put(new JSONObject(sold.toString()).put("orderNo", month.replace("-", "") + "02100002")
                    .put("addtime", month + "-02 15:30:00").put("paymentTime", month + "-02 15:31:00"));
        }
        ManageShopActivity hub = hub(login());
        ProfitActivity profit = press(hub, hub.findViewById(R.id.tv_total_rebate), ProfitActivity.class);
        View newest = profit.findViewById(R.id.ll_detail_12);
        // The newest month sits in row 12 and the oldest shown is 2023-07 in row 1, so 2023-06 is
        // the one month left out.
        assertTrue(boundText(newest).contains("2024-06") && boundText(newest).contains("¥ 80.00"));
        assertTrue(boundText(profit.findViewById(R.id.ll_detail_1)).contains("2023-07"));
        assertNotEquals(profit.getString(R.string.common_network_data_fail), toast());
    }
}
