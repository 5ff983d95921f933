/*
 * Robolectric tests that drive the app's left slide-out menu, its settings screen and the about,
 * help, feedback and exchange-rules screens, each from a logged-in or guest start. The helpers at
 * the top are shared by all tests: one reads a TextView, one clicks a row and checks which screen
 * the row started, one writes a file the clear-cache actions must delete, and one reads a dialog's
 * text. Logging in, clicking, toasts, dialogs and preferences come from the base class, and the
 * stub server's database supplies and records the data. Each "opens" call takes the queued start
 * Intent, so every later check sees only what its own click started.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.talbevik.activity.AboutUsActivity;
import com.talbevik.activity.ActMySell;
import com.talbevik.activity.ExchargeRulerActivity;
import com.talbevik.activity.FeedbackActivity;
import com.talbevik.activity.HelpActivity;
import com.talbevik.activity.LoginActivity;
import com.talbevik.activity.MainActivity;
import com.talbevik.activity.MyProfileActivity;
import com.talbevik.activity.RegActivity;
import com.talbevik.activity.SetActivity;
import com.talbevik.util.Contents;
import com.talbevik.util.GSApplication;
import com.talbevik.util.MenuLeft;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/** The left menu, the update, help, feedback and exchange rules, the settings menu. */
public class ShopMenuTest extends ShopAccountBase {

