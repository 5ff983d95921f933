/*
 * Drives the buyer's my-orders screen through paying the seeded unpaid order with each payment
 * method, clicking through the pay-method dialog and reading the PayDialog that reports the
 * outcome. pay() opens the method dialog from the order's row and confirms it, and payResult()
 * waits for the result dialog and returns its text. Each test then checks the order's stored
 * status and the pay callbacks StubServer recorded. The UnionPay test flag is static state shared
 * by all tests, so unpaidAgain clears it after each one.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;

import com.talbevik.activity.ActMyBuy;
import com.talbevik.activity.ActOrderInfo2;
import com.talbevik.activity.H5WebActivity;
import com.talbevik.util.PayDialog;
import com.talbevik.wxapi.WXPayEntryActivity;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Paying an unpaid order from my orders: the method dialog, the payers' stand-ins and the result dialog. */
public class ShopPayTest extends ShopBuyerBase {

    /**
     * Without this reset a test that set the static flag to true would leave the next test
     * starting with a UnionPay payment that answers paid.
     */
    @After
    public void unpaidAgain() {
        UPPayAssistEx.setPaidForTest(false);
    }

    /** The unpaid order's pay button, then the chosen method (a PayTypeDialog box, or none when 0) and OK. */
    private ActMyBuy pay(ActivityController<ActMyBuy> c, int method) throws Exception {
        View list = c.get().findViewById(R.id.pull_refresh_scrollview);
        // The row is found by the product name, so the list must have bound the order before the
        // pay button can be located in it.
        waitText(list, "云裳纯棉衬衫");
        click(inRow(list, R.id.tv_pay, "云裳纯棉衬衫"));
        // The method dialog is taken as the newest dialog, so nothing else may open a dialog
        // between the click and this line.
        Dialog d = ShadowDialog.getLatestDialog();
        // A method of 0 presses OK with no box checked, which is how the no-method warning is
        // reached.
        if (method != 0) click(d.findViewById(method));
        click(d.findViewById(R.id.btn_common_dialog_positive));
        return c.get();
    }

    private static String payResult() throws Exception {
        // Until the PayDialog shows, the method dialog is still the newest one, so reading at once
        // would return the wrong dialog's text.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof PayDialog && ShadowDialog.getLatestDialog().isShowing());
        // Returns the joined text of every bound view in the dialog's window, so callers check it
        // with contains rather than equals.
        return boundText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void unionPayPaidByTheTestMovesTheOrderOnAndOpensIt() throws Exception {
        unpaidOrder("20240605100003");
        // Set before paying so the UnionPay flow answers with success.
        UPPayAssistEx.setPaidForTest(true);
        ActMyBuy buy = pay(myOrders(signedIn(), R.id.tv_not_paid), R.id.cb_select_yinlian);
        resultTo(buy, nextForResult(buy, PayActivity.class)); // the UnionPay stand-in's screen answers at once
        assertTrue(payResult().contains(buy.getString(R.string.Pay_Success)));
        // The stored status moves from 1 to 2 through a request, hence the poll rather than an
        // immediate check.
        idleUntil(() -> order("20240605100003").getInt("status") == 2);
        // A paid order no longer belongs in the unpaid list, so its product name must be gone from
        // it.
        assertTrue(!boundText(buy.findViewById(R.id.pull_refresh_scrollview)).contains("云裳纯棉衬衫"));

        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_tip_dialog_negative)); // view the order
        ActOrderInfo2 info = next(buy, ActOrderInfo2.class);
        waitText(info.getWindow().getDecorView(), "20240605100003");
        assertTrue(screenText(info).contains(info.getString(R.string.activity_order_paid)));
    }

    @Test
    public void noMethodIsRefusedAndWeChatAnswersCancelled() throws Exception {
        unpaidOrder("20240605100003");
        // Registers a package under WeChat's name so the app's check for an installed WeChat
        // passes; the third test shows the refusal without it.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat());
        ActivityController<ActMyBuy> c = myOrders(signedIn(), R.id.tv_not_paid);
        // OK with no method checked gives the warning toast and leaves the dialog open, so the
        // same newest dialog is used again below.
        ActMyBuy buy = pay(c, 0);
        assertEquals(buy.getString(R.string.ConfirmOrderActivity_nopayment_warning), toast());

        click(ShadowDialog.getLatestDialog().findViewById(R.id.cb_select_weixin));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_common_dialog_positive));
        // Starting WeChat happens after a request, so the test polls until a started screen
        // appears.
        idleUntil(() -> shadowOf(buy).peekNextStartedActivity() != null);
        WXPayEntryActivity wx = next(buy, WXPayEntryActivity.class); // the stand-in answers cancelled
        assertTrue(wx.isFinishing());
        // The result is checked only after the screen goes through pause and resume, as when the
        // user comes back from WeChat.
        c.pause().resume();
        assertTrue(payResult().contains(buy.getString(R.string.Pay_Cancel)));
        idleUntil(() -> StubServer.db.list("paycallbacks").length() == 1);
        // A cancel records one callback yet leaves the order at status 1.
        assertEquals(1, order("20240605100003").getInt("status"));
    }

    @Test
    public void weChatWithoutWeChatInstalledIsToldAndTheChosenMethodStays() throws Exception {
        unpaidOrder("20240605100003");
        ActMyBuy buy = pay(myOrders(signedIn(), R.id.tv_not_paid), 0);
        Dialog d = ShadowDialog.getLatestDialog();
        click(d.findViewById(R.id.cb_select_yinlian));
        // UnionPay is checked first so the test can show that the refused WeChat choice does not
        // clear it.
        click(d.findViewById(R.id.cb_select_weixin));
        assertEquals(buy.getString(R.string.ConfirmOrderActivity_no_weixin), toast());
        assertFalse(((CheckBox) d.findViewById(R.id.cb_select_weixin)).isChecked());
        assertTrue(((CheckBox) d.findViewById(R.id.cb_select_yinlian)).isChecked());
    }

    @Test
    public void hebaoUnpaidIsReportedToTheServer() throws Exception {
        unpaidOrder("20240605100003");
        ActivityController<ActMyBuy> c = myOrders(signedIn(), R.id.tv_not_paid);
        ActMyBuy buy = pay(c, R.id.cb_select_hebao);
        idleUntil(() -> shadowOf(buy).peekNextStartedActivity() != null);
        // Finishing the Hebao page without any payment step is the unpaid case.
        nextScreen(buy, H5WebActivity.class).get().finish(); // the user leaves the Hebao page without paying
        c.pause().resume();
        assertTrue(payResult().contains(buy.getString(R.string.Pay_Fail)));
        idleUntil(() -> StubServer.db.list("paycallbacks").length() == 1);
        JSONObject report = StubServer.db.list("paycallbacks").getJSONObject(0);
        // The report sent for the unpaid Hebao attempt carries status "2", while the order itself
        // stays at 1.
        assertEquals("2", report.getString("status"));
        assertEquals(1, order("20240605100003").getInt("status"));
    }

    /**
     * Gives the package manager an entry under WeChat's package name, with applicationInfo naming
     * the same package, so lookups by that name find it.
     */
    private static PackageInfo wechat() {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.tencent.mm";
        p.applicationInfo = new android.content.pm.ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        return p;
    }
}
