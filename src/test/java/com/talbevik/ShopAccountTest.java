/*
 * Runs the splash and login screens end to end against StubServer: the first start with its
 * warning, guide and start ad; back pressed during the ad; a silent login whose saved password no
 * longer matches; logging in by hand; and an unknown phone. Each test builds activities with
 * Robolectric and waits with idleUntil for the next started Intent. It then checks the EBANK
 * prefs, Contents.TOKEN and the server's tables. The first test builds the splash directly, so no
 * warning or guide flag is set beforehand.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.talbevik.activity.FirstPageActivity;
import com.talbevik.activity.LoginActivity;
import com.talbevik.activity.MainActivity;
import com.talbevik.activity.RegActivity;
import com.talbevik.activity.RegActivity2;
import com.talbevik.activity.RoamActivity2;
import com.talbevik.activity.WebActivity;
import com.talbevik.util.Contents;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import stubserver.StubServer;

/** The splash (warning, guide, ad, buttons) and logging in. */
public class ShopAccountTest extends ShopAccountBase {

    @Test
    public void firstStartWarnsShowsTheGuideThenTheAdAndOpensHomeAsGuest() throws Exception {
        FirstPageActivity splash = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        Dialog warn = dialog();
        assertTrue(screenText(warn.getWindow().getDecorView()).contains(splash.getString(R.string.common_remind_info)));
        ((CheckBox) warn.findViewById(R.id.cb_checkbox_remind)).setChecked(true);
        warn.findViewById(R.id.btn_tip_dialog_positive).performClick();

        ViewPager guide = splash.findViewById(R.id.guidePages);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(4, guide.getAdapter().getCount());
        // Each idleUntil round advances the clock 50 ms, so the guide moves to its second page on
        // its own.
        idleUntil(() -> guide.getCurrentItem() == 1);
        guide.setCurrentItem(2, false);
        assertTrue(splash.findViewById(R.id.ll_button).isShown());
        // A real touch at the button's centre only reaches it if nothing is drawn over it there.
        tap(splash, R.id.btn_first_Preview);
        Intent preview = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("http://preview.example/page/137.html", preview.getStringExtra("url"));
        guide.setCurrentItem(3, false);
        // A condition that is always true runs one looper round and settle, so the last page is
        // laid out before its children are clicked.
        idleUntil(() -> true);
        // The last page is not known by index, so every pager child with a click listener is
        // clicked. One of them leaves the guide and starts the main screen.
        for (int i = 0; i < guide.getChildCount(); i++) {
            if (guide.getChildAt(i).hasOnClickListeners()) guide.getChildAt(i).performClick();
        }
        open(splash, MainActivity.class);
        assertTrue(prefs().getBoolean("netRemind", false));
        // No account was saved, so home opens as a guest with an empty token.
        assertEquals("", Contents.TOKEN);

        // the next start: no warning, no guide; the start ad shows until "skip"
        FirstPageActivity again = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        // The latest dialog not showing means no new warning came up on the second start.
        assertFalse(dialog().isShowing());
        idleUntil(() -> again.findViewById(R.id.advertisementPages).isShown());
        // The ad view's tag holds the image URL it shows.
        assertEquals("http://image.example/upload/ad/start.png", again.findViewById(R.id.advertisementPages).getTag());
        click(again, R.id.btn_negative);
        open(again, MainActivity.class);
    }

    @Test
    public void backDuringTheStartAdOpensNothingAfterTheAdTime() throws Exception {
        FirstPageActivity splash = splash(null, null);
        idleUntil(() -> splash.findViewById(R.id.advertisementPages).isShown());
        splash.onBackPressed();
        // Five seconds of clock time pass the ad's wait, and still nothing is started after back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }

    @Test
    public void aPasswordChangedElsewhereOpensHomeWithoutASession() throws Exception {
        login();
        // The server's password changes after the first login. newProcess then clears the token
        // and singletons, so the next splash retries the saved, now stale password and opens home
        // without a session.
        StubServer.db.find("accounts", "mobile", PHONE).put("password", "654321");
        newProcess();
        open(Robolectric.buildActivity(FirstPageActivity.class).setup().get(), MainActivity.class);
        assertEquals("", Contents.TOKEN);
    }

    @Test
    public void loginFromTheSplashOpensHomeAndIsRemembered() throws Exception {
        FirstPageActivity splash;
        synchronized (StubServer.db) { // the saved account's silent login is still on its way
            splash = splash(PHONE, "654321");
            click(splash, R.id.btn_first_login);
        }
        LoginActivity login = open(splash, LoginActivity.class);
        // Eleven seconds pass the splash's pending silent login with the wrong password. Once the
        // user has gone to the login screen, the splash must not start anything itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // The username field is filled from the saved account.
        assertEquals(PHONE, ((EditText) login.findViewById(R.id.edit_login_username)).getText().toString());
        type(login, R.id.edit_login_pwd, PWD);
        click(login, R.id.btn_login);
        open(login, MainActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(PHONE, prefs().getString(" username", null));
        // The token held in memory must equal the one the server recorded for this login.
        assertEquals(StubServer.db.list("tokens").getJSONObject(0).getString("token"), Contents.TOKEN);

        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(PHONE, ((EditText) next.findViewById(R.id.edit_login_username)).getText().toString());
        click(next, R.id.btn_Preview);
        assertEquals(RoamActivity2.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        click(next, R.id.btn_forget_pw);
        Intent forgot = shadowOf(next).getNextStartedActivity();
        assertEquals(RegActivity.class.getName(), forgot.getComponent().getClassName());
        assertEquals(4, forgot.getIntExtra("login", 0));
        click(next, R.id.btn_register);
        assertEquals(RegActivity2.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnknownPhoneIsTold() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edit_login_username, "13911112222");
        type(login, R.id.edit_login_pwd, PWD);
        click(login, R.id.btn_login);
        // The screen waits for the no-such-user toast and stays open.
        idleUntil(() -> toast().equals(login.getString(R.string.LoginActivity_login_fail_noUser)));
        assertFalse(login.isFinishing());
    }
}
