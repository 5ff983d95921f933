/*
 * Opens each promotion from the home list (flash sale, trial, new arrivals, best sellers, top
 * products, the promotions page, the special activity and e-coupon rows) and follows one product
 * from each to the screen it starts. fromHome() clicks a home button until a screen is started and
 * checks its class; homeRow() scrolls the home list until a header tagged with the activity name
 * is bound, then presses it. detailAt() opens the started detail screen and waits for a price
 * line. Each helper polls with idleUntil, as the home's activities and each screen's list arrive
 * through requests.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.talbevik.activity.ChangxiaoshangpinActivity;
import com.talbevik.activity.ElectronicCouponActivity;
import com.talbevik.activity.GoodsDetailActivity;
import com.talbevik.activity.H5WebActivity;
import com.talbevik.activity.HuodongActivity;
import com.talbevik.activity.MainActivity;
import com.talbevik.activity.SaleFlashActivity;
import com.talbevik.activity.SalesBestActivity;
import com.talbevik.activity.ShichihuiActivity;
import com.talbevik.activity.SpecialActivitiesGoodsActivity;
import com.talbevik.activity.XinpinshufaActivity;
import com.talbevik.widget.TimeView;

import org.json.JSONObject;
import org.junit.Test;

import java.io.InputStream;
import java.net.URL;

import stubserver.StubServer;

/** Promotions, each opened from its home button or activity row. */
public class ShopPromoTest extends AppTest {