    /**
     * Casts the found view to TextView, so an id that names some other kind of view throws
     * ClassCastException instead of returning text.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void opens(Activity a, int row, Class<?> screen) {
        click(a, row);
        // getNextStartedActivity removes the Intent it returns from the queue, so several opens on
        // one activity each check only the screen their own click started.
        assertEquals(screen.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    static File cachedImage() throws Exception {
        // Writes a three-byte file into the app's image cache directory so the clear-cache actions
        // have something to delete, and the test can check the file is gone.
        File f = new File(Contents.imagepath, "cached.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        return f;
    }

    static String dialogText(Dialog d) {
        // Reads the text of the dialog's decor view, which covers the title, message and buttons.
        return screenText(d.getWindow().getDecorView());
    }

    @Test
    public void theLeftMenuOpensItsScreensClearsTheCacheAndLogsOut() throws Exception {
        MainActivity main = login();
        // Opening the menu comes first: its rows are only checked after MenuLeft reports the menu
        // showing.
        click(main, R.id.ll_menu);
        assertTrue(MenuLeft.getInstance().isMenuShowing());
        // The shop label shows the logged-in account's name; after logout it must switch to the
        // please-login text.
        assertEquals("小明", text(main, R.id.tv_shop));
        opens(main, R.id.ll_mysell, ActMySell.class);
        opens(main, R.id.ll_help, HelpActivity.class);
        opens(main, R.id.ll_feedback, FeedbackActivity.class);
        opens(main, R.id.ll_update, AboutUsActivity.class);

        File cached = cachedImage();
        click(main, R.id.ll_cleancache);
        assertFalse(cached.exists());
        assertEquals(main.getString(R.string.set_menu_clear_cache_success), toast());

        click(main, R.id.ll_exit);
        // The exit tip is answered with the negative button, which keeps the app running so the
        // logout steps below can still use the menu.
        assertTrue(dialogText(dialog()).contains(main.getString(R.string.common_exit_tip)));
        dialog().findViewById(R.id.btn_tip_dialog_negative).performClick();

        click(main, R.id.ll_logout);
        dialog().findViewById(R.id.btn_tip_dialog_positive).performClick();
        assertEquals(main.getString(R.string.common_logout_success), toast());
        assertEquals(main.getString(R.string.common_pls_login), text(main, R.id.tv_shop));
        // Logout keeps the saved phone number but removes the saved password and empties the
        // in-memory token. The preference keys begin with a space and are used exactly as the app
        // writes them.
        assertEquals(PHONE, prefs().getString(" username", null));
        assertNull(prefs().getString(" password", null));
        assertEquals("", Contents.TOKEN);
    }

    @Test
    public void aGuestIsAskedToLogInFirst() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.ll_menu);
        click(main, R.id.ll_myinfo);
        assertNull(shadowOf(main).getNextStartedActivity());
        Dialog ask = dialog();
        assertTrue(dialogText(ask).contains(main.getString(R.string.common_login_tip)));
        ask.findViewById(R.id.btn_tip_dialog_positive).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewVersionIsDownloadedWithANotificationAndInstalled() throws Exception {
        MainActivity main = login();
        // Copies the first seeded version record and adds it with versioncode 2, version 1.1 and a
        // fileSize of 2000000, so the check finds something newer than the installed app.
        JSONObject first = StubServer.db.list("versions").getJSONObject(0);
        StubServer.db.list("versions").put(new JSONObject(first.toString()).put("versioncode", 2).put("version", "1.1")
                .put("description", "修复若干问题").put("fileSize", "2000000"));
        click(main, R.id.ll_menu);
        click(main, R.id.ll_update);
        AboutUsActivity about = open(main, AboutUsActivity.class);
        // The about screen shows the version label followed by the installed version name taken
        // from the application.
        assertEquals(about.getString(R.string.common_version) + GSApplication.getInstance().getVersionName(about), text(about, R.id.about_version));
        click(about, R.id.check_view);
        // The check runs against the stub server in the background, so the test idles until the
        // update dialog shows the new version's description.
        idleUntil(() -> dialog().isShowing() && dialogText(dialog()).contains("修复若干问题"));
        dialog().findViewById(R.id.btn_tip_dialog_positive).performClick();
        assertEquals(about.getString(R.string.Set_exit_adddownloadtask), toast());

        Context app = RuntimeEnvironment.getApplication();
        // The install Intent is started from the application context, not from the about screen,
        // so it is read from the application's shadow.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded file's length must equal the 2000000 bytes given in fileSize, which shows
        // the whole file was written before the installer was opened.
        assertEquals(2000000, new File(install.getData().getPath()).length());
        // The first posted notification is the download one, and its text must be the
        // download-finished message.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.DownloadNotifier_download_finish), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void anUpToDateAppIsTold() throws Exception {
        // Only the seeded version record exists here, so the check must report that the installed
        // version is the latest one.
        login();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        click(about, R.id.check_view);
        String latest = about.getString(R.string.Set_exit_latestversion) + GSApplication.getInstance().getVersionName(about);
        idleUntil(() -> dialog().isShowing() && dialogText(dialog()).contains(latest));
    }

    @Test
    public void helpFeedbackWithTheHotlineAndTheExchangeRules() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(help.getString(R.string.set_menu_help), text(help, R.id.tv_top_title));
        // Each of the five help images must be visible and have a drawable set.
        for (int id : new int[] { R.id.iv_help1, R.id.iv_help2, R.id.iv_help3, R.id.iv_help4, R.id.iv_help5 }) {
            assertTrue(help.findViewById(id).isShown());
            assertNotNull(((android.widget.ImageView) help.findViewById(id)).getDrawable());
        }

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        click(feedback, R.id.feedback_call);
        Intent dial = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The hotline button opens the dialer, not a direct call, with the number taken from the
        // app's resources.
        assertEquals("tel:" + feedback.getString(R.string.feedback_phone_num), dial.getDataString());

        ExchargeRulerActivity rules = Robolectric.buildActivity(ExchargeRulerActivity.class).setup().get();
        assertEquals(rules.getString(R.string.Myhedou_excharge_ruler_title), text(rules, R.id.tv_top_title));
        assertTrue(rules.findViewById(R.id.tv_charge_ruler).isShown());
    }

    @Test
    public void theSettingsMenuReachesItsScreensClearsTheCacheAndLogsOut() throws Exception {
        login();
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        click(set, R.id.set_menu_pwdmodify);
        Intent pwd = shadowOf(set).getNextStartedActivity();
        assertEquals(RegActivity.class.getName(), pwd.getComponent().getClassName());
        // The password-change row reuses the registration screen, which it tells apart by the TAG
        // extra of 5 and the isChangePwd flag.
        assertEquals(5, pwd.getIntExtra("TAG", 0));
        assertTrue(pwd.getBooleanExtra("isChangePwd", false));
        opens(set, R.id.set_menu_myprofile, MyProfileActivity.class);
        opens(set, R.id.set_menu_help, HelpActivity.class);
        opens(set, R.id.set_menu_aboutus, AboutUsActivity.class);
        opens(set, R.id.set_menu_feedback, FeedbackActivity.class);

        File cached = cachedImage();
        click(set, R.id.set_menu_clear_cache);
        assertFalse(cached.exists());
        assertEquals(set.getString(R.string.set_menu_clear_cache_success), toast());

        // Going back from settings returns to the main screen with the left menu still open.
        click(set, R.id.ll_back);
        assertTrue(MenuLeft.getInstance().isMenuShowing());
        click(set, R.id.btn_logout);
        dialog().findViewById(R.id.btn_tip_dialog_positive).performClick();
        assertEquals(set.getString(R.string.common_logout_success), toast());
        // As with the menu's logout, only the password is checked here as removed from the
        // preferences.
        assertNull(prefs().getString(" password", null));
    }
}
