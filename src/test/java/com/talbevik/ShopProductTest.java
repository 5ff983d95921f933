/*
 * Exercises the goods detail screen and what hangs off it: the shown product data, liking, the
 * related shop, the brand phone, sharing, reviews, the SKU chooser for cart and buy-now, the
 * cart's quantity dialog and the picture preview. detail() logs in silently and opens the detail
 * screen for a product id, waiting for the stock label so the product's request has answered.
 * Tests then click views, read the text of the screen or of a dialog's decor view, and check the
 * rows StubServer.db holds for products, shares and the cart. Each started screen is taken with
 * Browse.next and opened with Browse.open, so every step follows the intent the previous one
 * started.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.daimajia.slider.library.SliderLayout;
import com.talbevik.activity.ConfirmOrderActivity;
import com.talbevik.activity.GoodsCommentActivity;
import com.talbevik.activity.GoodsDetailActivity;
import com.talbevik.activity.MainActivity;
import com.talbevik.activity.PreviewPicActivity;
import com.talbevik.activity.RelateGoodsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** A product's detail, its reviews, choosing a SKU and quantity for the cart or buying now. */
public class ShopProductTest extends AppTest {

    /** The detail screen as a goods row opens it, after the silent login. */
    static GoodsDetailActivity detail(String id) throws Exception {
        // Logs in first so the screen's requests run for the signed-in account.
        Browse.loginHome();
        GoodsDetailActivity d = Browse.open(GoodsDetailActivity.class, new Intent().putExtra("id", id));
        // The stock label is used as the sign that the product's data has been bound; before then
        // the screen shows only its layout.
        idleUntil(() -> screenText(d).contains("库存："));
        return d;
    }

    /**
     * screenText and Browse.tap take a view, so a dialog is read through its window's decor view.
     */
    static View root(Dialog d) {
        return d.getWindow().getDecorView();
    }

    @Test
    public void detailShowsTheProductAndLikesSharesOpensTheSellerAndCalls() throws Exception {
        GoodsDetailActivity d = detail("101");
        // Screen text is joined with newlines in view order, so this checks name, price range,
        // original price, freight, stock 120, sales 300 and a like count of 0 in that exact order.
        assertTrue(screenText(d).contains("星辰X1智能手机\n¥1699.00-1899.00\n原价：1999.00\n含运费\n库存：120\n销量：300\n0\n"));
        assertTrue(screenText(d).contains("赠品：手机保护壳\n"));
        assertTrue(screenText(d).contains("品牌商电话：010-88880001\n平台客服：13900000001\n"));
        // The slider's current image must be product 101's first picture.
        assertEquals("http://image.example/upload/product/101_a1.png", ((SliderLayout) d.findViewById(R.id.slider)).getCurrentSlider().getUrl());

        d.findViewById(R.id.ll_goodpraise).performClick();
        // Liking is answered by a toast; the shown count then goes from 0 to 1 and the stored
        // Praise to 1.
        idleUntil(() -> "点赞成功".equals(Browse.toast()));
        assertTrue(screenText(d).contains("销量：300\n1\n"));
        assertEquals(1, StubServer.db.find("products", "Id", "101").getInt("Praise"));

        d.findViewById(R.id.ll_related_product).performClick();
        Intent shop = Browse.next(d);
        assertEquals(RelateGoodsActivity.class.getName(), shop.getComponent().getClassName());
        // The related-shop screen is started with jqid "1", the shop of product 101.
        assertEquals("1", shop.getStringExtra("jqid"));
        d.findViewById(R.id.tv_brand_tel).performClick();
        // The brand phone starts an intent whose data is a tel: URI built from the shown number.
        assertEquals("tel:010-88880001", Browse.next(d).getData().toString());

        // a product of my shop that takes no e-coupon can be shared: the share is recorded
        GoodsDetailActivity shirt = Browse.open(GoodsDetailActivity.class, new Intent().putExtra("id", "201"));
        // Opened directly rather than through detail(), so the test waits for the shirt's name
        // itself.
        idleUntil(() -> screenText(shirt).contains("云裳纯棉衬衫"));
        shirt.findViewById(R.id.ll_share).performClick();
        root(ShadowDialog.getLatestDialog()).findViewById(R.id.ll_share_wx_f).performClick();
        // The share is stored through a request, so the test polls for the shares row before
        // checking its productid.
        idleUntil(() -> StubServer.db.list("shares").length() == 1);
        assertEquals("201", StubServer.db.list("shares").getJSONObject(0).getString("productid"));
    }

