/*
 * Covers binding a coupon card to an order's goods and listing my coupons, with both screens built
 * directly from Intents. In the first test a wrong password gives an error toast and binds
 * nothing, and the right one binds CARD0002 in the stub database's couponcards table and lists it.
 * Picking that card finishes the screen with RESULT_OK and the card's JSON in the "card" extra.
 * The second test binds CARD0001 straight in the database, then expects only that card in the
 * list.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talbevik.activity.CardActivity;
import com.talbevik.activity.MainActivity;
import com.talbevik.activity.YouHuiQuanManageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

/** Coupon cards for an order's goods (add one by number and password, pick one), and my coupons. Both screens are
 *  unreached in the program, so they start from the Intent their callers would send. */
public class ShopCouponTest extends ShopBuyerBase {

    @Test
    public void bindACouponCardAfterAWrongPasswordAndPickIt() throws Exception {
        MainActivity main = signedIn();
        CardActivity c = Robolectric.buildActivity(CardActivity.class,
                new Intent(main, CardActivity.class).putExtra("productids", "102")).setup().get(); // as the order screen's coupon row sends it
        // ll_none shows because no seeded card is bound at the start.
        idleUntil(() -> c.findViewById(R.id.ll_none).isShown()); // none bound yet
        click(c.findViewById(R.id.ll_card));
        View form = c.getWindow().getDecorView();
        type(form, R.id.et_number, "CARD0002");
        type(form, R.id.et_pwd, "000000");
        click(c.findViewById(R.id.tv_confirm));
        // Only the password is changed for the retry below; the card number typed here stays in
        // its field.
        idleUntil(() -> "卡号或密码错误".equals(toast()));

        type(form, R.id.et_pwd, "222222");
        click(c.findViewById(R.id.tv_confirm));
        View list = c.findViewById(R.id.lv_card);
        waitText(list, "全场通用");
        // The bind is checked on the server row: accountid is set to "1", the same value the
        // second test writes to bind a card by hand.
        assertEquals("1", StubServer.db.find("couponcards", "couponCode", "CARD0002").getString("accountid"));
        assertTrue(c.findViewById(R.id.ll_card).isShown()); // another card can be added
        assertEquals(c.getString(R.string.card_title), ((TextView) c.findViewById(R.id.tv_top_title)).getText().toString());
        // Tapping immediate-use on the listed card is what returns it to the caller.
        click(inRow(list, R.id.tv_immediate_use, "全场通用"));
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertEquals("CARD0002", new JSONObject(shadowOf(c).getResultIntent().getStringExtra("card")).getString("couponCode"));
    }

    @Test
    public void myCouponsListTheBoundCards() throws Exception {
        // The bind is written before the screen opens, so the screen's first load already finds
        // it. CARD0002 stays unbound, so its 全场通用 must not appear.
        StubServer.db.find("couponcards", "couponCode", "CARD0001").put("accountid", "1");
        MainActivity main = signedIn();
        YouHuiQuanManageActivity y = Robolectric.buildActivity(YouHuiQuanManageActivity.class,
                new Intent(main, YouHuiQuanManageActivity.class)).setup().get();
        View list = y.findViewById(R.id.lv_pull);
        waitText(list, "满300减50");
        assertTrue(boundText(list).contains("50"));
        assertTrue(!boundText(list).contains("全场通用"));
    }
}
