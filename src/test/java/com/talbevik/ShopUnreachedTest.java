/*
 * Exercises screens, fragments, dialogs and popups by building them directly from the Intent
 * extras or host activity their caller would supply. Fragments go through host, which adds them to
 * a bare FragmentActivity and optionally marks them visible, as a tab pager would. Activities are
 * built from intent with the extras each screen reads. Most tests log in first, then check the
 * stub server's tables or the views' bound text. Clicks that start another screen are followed
 * with open.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talbevik.activity.AddCommentActivity;
import com.talbevik.activity.AddWishActivity;
import com.talbevik.activity.AllWishActivity;
import com.talbevik.activity.CanUseProfitDetailActivity;
import com.talbevik.activity.CheckImgsActivity;
import com.talbevik.activity.ExchargeRulerActivity;
import com.talbevik.activity.GoodsLeftDropdownMenuWindow;
import com.talbevik.activity.GoodsRightDropdownMenuWindow;
import com.talbevik.activity.MainActivity;
import com.talbevik.activity.MySalesFragment;
import com.talbevik.activity.MySalesFragmentNull;
import com.talbevik.activity.MyShopFragment;
import com.talbevik.activity.MyShopFragmentNull;
import com.talbevik.activity.MyWishFragment;
import com.talbevik.activity.OrderFragment;
import com.talbevik.activity.OrderInfoActivity;
import com.talbevik.activity.OrderShareActivity;
import com.talbevik.activity.ProfitActivity;
import com.talbevik.util.CommonTipDialog;
import com.talbevik.util.ProgressDialogOperate;
import com.talbevik.demo.FileTraversal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Screens nothing in the app starts, run from the Intent or the host their caller would use. */
public class ShopUnreachedTest extends ShopOwnerBase {

    /** Hosts the fragment the way a tab pager does: added to an activity, then shown. */
    private static FragmentActivity host(Fragment f, boolean shown) {
        // commitNow attaches the fragment synchronously, so getView is usable as soon as host
        // returns.
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        // With shown false the visibility hint is left as the caller set it, which lets a test
        // mark the fragment visible before its view exists.
        if (shown) f.setUserVisibleHint(true);
        return a;
    }

    private static Intent intent(Class<?> c) {
        return new Intent(RuntimeEnvironment.getApplication(), c);
    }

