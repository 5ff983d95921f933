/*
 * Tests product browsing as a guest: keyword search, a category's goods sorted by sales or price
 * with a switchable grid, and filter menus by category, brand and sort. Each test reaches the home
 * screen as a guest, opens the screen under test, and polls with idleUntil on the screen text.
 * Order is checked with regular expressions over the text, and item counts with the grid's
 * adapter. The pick helper reopens a filter popup until its entries have loaded and then taps one,
 * which the filter tests need because menu contents arrive from the server after the screen opens.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.talbevik.activity.GoodsDetailActivity;
import com.talbevik.activity.MainActivity;
import com.talbevik.activity.RoamGoodsDetailActivity;
import com.talbevik.activity.RoamSortSaleActivity;
import com.talbevik.activity.SearchActivity;
import com.talbevik.activity.SearchResultActivity;
import com.talbevik.activity.SortSaleActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Keyword search and a category's goods with sort and layout, category goods with category, brand and sort filters. */
public class ShopSearchTest extends AppTest {

    /**
     * Goes through the home search bar, as a user would, then types the word and presses the
     * search icon; results load asynchronously.
     */
    private static SearchActivity search(String word) throws Exception {
        MainActivity main = Browse.guestHome();
        main.findViewById(R.id.top_search_bar).performClick();
        SearchActivity s = Browse.open(SearchActivity.class, Browse.next(main));
        ((EditText) s.findViewById(R.id.et_search_text)).setText(word);
        s.findViewById(R.id.img_search).performClick();
        return s;
    }