    /** Presses the home's button (or activity header) with the id and opens the screen it starts. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T fromHome(MainActivity main, int id, Class<T> screen) throws Exception {
        ListView list = ShopHomeTest.homeList(main);
        // a button does nothing (the flash sale's opens an empty sale) until the home's activities have come
        idleUntil(() -> {
            View b = list.findViewById(id);
            // The click is repeated on every poll until a start is seen; the flash-sale button is
            // clicked only once its tag is a JSONObject holding Id, so an empty sale is never
            // opened.
            if (b != null && (id != R.id.img_time_buy || b.getTag() instanceof JSONObject && ((JSONObject) b.getTag()).has("Id"))) b.performClick();
            return shadowOf(main).peekNextStartedActivity() != null;
        });
        Intent i = Browse.next(main);
        // The started class is checked before opening, so a wrong button fails here with its class
        // name.
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return Browse.open(screen, i);
    }

    /** The activity row of the home list with the name: scrolled to and its header pressed. */
    static Intent homeRow(MainActivity main, String name) throws Exception {
        ListView list = ShopHomeTest.homeList(main);
        // A one-element array lets the lambda record the found header, as it cannot assign a local
        // variable.
        View[] header = new View[1];
        idleUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View h = list.getChildAt(i).findViewById(R.id.rl_top_hot);
                // Every visible child is scanned each pass, so when several headers match, the
                // last one scanned is kept.
                if (h != null && h.getTag() instanceof JSONObject && name.equals(((JSONObject) h.getTag()).optString("ActivityName"))) header[0] = h;
            }
            // Scrolling one row further each pass brings rows below the screen into view so their
            // headers get bound and tagged.
            list.setSelection(list.getFirstVisiblePosition() + 1);
            return header[0] != null;
        });
        header[0].performClick();
        return Browse.next(main);
    }

    /** The detail screen the pressed product opened shows the given price. */
    static void detailAt(Activity from, String price) throws Exception {
        GoodsDetailActivity d = Browse.open(GoodsDetailActivity.class, Browse.next(from));
        // The price is matched with newlines on both sides so it must be a whole line, not part of
        // a longer one.
        idleUntil(() -> screenText(d).contains("\n" + price + "\n"));
    }

    @Test
    public void flashSaleCountsDownItsSessionsAndSellsAtTheSessionPrice() throws Exception {
        SaleFlashActivity flash = fromHome(Browse.loginHome(), R.id.img_time_buy, SaleFlashActivity.class);
        // The current session is counting to its end, while the later 20 o'clock session counts to
        // its start.
        idleUntil(() -> screenText(flash).contains("10点场\n距结束\n"));
        assertTrue(screenText(flash).contains("星辰蓝牙耳机\n¥149.00\n¥299.00\n"));
        assertTrue(screenText(flash).contains("20点场\n距开始\n"));
        TimeView left = flash.findViewById(R.id.tv_time);
        String before = left.getText().toString();
        // The countdown's text must change on its own while the test waits, showing the timer
        // runs.
        idleUntil(() -> !left.getText().toString().equals(before));
        // Taps the buy button inside the row holding the product name.
        Browse.tap(flash.getWindow().getDecorView(), "星辰蓝牙耳机", R.id.tv_buy);
        detailAt(flash, "¥149.00");
    }

    @Test
    public void trialsAndNewArrivalsSellAtTheActivityPrice() throws Exception {
        MainActivity main = Browse.loginHome();
        ShichihuiActivity trial = fromHome(main, R.id.img_shichihui, ShichihuiActivity.class);
        // The trial row shows 10 of 40 left at ￥0.01, and the detail screen must sell at ¥0.01
        // too.
        idleUntil(() -> screenText(trial).contains("山泉坚果礼盒\n剩余10/40份\n￥0.01\n"));
        Browse.tap(trial.getWindow().getDecorView(), "山泉坚果礼盒", R.id.tv_buy);
        detailAt(trial, "¥0.01");

        XinpinshufaActivity arrivals = fromHome(main, R.id.img_xinpingshoufa, XinpinshufaActivity.class);
        idleUntil(() -> screenText(arrivals).contains("云裳服饰专营店"));
        Browse.tap(arrivals.getWindow().getDecorView(), "云裳服饰专营店", R.id.tv_buy);
        Intent shoes = Browse.next(arrivals);
        assertEquals("202", shoes.getStringExtra("id"));
        // The new-arrivals store row opens product 202 with activityId 4 as an int extra.
        assertEquals(4, shoes.getIntExtra("activityId", 0));
    }

    @Test
    public void bestSellersTop50AndThePromotionsPage() throws Exception {
        MainActivity main = Browse.loginHome();
        SalesBestActivity hot = fromHome(main, R.id.hot_sales, SalesBestActivity.class);
        idleUntil(() -> screenText(hot).contains("热销榜\n星辰X1智能手机\n1699.00\n"));
        assertTrue(screenText(hot).contains("西湖龙井茶250g\n128.00\n"));
        // a best seller opens its product's page
        Browse.tap(hot.getWindow().getDecorView(), "星辰X1智能手机");
        // The best seller starts a page by URL; fetching it shows the page carries the product's
        // title.
        try (InputStream in = new URL(Browse.next(hot).getStringExtra("url").trim()).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<title>星辰X1智能手机</title>"));
        }

        ChangxiaoshangpinActivity top = fromHome(main, R.id.img_changxiaoshangpin, ChangxiaoshangpinActivity.class);
        idleUntil(() -> screenText(top).contains("西湖龙井茶250g\n已售：800件\n￥128.00\n立即购买\n手机保护壳\n"));
        Browse.tap(top.getWindow().getDecorView(), "手机保护壳", R.id.tv_buy);
        // The top-products buy button starts the detail for product 103.
        assertEquals("103", Browse.next(top).getStringExtra("id"));

        HuodongActivity promos = fromHome(main, R.id.img_huodong, HuodongActivity.class);
        idleUntil(() -> screenText(promos).contains("活动专区"));
        Browse.tap(promos.getWindow().getDecorView(), "活动专区", R.id.iv_huodong);
        Intent page = Browse.next(promos);
        assertEquals(H5WebActivity.class.getName(), page.getComponent().getClassName());
        // The promotions banner opens H5WebActivity on the activity's preview page URL.
        assertEquals("http://preview.example/page/137.html", page.getStringExtra("url"));
    }

    @Test
    public void specialActivityAndECouponRowsOfTheHome() throws Exception {
        MainActivity main = Browse.loginHome();
        SpecialActivitiesGoodsActivity special = Browse.open(SpecialActivitiesGoodsActivity.class, homeRow(main, "夏日专题"));
        idleUntil(() -> screenText(special).contains("清凉衬衫") && screenText(special).contains("云裳纯棉衬衫"));
        Browse.tap(special.getWindow().getDecorView(), "云裳纯棉衬衫");
        // The special-activity product sells at ¥139.00 on its detail screen.
        detailAt(special, "¥139.00");

        ElectronicCouponActivity coupon = Browse.open(ElectronicCouponActivity.class, homeRow(main, "电子券专区"));
        idleUntil(() -> screenText(coupon).contains("10.0") && screenText(coupon).contains("星辰蓝牙耳机"));
    }

    @Test
    public void eCouponBalanceWithoutCouponsSaysSo() throws Exception {
        // Removing the seeded coupon at index 0 before login leaves the e-coupon row with none to
        // list.
        StubServer.db.list("ecoupons").remove(0);
        MainActivity main = Browse.loginHome();
        ElectronicCouponActivity coupon = Browse.open(ElectronicCouponActivity.class, homeRow(main, "电子券专区"));
        idleUntil(() -> "没有可用的电子券".equals(Browse.toast()));
    }
}
