/*
 * Drives MainWebAty through the bridge its page script calls. Each step hands the bridge a JSON
 * action keyed by actionId. Its effect shows as a toast, a started intent, a value in NDSharedPref
 * or the next URL loaded into the web view. The stub tables under web() (users, versions, photos,
 * shares, actions) are edited before an action or read after it. An update found by the version
 * check ends in a dialog whose confirm button starts DownloadService, which the tests then run by
 * hand.
 */
package com.talbevik;

import static com.talbevik.WebStartTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.talbevik.talbevik.AppMgr;
import com.talbevik.talbevik.Constact;
import com.talbevik.talbevik.module.service.download.DownloadService;
import com.talbevik.talbevik.ui.MainWebAty;
import com.talbevik.talbevik.ui.photo.SelectPicAty;
import com.talbevik.talbevik.ui.share.ShareAty;
import com.talbevik.talbevik.utils.NDSharedPref;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

/** The page-to-app bridge as the main page's script calls it, sharing a page, and the update download. */
public class WebBridgeTest extends AppTest {

    @Test
    public void pageLogsInToastsDialsShowsVersionClearsCacheLogsOutAndQuits() throws Exception {
        // The first URL is kept to show later that clearing the cache reloads the same page.
        MainWebAty main = openMain(false);
        String start = lastUrl(main);
        // Action 4 exchanges the code on the server; the saved token must then equal that user's
        // refreshToken.
        page(main, "{actionId:4,code:'8888'}");
        idleUntil(() -> !NDSharedPref.getquercode().isEmpty());
        assertEquals(web().getJSONArray("users").getJSONObject(0).getString("refreshToken"), NDSharedPref.getquercode());

        page(main, "{actionId:5,message:'欢迎光临'}");
        assertEquals("欢迎光临", toast());
        page(main, "{actionId:9,phone:'4000000000'}");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4000000000", dial.getDataString());
        // Action 10 answers by loading a javascript: URL that calls getVersion with the app's
        // version.
        page(main, "{actionId:10}");
        assertEquals("javascript:getVersion('1.0')", lastUrl(main));

        // A file is placed in the cache directory first, so the clear can be seen on disk.
        File cached = new File(Constact.DIR_FILE_PATH, "a.jpg");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        page(main, "{actionId:2}");
        assertEquals("已清除缓存", toast());
        assertTrue(!cached.exists());
        assertEquals(start, lastUrl(main));

        // Action 3 empties the saved token and action 6 finishes the activity.
        page(main, "{actionId:3}");
        assertEquals("", NDSharedPref.getquercode());
        page(main, "{actionId:6}");
        assertTrue(main.isFinishing());
    }

    @Test
    public void pageLoginWithAWrongCodeSavesNoToken() throws Exception {
        MainWebAty main = openMain(false);
        // A wrong code must leave the token empty, toast a failure and leave the server's token as
        // it was.
        page(main, "{actionId:4,code:'0000'}");
        waitTasks();
        assertEquals("", NDSharedPref.getquercode());
        assertEquals("登录失败", toast());
        assertEquals("rt-8888", web().getJSONArray("users").getJSONObject(0).getString("refreshToken"));
    }

    @Test
    public void aPageLinkEndingInAPercentSignOpensThatAddress() throws Exception {
        MainWebAty main = openMain(false);
        WebView web = (WebView) main.findViewById(R.id.tutorialView);
        // A trailing percent sign is not a complete escape, yet the link must be taken over and
        // loaded unchanged.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, HOME + "search?q=100%"));
        assertEquals(HOME + "search?q=100%", lastUrl(main));
    }