    @Test
    public void keywordSearchListsMatchingGoodsAndOpensOne() throws Exception {
        SearchActivity s = search("星辰");
        // Each result shows its name then its price, so the joined screen text has both matches in
        // this exact order.
        idleUntil(() -> screenText(s).contains("星辰X1智能手机\n¥1699.00\n星辰蓝牙耳机\n¥199.00\n"));
        Browse.tap(s.getWindow().getDecorView(), "星辰蓝牙耳机");
        Intent detail = Browse.next(s);
        assertEquals(GoodsDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Tapping a result opens the goods detail with that product's id as a string extra.
        assertEquals("102", detail.getStringExtra("id"));
    }

    @Test
    public void keywordWithoutGoodsSaysSo() throws Exception {
        SearchActivity s = search("手表");
        idleUntil(() -> "没有找到“手表”相关的商品".equals(Browse.toast()));
    }

    @Test
    public void categoryGoodsSortBySalesAndPriceBothWaysAndChangeLayout() throws Exception {
        Browse.guestHome();
        SearchResultActivity r = Browse.open(SearchResultActivity.class, new Intent().putExtra("type", "1").putExtra("title", "手机数码").putExtra("categoryId", 1));
        View root = r.getWindow().getDecorView();
        idleUntil(() -> screenText(r).contains("手机保护壳"));
        r.findViewById(R.id.ll_sale).performClick();
        // Sorting by sales puts the case first; (?s) lets .* cross the line breaks in the screen
        // text.
        idleUntil(() -> screenText(r).matches("(?s).*手机保护壳.*星辰X1智能手机.*星辰蓝牙耳机.*"));
        r.findViewById(R.id.ll_price).performClick();
        // The first price click sorts from dearest to cheapest, so the 1699.00 phone comes before
        // the 199.00 earphones.
        idleUntil(() -> screenText(r).matches("(?s).*星辰X1智能手机.*星辰蓝牙耳机.*手机保护壳.*"));
        r.findViewById(R.id.ll_price).performClick();
        // A second price click reverses the order to cheapest first.
        idleUntil(() -> screenText(r).matches("(?s).*手机保护壳.*星辰蓝牙耳机.*星辰X1智能手机.*"));
        GridView grid = ((PullToRefreshGridView) r.findViewById(R.id.gv_search_result)).getRefreshableView();
        // Two columns is the starting layout; the menu button switches it to one.
        assertEquals(2, grid.getNumColumns());
        r.findViewById(R.id.ll_menu).performClick();
        idleUntil(() -> grid.getNumColumns() == 1);
        // After the layout switch the item views are rebuilt, so the tap waits until the case can
        // be found again.
        idleUntil(() -> Browse.find(root, "手机保护壳") != null);
        Browse.tap(root, "手机保护壳");
        assertEquals("103", Browse.next(r).getStringExtra("id"));
    }

    /** Picks the item from the filter menu's popup; a menu opened before the categories came is closed and opened again. */
    private static void pick(Activity a, int menu, String item) throws Exception {
        // The one-cell array lets the polling lambda keep the latest popup between rounds. Each
        // round that lacks the item closes a showing popup, reopens the menu, grabs the newest
        // popup and polls again.
        PopupWindow[] p = new PopupWindow[1];
        idleUntil(() -> {
            if (p[0] != null && Browse.find(p[0].getContentView(), item) != null) return true;
            if (p[0] != null && p[0].isShowing()) a.findViewById(menu).performClick();
            a.findViewById(menu).performClick();
            p[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return false;
        });
        Browse.tap(p[0].getContentView(), item);
    }

    @Test
    public void categoryGoodsFilterByCategoryBrandAndSort() throws Exception {
        Browse.guestHome();
        SortSaleActivity a = Browse.open(SortSaleActivity.class, new Intent().putExtra("id", 2).putExtra("title", "服装鞋帽"));
        idleUntil(() -> screenText(a).contains("云裳纯棉衬衫\n¥159.00") && screenText(a).contains("云裳休闲女鞋\n¥229.00"));
        // Choosing all types widens the clothing category to every category, so the phone shows
        // up.
        pick(a, R.id.menu_categories_sale, "全部类型");
        idleUntil(() -> screenText(a).contains("星辰X1智能手机"));
        pick(a, R.id.menu_brands_sale, "星辰");
        GridView grid = ((PullToRefreshGridView) a.findViewById(R.id.pull_ref_recommend_list_sale)).getRefreshableView();
        // Filtering by that brand leaves exactly three goods.
        idleUntil(() -> grid.getAdapter().getCount() == 3 && screenText(a).contains("星辰蓝牙耳机"));
        pick(a, R.id.menu_sort_sale, "价格");
        idleUntil(() -> screenText(a).matches("(?s).*手机保护壳.*星辰蓝牙耳机.*星辰X1智能手机.*"));
        // The filter bar shows the chosen brand and sort as its labels.
        assertTrue(screenText(a).contains("星辰\n价格\n"));
    }

    @Test
    public void categoryWithoutGoodsShowsTheEmptyView() throws Exception {
        // Removing two product rows leaves the category picked later with no goods to list.
        StubServer.db.remove("products", "Id", "301");
        StubServer.db.remove("products", "Id", "302");
        Browse.guestHome();
        SortSaleActivity a = Browse.open(SortSaleActivity.class, new Intent().putExtra("id", 2).putExtra("title", "服装鞋帽"));
        idleUntil(() -> screenText(a).contains("云裳纯棉衬衫"));
        pick(a, R.id.menu_categories_sale, "食品饮料");
        View empty = a.findViewById(R.id.goodNull);
        idleUntil(() -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void roamCategoryGoodsFilterByBrandAndOpenTheRoamDetail() throws Exception {
        Browse.guestHome();
        // The roam list opens with id 0 and lists goods from every category.
        RoamSortSaleActivity a = Browse.open(RoamSortSaleActivity.class, new Intent().putExtra("id", 0).putExtra("title", "全部"));
        idleUntil(() -> screenText(a).contains("星辰X1智能手机"));
        pick(a, R.id.menu_brands_sale, "云裳");
        GridView grid = ((PullToRefreshGridView) a.findViewById(R.id.pull_ref_recommend_list_sale)).getRefreshableView();
        idleUntil(() -> grid.getAdapter().getCount() == 2 && screenText(a).contains("云裳纯棉衬衫"));
        Browse.tap(a.getWindow().getDecorView(), "云裳纯棉衬衫");
        // The roam detail is started for a result, so it is taken from the next started-for-result
        // intent.
        RoamGoodsDetailActivity d = Browse.open(RoamGoodsDetailActivity.class, shadowOf(a).getNextStartedActivityForResult().intent);
        // The roam detail shows name, price, the original price and stock in that order.
        idleUntil(() -> screenText(d).contains("云裳纯棉衬衫\n¥159.00\n原价：259.00\n库存：200\n"));
    }
}
