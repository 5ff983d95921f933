/*
 * Exercises the owner's goods list in MyShopActivity and the library screen AddNewGoodsActivity
 * against the stub database's rows for store 1. list unwraps the pull-to-refresh view into its
 * inner ListView. firstGoods reads the top row's left name and returns "" when no row is bound, so
 * polling checks can compare it without a null check. Sorting and filtering go through the popup
 * menus the activity exposes as fields, pwGoodCtgLeftMenu and typeGoodMenu. Taking goods off
 * removes their storeproducts row, and adding from the library inserts a row whose product then
 * shows in the shop list.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talbevik.activity.AddNewGoodsActivity;
import com.talbevik.activity.GoodsDetailActivity;
import com.talbevik.activity.MyShopActivity;

import org.junit.Test;

/** My shop's goods (sort, category filter, take off, preview), adding library products to my shop. */
public class ShopGoodsTest extends ShopOwnerBase {

    /**
     * Returns only after the shirt has bound, so callers can read rows at once.
     */
    private MyShopActivity myShop() throws Exception {
        com.talbevik.activity.ManageShopActivity h = hub(login());
        MyShopActivity shop = press(h, h.findViewById(R.id.manage_shop_header), MyShopActivity.class);
        idleUntil(() -> boundText(list(shop)).contains("云裳纯棉衬衫"));
        return shop;
    }

    private static ListView list(MyShopActivity shop) {
        return ((PullToRefreshListView) shop.findViewById(R.id.pull_fragshop_good_list)).getRefreshableView();
    }

    private static String firstGoods(MyShopActivity shop) {
        // findViewById returns the first match in the list's tree, which is the left cell of the
        // top bound row.
        View v = list(shop).findViewById(R.id.tv_sort_good_left);
        return v == null ? "" : ((android.widget.TextView) v).getText().toString();
    }

    @Test
    public void sortsFiltersTakesOffAndPreviewsMyGoods() throws Exception {
        MyShopActivity shop = myShop();
        assertTrue(boundText(list(shop)).contains("星辰X1智能手机"));
        // sort by price, cheapest first
        list(shop).findViewById(R.id.ll_header_filter).performClick();
        shop.pwGoodCtgLeftMenu.getContentView().findViewById(R.id.tv_myshop_price).performClick();
        // Of the seeded goods the shirt is the cheapest, so it moves to the top when sorted by
        // price.
        idleUntil(() -> firstGoods(shop).equals("云裳纯棉衬衫"));
        // filter by the category 手机数码
        list(shop).findViewById(R.id.ll_header_filter).performClick();
        shop.pwGoodCtgLeftMenu.getContentView().findViewById(R.id.tv_myshop_type).performClick();
        // typeGoodMenu stays null until the category menu is built from its reply, so the null
        // check keeps the poll from failing early.
        idleUntil(() -> shop.typeGoodMenu != null && boundText(shop.typeGoodMenu.getContentView()).contains("手机数码"));
        near(shop.typeGoodMenu.getContentView(), "手机数码", R.id.tv_type).performClick();
        idleUntil(() -> !screenText(list(shop)).contains("云裳纯棉衬衫"));
        // Only the phone is in 手机数码, so after the filter it is the top row, and its id 101 is what
        // the preview and take-off below act on.
        assertEquals("星辰X1智能手机", firstGoods(shop));
        // preview opens the product page
        list(shop).findViewById(R.id.ll_goods_main_sale_left).performClick();
        Intent detail = shadowOf(shop).getNextStartedActivity();
        assertEquals(GoodsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("101", detail.getStringExtra("id"));
        // take it off the shelf
        list(shop).findViewById(R.id.ll_shop_good_delete_left).performClick();
        // Taking off the only filtered item leaves the list's empty-state row ll_null_add.
        idleUntil(() -> list(shop).findViewById(R.id.ll_null_add) != null);
        // The storeproducts row for store 1 and product 101 is gone.
        assertNull(storeProduct("1", "101"));
    }

    @Test
    public void takingOffGoodsAlreadyGoneShowsTheFailure() throws Exception {
        MyShopActivity shop = myShop();
        String name = firstGoods(shop);
        // taken off from another phone meanwhile
        stubserver.StubServer.db.remove("storeproducts", "productid", name.equals("云裳纯棉衬衫") ? "201" : "101");
        list(shop).findViewById(R.id.ll_shop_good_delete_left).performClick();
        idleUntil(() -> shop.getString(R.string.myshop_delete_product_fail).equals(toast()));
        // On failure the list keeps the same top item.
        assertEquals(name, firstGoods(shop));
    }

    @Test
    public void addsALibraryProductThatThenShowsInMyShop() throws Exception {
        MyShopActivity shop = myShop();
        AddNewGoodsActivity add = press(shop, list(shop).findViewById(R.id.ll_header_add), AddNewGoodsActivity.class);
        View grid = add.findViewById(R.id.pull_add_list);
        idleUntil(() -> boundText(grid).contains("西湖龙井茶250g"));
        // The library grid leaves out goods already in my shop, so the shirt is absent.
        assertFalse(screenText(grid).contains("云裳纯棉衬衫"));
        near(grid, "西湖龙井茶250g", R.id.ll_sort_good_add).performClick();
        // The added tea leaves the grid while the rest stay, 山泉坚果礼盒 among them.
        idleUntil(() -> !screenText(grid).contains("西湖龙井茶250g") && screenText(grid).contains("山泉坚果礼盒"));
        assertTrue(storeProduct("1", "301") != null);
        add.findViewById(R.id.ll_back).performClick();
        assertTrue(add.isFinishing());
        // After going back, the shop list has to scroll to find the tea's row with its share cell.
        scrollTo(list(shop), "西湖龙井茶250g", R.id.ll_shop_good_share_left);
    }

    @Test
    public void aSearchWithNoMatchShowsTheEmptyView() throws Exception {
        MyShopActivity shop = myShop();
        AddNewGoodsActivity add = press(shop, list(shop).findViewById(R.id.ll_header_add), AddNewGoodsActivity.class);
        idleUntil(() -> boundText(add.findViewById(R.id.pull_add_list)).contains("西湖龙井茶250g"));
        add.findViewById(R.id.img_search).performClick();
        EditText et = add.findViewById(R.id.et_search_text);
        et.setText("没有这种商品");
        // A key-down of ENTER in the search field starts the search.
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idleUntil(() -> add.findViewById(R.id.ll_null_goods).isShown());
        // With no match, the empty view takes the grid's place.
        assertFalse(add.findViewById(R.id.pull_add_list).isShown());
    }
}