    /**
     * Reads the first left-hand product name, or "" when no row is bound yet, so polling before
     * the list fills returns an empty name rather than throwing.
     */
    private static String firstGoods(ListView l) {
        View v = l.findViewById(R.id.tv_sort_good_left);
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    @Test
    public void myShopFragmentListsMyGoodsKeepsTheSortOnAPullFiltersByCategoryAndTakesOne() throws Exception {
        MainActivity main = login();
        main.findViewById(R.id.ll_category).performClick(); // the category tab caches the categories
        // The fragment's category menu draws on the cached categories, so the test waits until the
        // category_data preference is set.
        idleUntil(() -> com.talbevik.util.SharedPreferencesHelper.getInstance(main).getStringValue("category_data") != null);
        MyShopFragment f = new MyShopFragment();
        host(f, true);
        PullToRefreshListView pull = f.getView().findViewById(R.id.pull_fragshop_good_list);
        ListView l = pull.getRefreshableView();
        idleUntil(() -> boundText(l).contains("星辰X1智能手机") && boundText(l).contains("云裳纯棉衬衫"));
        l.findViewById(R.id.ll_header_filter).performClick();
        // Choosing the price entry in the left filter menu reorders the list; the poll waits for
        // the cheaper product to lead.
        f.pwGoodCtgLeftMenu.getContentView().findViewById(R.id.tv_myshop_price).performClick();
        idleUntil(() -> firstGoods(l).equals("云裳纯棉衬衫")); // cheapest first
        long t = SystemClock.uptimeMillis(); // a finger drags the list down from its top
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Moves in 20 px steps from y 70 to 650, thirty moves in all; the assertion below requires
        // that the release starts a refresh.
        for (int y = 70; y <= 650; y += 20) pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 650, 0));
        assertTrue(pull.isRefreshing());
        idleUntil(() -> !pull.isRefreshing());
        // After the pull refresh the price order must still hold.
        assertEquals("云裳纯棉衬衫", firstGoods(l));
        l.findViewById(R.id.ll_header_filter).performClick();
        f.pwGoodCtgLeftMenu.getContentView().findViewById(R.id.tv_myshop_type).performClick();
        // The type menu exists only after that choice, so the poll waits for it to be created and
        // to list the category.
        idleUntil(() -> f.typeGoodMenu != null && boundText(f.typeGoodMenu.getContentView()).contains("服装鞋帽"));
        // Clicks the tv_type view in the row that holds the category name.
        near(f.typeGoodMenu.getContentView(), "服装鞋帽", R.id.tv_type).performClick();
        idleUntil(() -> !screenText(l).contains("星辰X1智能手机"));
        assertTrue(screenText(l).contains("云裳纯棉衬衫"));
        // the category's one product taken off the shelf: the list stays on that category
        l.findViewById(R.id.ll_shop_good_delete_left).performClick();
        idleUntil(() -> !ProgressDialogOperate.isShowing()); // taken off, then the list fetched again
        // The removed product must not come back after the list is fetched again.
        assertFalse(boundText(l).contains("星辰X1智能手机"));
    }

    @Test
    public void myShopFragmentShownBeforeItsViewListsMyGoods() throws Exception {
        login();
        MyShopFragment f = new MyShopFragment();
        f.setUserVisibleHint(true); // a pager marks its first page shown before making its view
        // Passing false keeps that early hint, so the list must load through the path taken when
        // the view is created.
        host(f, false);
        ListView l = ((PullToRefreshListView) f.getView().findViewById(R.id.pull_fragshop_good_list)).getRefreshableView();
        idleUntil(() -> boundText(l).contains("星辰X1智能手机"));
    }

    @Test
    public void mySalesFragmentShowsMyRebatesAndOpensTheProfitPages() throws Exception {
        login();
        MySalesFragment f = new MySalesFragment();
        FragmentActivity a = host(f, true);
        TextView total = f.getView().findViewById(R.id.tv_total_profit_num), usable = f.getView().findViewById(R.id.tv_use_profit_num);
        // The total arrives from the server first; the usable figure is checked once the total has
        // been bound.
        idleUntil(() -> "80.00".equals(total.getText().toString()));
        assertEquals("50.00", usable.getText().toString());
        f.getView().findViewById(R.id.tv_total_profit_detail).performClick();
        ProfitActivity profit = open(a, ProfitActivity.class);
        assertTrue(boundText(profit.findViewById(R.id.ll_detail_1)).contains("2024-06"));
        f.getView().findViewById(R.id.tv_use_profit_detail).performClick();
        CanUseProfitDetailActivity canUse = open(a, CanUseProfitDetailActivity.class);
        idleUntil(() -> boundText(canUse.findViewById(R.id.pull_canuse_profitdetail_list)).contains("20240601100001"));
        // the exchange rules (no view of the fragment's takes this id): a screen the manifest declares
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The private clickListener is reached through reflection and handed a bare view carrying
        // the rules id; only that id is given to the listener.
        View rules = new View(a);
        rules.setId(R.id.tv_charge_ruler);
        Field listener = MySalesFragment.class.getDeclaredField("clickListener");
        listener.setAccessible(true);
        ((View.OnClickListener) listener.get(f)).onClick(rules);
        open(a, ExchargeRulerActivity.class);
    }

    @Test
    public void orderFragmentListsUnpaidOrdersAndClosesOne() throws Exception {
        login();
        // The order is committed before the fragment is built; sort is read from the arguments, so
        // it is set before host attaches the fragment.
        JSONObject order = commitOrder("302", "0", 1);
        OrderFragment f = new OrderFragment();
        Bundle args = new Bundle();
        args.putInt("sort", 1);
        f.setArguments(args);
        host(f, false);
        ListView l = ((PullToRefreshListView) f.getView().findViewById(R.id.pull_refresh_list)).getRefreshableView();
        idleUntil(() -> boundText(l).contains("世纪大道1号"));
        near(l, "世纪大道1号", R.id.btn_delete).performClick();
        // Deleting asks for confirmation; pressing its positive button must close the order, which
        // the server records as status 6.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_tip_dialog_positive).performClick();
        idleUntil(() -> order.getInt("status") == 6);
    }

    @Test
    public void orderShareShowsTheOrderAndPreviewsIt() throws Exception {
        login();
        // The screen reads the order id and order_type from the Intent, as its caller would pass
        // them.
        OrderShareActivity share = Robolectric.buildActivity(OrderShareActivity.class,
                intent(OrderShareActivity.class).putExtra("orderid", "20240601100001").putExtra("order_type", 4)).setup().get();
        // Amounts are shown with a ¥ sign and two decimals.
        idleUntil(() -> ((TextView) share.findViewById(R.id.tv_order_price)).getText().toString().equals("¥1699.00"));
        assertEquals("¥50.00", ((TextView) share.findViewById(R.id.tv_order_rebate)).getText().toString());
        assertTrue(((TextView) share.findViewById(R.id.tv_order_info)).getText().toString().endsWith("20240601100001"));
        share.findViewById(R.id.img_product).performClick();
        OrderInfoActivity info = open(share, OrderInfoActivity.class);
        assertTrue(screenText(info).contains("20240601100001"));
    }

    @Test
    public void addCommentPostsACommentOnAWish() throws Exception {
        login();
        AddCommentActivity c = Robolectric.buildActivity(AddCommentActivity.class, intent(AddCommentActivity.class)
                .putExtra("wallId", "7").putExtra("replayInfo", "").putExtra("touserid", "0")).setup().get();
        ((EditText) c.findViewById(R.id.et_add_comment)).setText("愿望成真");
        c.findViewById(R.id.ll_send).performClick();
        // Sending must finish the screen with RESULT_OK and leave a row in wishcomments with the
        // wall id and text.
        idleUntil(c::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        JSONObject row = StubServer.db.list("wishcomments").getJSONObject(0);
        assertEquals("7", row.getString("wallid"));
        assertEquals("愿望成真", row.getString("content"));
    }

    @Test
    public void tipDialogShowsAHeadImage() throws Exception {
        CommonTipDialog d = new CommonTipDialog(Robolectric.buildActivity(Activity.class).setup().get());
        d.setHeadImage(R.drawable.ic_launcher); // no screen sets one yet
        // The head image is expected as the background of the first child of ll_contain_head.
        assertTrue(((android.view.ViewGroup) d.findViewById(R.id.ll_contain_head)).getChildAt(0).getBackground() != null);
    }

    @Test
    public void anEmptyCommentIsNotSent() throws Exception {
        AddCommentActivity c = Robolectric.buildActivity(AddCommentActivity.class, intent(AddCommentActivity.class)
                .putExtra("wallId", "7").putExtra("replayInfo", "").putExtra("touserid", "0")).setup().get();
        ((EditText) c.findViewById(R.id.et_add_comment)).setText("   ");
        c.findViewById(R.id.ll_send).performClick();
        assertEquals(c.getString(R.string.comment_no_content_warning), toast());
        assertFalse(c.isFinishing());
    }

    @Test
    public void checkImgsPicksPhotosForAWish() throws Exception {
        // Two real 60x60 JPEGs are written under DCIM and their paths listed in a FileTraversal,
        // which the screen receives as its data extra.
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        FileTraversal folder = new FileTraversal();
        for (String n : new String[] { "a.jpg", "b.jpg" }) {
            File p = new File(dir, n);
            try (FileOutputStream out = new FileOutputStream(p)) {
                Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            folder.filecontent.add(p.getPath());
        }
        CheckImgsActivity pick = Robolectric.buildActivity(CheckImgsActivity.class, intent(CheckImgsActivity.class)
                .putExtra("data", folder).putExtra("wishdes", "想要一台新手机").putStringArrayListExtra("files", new ArrayList<String>())).setup().get();
        android.widget.GridView grid = pick.findViewById(R.id.gridView1);
        idleUntil(() -> grid.getChildCount() == 2);
        // Picking the second cell and pressing the title confirm must open AddWishActivity
        // carrying just that file and the wish text.
        grid.getChildAt(1).performClick();
        pick.findViewById(R.id.et_title_text).performClick();
        AddWishActivity wish = open(pick, AddWishActivity.class);
        assertEquals(java.util.Arrays.asList(folder.filecontent.get(1)), wish.getIntent().getStringArrayListExtra("files"));
        assertEquals("想要一台新手机", ((EditText) wish.findViewById(R.id.add_wish_activity_des)).getText().toString());
    }

    @Test
    public void myWishFragmentFliesTheBalloonsThenOpensTheWishWall() throws Exception {
        MyWishFragment f = new MyWishFragment();
        FragmentActivity a = host(f, true);
        // The balloons are tapped before the animation layout, and the wall opens from the
        // layout's click.
        f.getView().findViewById(R.id.iv_balloon01).performClick();
        f.getView().findViewById(R.id.anim_layout).performClick();
        open(a, AllWishActivity.class);
    }

    @Test
    public void placeholderPagesShowTheirText() throws Exception {
        MyShopFragmentNull shop = new MyShopFragmentNull();
        host(shop, true);
        // These placeholder fragments are checked only for showing some text.
        assertTrue(screenText(shop.getView()).length() > 0);
        MySalesFragmentNull sales = new MySalesFragmentNull();
        host(sales, true);
        assertTrue(screenText(sales.getView()).length() > 0);
    }

    @Test
    public void goodsSortPopupsPostTheChosenSort() throws Exception {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<Integer> codes = new ArrayList<Integer>();
        // Collects each posted message code in arrival order.
        Handler h = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                codes.add(m.what);
            }
        };
        TextView label = new TextView(a);
        // Each popup posts its choice to the handler and dismisses itself; the price sort must
        // give 94 and the sales preference 115, in click order.
        GoodsLeftDropdownMenuWindow left = new GoodsLeftDropdownMenuWindow(a, h, a.getString(R.string.myshop_default), label);
        left.showAsDropDown(a.getWindow().getDecorView());
        left.getContentView().findViewById(R.id.tv_myshop_price).performClick();
        assertFalse(left.isShowing());
        // The right popup is given null for its current choice and the same label twice.
        GoodsRightDropdownMenuWindow right = new GoodsRightDropdownMenuWindow(a, h, null, label, label);
        right.showAsDropDown(a.getWindow().getDecorView());
        right.getContentView().findViewById(R.id.tv_preference_sales).performClick();
        assertFalse(right.isShowing());
        idleUntil(() -> codes.size() == 2);
        assertEquals(java.util.Arrays.asList(94, 115), codes);
    }
}