    @Test
    public void likingTwiceIsRefused() throws Exception {
        GoodsDetailActivity d = detail("101");
        d.findViewById(R.id.ll_goodpraise).performClick();
        idleUntil(() -> "点赞成功".equals(Browse.toast()));
        // The second like is refused by its own toast, and Praise must stay at 1, not 2.
        d.findViewById(R.id.ll_goodpraise).performClick();
        idleUntil(() -> "您已经赞过了".equals(Browse.toast()));
        assertEquals(1, StubServer.db.find("products", "Id", "101").getInt("Praise"));
    }

    @Test
    public void reviewsListTheProductsComments() throws Exception {
        GoodsDetailActivity d = detail("101");
        d.findViewById(R.id.ll_good_comment).performClick();
        GoodsCommentActivity c = Browse.open(GoodsCommentActivity.class, Browse.next(d));
        idleUntil(() -> screenText(c).contains("手机很好用，物流很快"));
        assertTrue(screenText(c).contains("性价比高"));
    }

    @Test
    public void aProductWithoutReviewsShowsTheEmptyRow() throws Exception {
        // Product 302 has no comments, so the list shows its empty row.
        GoodsDetailActivity d = detail("302");
        d.findViewById(R.id.ll_good_comment).performClick();
        GoodsCommentActivity c = Browse.open(GoodsCommentActivity.class, Browse.next(d));
        idleUntil(() -> screenText(c).contains("暂无评价"));
    }

    @Test
    public void chooseASkuAndQuantityForTheCartOrBuyNow() throws Exception {
        GoodsDetailActivity d = detail("201");
        d.findViewById(R.id.btn_cart).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        // The chooser opens on its default SKU at 159.00 with 50 left.
        idleUntil(() -> screenText(root(choose)).contains("¥159.00\n库存剩余50件"));
        Browse.tap(root(choose), "L");
        Browse.tap(root(choose), "白色");
        // Choosing size L and white switches to SKU 2003 at 169.00 with 100 left.
        idleUntil(() -> screenText(root(choose)).contains("¥169.00\n库存剩余100件"));
        // One press raises the quantity from 1 to 2, which the cart row must then hold.
        choose.findViewById(R.id.ib_add).performClick();
        choose.findViewById(R.id.btn_ok).performClick();
        idleUntil(() -> StubServer.db.list("cart").length() == 1);
        JSONObject line = StubServer.db.list("cart").getJSONObject(0);
        assertEquals("2003", line.getString("skuid"));
        assertEquals(2, line.getInt("goodsnum"));

        d.findViewById(R.id.btn_buy).performClick();
        Dialog buy = ShadowDialog.getLatestDialog();
        // The buy-now chooser opens again at the default 159.00, not at the cart's earlier choice,
        // so the order carries skuid 2001.
        idleUntil(() -> screenText(root(buy)).contains("¥159.00"));
        buy.findViewById(R.id.btn_ok).performClick();
        Intent order = Browse.next(d);
        assertEquals(ConfirmOrderActivity.class.getName(), order.getComponent().getClassName());
        // ConfirmOrderActivity gets the chosen line as a JSON string in the "data" extra.
        assertTrue(order.getStringExtra("data").contains("\"skuid\":\"2001\""));
    }

