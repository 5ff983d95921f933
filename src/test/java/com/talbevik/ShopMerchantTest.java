/*
 * Robolectric tests of a merchant's shop page, reached from a product's details: listing and
 * sorting the shop's goods, favouriting the shop, and removing it again from the "Me" tab's
 * favourite shops. The Browse helpers log in or start as a guest, open the screen a click started
 * and read toasts. Each step idles until the stub server's answer has been bound to the screen,
 * and then checks the favourite collection in the stub database.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talbevik.activity.GoodsDetailActivity;
import com.talbevik.activity.MainActivity;
import com.talbevik.activity.MyFavouriteActivity;
import com.talbevik.activity.RelateGoodsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** A merchant's goods, favouriting it, and my favourite shops. */
public class ShopMerchantTest extends AppTest {

    @Test
    public void merchantsGoodsFavouritedThenUnfavouritedFromMyFavourites() throws Exception {
        MainActivity main = Browse.loginHome();
        GoodsDetailActivity d = Browse.open(GoodsDetailActivity.class, new Intent().putExtra("id", "101"));
        // The stock label only appears once the product details have loaded, so the related-shop
        // row is not clicked before then.
        idleUntil(() -> screenText(d).contains("库存："));
        d.findViewById(R.id.ll_related_product).performClick();
        RelateGoodsActivity shop = Browse.open(RelateGoodsActivity.class, Browse.next(d));
        idleUntil(() -> screenText(shop).contains("手机保护壳"));
        assertTrue(screenText(shop).contains("星辰X1智能手机"));
        shop.findViewById(R.id.tv_prices).performClick();
        // Clicking the price header reorders the rows; the regular expression checks the three
        // products now appear in this order, with (?s) letting .* match across lines.
        idleUntil(() -> screenText(shop).matches("(?s).*手机保护壳.*星辰蓝牙耳机.*星辰X1智能手机.*"));
        shop.findViewById(R.id.ll_set_favourite).performClick();
        idleUntil(() -> "收藏成功".equals(Browse.toast()));
        // Favouriting stores one row whose jgid is the shop of product 101.
        assertEquals("1", StubServer.db.list("favjigou").getJSONObject(0).getString("jgid"));

        main.findViewById(R.id.ll_my_info).performClick();
        idleUntil(() -> main.findViewById(R.id.rl_my_favourite).isShown());
        main.findViewById(R.id.rl_my_favourite).performClick();
        MyFavouriteActivity mine = Browse.open(MyFavouriteActivity.class, Browse.next(main));
        idleUntil(() -> screenText(mine).contains("星辰数码旗舰店"));
        Browse.tap(mine.getWindow().getDecorView(), "星辰数码旗舰店");
        // The favourites list opens the shop page for a result, so the Intent is read from the
        // for-result queue and reused below to send the result back.
        Intent again = shadowOf(mine).getNextStartedActivityForResult().intent;
        RelateGoodsActivity fav = Browse.open(RelateGoodsActivity.class, again);
        idleUntil(() -> screenText(fav).contains("手机保护壳"));
        fav.findViewById(R.id.ll_set_favourite).performClick();
        idleUntil(() -> "已取消收藏".equals(Browse.toast()));
        assertEquals(0, StubServer.db.list("favjigou").length());
        // The result of the unfavourited shop page is handed back to the favourites screen by
        // hand, which makes it reload and drop the shop.
        shadowOf(mine).receiveResult(again, shadowOf(fav).getResultCode(), null);
        idleUntil(() -> !screenText(mine).contains("星辰数码旗舰店"));
    }

    @Test
    public void aGuestFavouritingIsAskedToLogIn() throws Exception {
        Browse.guestHome();
        // The shop page is opened directly with the shop's id, name and phone as Intent extras,
        // without a product in between.
        RelateGoodsActivity shop = Browse.open(RelateGoodsActivity.class, new Intent().putExtra("jqid", "2").putExtra("JgName", "云裳").putExtra("jgPhone", "021-88880002"));
        idleUntil(() -> screenText(shop).contains("云裳纯棉衬衫"));
        shop.findViewById(R.id.ll_set_favourite).performClick();
        // A guest's tap only brings up the login dialog, and nothing is written to the favourites
        // collection.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, StubServer.db.list("favjigou").length());
    }
}
