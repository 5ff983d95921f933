/*
 * Drives the cart tab against two seeded cart lines from different shops, then the cart screen
 * opened from a product page. The first test toggles between edit mode and check-out mode with the
 * same title button, so each step depends on the mode the step before left. Quantity changes are
 * checked both in the cart data returned by cart() and on screen. Ticking one line and paying must
 * start ConfirmOrderActivity with only that line's goods id in its data extra. Deleting the
 * remaining lines empties the cart, and the recommendation pager then appears.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talbevik.activity.ConfirmOrderActivity;
import com.talbevik.activity.GoodsDetailActivity;
import com.talbevik.activity.ShoppingCart;
import com.talbevik.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The cart tab, by shop: tick lines, change quantities, delete, total and check out; recommendations when empty. */
public class ShopCartTest extends ShopBuyerBase {

    @Test
    public void cartByShopChangesQuantitiesDeletesTotalsAndChecksOut() throws Exception {
        // Both lines start at quantity 1, which the add-then-minus steps below count from.
        inCart("501", "102", "1004", "1", 1);
        inCart("502", "201", "2001", "0", 1);
        MainActivity main = signedIn();
        click(main.findViewById(R.id.ll_cart));
        View list = main.findViewById(R.id.pull_shopping_cart);
        waitText(list, "云裳纯棉衬衫");
        assertTrue(boundText(list).contains("小明的微店"));
        assertTrue(boundText(list).contains("平台直营"));

        click(main.findViewById(R.id.tv_right_title)); // edit mode: quantities and delete
        click(inRow(list, R.id.ib_add, "星辰蓝牙耳机"));
        // Index 0 is the first seeded line, goods 102, which the check-out extra below ties to
        // 星辰蓝牙耳机.
        idleUntil(() -> cart().getJSONObject(0).getInt("goodsnum") == 2);
        idleUntil(() -> ((TextView) inRow(list, R.id.et_num, "星辰蓝牙耳机")).getText().toString().equals("2"));
        click(inRow(list, R.id.ib_minus, "星辰蓝牙耳机"));
        idleUntil(() -> cart().getJSONObject(0).getInt("goodsnum") == 1);

        click(main.findViewById(R.id.tv_right_title)); // back to check-out mode
        // The tick is made in check-out mode and survives the later switch back to edit mode.
        click(inRow(list, R.id.cb_select, "星辰蓝牙耳机"));
        // Only the earbuds are ticked, at quantity 1 again, so the total is that one line's price,
        // ¥199.00.
        assertEquals("¥199.00", ((TextView) main.findViewById(R.id.tvPrice)).getText().toString());
        click(main.findViewById(R.id.btn_pay_bill));
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfirmOrderActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getStringExtra("data").contains("\"goodsid\":\"102\""));
        // The unticked shirt line, goods 201, must not be sent to the order screen.
        assertTrue(!i.getStringExtra("data").contains("\"goodsid\":\"201\""));

        click(main.findViewById(R.id.tv_right_title)); // delete both lines: the empty cart recommends goods
        // The earbuds are still ticked from check-out, so ticking the shirt selects both lines and
        // the delete empties the cart.
        click(inRow(list, R.id.cb_select, "云裳纯棉衬衫"));
        click(main.findViewById(R.id.btn_pay_del));
        idleUntil(() -> cart().length() == 0);
        idleUntil(() -> main.findViewById(R.id.ll_recommend_products).isShown());
        waitText(main.findViewById(R.id.vp_product), "星辰X1智能手机");
    }

    @Test
    public void cartScreenFromAProductRefusesToCheckOutWithNothingTicked() throws Exception {
        inCart("501", "102", "1004", "1", 1);
        MainActivity main = signedIn();
        GoodsDetailActivity g = Robolectric.buildActivity(GoodsDetailActivity.class,
                new Intent(main, GoodsDetailActivity.class).putExtra("id", "302")).setup().get();
        waitText(g.getWindow().getDecorView(), "山泉坚果礼盒");
        click(g.findViewById(R.id.ll_cart));
        // A separate ShoppingCart activity is started here, in which nothing is ticked yet.
        ShoppingCart cart = next(g, ShoppingCart.class);
        waitText(cart.findViewById(R.id.pull_shopping_cart), "星辰蓝牙耳机");
        click(cart.findViewById(R.id.btn_pay_bill));
        assertEquals(cart.getString(R.string.check_pay_goods), toast());
        // The refusal is a toast only, with no activity started.
        assertEquals(null, shadowOf(cart).getNextStartedActivity());
    }
}
