/*
 * Robolectric tests of the confirm-order screen: the cart's ticked lines or a buy-now product come
 * in, and one order per seller is committed with its address, delivery option, invoice title,
 * message and e-coupon. The private checkOut waits until the pay button is enabled, which is when
 * the screen has loaded everything it needs. After the pay button is clicked, payResult waits for
 * the payment dialog. The tests then read the orders, cart and e-coupon rows back from the stub
 * database.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talbevik.activity.ConfirmOrderActivity;
import com.talbevik.activity.GoodsDetailActivity;
import com.talbevik.activity.MainActivity;
import com.talbevik.util.ProgressDialogOperate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Confirming an order (address, delivery option per seller, invoice, message, e-coupon) and committing it. */
public class ShopOrderTest extends ShopBuyerBase {

    /** The cart's ticked lines, checked out into the order screen, ready to commit. */
    private ConfirmOrderActivity checkOut(MainActivity main) throws Exception {
        // Checks out starting from the shirt line and waits until the pay button is enabled before
        // returning the screen.
        ConfirmOrderActivity c = checkOut(main, "云裳纯棉衬衫");
        idleUntil(() -> c.findViewById(R.id.btn_pay_bill).isEnabled());
        return c;
    }

    static Dialog payResult() throws Exception {
        // Waits until the latest dialog is the app's payment dialog and is showing, since the
        // commit and the payment answer arrive after the click.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof com.talbevik.util.PayDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void cartLinesBecomeOneOrderPerSellerWithDeliveryInvoiceAndMessage() throws Exception {
        // Two cart lines from two different sellers, so the checkout must split them into two
        // orders.
        inCart("501", "102", "1004", "1", 1);
        inCart("502", "201", "2001", "0", 2);
        ConfirmOrderActivity c = checkOut(signedIn());
        View list = c.findViewById(R.id.pull_confirm_order);
        waitText(list, "小明 13800000000\n北京市北京市朝阳区建国路1号");
        assertTrue(boundText(list).contains("星辰数码旗舰店"));
        assertTrue(boundText(list).contains("云裳服饰专营店"));

        ((Spinner) inRow(list, R.id.spinner_fare, "云裳纯棉衬衫")).setSelection(1); // EMS for the second seller
        // Changing the second seller's delivery option updates that seller's total on screen to
        // ¥338.00.
        idleUntil(() -> boundText(list).contains("¥338.00"));
        // The invoice checkbox and the message field sit at the end of the list, so the list is
        // scrolled there first.
        scrollTo(list, -1);
        click(list.findViewById(R.id.cb_common_receipt));
        type(list, R.id.et_common_receipt, "星辰科技有限公司");
        type(list, R.id.et_leave_message, "周末送货");
        click(c.findViewById(R.id.btn_pay_bill));

        Dialog d = payResult(); // the Alipay stand-in answers unpaid
        assertTrue(boundText(d.getWindow().getDecorView()).contains(c.getString(R.string.Pay_Fail)));
        JSONArray orders = StubServer.db.where("orders", "status", 1);
        assertEquals(2, orders.length());
        // Committing both orders removes their lines from the cart.
        assertEquals(0, cart().length());
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            assertEquals("星辰科技有限公司", o.getString("invoice"));
            assertEquals("周末送货", o.getString("buyerRemark"));
            boolean shirt = o.getJSONArray("products").getJSONObject(0).getString("productId").equals("201");
            // Only the shirt's seller picked EMS, so the delivery name and amount are checked per
            // order by looking at the product in it.
            assertEquals(shirt ? "EMS" : "快递", o.getString("DeliveryName"));
            assertEquals(shirt ? "338.00" : "209.00", o.getString("RealAmount"));
        }
    }

    @Test
    public void buyNowWithAnECouponAndItsSmsCode() throws Exception {
        MainActivity main = signedIn();
        GoodsDetailActivity g = Robolectric.buildActivity(GoodsDetailActivity.class,
                new Intent(main, GoodsDetailActivity.class).putExtra("id", "301")).setup().get(); // as the cart's rows open it
        waitText(g.getWindow().getDecorView(), "西湖龙井茶250g");
        click(g.findViewById(R.id.btn_buy));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        ConfirmOrderActivity c = next(g, ConfirmOrderActivity.class);
        View list = c.findViewById(R.id.pull_confirm_order);
        idleUntil(() -> c.findViewById(R.id.btn_pay_bill).isEnabled() && boundText(list).contains("10.0"));
        ToggleButton coupon = (ToggleButton) list.findViewById(R.id.togglebutton);
        // Clicks the e-coupon toggle at most twice, stopping as soon as the code field shows, so
        // it ends switched on whatever state it started in.
        for (int i = 0; i < 2 && !list.findViewById(R.id.rl_ecoupon_code).isShown(); i++) click(coupon); // on, showing the code field
        assertTrue(coupon.isChecked());
        click(c.findViewById(R.id.btn_pay_bill));
        // Paying with the coupon switched on but no code entered is refused with a toast asking
        // for the code.
        assertEquals(c.getString(R.string.ConfirmOrderActivity_enter_ecoupon_code), toast());

        click(list.findViewById(R.id.tv_gain_ecoupon_code));
        idleUntil(() -> toast().contains("验证码已发送"));
        // The SMS code is read from the stub database's record of type ecoupon, so the test enters
        // the same code the server sent.
        String code = StubServer.db.find("smscodes", "type", "ecoupon").getString("code");
        type(list, R.id.et_enter_ecoupon_code, code);
        click(c.findViewById(R.id.btn_pay_bill));
        payResult();
        JSONObject o = StubServer.db.find("orders", "status", 1);
        assertEquals("10.00", o.getString("card_purchase_amount"));
        assertEquals("128.00", o.getString("RealAmount")); // 128 + 10 freight - 10 e-coupon
        // Using the coupon sets the e-coupon's state to "1" in the stub database.
        assertEquals("1", StubServer.db.list("ecoupons").getJSONObject(0).getString("state"));
    }

    @Test
    public void invoiceWithoutTitleIsNotCommitted() throws Exception {
        inCart("502", "201", "2001", "0", 1);
        ConfirmOrderActivity c = checkOut(signedIn());
        View list = c.findViewById(R.id.pull_confirm_order);
        click(list.findViewById(R.id.cb_common_receipt));
        click(c.findViewById(R.id.btn_pay_bill));
        assertEquals(c.getString(R.string.ConfirmOrderActivity_receipt_title), toast());
        // Refused with a toast because the invoice box is ticked but has no title: the seeded
        // orders stay at 2 and the cart line stays.
        assertEquals(2, StubServer.db.list("orders").length());
        assertEquals(1, cart().length());
    }

    @Test
    public void withoutAddressesTheOrderCountsEachItemOnce() throws Exception {
        // Removes the only seeded address, so the screen loads an empty address list.
        StubServer.db.list("addresses").remove(0);
        inCart("502", "201", "2001", "0", 2);
        ConfirmOrderActivity c = checkOut(signedIn(), "云裳纯棉衬衫");
        idleUntil(() -> !ProgressDialogOperate.isShowing()); // the (empty) address list has come
        // With quantity 2 and no address loaded, the total count shown must be "2", so the item is
        // counted once and not added again when the empty address list arrives.
        assertEquals("2", ((TextView) c.findViewById(R.id.pull_confirm_order).findViewById(R.id.tv_total_amount)).getText().toString());
    }

    @Test
    public void withoutADefaultAddressTheLoadingDialogCloses() throws Exception {
        // Marks the only address as not the default, so the screen must still close its loading
        // dialog and keep the placeholder receiver text.
        StubServer.db.list("addresses").getJSONObject(0).put("isdefult", "0");
        inCart("502", "201", "2001", "0", 1);
        ConfirmOrderActivity c = checkOut(signedIn(), "云裳纯棉衬衫");
        idleUntil(() -> !ProgressDialogOperate.isShowing()); // the loading dialog goes once the addresses have come
        assertEquals(c.getString(R.string.ConfirmOrderActivity_receiver_info),
                ((TextView) c.findViewById(R.id.pull_confirm_order).findViewById(R.id.tv_receiver_info)).getText().toString());
    }
}
