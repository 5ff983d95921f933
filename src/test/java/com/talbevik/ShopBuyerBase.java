package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbevik.activity.ActMyBuy;
import com.talbevik.activity.ConfirmOrderActivity;
import com.talbevik.activity.FirstPageActivity;
import com.talbevik.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Helpers of the buyer's tests (cart, orders, payment, addresses): the signed-in start and the screens it leads to. */
public abstract class ShopBuyerBase extends AppTest {

    /** Splash with the saved account, silent login, then the main screen, as the user starts the shop. */
    protected MainActivity signedIn() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("EBANK", Context.MODE_PRIVATE).edit()
                .putBoolean("netRemind", true).putBoolean("oneint", true)
                .putString(" username", "13800000000").putString(" password", "123456").commit();
        FirstPageActivity splash = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return next(splash, MainActivity.class);
    }

    /** The screen the given one has just started, started with the same Intent. */
    /** The cart's ticked line, checked out into the order screen. */
    protected static ConfirmOrderActivity checkOut(MainActivity main, String product) throws Exception {
        click(main.findViewById(R.id.ll_cart));
        waitText(main.findViewById(R.id.pull_shopping_cart), product);
        click(main.findViewById(R.id.chChoise));
        click(main.findViewById(R.id.btn_pay_bill));
        return next(main, ConfirmOrderActivity.class);
    }

    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        return nextScreen(from, cls).get();
    }

    protected static <T extends Activity> ActivityController<T> nextScreen(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup();
    }

    /** The screen the given one has just started for a result. */
    protected static <T extends Activity> T nextForResult(Activity from, Class<T> cls) throws Exception {
        return Robolectric.buildActivity(cls, startedForResult(from, cls)).setup().get();
    }

    /** The Intent started for a result that names the class, once it comes (earlier screens' ones are passed over). */
    protected static Intent startedForResult(Activity from, Class<?> cls) throws Exception {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            for (ShadowActivity.IntentForResult r; found[0] == null && (r = shadowOf(from).getNextStartedActivityForResult()) != null; )
                if (r.intent.getComponent() != null && cls.getName().equals(r.intent.getComponent().getClassName())) found[0] = r.intent;
            return found[0] != null;
        });
        return found[0];
    }

    /** Hands the finished child's result back to the screen that started it. */
    protected static void resultTo(Activity from, Activity child) {
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Waits until some view under root shows the text. */
    protected static void waitText(View root, String text) throws Exception {
        idleUntil(() -> boundText(root).contains(text));
    }

    /** The first view under root with the id whose row shows the text (a list row holding it). */
    protected static View inRow(View root, int id, String text) {
        if (root instanceof ViewGroup && root.findViewById(id) != null && boundText(root).contains(text)) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = inRow(g.getChildAt(i), id, text);
                if (v != null) return v;
            }
            return root.findViewById(id);
        }
        return null;
    }

    /** A tap on a view the user can see. */
    protected static void click(View v) {
        if (!v.isShown()) throw new AssertionError("not shown: " + v);
        v.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Scrolls the pull-to-refresh list to its row (the last row when position is -1), as a user's swipe. */
    protected static void scrollTo(View pull, int position) {
        android.widget.ListView lv = ((com.handmark.pulltorefresh.library.PullToRefreshListView) pull).getRefreshableView();
        lv.setSelection(position < 0 ? lv.getCount() - 1 : position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    protected static JSONObject order(String orderNo) throws Exception {
        return StubServer.db.find("orders", "orderNo", orderNo);
    }

    /** A cart line of the seed account, as AddToShopCart leaves it. */
    protected static void inCart(String id, String goodsid, String skuid, String storeid, int n) throws Exception {
        StubServer.db.list("cart").put(new JSONObject().put("id", id).put("accountid", "1").put("goodsid", goodsid).put("skuid", skuid)
                .put("storeid", storeid).put("type", "1").put("parentid", "0").put("goodsnum", n).put("orderstyleid", "")
                .put("activityid", "").put("addtime", "2024-06-03 10:00:00"));
    }

    /** An unpaid copy of the seed's paid shirt order (two shirts, ¥328.00 to pay), as CommitOrderCyyp leaves one. */
    protected static JSONObject unpaidOrder(String orderNo) throws Exception {
        JSONObject o = new JSONObject(order("20240602100002").toString()).put("orderNo", orderNo).put("payOrderNo", "P" + orderNo)
                .put("status", 1).put("orderStatusName", "待付款").put("paymentTime", "").put("addtime", "2024-06-05 09:00:00");
        StubServer.db.list("orders").put(o);
        return o;
    }

    /** My orders at the tab the "Me" page's entry opens (rl_my_all_order, tv_order_paid, tv_order_ship, ...). */
    protected ActivityController<ActMyBuy> myOrders(MainActivity main, int entry) throws Exception {
        click(main.findViewById(R.id.ll_my_info));
        click(main.findViewById(entry));
        return nextScreen(main, ActMyBuy.class);
    }

    /** Picks the named entries in the area picker's province, city and county spinners, then OK. */
    protected static void pickArea(View d, String... names) {
        int[] ids = { R.id.sp_province, R.id.sp_city, R.id.sp_county };
        for (int k = 0; k < names.length; k++) {
            android.widget.Spinner sp = (android.widget.Spinner) d.findViewById(ids[k]);
            for (int i = 0; i < sp.getCount(); i++) if (names[k].equals(sp.getItemAtPosition(i))) sp.setSelection(i);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        click(d.findViewById(R.id.btn_ok));
    }

    /** A row of the latest popup's list (the bank list), tapped. */
    protected static void pickInPopup(String text) throws Exception {
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        android.widget.ListView lv = (android.widget.ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.listview);
        for (int i = 0; i < lv.getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (boundText(row).contains(text)) {
                lv.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    protected static JSONArray cart() throws Exception {
        return StubServer.db.where("cart", "accountid", "1");
    }
}
