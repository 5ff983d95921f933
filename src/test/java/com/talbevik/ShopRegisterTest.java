/*
 * Drives the registration, password-reset and password-change screens through Robolectric, then
 * checks the screens and the stub server's data. Each test types into views, clicks buttons and
 * polls with idleUntil until a panel, toast or finishing state appears, because server replies
 * arrive asynchronously. The helpers askCode and password fill the shared SMS-code and password
 * fields. A flow therefore calls askCode before the first next button, and password before the
 * password step's button. Assertions read the stub server's accounts, stores, tokens and SMS-code
 * rows, and the saved preferences, to prove what each screen changed.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.talbevik.activity.H5WebActivity;
import com.talbevik.activity.LoginActivity;
import com.talbevik.activity.MainActivity;
import com.talbevik.activity.RegActivity;
import com.talbevik.activity.RegActivity2;
import com.talbevik.util.Contents;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

/** Registering and opening a shop, one-page registration, resetting and changing the password. */
public class ShopRegisterTest extends ShopAccountBase {
    /**
     * A phone number with no account yet; anUnregisteredPhoneCannotResetAPassword relies on that
     * when its code request is refused.
     */
    static final String NEW = "13911112222";

    /** Asks for a code for the phone and types the one the phone received. */
    static String askCode(Activity reg, String phone) throws Exception {
        type(reg, R.id.edit_phone, phone);
        click(reg, R.id.btn_get_verifycode);
        idleUntil(() -> ((TextView) reg.findViewById(R.id.tv_sms_phone)).getText().toString().equals(phone));
        String c = code(phone);
        type(reg, R.id.et_reg_sms, c);
        return c;
    }

    /**
     * Types the same value into both the password and repeat fields, so the screen's match check
     * passes.
     */
    static void password(Activity reg, String pwd) {
        type(reg, R.id.et_set_pwd, pwd);
        type(reg, R.id.et_set_repeatpassword, pwd);
    }

    @Test
    public void registerWithAnSmsCodeThenOpenAShop() throws Exception {
        // Starting with the "login" extra set to 1 opens the sign-up flow, whose steps are panels
        // shown one after another. The reset test uses 4 on the same activity.
        RegActivity reg = Robolectric.buildActivity(RegActivity.class, new Intent().putExtra("login", 1)).setup().get();
        askCode(reg, NEW);
        click(reg, R.id.btn_reg_next);
        idleUntil(() -> reg.findViewById(R.id.ll_reg_set_pass).isShown());
        password(reg, "abc123");
        click(reg, R.id.btn_reg_pw_next);
        // The password is asserted only once the shop panel is visible, which shows the password
        // step's request has finished on the server.
        idleUntil(() -> reg.findViewById(R.id.ll_reg_addshop).isShown());
        assertEquals("abc123", account(NEW, "password"));
        type(reg, R.id.et_store_name, "小新的店");
        type(reg, R.id.et_wechat_id, "xiaoxin");
        click(reg, R.id.btn_reg_shop_next);
        open(reg, MainActivity.class);
        // The store row is looked up by the storeid saved on the new account, which proves the
        // shop was linked to that account.
        JSONObject store = StubServer.db.find("stores", "id", account(NEW, "storeid"));
        assertEquals("小新的店", store.getString("storeName"));
        assertEquals("xiaoxin", store.getString("weixinNum"));
        assertEquals(NEW, prefs().getString(" username", null));
    }

    @Test
    public void aWrongCodeIsToldAndSkippingTheShopOpensHomeLoggedIn() throws Exception {
        RegActivity reg = Robolectric.buildActivity(RegActivity.class, new Intent().putExtra("login", 1)).setup().get();
        String c = askCode(reg, NEW);
        // Picks a code that surely differs from the real one. If the real code is "11111", "22222"
        // is typed; otherwise "11111".
        type(reg, R.id.et_reg_sms, c.equals("11111") ? "22222" : "11111");
        click(reg, R.id.btn_reg_next);
        idleUntil(() -> toast().equals("验证码错误"));
        // After the wrong code the flow must stay on the first step.
        assertFalse(reg.findViewById(R.id.ll_reg_set_pass).isShown());
        type(reg, R.id.et_reg_sms, c);
        click(reg, R.id.btn_reg_next);
        idleUntil(() -> reg.findViewById(R.id.ll_reg_set_pass).isShown());
        password(reg, "abc123");
        click(reg, R.id.btn_reg_pw_next);
        idleUntil(() -> reg.findViewById(R.id.ll_reg_addshop).isShown());
        click(reg, R.id.btn_reg_shop_skip);
        open(reg, MainActivity.class);
        // Being logged in is proven by the client's token matching the token row the server holds
        // for the new account.
        assertEquals(StubServer.db.find("tokens", "accountid", account(NEW, "id")).getString("token"), Contents.TOKEN);
        // Skipping the shop step leaves the account with an empty storeid rather than creating a
        // store.
        assertEquals("", account(NEW, "storeid"));
    }

