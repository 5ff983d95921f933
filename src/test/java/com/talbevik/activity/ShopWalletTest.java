/*
 * Drives the hedou wallet's screens under Robolectric against the data in StubServer.db. It covers
 * opening an account with a pay password, a coupon recharge paid on a web page, deal records,
 * changing and resetting the pay password, and exchanging rebate for hedou. Every test first logs
 * in through logIn, which runs the splash with a seeded saved account. Server-side state is set up
 * by appending rows with row and checked by reading them back with find. Each screen opened by a
 * click is followed with next, which pops the started intent, checks its target class and builds
 * that activity.
 */
package com.talbevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.talbevik.AppTest;
import com.talbevik.R;
import com.talbevik.task.ExchangeRebateToHeDouTask;
import com.talbevik.util.ExchargeSuccessDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

import stubserver.StubServer;

/** The hedou wallet: account, recharge paid on the web page, records, pay password, rebate exchange. */
public class ShopWalletTest extends AppTest {

    /**
     * The Robolectric application, used as the context for preferences and intents.
     */
    static Context app() { return RuntimeEnvironment.getApplication(); }

    /** Logs in the way the app starts: splash, silent login with the saved account. */
    static void logIn() throws Exception {
        // Seeds the EBANK preferences with the two flags and the saved account, using the key
        // strings exactly as written, including their leading space.
        app().getSharedPreferences("EBANK", Context.MODE_PRIVATE).edit().putBoolean("netRemind", true).putBoolean("oneint", true)
                .putString(" username", "13800000000").putString(" password", "123456").commit();
        Activity splash = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        // The splash logs in with the seeded account and then starts a screen. That intent is
        // popped here without being built, so only the login's effect remains.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        shadowOf(splash).getNextStartedActivity();
    }

    static JSONObject row(String list, Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        // Takes key-value pairs in order, so row("hedouaccounts", "accountid", "1", "account",
        // "x") appends {"accountid":"1","account":"x"}. An odd number of arguments throws at kv[i
        // + 1] before anything is appended.
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        StubServer.db.list(list).put(o);
        return o;
    }

    static JSONObject hedouAccount() throws Exception {
        // Matched as text on accountid 1. This returns null until an account row exists, which is
        // how a refused opening is checked.
        return StubServer.db.find("hedouaccounts", "accountid", "1");
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> c) {
        // Pops the next intent the screen started, fails if it targets another class, and builds
        // and sets up that activity with the intent as delivered.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup();
    }

    /** The wallet, started as ConfirmOrderActivity's hedou row would start it (nothing builds that row). */
    static ActivityController<MyhedouActivity> wallet() {
        // The wallet is started with a bare intent that carries no extras.
        return Robolectric.buildActivity(MyhedouActivity.class, new Intent(app(), MyhedouActivity.class)).setup();
    }

    @Test
    public void opensHedouAccountWithPayPassword() throws Exception {
        logIn();
        MyhedouActivity w = wallet().get();
        View prompt = w.findViewById(R.id.ll_hedou_add_account), info = w.findViewById(R.id.ll_hedou_info);
        // With no account row for the user, the wallet shows the add-account prompt; clicking it
        // brings up the password form and hides the info section.
        idleUntil(() -> prompt.getVisibility() == View.VISIBLE);
        prompt.performClick();
        assertEquals(View.GONE, info.getVisibility());
        // 123456 is the login password seeded by logIn, and the pay password is typed twice to
        // match its confirmation field.
        type(w, R.id.edit_log_pass, "123456");
        type(w, R.id.edit_pay_pass, "654321");
        type(w, R.id.edit_again_pay_pass, "654321");
        w.findViewById(R.id.btn_hedou_pw_confirm).performClick();
        idleUntil(() -> info.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, w.findViewById(R.id.ll_hedou_set_pass).getVisibility());
        assertTrue(screenText(w).contains("小明的微店"));
        // A new account starts at a balance of zero, and the row written on the server holds the
        // chosen pay password.
        assertEquals("0.0", ((TextView) w.findViewById(R.id.tv_my_hedou_remain)).getText().toString());
        assertEquals("654321", hedouAccount().getString("paypassword"));
    }