    @Test
    public void aLinkWithTheChannelCodeCarriesTheTokensOnlyToTheAppsOwnHost() throws Exception {
        MainWebAty main = openMain(true);
        WebView web = (WebView) main.findViewById(R.id.tutorialView);
        // A channel-coded link to another host loads unchanged; the same code on the app's home
        // host gets userAccessToken appended, URL-encoded as UTF-8.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/?nChannelCode=1001");
        assertEquals("http://other.example/?nChannelCode=1001", lastUrl(main));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, HOME + "list?nChannelCode=1001");
        assertTrue(lastUrl(main).startsWith(HOME + "list?nChannelCode=1001&userAccessToken=" + URLEncoder.encode(NDSharedPref.getRefertoken(), "UTF-8")));
    }

    @Test
    public void pageChecksForUpdates() throws Exception {
        MainWebAty main = openMain(false);
        // With the stub's version current, the check only toasts; raising VERSIONID to 2 makes the
        // next check show the dialog with SUMMARY as its message.
        page(main, "{actionId:11}");
        waitTasks();
        assertEquals("您当前版本已是最新版本", toast());

        web().getJSONArray("versions").getJSONObject(0).put("VERSIONID", 2).put("SUMMARY", "1.新增 Android 分享\n2.修复");
        page(main, "{actionId:11}");
        waitTasks();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("1.新增 Android 分享\n2.修复", ((TextView) d.findViewById(R.id.dialog_message_txt)).getText().toString());
    }

    @Test
    public void pagePicksAPhotoAndUploadsIt() throws Exception {
        MainWebAty main = openMain(true);
        // Action 8 starts the picker for a result with request code 10, and SelectPicAty is built
        // from that Intent.
        page(main, "{actionId:8,id:'1'}");
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(10, pick.requestCode);
        SelectPicAty select = Robolectric.buildActivity(SelectPicAty.class, pick.intent).setup().get();
        select.findViewById(R.id.select_pic_album).performClick();
        // The photo is fetched from the stub's image URL into the temp photo directory and then
        // returned as if picked from the album.
        File photo = new File(Constact.DIR_TEMP_PHOTO_PATH, "me.jpg");
        photo.getParentFile().mkdirs();
        try (InputStream in = new URL("http://api.example/adImg?id=7").openStream()) {
            Files.copy(in, photo.toPath());
        }
        shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        assertTrue(select.isFinishing());

        shadowOf(main).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        idleUntil(() -> lastUrl(main).startsWith("javascript:setImgUrl"));
        JSONObject saved = web().getJSONArray("photos").getJSONObject(0);
        assertEquals("1", saved.getString("userId"));
        assertEquals("me.jpg", saved.getString("fileName"));
        assertTrue(lastUrl(main).endsWith("photo?id\\u003d" + saved.getString("id") + "\",\"attchID\":\"" + saved.getString("id") + "\",\"id\":\"1\"}')"));
        assertEquals("上传成功", toast());
    }

    @Test
    public void sharedPageIsRecordedAndConfirmed() throws Exception {
        MainWebAty main = openMain(true);
        // The second object of the first stored action is sent as a share action, and ShareAty is
        // built from the Intent it starts.
        page(main, web().getJSONArray("actions").getJSONArray(0).getJSONObject(1).toString());
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        ShareAty share = Robolectric.buildActivity(ShareAty.class, open.intent).setup().get();
        GridView grid = (GridView) share.findViewById(R.id.share_grid);
        System.out.println("== share, pressed ==\n" + boundText(grid.getAdapter().getView(3, null, grid)));
        // Pressing the grid cell at position 3 records the share and finishes the activity.
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        idleUntil(() -> share.isFinishing());
        waitTasks();

        // The record holds the share type, package id, title, user and state; ShareAty returns
        // result code 11, which the main page turns into registerFunc('0').
        JSONObject rec = web().getJSONArray("shares").getJSONObject(0);
        assertEquals("10", rec.getString("shareType"));
        assertEquals("301", rec.getString("offerCombID"));
        assertEquals("春季套餐", rec.getString("title"));
        assertEquals("1", rec.getString("userId"));
        assertEquals("1", rec.getString("state"));
        assertEquals(11, shadowOf(share).getResultCode());
        shadowOf(main).receiveResult(open.intent, 11, shadowOf(share).getResultIntent());
        assertEquals("javascript:registerFunc('0')", lastUrl(main));
    }

    @Test
    public void shareWithoutAnImageOpensNothing() throws Exception {
        MainWebAty main = openMain(true);
        // An empty img opens no share screen but still saves the offerCombID.
        page(main, "{actionId:1,offerCombID:'302',title:'春季套餐',shareContent:'限时',targetUrl:'" + HOME + "',img:''}");
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("302", NDSharedPref.getOfferCombID());
    }

    @Test
    public void newVersionDownloadsWithNotificationAndInstalls() throws Exception {
        // Raising VERSIONID to 2 makes the check run at startup offer an update once its task
        // completes.
        web().getJSONArray("versions").getJSONObject(0).put("VERSIONID", 2);
        MainWebAty main = openMain(false);
        waitTasks();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("== update ==\n" + screenText(d.getWindow().getDecorView()));
        d.findViewById(R.id.dialog_ensure_btn).performClick();

        // Confirming starts DownloadService with the apk URL; Robolectric only records started
        // services, so the test creates and starts it itself.
        Intent download = startedService(DownloadService.class);
        assertEquals("http://api.example/apk?v=2", download.getStringExtra("url"));
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        AppMgr app = AppMgr.getInstance();
        // Once the download finishes, the application starts an ACTION_VIEW on the saved apk.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(new File(Constact.DIR_UPDATE_PATH + "chanyunzhidian.apk")), install.getData());
        // the notification's cancel button cancels this download
        Intent cancel = shadowOf(PendingIntent.getService(app, 0, new Intent(app, DownloadService.class),
                PendingIntent.FLAG_NO_CREATE)).getSavedIntent();
        // FLAG_NO_CREATE returns only an existing PendingIntent, so this reads the one already
        // registered; it must carry action_code 100 and the same url.
        assertEquals(100, cancel.getIntExtra("action_code", 0));
        assertEquals(download.getStringExtra("url"), cancel.getStringExtra("url"));
    }

    @Test
    public void newVersionFailingItsChecksumIsToldFailedDeletedAndNotInstalled() throws Exception {
        web().getJSONArray("versions").getJSONObject(0).put("VERSIONID", 2);
        openMain(false);
        waitTasks();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ensure_btn).performClick();
        NDSharedPref.saveMD5Sgin("bad"); // the file that comes does not match the announced checksum

        // Started after the bad checksum is saved, the download must fail its check: a plain
        // toast, no install, the file deleted, and the service stopping itself.
        DownloadService service = Robolectric.buildService(DownloadService.class, startedService(DownloadService.class))
                .create().startCommand(0, 1).get();
        waitTasks();
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast()); // a plain toast
        assertNull(shadowOf(AppMgr.getInstance()).getNextStartedActivity());
        assertFalse(new File(Constact.DIR_UPDATE_PATH + "chanyunzhidian.apk").exists());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void versionBelowTheMinimumClosesTheAppWhenTheUpdateIsRefused() throws Exception {
        // MIN_VERSIONID 2 puts the app below the minimum, so cancelling the update dialog must
        // finish the main screen.
        web().getJSONArray("versions").getJSONObject(0).put("VERSIONID", 2).put("MIN_VERSIONID", 2);
        MainWebAty main = openMain(false);
        waitTasks();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel_btn).performClick();
        assertTrue(main.isFinishing());
    }
}
