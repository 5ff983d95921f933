/*
 * Builds product groups from the owner's store goods in AddGroupProductActivity, then views and
 * edits one in GroupProductDetailActivity, checking each step in the stub database's productgroups
 * table. Both activities are started directly. The test assembles the detail screen's group_info
 * extra from the stored group and the products table. Editing is a round trip: the detail screen
 * starts the add screen for a result, the test builds that screen from the same intent, then feeds
 * its result code and intent back to the detail screen, which then shows the re-added product. The
 * second test shows that a group of one product is refused and that no group row is written.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.talbevik.activity.AddGroupProductActivity;
import com.talbevik.activity.GroupProductDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/** Product groups: create one from my shop's goods, view it, remove a product, add one back by editing. */
public class ShopGroupTest extends ShopOwnerBase {

    /**
     * The wait ensures that both seeded store goods have bound before any pick is made by name.
     */
    private AddGroupProductActivity newGroupScreen() throws Exception {
        login();
        AddGroupProductActivity add = Robolectric.buildActivity(AddGroupProductActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddGroupProductActivity.class)).setup().get();
        idleUntil(() -> boundText(list(add)).contains("星辰X1智能手机") && boundText(list(add)).contains("云裳纯棉衬衫"));
        return add;
    }

    private static android.widget.ListView list(Activity a) {
        return ((com.handmark.pulltorefresh.library.PullToRefreshListView) a.findViewById(R.id.pull_ref_add_group_product_list)).getRefreshableView();
    }

    @Test
    public void createsViewsAndEditsAGroup() throws Exception {
        // Adds product 301 to store 1, so the tea can be picked as a third product next to the two
        // seeded goods.
        StubServer.db.list("storeproducts").put(new JSONObject().put("storeid", "1").put("productid", "301").put("addtime", "2024-03-04 10:00:00"));
        AddGroupProductActivity add = newGroupScreen();
        ((EditText) add.findViewById(R.id.et_group_name)).setText("夏日组合");
        for (String name : new String[] { "星辰X1智能手机", "云裳纯棉衬衫", "西湖龙井茶250g" }) {
            scrollTo(list(add), name, R.id.iv_add).performClick();
        }
        // One picked-item view is added per picked product.
        assertEquals(3, ((android.view.ViewGroup) add.findViewById(R.id.ll_group_item)).getChildCount());
        add.findViewById(R.id.tv_ok_btn).performClick();
        idleUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        JSONObject g = StubServer.db.list("productgroups").getJSONObject(0);
        assertEquals("夏日组合", g.getString("title"));
        // productids keeps the order of the picks, joined by commas: 101, 201, 301 gives
        // "101,201,301".
        assertEquals("101,201,301", g.getString("productids"));

        // the group list opens the group with its products
        JSONArray ps = new JSONArray();
        // Each id's products row supplies name, price, rebates and image under the keys the detail
        // screen reads; the url carries the id and storeid=1.
        for (String id : g.getString("productids").split(",")) {
            JSONObject p = row("products", "Id", id);
            ps.put(new JSONObject().put("id", id).put("productName", p.get("ProductName")).put("productPrice", p.get("SellPrice"))
                    .put("rebates", p.get("Rebates")).put("url", "http://preview.example/product.html?id=" + id + "&storeid=1")
                    .put("productImage", p.get("Image_300_300")).put("productImage_300_300", p.get("Image_300_300")));
        }
        JSONObject info = new JSONObject().put("id", g.get("id")).put("title", g.get("title")).put("description", "").put("product", ps);
        GroupProductDetailActivity detail = Robolectric.buildActivity(GroupProductDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupProductDetailActivity.class).putExtra("group_info", info.toString())).setup().get();
        View grid = detail.findViewById(R.id.pull_ref_group_product_list);
        idleUntil(() -> boundText(grid).contains("云裳纯棉衬衫"));
        near(grid, "云裳纯棉衬衫", R.id.img_delete).performClick();
        idleUntil(() -> !screenText(grid).contains("云裳纯棉衬衫"));
        // g is the row held by the stub database itself, so the deletion shows here as "101,301"
        // without reading it again.
        assertEquals("101,301", g.getString("productids"));

        // editing: the free cell opens the group in the add screen, 云裳 is picked again
        android.widget.GridView cells = (android.widget.GridView) grid;
        // Free cells are found by a visible ll_goods_null; the click starts the for-result intent
        // taken next.
        for (int i = 0; i < cells.getChildCount(); i++)
            if (cells.getChildAt(i).findViewById(R.id.ll_goods_null).isShown()) cells.getChildAt(i).findViewById(R.id.ll_goods_null).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        // Built from the intent the detail screen sent, so the add screen opens on the existing
        // group with its name filled in.
        AddGroupProductActivity mod = Robolectric.buildActivity(AddGroupProductActivity.class, edit.intent).setup().get();
        assertEquals("夏日组合", ((EditText) mod.findViewById(R.id.et_group_name)).getText().toString());
        scrollTo(list(mod), "云裳纯棉衬衫", R.id.iv_add).performClick();
        mod.findViewById(R.id.tv_ok_btn).performClick();
        idleUntil(mod::isFinishing);
        // The re-picked 201 goes after the ids already there, giving "101,301,201".
        assertEquals("101,301,201", g.getString("productids"));
        // Hands the add screen's result back as the system would, which makes the detail grid show
        // the shirt again.
        shadowOf(detail).receiveResult(edit.intent, shadowOf(mod).getResultCode(), shadowOf(mod).getResultIntent());
        idleUntil(() -> boundText(grid).contains("云裳纯棉衬衫"));
    }

    @Test
    public void aGroupOfOneProductIsRefused() throws Exception {
        AddGroupProductActivity add = newGroupScreen();
        ((EditText) add.findViewById(R.id.et_group_name)).setText("单品");
        // Only one product is picked before confirming.
        near(list(add), "星辰X1智能手机", R.id.iv_add).performClick();
        add.findViewById(R.id.tv_ok_btn).performClick();
        assertEquals(add.getString(R.string.add_group_insufficient_num), toast());
        assertFalse(add.isFinishing());
        // The refusal is local: no group row reaches the stub database.
        assertTrue(StubServer.db.list("productgroups").length() == 0);
    }
}
