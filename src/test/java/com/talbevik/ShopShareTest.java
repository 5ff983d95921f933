/*
 * Drives a logged-in shop owner's own shop screen and checks three ways of sharing: a product to
 * Wechat, the whole shop by SMS, and a product with a credit tier chosen in a dialog. myShop opens
 * the shop screen from the management hub, waits for its goods list and keeps the activity in the
 * shop field. Later assertions use that activity for ShareSDK lookups, started intents and string
 * resources. Results are read back from the stub server's "shares" table, by its first row or its
 * row count, and for Wechat also from the platform's last share params.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talbevik.activity.MyShopActivity;
import com.talbevik.task.getGetIntegralListAsyncTask;
import com.talbevik.util.ShareCreditSettingHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import stubserver.StubServer;

/** Sharing a product of my shop (with its credit tier) and sharing my shop. */
public class ShopShareTest extends ShopOwnerBase {

    /**
     * Set by myShop; the tests need the activity itself for ShareSDK.getPlatform, shadowOf and
     * getString.
     */
    private MyShopActivity shop;

    /**
     * Logs in, presses the manage-shop header to reach MyShopActivity, and returns the goods list
     * only once its bound text shows the expected product, so callers can look up that row's views
     * at once.
     */
    private ListView myShop() throws Exception {
        com.talbevik.activity.ManageShopActivity h = hub(login());
        shop = press(h, h.findViewById(R.id.manage_shop_header), MyShopActivity.class);
        ListView l = ((PullToRefreshListView) shop.findViewById(R.id.pull_fragshop_good_list)).getRefreshableView();
        idleUntil(() -> boundText(l).contains("星辰X1智能手机"));
        return l;
    }

    @Test
    public void sharesAProductToWechatThroughTheServersShareLink() throws Exception {
        ListView l = myShop();
        // A goods row holds a left and a right product; the share button is taken on the side
        // whose name view holds the expected name, so the click hits that product whichever side
        // the server's order puts it on.
        boolean left = ((android.widget.TextView) l.findViewById(R.id.tv_sort_good_left)).getText().toString().equals("星辰X1智能手机");
        l.findViewById(left ? R.id.ll_shop_good_share_left : R.id.ll_shop_good_share_right).performClick();
        // Sharing first opens a platform chooser; the latest dialog is taken to be that chooser.
        Dialog platforms = ShadowDialog.getLatestDialog();
        assertTrue(platforms.isShowing());
        platforms.findViewById(R.id.ll_share_wx_f).performClick();
        // The share row is read only after the chooser has closed, by which point the server has
        // stored it.
        idleUntil(() -> !platforms.isShowing());
        JSONObject share = StubServer.db.list("shares").getJSONObject(0);
        assertEquals("1", share.getString("storeid"));
        assertEquals("101", share.getString("productid"));
        assertEquals("50.00", share.getString("rebate"));
        // The link sent to Wechat must be the one the server stored for this share, and the title
        // must begin with the product name.
        java.util.HashMap<String, Object> sent = ShareSDK.getPlatform(shop, Wechat.NAME).getLastShareParams().toMap();
        assertEquals(share.getString("url"), sent.get("url"));
        assertTrue(String.valueOf(sent.get("title")).startsWith("星辰X1智能手机"));
    }

    @Test
    public void sharesMyShopBySms() throws Exception {
        ListView l = myShop();
        // Sharing the shop by SMS must start an ACTION_SENDTO activity with the shop link in
        // sms_body, close the chooser and store no share row on the server.
        l.findViewById(R.id.ll_header_shareshop).performClick();
        Dialog platforms = ShadowDialog.getLatestDialog();
        platforms.findViewById(R.id.ll_share_sms).performClick();
        Intent sms = shadowOf(shop).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("快来看看我的小店 http://preview.example/store.html?id=1", sms.getStringExtra("sms_body"));
        assertFalse(platforms.isShowing());
        assertEquals(0, StubServer.db.list("shares").length());
    }

    /** The credit tiers come from the server; the chosen tier goes with the product's share, as the tier dialog's caller runs it. */
    private ShareCreditSettingHelper tiers(String[] reply, Dialog[] dialog) throws Exception {
        // Opens the shop, then fetches the tier list the way the dialog's caller does: the task
        // posts its reply to h, which records it in reply[0].
        myShop();
        Handler h = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // Stored as what + ":" + obj so callers can check the message code by prefix and
                // strip it with substring(3), which assumes a two-digit code; for example
                // "62:{...}" becomes "{...}".
                reply[0] = m.what + ":" + m.obj;
            }
        };
        // The helper is bound to product 101 and to the same handler, so the share it makes later
        // also reports into reply[0].
        ShareCreditSettingHelper helper = new ShareCreditSettingHelper("101", 1, shop, h);
        new getGetIntegralListAsyncTask(shop, h).execute();
        idleUntil(() -> reply[0] != null);
        // The reply minus its prefix is passed as the tier list with a rebate of 50.00; clearing
        // the slot afterwards means the next wait sees only the share's reply.
        helper.showCreditSettingDialog(reply[0].substring(3), "50.00");
        reply[0] = null;
        dialog[0] = ShadowDialog.getLatestDialog();
        return helper;
    }

    @Test
    public void sharesAProductWithAChosenCreditTier() throws Exception {
        String[] reply = { null };
        Dialog[] d = { null };
        tiers(reply, d);
        // The tier list from the server must be shown in the dialog's text.
        assertTrue(boundText(d[0].getWindow().getDecorView()).contains("好友下单可得20积分返利"));
        // Picking a tier and confirming must close the dialog and start the share; the reply
        // posted afterwards carries code 62 and JSON whose Data field equals the stored share
        // link.
        d[0].findViewById(R.id.img_forty).performClick();
        d[0].findViewById(R.id.btn_common_dialog_positive).performClick();
        assertFalse(d[0].isShowing());
        idleUntil(() -> reply[0] != null);
        assertTrue(reply[0].startsWith("62:"));
        JSONObject share = StubServer.db.list("shares").getJSONObject(0);
        // The chosen tier reaches the server as integralid 3.
        assertEquals("3", share.getString("integralid"));
        assertEquals(new JSONObject(reply[0].substring(3)).getString("Data"), share.getString("url"));
    }

    @Test
    public void confirmingWithoutATierIsRefused() throws Exception {
        String[] reply = { null };
        Dialog[] d = { null };
        tiers(reply, d);
        // Confirming with no tier chosen must show the credit error toast, keep the dialog open
        // and store no share.
        d[0].findViewById(R.id.btn_common_dialog_positive).performClick();
        assertEquals(shop.getString(R.string.ShareCreditSettingHelper_credit_error), toast());
        assertTrue(d[0].isShowing());
        assertEquals(0, StubServer.db.list("shares").length());
    }
}