    @Test
    public void buyingNowAfterDeselectingTheColourOrdersNothing() throws Exception {
        GoodsDetailActivity d = detail("201");
        d.findViewById(R.id.btn_buy).performClick();
        Dialog buy = ShadowDialog.getLatestDialog();
        idleUntil(() -> screenText(root(buy)).contains("¥159.00"));
        // Each tap is scoped to one chooser row, vc_1 for sizes and vc_2 for colours, so the text
        // cannot match a view elsewhere.
        Browse.tap(buy.findViewById(R.id.vc_1), "L");
        Browse.tap(buy.findViewById(R.id.vc_2), "白色");
        idleUntil(() -> screenText(root(buy)).contains("¥169.00\n库存剩余100件"));
        Browse.tap(buy.findViewById(R.id.vc_2), "白色"); // tapped again: no colour chosen
        buy.findViewById(R.id.btn_ok).performClick();
        // With no colour chosen there is no SKU, so confirming gives the out-of-stock toast and
        // starts no screen.
        assertEquals("该商品暂时缺货", Browse.toast());
        assertNull(Browse.next(d));
    }

    @Test
    public void aSizeAndColourNotSoldTogetherCannotBeChosen() throws Exception {
        GoodsDetailActivity d = detail("201");
        d.findViewById(R.id.btn_cart).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        idleUntil(() -> screenText(root(choose)).contains("库存剩余50件"));
        // White with the default size is a pair no SKU sells, so the chooser shows out of stock
        // with 0 left.
        Browse.tap(root(choose), "白色");
        assertTrue(screenText(root(choose)).contains("缺货\n库存剩余0件"));
        choose.findViewById(R.id.btn_ok).performClick();
        assertEquals("该商品暂时缺货", Browse.toast());
        // The refused confirm must add no cart row.
        assertEquals(0, StubServer.db.list("cart").length());
    }

    @Test
    public void aCartQuantityTypedOverTheStockIsCutToTheStock() throws Exception {
        // Seeds a cart line of quantity 1 for product 202, SKU 2004, before logging in, so the
        // cart loads it.
        StubServer.db.list("cart").put(new JSONObject().put("id", "501").put("accountid", "1").put("goodsid", "202").put("skuid", "2004")
                .put("storeid", "1").put("type", "1").put("parentid", "0").put("goodsnum", 1).put("orderstyleid", "").put("activityid", "")
                .put("addtime", "2024-06-03 10:00:00"));
        MainActivity main = Browse.loginHome();
        main.findViewById(R.id.ll_cart).performClick();
        View list = main.findViewById(R.id.pull_shopping_cart);
        idleUntil(() -> boundText(list).contains("云裳休闲女鞋"));
        // The title button switches the cart to editing, where the quantity field appears.
        main.findViewById(R.id.tv_right_title).performClick();
        idleUntil(() -> list.findViewById(R.id.et_num) != null);
        list.findViewById(R.id.et_num).performClick();
        Dialog number = ShadowDialog.getLatestDialog();
        ((EditText) number.findViewById(R.id.et_num)).setText("99");
        // Typing 99 is cut at once to 30, the stock, and a toast names the limit; confirming then
        // stores 30.
        assertEquals("30", ((EditText) number.findViewById(R.id.et_num)).getText().toString());
        assertTrue(Browse.toast().contains("30"));
        number.findViewById(R.id.btn_positive).performClick();
        idleUntil(() -> StubServer.db.list("cart").getJSONObject(0).getInt("goodsnum") == 30);
    }

    @Test
    public void picturesPreviewPagesThroughTheAlbum() throws Exception {
        Browse.guestHome();
        // Two album entries with fileWebPath; location "1" asks the preview to open on the second,
        // page index 1.
        String album = "[{\"fileWebPath\":\"http://image.example/upload/product/101_a1.png\"},{\"fileWebPath\":\"http://image.example/upload/product/101_a2.png\"}]";
        PreviewPicActivity p = Browse.open(PreviewPicActivity.class, new Intent().putExtra("pathArray", album).putExtra("location", "1"));
        ViewPager pager = p.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }
}
