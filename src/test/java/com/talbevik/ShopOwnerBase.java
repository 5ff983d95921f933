/*
 * Base class for the shop-owner tests: the seed account logs in through the splash screen, and
 * screens are opened from the Intents the app itself starts. press and open turn a click into a
 * fully set-up activity, hub walks from the "Me" tab to the shop-owner hub, and near and scrollTo
 * find a view in the list row that shows a given text. commitOrder places a buyer's order for
 * store 1 through the app's own order task, and row, storeProduct and toast read back the stub
 * database and the latest toast.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.talbevik.activity.FirstPageActivity;
import com.talbevik.activity.MainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Shop-owner tests: the seed account logs in through the splash; screens are opened by the app's own Intents. */
public abstract class ShopOwnerBase extends AppTest {

    protected MainActivity login() throws Exception {
        // Seeds the preferences the splash screen reads, including the saved username and
        // password, so the splash logs in on its own and then starts the main screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("EBANK", Context.MODE_PRIVATE).edit()
                .putBoolean("netRemind", true).putBoolean("oneint", true)
                .putString(" username", "13800000000").putString(" password", "123456").commit();
        Activity splash = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        // The splash starts the main screen only after its own work, so the test idles until an
        // Intent is queued and builds MainActivity from that Intent.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return home(Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get());
    }

    /** Presses the view and opens the screen it starts, as the system would. */
    protected static <T extends Activity> T press(Activity from, View v, Class<T> next) throws Exception {
        v.performClick();
        return open(from, next);
    }

    protected static <T extends Activity> T open(Activity from, Class<T> next) throws Exception {
        // Waits for the start Intent, checks it targets the expected class, and builds the
        // activity from that Intent so it receives the same extras as in the app.
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(next.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(next, i).setup().get();
    }

    /** The "Me" tab's my-shop row → the shop-owner hub. */
    protected com.talbevik.activity.ManageShopActivity hub(MainActivity main) throws Exception {
        main.findViewById(R.id.ll_my_info).performClick();
        // The my-shop row exists only once the "Me" tab has loaded the account, so it is
        // null-checked before isShown.
        idleUntil(() -> main.findViewById(R.id.rl_my_shop) != null && main.findViewById(R.id.rl_my_shop).isShown());
        return press(main, main.findViewById(R.id.rl_my_shop), com.talbevik.activity.ManageShopActivity.class);
    }

    /** The view with the id inside the smallest group that also shows the text (a list row, one side of a row). */
    protected static View near(View root, String text, int id) {
        // Children are searched first, so the match comes from the innermost group showing the
        // text. If that group lacks the id, null comes back up and the enclosing group is tried
        // with its whole subtree. A lone view that is not a group returns null even if it shows
        // the text.
        if (!(root instanceof android.view.ViewGroup)) return null;
        android.view.ViewGroup g = (android.view.ViewGroup) root;
        for (int i = 0; i < g.getChildCount(); i++) {
            View r = near(g.getChildAt(i), text, id);
            if (r != null) return r;
        }
        return screenText(g).contains(text) ? g.findViewById(id) : null;
    }

    /** Scrolls the list until a row shows the text, and returns that row's view with the id. */
    protected static View scrollTo(android.widget.AbsListView l, String text, int id) throws Exception {
        int[] pos = { 0 };
        View[] found = { null };
        idleUntil(() -> {
            found[0] = near(l, text, id);
            // Moves the selection one row further on each idle pass, wrapping around the list.
            // Math.max keeps an empty list from dividing by zero: with 0 rows the selection stays
            // at 0, and with 5 rows it goes 0, 1, 2, 3, 4, 0.
            if (found[0] == null) l.setSelection(pos[0]++ % Math.max(l.getCount(), 1));
            return found[0] != null;
        });
        return found[0];
    }

    /** A buyer commits an order for my shop's (store 1) product through the app's order task; returns the order row. */
    protected static JSONObject commitOrder(String product, String sku, int quantity) throws Exception {
        String[] reply = { null };
        // The order task reports back through this main-looper handler; its message object is kept
        // as a string and read once the test has idled until it is set.
        android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message m) {
                reply[0] = String.valueOf(m.obj);
            }
        };
        // One product line for store 1 with the given SKU and quantity, plus a delivery address
        // for a separate buyer.
        JSONObject order = new JSONObject().put("payment", 14).put("orderType", 0).put("leaveMessage", "").put("invoice", "")
                .put("orderProduct", new org.json.JSONArray().put(new JSONObject().put("productid", product).put("skuid", sku)
                        .put("quantum", quantity).put("storeid", "1").put("activityid", "0")))
                .put("deliveryInfo", new JSONObject().put("ReceiveUserName", "小红").put("ReceiveUserTel", "13900000009")
                        .put("Provice", "上海市").put("City", "上海市").put("DeliveryArea", "浦东新区").put("DeliveryAddress", "世纪大道1号"));
        new com.talbevik.task.CommitOrderCyypTask(RuntimeEnvironment.getApplication(), h).execute(order.toString());
        idleUntil(() -> reply[0] != null);
        // The stored order number is derived from the returned pay number: its first character is
        // dropped and "0" is appended, so a payOrdeNo of "A12" gives "120".
        String no = new JSONObject(reply[0]).getJSONObject("Data").getString("payOrdeNo").substring(1) + "0";
        return row("orders", "orderNo", no);
    }

    protected static JSONObject storeProduct(String store, String product) throws Exception {
        org.json.JSONArray a = StubServer.db.list("storeproducts");
        // Returns the first row whose store and product ids both match, or null; optString gives
        // "" for a missing field, so such rows are skipped instead of throwing.
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).optString("storeid").equals(store) && a.getJSONObject(i).optString("productid").equals(product)) return a.getJSONObject(i);
        return null;
    }

    protected static String toast() {
        // String.valueOf turns a missing toast into the text "null", so comparisons against
        // expected text fail instead of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    protected static JSONObject row(String coll, String field, Object value) throws Exception {
        return StubServer.db.find(coll, field, value);
    }
}