    @Test
    public void wrongLoginPasswordOpensNoAccount() throws Exception {
        logIn();
        MyhedouActivity w = wallet().get();
        View prompt = w.findViewById(R.id.ll_hedou_add_account);
        idleUntil(() -> prompt.getVisibility() == View.VISIBLE);
        prompt.performClick();
        // 999999 differs from the seeded login password, so confirming shows the wrong-password
        // toast and no account row is written.
        type(w, R.id.edit_log_pass, "999999");
        type(w, R.id.edit_pay_pass, "654321");
        type(w, R.id.edit_again_pay_pass, "654321");
        w.findViewById(R.id.btn_hedou_pw_confirm).performClick();
        assertEquals(w.getString(R.string.Myhedou_login_pass_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(hedouAccount());
    }

    @Test
    public void addAccountScreenOpensWalletInfo() throws Exception {
        logIn();
        MyhedouAddAccountActivity a = Robolectric.buildActivity(MyhedouAddAccountActivity.class,
                new Intent(app(), MyhedouAddAccountActivity.class)).setup().get();
        a.findViewById(R.id.ll_hedou_add_account).performClick();
        type(a, R.id.edit_log_pass, "123456");
        // Unlike the wallet's form, this screen is filled without the repeated pay password;
        // success opens the info screen instead of switching sections.
        type(a, R.id.edit_pay_pass, "654321");
        a.findViewById(R.id.btn_hedou_pw_confirm).performClick();
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        MyhedouInfoActivity info = next(a, MyhedouInfoActivity.class).get();
        assertTrue(screenText(info).contains("小明的微店"));
        assertEquals("654321", hedouAccount().getString("paypassword"));
    }

    @Test
    public void couponRechargePaidOnTheWebPageCreditsTheHedouShown() throws Exception {
        logIn();
        // The account row exists before the wallet opens, so the wallet shows its info with a zero
        // balance rather than the add prompt.
        row("hedouaccounts", "accountid", "1", "account", "13800000000", "paypassword", "111111");
        ActivityController<MyhedouActivity> wc = wallet();
        MyhedouActivity w = wc.get();
        idleUntil(() -> screenText(w).contains("0.00"));
        w.findViewById(R.id.ll_my_hedou_chongzhi_path).performClick();
        ActivityController<MyhedouRechargeActivity> rc = next(w, MyhedouRechargeActivity.class);
        MyhedouRechargeActivity r = rc.get();
        assertTrue(screenText(r).contains("0.00"));
        r.findViewById(R.id.ll_my_hedou_youhuiquan_recharge).performClick();
        MyhedouRechargeNumberActivity n = next(r, MyhedouRechargeNumberActivity.class).get();
        TextView hedou = (TextView) n.findViewById(R.id.tv_hedou_number);
        // The typing sits inside the condition, so each check retypes 80 and reads the converted
        // count; the check passes once the rate is applied: 80 × 0.95 = 76.
        idleUntil(() -> { // the coupon's rate is 0.95
            type(n, R.id.edit_my_hedou_recharge_number, "80");
            return hedou.getText().toString().equals("76");
        });
        n.findViewById(R.id.btn_hedou_number_confirm).performClick();
        // Confirming starts the web payment screen, whose loaded URL is fetched here to check that
        // the page shows the order as awaiting payment.
        Intent toWeb = shadowOf(n).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, toWeb).setup().get();
        // the page the web view shows (Robolectric's WebView loads nothing itself)
        try (InputStream in = new URL(shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl()).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("待支付"));
        }
        JSONObject bill = StubServer.db.find("hedourecords", "payphone", "13800000000");
        // The recharge is recorded on the server as a row for the user's phone, still marked
        // unpaid.
        assertEquals("0", bill.getString("paid"));
        bill.put("paid", "1"); // the payment itself happens outside the app
        web.onBackPressed();
        // Robolectric does not pass the web screen's result back by itself, so its result code and
        // intent are handed to the number screen, which then finishes.
        shadowOf(n).receiveResult(toWeb, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        assertTrue(n.isFinishing());
        // Pausing and resuming the recharge screen and then the wallet lets each one show the new
        // balance of 76.00.
        rc.pause().resume();
        idleUntil(() -> screenText(r).contains("76.00"));
        wc.pause().resume();
        idleUntil(() -> screenText(w).contains("76.00"));
        r.findViewById(R.id.ll_my_hedou_recharge_record).performClick();
        MyhedouRechargeRecordActivity rec = next(r, MyhedouRechargeRecordActivity.class).get();
        // The paid recharge appears in the records as a credit of +76.00.
        idleUntil(() -> screenText(rec).contains("+76.00"));
    }

    @Test
    public void phoneCreditRechargeWithoutPhoneIsRefused() throws Exception {
        logIn();
        // rechargeWay 0 selects phone-credit recharge; with only an amount typed, confirming shows
        // the missing-phone toast and starts no screen.
        Intent i = new Intent(app(), MyhedouRechargeNumberActivity.class).putExtra("rechargeWay", 0);
        MyhedouRechargeNumberActivity n = Robolectric.buildActivity(MyhedouRechargeNumberActivity.class, i).setup().get();
        type(n, R.id.edit_my_hedou_recharge_number, "50");
        n.findViewById(R.id.btn_hedou_number_confirm).performClick();
        assertEquals(n.getString(R.string.Myhedou_input_phone), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(n).getNextStartedActivity());
    }

    @Test
    public void dealDetailsListHedouSpentOnOrders() throws Exception {
        logIn();
        row("hedouaccounts", "accountid", "1", "account", "13800000000", "paypassword", "111111");
        // A type 2 record with the source order is listed as money spent, so its amount appears as
        // -30.00 together with its transaction id.
        row("hedourecords", "id", "1", "accountid", "1", "type", "2", "Transaction_Id", "20240602100002",
                "Create_time", "2024-06-02 15:31:00", "Trans_Money", "30.00", "source", "order");
        MyhedouActivity w = wallet().get();
        idleUntil(() -> w.findViewById(R.id.ll_hedou_info).getVisibility() == View.VISIBLE);
        w.findViewById(R.id.ll_my_hedou_dealdetails_path).performClick();
        MyhedouRechargeRecordActivity rec = next(w, MyhedouRechargeRecordActivity.class).get();
        idleUntil(() -> screenText(rec).contains("-30.00"));
        assertTrue(screenText(rec).contains("20240602100002"));
        View row = rec.findViewById(R.id.ll_hedou_deal_record);
        row.performClick();
        // Clicking the record opens the order it paid for, and the order's status title is the
        // payment status.
        OrderInfoActivity order = next(rec, OrderInfoActivity.class).get();
        assertEquals(order.getString(R.string.order_info_status_payment),
                ((TextView) order.findViewById(R.id.tv_type_title)).getText().toString());
    }

    /**
     * Shared setup for the password tests: the account is seeded with pay password 111111, the
     * settings screen is opened from the wallet, and its change-password section is opened.
     */
    static MyhedouSetActivity passwordSettings() throws Exception {
        logIn();
        row("hedouaccounts", "accountid", "1", "account", "13800000000", "paypassword", "111111");
        MyhedouActivity w = wallet().get();
        idleUntil(() -> w.findViewById(R.id.ll_hedou_info).getVisibility() == View.VISIBLE);
        w.findViewById(R.id.ll_my_hedou_set_path).performClick();
        MyhedouSetActivity s = next(w, MyhedouSetActivity.class).get();
        s.findViewById(R.id.ll_Myhedou_modify_pass_path).performClick();
        return s;
    }

    @Test
    public void changesPayPassword() throws Exception {
        MyhedouSetActivity s = passwordSettings();
        // The old password matches the seeded 111111, so confirming saves 222222 and closes the
        // settings screen.
        type(s, R.id.edit_Myhedou_old_pass, "111111");
        type(s, R.id.edit_Myhedou_new_pass, "222222");
        type(s, R.id.edit_Myhedou_agin_new_pass, "222222");
        s.findViewById(R.id.btn_hedou_pw_confirm).performClick();
        idleUntil(s::isFinishing);
        assertEquals("222222", hedouAccount().getString("paypassword"));
    }

    @Test
    public void wrongOldPayPasswordIsRefused() throws Exception {
        MyhedouSetActivity s = passwordSettings();
        // 000000 does not match the seeded password, so the screen stays open and the stored
        // password is unchanged.
        type(s, R.id.edit_Myhedou_old_pass, "000000");
        type(s, R.id.edit_Myhedou_new_pass, "222222");
        type(s, R.id.edit_Myhedou_agin_new_pass, "222222");
        s.findViewById(R.id.btn_hedou_pw_confirm).performClick();
        idleUntil(() -> "原支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(s.isFinishing());
        assertEquals("111111", hedouAccount().getString("paypassword"));
    }

    @Test
    public void resetsForgottenPayPasswordWithSmsCode() throws Exception {
        MyhedouSetActivity s = passwordSettings();
        s.findViewById(R.id.tv_Myhedou_forget_pass).performClick();
        type(s, R.id.edit_log_pass, "123456");
        s.findViewById(R.id.btn_hedou_get_signcode).performClick();
        // Asking for a code writes an SMS code row for the user's phone on the server; the test
        // reads the code from that row and types it back.
        idleUntil(() -> StubServer.db.find("smscodes", "phone", "13800000000") != null);
        type(s, R.id.edit_sign_code, StubServer.db.find("smscodes", "phone", "13800000000").getString("code"));
        s.findViewById(R.id.btn_hedou_forgetpass_next).performClick();
        View oldPass = s.findViewById(R.id.edit_Myhedou_old_pass);
        // After the code is checked, the change-password section opens with the old-password field
        // hidden, so only the new password is typed.
        idleUntil(() -> s.findViewById(R.id.ll_hedou_modify_pass).getVisibility() == View.VISIBLE && oldPass.getVisibility() == View.GONE);
        type(s, R.id.edit_Myhedou_new_pass, "333333");
        type(s, R.id.edit_Myhedou_agin_new_pass, "333333");
        s.findViewById(R.id.btn_hedou_pw_confirm).performClick();
        idleUntil(s::isFinishing);
        assertEquals("333333", hedouAccount().getString("paypassword"));
    }

    /** MySalesFragment never calls its onExchargeHedou, so its exchange task is run here as that method would, with its handler. */
    @Test
    public void rebateExchangedToHedouShowsInWalletAndRecords() throws Exception {
        logIn();
        // The same records intent is used twice: first to see the empty state, then after the
        // exchange to see the new row.
        Intent records = new Intent(app(), ExchargeRecordsActivity.class);
        Robolectric.buildActivity(ExchargeRecordsActivity.class, records).setup();
        // Before any exchange, the records screen reports that there is no data.
        idleUntil(() -> "暂无数据".equals(ShadowToast.getTextOfLatestToast()));
        row("hedouaccounts", "accountid", "1", "account", "13800000000", "paypassword", "111111");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MySalesFragment sales = new MySalesFragment();
        // commitNow attaches the fragment at once, so its views can be found in the host right
        // after this call.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, sales).commitNow();
        sales.setUserVisibleHint(true);
        TextView available = (TextView) host.findViewById(R.id.tv_use_profit_num);
        // The rebate available to exchange starts at 50.00.
        idleUntil(() -> available.getText().toString().equals("50.00"));
        new ExchangeRebateToHeDouTask(host, sales.handler).execute("20");
        // Exchanging 20 leaves 50.00 − 20 = 30.00 available, and the handler shows the success
        // dialog.
        idleUntil(() -> available.getText().toString().equals("30.00") && ShadowDialog.getLatestDialog() instanceof ExchargeSuccessDialog);
        Dialog done = ShadowDialog.getLatestDialog();
        // The dialog's positive button opens the wallet, which now shows the 20.00 hedou gained.
        done.findViewById(R.id.btn_positive).performClick();
        MyhedouActivity w = next(host, MyhedouActivity.class).get();
        idleUntil(() -> screenText(w).contains("20.00"));
        ExchargeRecordsActivity rec = Robolectric.buildActivity(ExchargeRecordsActivity.class, records).setup().get();
        idleUntil(() -> screenText(rec).contains("20.00"));
    }
}
