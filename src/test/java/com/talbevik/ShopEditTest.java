/*
 * Reaches the shop editing screen through the owner's hub and the my-shop list, checks that it is
 * prefilled from store 1, and checks that saving writes back to the stub database's stores table.
 * The logo change runs the whole camera round trip under Robolectric. The second item of the photo
 * dialog starts a camera intent, and the test fills its output URI with a real JPEG. The camera
 * result then starts a crop intent on that same file, and the crop result carries a bitmap under
 * "data" for the screen to upload. The second test shows that a name of only spaces is refused:
 * the screen does not finish and nothing is written.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talbevik.activity.EditShopActivity;
import com.talbevik.activity.MyShopActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

/** Editing my shop: name, WeChat id, contacts, theme and a new logo from the camera. */
public class ShopEditTest extends ShopOwnerBase {

    /**
     * The wait for the shop list to bind comes before looking up ll_ownerinfo, because that view
     * is found among the list's rows. The name check confirms that the form loaded store 1.
     */
    private EditShopActivity editScreen() throws Exception {
        com.talbevik.activity.ManageShopActivity h = hub(login());
        MyShopActivity shop = press(h, h.findViewById(R.id.manage_shop_header), MyShopActivity.class);
        android.widget.ListView l = ((PullToRefreshListView) shop.findViewById(R.id.pull_fragshop_good_list)).getRefreshableView();
        idleUntil(() -> boundText(l).contains("云裳纯棉衬衫"));
        EditShopActivity edit = press(shop, l.findViewById(R.id.ll_ownerinfo), EditShopActivity.class);
        assertEquals("小明的微店", ((EditText) edit.findViewById(R.id.edit_shop_store_name)).getText().toString());
        return edit;
    }

    @Test
    public void savesNameContactsThemeAndANewLogo() throws Exception {
        EditShopActivity edit = editScreen();
        assertEquals("xiaoming_wx", ((EditText) edit.findViewById(R.id.edit_shop_weixin)).getText().toString());
        assertEquals("QQ 10001", ((EditText) edit.findViewById(R.id.edit_shop_other_contacts)).getText().toString());
        // the theme list comes from the server; pick the last of its three, 典雅蓝
        idleUntil(() -> boundText(edit.findViewById(R.id.ll_store_theme)).contains("热情红"));
        // near finds the theme image beside its label; picking the third theme is what later saves
        // themeID 3.
        near(edit.findViewById(R.id.ll_store_theme), "典雅蓝", R.id.item_store_theme_img).performClick();
        // a new logo from the camera, cropped, then uploaded
        edit.findViewById(R.id.edit_shop_store_ic).performClick();
        // Item index 1 of the photo source dialog is the one that starts the camera, since a
        // for-result intent is expected right after.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap shot = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // No camera app runs, so the test writes the file named by EXTRA_OUTPUT itself; the crop
        // step must then point at that same path.
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // An empty result Intent is enough: the screen goes on from the file it asked the camera
        // to write.
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(photo.getPath(), crop.intent.getData().getPath());
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        // The upload follows the crop result, not the save, so waiting for its toast keeps the
        // save below from running before the logo URL exists.
        idleUntil(() -> "上传成功".equals(toast()));

        ((EditText) edit.findViewById(R.id.edit_shop_store_name)).setText("小明的新店");
        ((EditText) edit.findViewById(R.id.edit_shop_weixin)).setText("xm_new");
        ((EditText) edit.findViewById(R.id.edit_shop_other_contacts)).setText("QQ 20002");
        edit.findViewById(R.id.edit_shop_save).performClick();
        idleUntil(edit::isFinishing);
        JSONObject store = row("stores", "id", "1");
        assertEquals("小明的新店", store.getString("storeName"));
        assertEquals("xm_new", store.getString("weixinNum"));
        assertEquals("QQ 20002", store.getString("otherContacts"));
        assertEquals(3, store.getInt("themeID"));
        // The message argument prints the stored logo if the check fails; only the URL prefix is
        // fixed, so only the prefix is compared.
        assertTrue(store.getString("storeLogo"), store.getString("storeLogo").startsWith("http://image.example/upload/pic.png?id="));
    }

    @Test
    public void aBlankShopNameIsNotSaved() throws Exception {
        EditShopActivity edit = editScreen();
        ((EditText) edit.findViewById(R.id.edit_shop_store_name)).setText("  ");
        edit.findViewById(R.id.edit_shop_save).performClick();
        assertEquals(edit.getString(R.string.shopName_blank), toast());
        assertFalse(edit.isFinishing());
        // The stored name is still the seeded one, so no save reached the server.
        assertEquals("小明的微店", row("stores", "id", "1").getString("storeName"));
    }
}