    @Test
    public void onePageRegistrationWithAnInviteCodeLogsInAndOpensThePrizePage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_register);
        RegActivity2 reg = open(login, RegActivity2.class);
        click(reg, R.id.tv_reg_info_web);
        Dialog terms = dialog();
        // The terms dialog must show the licence string resource, and its positive button must
        // close it before registration goes on.
        assertTrue(screenText(terms.getWindow().getDecorView()).contains(reg.getString(R.string.register_license)));
        terms.findViewById(R.id.btn_tip_dialog_positive).performClick();
        assertFalse(terms.isShowing());

        askCode(reg, NEW);
        password(reg, "abc123");
        type(reg, R.id.et_set_invitcode, "888888");
        click(reg, R.id.btn_reg_next);
        // The one-page form finishes itself after registering; the next started activity is then
        // the prize web page.
        idleUntil(() -> reg.isFinishing());
        Intent prize = shadowOf(reg).getNextStartedActivity();
        assertEquals(H5WebActivity.class.getName(), prize.getComponent().getClassName());
        // The prize URL must carry the new account's id and, at its end, the token the client now
        // holds.
        assertTrue(prize.getStringExtra("url").startsWith("http://preview.example/prize.html?UrlType=Register&accountid=" + account(NEW, "id")));
        assertTrue(prize.getStringExtra("url").endsWith("&token=" + Contents.TOKEN));
        open(reg, MainActivity.class);
        assertEquals("abc123", account(NEW, "password"));
    }

    @Test
    public void aWrongInviteCodeIsTold() throws Exception {
        RegActivity2 reg = Robolectric.buildActivity(RegActivity2.class, new Intent().putExtra("login", 1)).setup().get();
        askCode(reg, NEW);
        password(reg, "abc123");
        type(reg, R.id.et_set_invitcode, "000000");
        click(reg, R.id.btn_reg_next);
        idleUntil(() -> toast().equals("邀请码无效"));
        // A refused invite code must stop registration entirely, so no account row exists for the
        // phone.
        assertNull(StubServer.db.find("accounts", "mobile", NEW));
    }

    @Test
    public void aForgottenPasswordIsResetWithAnSmsCode() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_forget_pw);
        RegActivity reg = open(login, RegActivity.class);
        askCode(reg, PHONE);
        click(reg, R.id.btn_reg_next);
        idleUntil(() -> reg.findViewById(R.id.ll_reg_set_pass).isShown());
        // The same activity serves the reset flow; its title switches to the reset-password string
        // once the password panel shows.
        assertEquals(reg.getString(R.string.tv_resetPwd), ((TextView) reg.findViewById(R.id.tv_top_title)).getText().toString());
        password(reg, "abc123");
        click(reg, R.id.btn_reg_pw_next);
        open(reg, LoginActivity.class);
        assertEquals("abc123", account(PHONE, "password"));
    }

    @Test
    public void anUnregisteredPhoneCannotResetAPassword() throws Exception {
        RegActivity reg = Robolectric.buildActivity(RegActivity.class, new Intent().putExtra("login", 4)).setup().get();
        type(reg, R.id.edit_phone, NEW);
        click(reg, R.id.btn_get_verifycode);
        idleUntil(() -> toast().equals("该手机号尚未注册"));
        // The code request for an unknown phone is refused before any SMS-code row is written.
        assertEquals(0, StubServer.db.list("smscodes").length());
    }

    @Test
    public void changeThePasswordFromTheMenu() throws Exception {
        MainActivity main = login();
        click(main, R.id.ll_menu);
        click(main, R.id.ll_changepw);
        RegActivity reg = open(main, RegActivity.class);
        // Opened from the menu, the activity shows an old-password field that the sign-up and
        // reset flows do not use.
        assertTrue(reg.findViewById(R.id.et_person_name_old).isShown());
        type(reg, R.id.et_person_name_old, PWD);
        password(reg, "abc123");
        click(reg, R.id.btn_reg_pw_next);
        open(reg, LoginActivity.class);
        assertEquals("abc123", account(PHONE, "password"));
        // After a change the username stays saved, but the saved password is cleared, so the user
        // signs in again on the login screen.
        assertEquals(PHONE, prefs().getString(" username", null));
        assertNull(prefs().getString(" password", null));
    }

    @Test
    public void aWrongOldPasswordIsTold() throws Exception {
        login();
        // The "TAG" and "isChangePwd" extras open the change-password mode directly, without going
        // through the menu.
        RegActivity reg = Robolectric.buildActivity(RegActivity.class,
                new Intent().putExtra("TAG", 5).putExtra("isChangePwd", true)).setup().get();
        type(reg, R.id.et_person_name_old, "999999");
        password(reg, "abc123");
        click(reg, R.id.btn_reg_pw_next);
        idleUntil(() -> toast().equals("原密码错误"));
        // A wrong old password must leave the stored password unchanged.
        assertEquals(PWD, account(PHONE, "password"));
    }
}
