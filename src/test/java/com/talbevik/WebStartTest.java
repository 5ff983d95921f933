/*
 * Follows the web shell's start from the splash. A first run reaches the guide, and the ad
 * download the splash asked for is run and checked against the server's MD5. A later start with a
 * saved refresh token then locates the city, refreshes the token and opens the main page, whose
 * URL carries the access token and the encoded city. The first test depends on this order, because
 * the file downloaded in its first half is what the second splash shows. The static helpers at the
 * end are shared with WebShellTest: they read the server data, open the main page, call the page's
 * script interface, wait for AsyncTasks and pop started screens and services.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;
import android.widget.Toast;
import android.webkit.WebView;

import com.amap.api.location.AMapLocation;
import com.talbevik.androidsdk.webview.WebView4JSFuaction;
import com.talbevik.talbevik.AppMgr;
import com.talbevik.talbevik.URLConfig;
import com.talbevik.talbevik.module.service.Ad.StartPagerService;
import com.talbevik.talbevik.module.service.LoginToken.RefreshTokenService;
import com.talbevik.talbevik.module.service.download.DownloadService;
import com.talbevik.talbevik.ui.MainWebAty;
import com.talbevik.talbevik.ui.load.GuideAty;
import com.talbevik.talbevik.ui.load.LoadingAty;
import com.talbevik.talbevik.utils.MD5Util;
import com.talbevik.talbevik.utils.NDSharedPref;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import stubserver.StubServer;

/** The web shell's start as its user sees it: splash, the guide on the first run, the main page with its token later. */
public class WebStartTest extends AppTest {

    @Test
    public void firstStartShowsTheGuideAndALaterStartTheMainPageWithItsToken() throws Exception {
        LoadingAty splash = Robolectric.buildActivity(LoadingAty.class).setup().get();
        System.out.println("== web splash ==\n" + screenText(splash));
        Intent next = nextScreen(splash);
        assertEquals(GuideAty.class.getName(), next.getComponent().getClassName());
        GuideAty guide = Robolectric.buildActivity(GuideAty.class, next).setup().get();
        System.out.println("== guide ==\n" + ((ViewPager) guide.findViewById(R.id.guide_pager)).getAdapter().getCount() + " pictures");
        screenshot(guide, "web-guide");

        // the splash asked for the new ad: the download service saves it, the same bytes the server's MD5 names
        Robolectric.buildService(DownloadService.class, startedService(DownloadService.class)).create().startCommand(0, 1);
        // The server's current start-picture entry gives the MD5 the saved file must have. The
        // wait below passes only once the file at AD_PIC_PATH exists and hashes to that value, so
        // a partly written file does not count.
        String md5 = StartPagerService.getStartPager("1", "1", "QiDongTu").getMessage().get(0).getMd5();
        File ad = new File(URLConfig.AD_PIC_PATH);
        idleUntil(() -> ad.exists() && md5.equals(MD5Util.getFileMD5String(ad)));

        // a later start, logged in before: the saved ad shows, the city is located, the token refreshed
        NDSharedPref.saveQuerToken("rt-8888");
        splash = Robolectric.buildActivity(LoadingAty.class).setup().get();
        // With the token saved just before, this second splash is a later, logged-in start. A
        // bitmap background shows that it loaded the ad saved to the file.
        assertTrue(splash.findViewById(R.id.welcome_layout).getBackground() instanceof BitmapDrawable);
        AMapLocation loc = new AMapLocation(LocationManager.NETWORK_PROVIDER);
        loc.setCity("深圳市");
        // The location callback is called directly with a network fix whose city is set. The
        // refresh token is stored asynchronously, hence the wait for a non-empty value after the
        // main page's intent.
        splash.onLocationChanged(loc);
        next = nextScreen(splash);
        assertEquals(MainWebAty.class.getName(), next.getComponent().getClassName());
        idleUntil(() -> !NDSharedPref.getRefertoken().isEmpty());

        MainWebAty main = Robolectric.buildActivity(MainWebAty.class, next).setup().get();
        String token = web().getJSONArray("users").getJSONObject(0).getString("accessToken");
        String url = lastUrl(main);
        // Traced from its parts, the URL is HOME plus the channel code, the access token of the
        // first entry in the server's users list, an empty cmToken, and the city set above in
        // percent-encoded UTF-8.
        assertEquals(HOME + "?nChannelCode=1001&userAccessToken=" + token
                + "&cmToken=&location=%E6%B7%B1%E5%9C%B3%E5%B8%82", url);
        String page;
        // The shadow WebView loads nothing, so the URL is fetched over HTTP here. With the \A
        // delimiter, the first Scanner token is the whole body; text matching a script element
        // within one line is then removed and every remaining tag becomes a space.
        try (InputStream in = new URL(url).openStream()) {
            page = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("<script.*</script>", "").replaceAll("<[^>]+>", " ");
        }
        System.out.println("== main page ==\n" + url + "\n" + page.replaceAll(" +", " "));
        assertTrue(page.contains("你好, 测试用户"));
    }

