/*
 * Drives MainActivity's home and categories tabs and the SearchMainActivity browser through the
 * Browse helpers, with checks on bound text, started intents and log lines. The home test depends
 * on order: slides and the first rows bind, then the region's requests must have their replies
 * (three msg.what=227 log lines) before the city popup is used, and only after that does resting
 * at the list's end page in goods until the "暂无商品" toast. The guest tests check that the shop
 * button shows a dialog instead of navigating, and that sub-categories lead to
 * SearchResultActivity with the chosen category id. Removing product 302 leaves the 零食
 * sub-category empty.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.daimajia.slider.library.SliderLayout;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talbevik.activity.GoodsDetailActivity;
import com.talbevik.activity.MainActivity;
import com.talbevik.activity.SearchMainActivity;
import com.talbevik.activity.SearchResultActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/** The home tab, the categories tab and the category browser. */
public class ShopHomeTest extends AppTest {

    /** Shows the list's last row, then a finger drag up it: the scroll comes to rest at the end, as the home's paging waits for. */
    static void scrollToEnd(ListView v) throws Exception {
        // setSelection is repeated inside the poll because rows can still be added while it waits.
        idleUntil(() -> {
            v.setSelection(v.getCount() - 1);
            return v.getLastVisiblePosition() == v.getCount() - 1;
        });
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        // The drag goes from y 300 up to 100 in 20-pixel steps, timed 20 ms per step: y 280 at
        // t+20 through y 100 at t+200, with the UP at t+1000.
        for (int y = 280; y >= 100; y -= 20) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - y, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    static ListView homeList(MainActivity main) {
        return ((PullToRefreshListView) main.findViewById(R.id.pull_ref_recommend_list)).getRefreshableView();
    }

    @Test
    public void homeShowsBannersButtonsCityActivitiesAndPagedGoods() throws Exception {
        MainActivity main = Browse.loginHome();
        ListView list = homeList(main);
        SliderLayout slider = main.findViewById(R.id.slider);
        idleUntil(() -> boundText(list).contains("新品首发") && Browse.hasSlides(slider));
        // The home screen's tag-and-alias registration must have logged success.
        assertTrue(ShadowLog.getLogsForTag("RecommendFragment").stream().anyMatch(l -> l.msg.equals("Set tag and alias success")));

        // the third banner is a product: it opens its detail
        slider.setCurrentPosition(2, false);
        // Position 2 is the third slide; the jump to it is not animated, so it can be clicked at
        // once.
        slider.getCurrentSlider().getView().performClick();
        Intent banner = Browse.next(main);
        assertEquals(GoodsDetailActivity.class.getName(), banner.getComponent().getClassName());
        assertEquals("101", banner.getStringExtra("id"));

        // no located city: the default region; choosing 北京 adds its same-city activity row
        View root = main.getWindow().getDecorView();
        // the region's own request (one at a time) has had its reply: activities, the special's goods, the region's
        idleUntil(() -> ShadowLog.getLogsForTag("RecommendFragment").stream().filter(l -> l.msg.equals("msg.what=227")).count() >= 3);
        Browse.tap(root, "云南");
        PopupWindow cities = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        idleUntil(() -> !boundText(cities.getContentView()).isEmpty());
        // boundText ends each popup row with a newline, so the three regions read "云南\n北京\n浙江\n".
        assertEquals("云南\n北京\n浙江\n", boundText(cities.getContentView()));
        int rows = list.getCount();
        Browse.tap(cities.getContentView(), "北京");
        // Choosing 北京 adds exactly one row, its same-city activity.
        idleUntil(() -> list.getCount() == rows + 1);
        assertTrue(Browse.find(root, "北京") != null);

        // resting at the end loads the recommended goods, two a row; at the end again there are no more
        scrollToEnd(list);
        // Selecting the last row again inside the poll binds newly paged rows before their text is
        // read.
        idleUntil(() -> {
            list.setSelection(list.getCount() - 1);
            // Checks one cell's name, price and sold count together.
            return boundText(list).contains("山泉坚果礼盒\n¥99.00\n已售610件");
        });
        scrollToEnd(list);
        // A second rest at the end finds no more pages and shows the empty toast.
        idleUntil(() -> "暂无商品".equals(Browse.toast()));
    }

    @Test
    public void homeShopButtonAsksAGuestToLogIn() throws Exception {
        MainActivity main = Browse.guestHome();
        ListView list = homeList(main);
        idleUntil(() -> boundText(list).contains("我的店铺"));
        // As a guest, the shop button opens a dialog and starts no activity.
        list.findViewById(R.id.img_dianpu).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(Browse.next(main));
    }

    @Test
    public void categoriesTabOpensASubCategorysGoods() throws Exception {
        MainActivity main = Browse.guestHome();
        View root = main.getWindow().getDecorView();
        main.findViewById(R.id.ll_category).performClick();
        idleUntil(() -> Browse.find(root, "耳机") != null);
        Browse.tap(root, "服装鞋帽");
        idleUntil(() -> Browse.find(root, "女鞋") != null);
        Browse.tap(root, "男装");
        Intent i = Browse.next(main);
        // The 男装 sub-category is sent as category id 21, and 0 is returned if the extra is
        // missing.
        assertEquals(21, i.getIntExtra("categoryId", 0));
        SearchResultActivity result = Browse.open(SearchResultActivity.class, i);
        idleUntil(() -> screenText(result).contains("云裳纯棉衬衫\n¥159.00\n已售：520"));
        assertTrue(screenText(result).contains("男装"));
    }

    @Test
    public void categoryBrowserShowsAnEmptySubCategoryUnderItsTitle() throws Exception {
        // With product 302 removed, the 零食 sub-category has no goods, as the empty view check
        // below shows.
        StubServer.db.remove("products", "Id", "302");
        Browse.guestHome();
        SearchMainActivity browser = Browse.open(SearchMainActivity.class, new Intent());
        View root = browser.getWindow().getDecorView();
        idleUntil(() -> Browse.find(root, "耳机") != null);
        Browse.tap(root, "食品饮料");
        idleUntil(() -> Browse.find(root, "零食") != null);
        Browse.tap(root, "零食");
        SearchResultActivity result = Browse.open(SearchResultActivity.class, Browse.next(browser));
        View empty = result.findViewById(R.id.ll_null);
        idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertTrue(screenText(result).contains("零食"));
    }
}
