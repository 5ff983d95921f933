/*
 * Robolectric tests of opening a shop from the "Me" tab and of the shop-owner hub. openShopForm
 * edits the seed account in the stub database before logging in, so the tab offers open-shop
 * instead of my-shop, and then presses that row. The tests fill the form, getting the SMS code
 * from the stub database, and check the account and store rows afterwards. They also check that
 * the main screen switches to the my-shop row.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.talbevik.activity.MainActivity;
import com.talbevik.activity.ManageShopActivity;
import com.talbevik.activity.OpenShopActivity;

import org.json.JSONObject;
import org.junit.Test;

/** Open a shop, the "Me" tab and the shop-owner hub. */
public class ShopOwnerHubTest extends ShopOwnerBase {

    private OpenShopActivity openShopForm() throws Exception {
        // Clearing the store id and setting storeMasterType to "1" is what makes the "Me" tab show
        // the open-shop row; this must happen before login reads the account.
        row("accounts", "id", "1").put("storeid", "").put("storeMasterType", "1");
        MainActivity main = login();
        main.findViewById(R.id.ll_my_info).performClick();
        idleUntil(() -> main.findViewById(R.id.rl_open_shop).isShown());
        return press(main, main.findViewById(R.id.rl_open_shop), OpenShopActivity.class);
    }

    @Test
    public void opensAShopWithTheSmsCode() throws Exception {
        OpenShopActivity open = openShopForm();
        assertEquals("13800000000", ((EditText) open.findViewById(R.id.et_mobile)).getText().toString());
        ((EditText) open.findViewById(R.id.et_shop_name)).setText("新开小店");
        open.findViewById(R.id.tv_get_code).performClick();
        idleUntil(() -> row("smscodes", "phone", "13800000000") != null);
        JSONObject sms = row("smscodes", "phone", "13800000000");
        // The code sent for opening a shop is recorded with type "4".
        assertEquals("4", sms.getString("type"));
        ((EditText) open.findViewById(R.id.et_code)).setText(sms.getString("code"));
        open.findViewById(R.id.btn_open_shop).performClick();
        idleUntil(open::isFinishing);
        JSONObject acc = row("accounts", "id", "1");
        // After opening, the account's storeMasterType becomes "0" and its new store id points to
        // a store row holding the entered name.
        assertEquals("0", acc.getString("storeMasterType"));
        assertEquals("新开小店", row("stores", "id", acc.getString("storeid")).getString("storeName"));
        // the app logs in again: the "Me" tab now shows the my-shop row
        MainActivity main = MainActivity.getInstance();
        idleUntil(() -> main.findViewById(R.id.rl_my_shop).isShown() && !main.findViewById(R.id.rl_open_shop).isShown());
    }

    @Test
    public void anEmptyShopNameIsRefused() throws Exception {
        OpenShopActivity open = openShopForm();
        open.findViewById(R.id.btn_open_shop).performClick();
        assertEquals(open.getString(R.string.open_shop_name_null), toast());
        // An empty shop name is refused with a toast before any request, and the form stays open.
        assertFalse(open.isFinishing());
    }

    @Test
    public void theHubShowsMyShopAndItsRebates() throws Exception {
        ManageShopActivity hubScreen = hub(login());
        // The hub fills in after its requests return, so the test idles until the ¥80.00 rebate
        // figure is shown before checking the shop name and the ¥0.00 figure.
        idleUntil(() -> screenText(hubScreen).contains("¥80.00"));
        String s = screenText(hubScreen);
        assertTrue(s, s.contains("小明的微店") && s.contains("¥0.00"));
    }
}
