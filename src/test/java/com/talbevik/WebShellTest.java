/*
 * Drives the web shell's screens under Robolectric and checks what a user would see. It covers the
 * splash moving on despite an empty splash-time setting, the guide's start button opening the main
 * page, and the main page's offline notice and double-back exit. It also covers a main page
 * without a URL closing and screens built straight from their intents. The helpers HOME, web,
 * openMain, toast, lastUrl and nextScreen come from WebStartTest through its static import.
 * Screens are followed by popping the intent each one starts.
 */
package com.talbevik;

import static com.talbevik.WebStartTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.talbevik.talbevik.AppMgr;
import com.talbevik.talbevik.ui.MainWebAty;
import com.talbevik.talbevik.ui.load.GuideAty;
import com.talbevik.talbevik.ui.load.LoadingAty;
import com.talbevik.talbevik.ui.login.LoginAty;
import com.talbevik.talbevik.ui.web.WebViewTempAty;
import com.talbevik.talbevik.utils.NDSharedPref;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The web shell's screens: splash, guide, main page, and the screens nothing in the app starts. */
public class WebShellTest extends AppTest {

    @Test
    public void splashWithAnEmptySplashTimeStillGoesOn() throws Exception {
        // The key is kept but set to an empty string; the splash must still reach the guide, as on
        // a first start.
        web().getJSONObject("config").put("startDiagramTime", "");
        LoadingAty splash = Robolectric.buildActivity(LoadingAty.class).setup().get();
        assertEquals(GuideAty.class.getName(), nextScreen(splash).getComponent().getClassName());
    }

    @Test
    public void guideOpensTheMainPageFromItsLastPage() throws Exception {
        NDSharedPref.saveMainUrl(HOME);
        GuideAty guide = Robolectric.buildActivity(GuideAty.class, new Intent(AppMgr.getContext(), GuideAty.class)).setup().get();
        View start = guide.findViewById(R.id.guide_start);
        // The start button stays hidden until the pager is moved to index 3, and idling the main
        // looper lets that page change settle before the click.
        assertEquals(View.GONE, start.getVisibility());
        ((ViewPager) guide.findViewById(R.id.guide_pager)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== guide, last page ==\n" + screenText(guide));
        start.performClick();
        Intent main = nextScreen(guide);
        assertEquals(MainWebAty.class.getName(), main.getComponent().getClassName());
        // The main URL saved above gets the channel parameter appended, so the main page's tempUrl
        // extra is HOME followed by ?nChannelCode=1001.
        assertEquals(HOME + "?nChannelCode=1001", main.getStringExtra("tempUrl"));
    }

    @Test
    public void mainPageShowsOfflineNoticeAndExitsOnBackTwice() throws Exception {
        MainWebAty main = openMain(true);
        // A network type of -1 goes straight to the listener and brings up the offline notice,
        // whose click starts the system settings action.
        main.onNetChange(-1);
        View offline = main.findViewById(R.id.errnet);
        assertEquals(View.VISIBLE, offline.getVisibility());
        offline.performClick();
        assertEquals("android.settings.SETTINGS", shadowOf(main).getNextStartedActivity().getAction());

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first back press only shows the exit hint in the app's toast and keeps the page
        // open; the second one finishes it.
        assertEquals("再按一次退出程序", toast());
        assertTrue(!main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void mainPageWithoutAUrlCloses() throws Exception {
        MainWebAty main = Robolectric.buildActivity(MainWebAty.class, new Intent(AppMgr.getContext(), MainWebAty.class)).setup().get();
        // With no tempUrl extra in its intent, the main page finishes itself during setup.
        assertTrue(main.isFinishing());
    }

    @Test
    public void unreachedScreensFromTheirIntents() throws Exception {
        NDSharedPref.saveMainUrl(HOME);
        Intent i = new Intent(AppMgr.getContext(), WebViewTempAty.class).putExtra("tempUrl", HOME + "toSetting");
        WebViewTempAty temp = Robolectric.buildActivity(WebViewTempAty.class, i).setup().get();
        // The settings page is loaded with a size query parameter added, digits and dots followed
        // by KB, so the pattern accepts any such value.
        assertTrue(lastUrl(temp).matches("http://wap\\.example/wap_web/toSetting\\?size=[0-9.]+KB"));
        temp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(temp.isFinishing());

        LoginAty login = Robolectric.buildActivity(LoginAty.class).setup().get();
        System.out.println("== login ==\n" + screenText(login));
    }
}