    @Test
    public void leavingTheSplashBeforeItsTimeOpensNothing() throws Exception {
        ActivityController<LoadingAty> splash = Robolectric.buildActivity(LoadingAty.class).setup();
        // waitTasks returns only after the splash's settings task has finished and its result was
        // handled, so the back press and destroy happen while the splash's wait is running.
        waitTasks(); // the start setting has come: its wait has begun
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // Advancing the main looper's clock by five seconds runs any delayed work still posted;
        // none of it may start a screen once the splash has been left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());
    }

    /**
     * The saved main URL used by the tests; the guide and the main page append query parameters to
     * it.
     */
    static final String HOME = "http://wap.example/wap_web/";

    static JSONObject web() throws Exception {
        // The web section of the server's data, whose config and users the tests read and change.
        return StubServer.db.root.getJSONObject("web");
    }

    /** The main page as the splash opens it; logged in: the saved refresh token swapped for an access token, as the splash does. */
    static MainWebAty openMain(boolean loggedIn) {
        // The main URL is saved first. When logged in, refresh token rt-8888 is exchanged
        // synchronously through RefreshTokenService and the returned access token is saved, doing
        // in the foreground what the splash does in the background.
        NDSharedPref.saveMainUrl(HOME);
        if (loggedIn) {
            NDSharedPref.saveQuerToken("rt-8888");
            NDSharedPref.savegetRefertoken(RefreshTokenService.getRefreshToken("rt-8888").getMessage().getAccess_token());
        }
        Intent i = new Intent(AppMgr.getContext(), MainWebAty.class).putExtra("tempUrl", HOME + "?nChannelCode=1001");
        // The intent carries the same tempUrl that the guide builds: HOME with ?nChannelCode=1001.
        return Robolectric.buildActivity(MainWebAty.class, i).setup().get();
    }

    /** What a page's script does: window.webViewFuaction.doAction(json). */
    static void page(android.app.Activity a, String json) throws Exception {
        // Finds the object registered as webViewFuaction on the page's WebView and calls doAction
        // with the JSON. It then idles the main looper so that UI work posted by the action runs
        // before the caller checks anything.
        WebView w = (WebView) a.findViewById(R.id.tutorialView);
        ((WebView4JSFuaction) shadowOf(w).getJavascriptInterface("webViewFuaction")).doAction(json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until every AsyncTask started so far has run and its result has been handled. */
    static void waitTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs its tasks one at a time in order, so this countdown runs only
        // after every AsyncTask queued before it. Idling the main looper afterwards delivers their
        // onPostExecute results.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Reads the text from the tips_msg view of the app's own toast layout; if no toast has
        // been shown yet, it returns an empty string.
        return t == null ? "" : ((TextView) t.getView().findViewById(R.id.tips_msg)).getText().toString();
    }

    static String lastUrl(android.app.Activity a) {
        // The URL last handed to the WebView with the tutorialView id, as Robolectric's shadow
        // recorded it.
        return shadowOf((WebView) a.findViewById(R.id.tutorialView)).getLastLoadedUrl();
    }

    static Intent startedService(Class<?> c) {
        // Each call pops one started service from the application's queue, so services of other
        // classes met before the match are consumed. The method returns null when no service of
        // that class was started.
        for (Intent i; (i = shadowOf(AppMgr.getInstance()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(c.getName())) return i;
        }
        return null;
    }

    static Intent nextScreen(android.app.Activity a) throws Exception {
        // Waits until the activity has started a screen, checks that it finished itself in doing
        // so, and pops that intent so that a later call sees the next one.
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }
}
