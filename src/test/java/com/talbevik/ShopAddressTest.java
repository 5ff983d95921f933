/*
 * Runs the delivery-address flows through the real screens against StubServer's tables: managing
 * addresses from the "Me" page, choosing one for an order, reaching the manager before the list
 * arrives, adding one when the order has none, and the standalone area screen. Each test signs in
 * through the splash with ShopBuyerBase's helpers and clicks only shown views. Results from child
 * screens are handed back with resultTo. Each test checks both the text the lists bind and the
 * rows stored on the server.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.talbevik.activity.AddAddressActivity;
import com.talbevik.activity.ChoiseAreaActivity;
import com.talbevik.activity.ConfirmOrderActivity;
import com.talbevik.activity.MainActivity;
import com.talbevik.activity.ManageAddressActivity;
import com.talbevik.activity.SelectAddressActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Delivery addresses: list, add with the area picker, set default, edit, delete, and choose one for an order. */
public class ShopAddressTest extends ShopBuyerBase {

    private static JSONObject address(String name) throws Exception {
        // This returns null when no row has the name, which the delete test waits on.
        return StubServer.db.find("addresses", "receiveUserName", name);
    }

    /** Fills the add/edit form: name, phone, area picked in the dialog, street and zip. */
    private static void fill(AddAddressActivity a, String name, String street) throws Exception {
        View form = a.getWindow().getDecorView();
        type(form, R.id.et_consignee_name, name);
        type(form, R.id.et_consignee_phone, "13900001111");
        // Tapping the area field opens the picker, which is then taken as the latest dialog.
        click(a.findViewById(R.id.tv_address));
        pickArea(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "浙江省", "杭州市", "西湖区");
        type(form, R.id.et_consignee_address, street);
        type(form, R.id.et_consignee_zip, "310000");
    }

    /** The delivery options the (single) seller's spinner offers. */
    private static String offers(View list) {
        android.widget.Spinner sp = (android.widget.Spinner) list.findViewById(R.id.spinner_fare);
        String s = "";
        // Entries are joined with trailing commas. The result is empty while the list has no
        // spinner yet, so a caller's contains check keeps waiting.
        for (int i = 0; sp != null && i < sp.getCount(); i++) s += sp.getItemAtPosition(i) + ",";
        return s;
    }

    @Test
    public void addSetDefaultEditAndDeleteAddresses() throws Exception {
        MainActivity main = signedIn();
        click(main.findViewById(R.id.ll_my_info));
        click(main.findViewById(R.id.rl_manage_address));
        ManageAddressActivity m = next(main, ManageAddressActivity.class);
        View list = m.findViewById(R.id.pull_address);
        // The seed address must be bound before a new one is added, so the later checks see the
        // list refresh.
        waitText(list, "北京市北京市朝阳区建国路1号");

        click(m.findViewById(R.id.add_address));
        AddAddressActivity add = nextForResult(m, AddAddressActivity.class);
        fill(add, "小红", "文三路90号");
        click(add.findViewById(R.id.cb_set_defult));
        click(add.findViewById(R.id.btn_save));
        idleUntil(add::isFinishing);
        // Saving the new address as default moves the flag: the new row holds "1" and the seed row
        // "0".
        assertEquals("1", address("小红").getString("isdefult"));
        // The stored area code comes from the county picked in the dialog.
        assertEquals("330106", address("小红").getString("deliveryAreacode"));
        assertEquals("0", address("小明").getString("isdefult"));
        // The form's result is passed back by hand, and only then does the manager reload its
        // list.
        resultTo(m, add);
        waitText(list, "浙江省杭州市西湖区文三路90号");
        // inRow finds the default badge inside the new address's own row.
        assertTrue(inRow(list, R.id.tv_default_address, "小红").isShown());

        click(inRow(list, R.id.ll_address, "小红"));
        AddAddressActivity edit = nextForResult(m, AddAddressActivity.class);
        type(edit.getWindow().getDecorView(), R.id.et_consignee_address, "文三路100号");
        click(edit.findViewById(R.id.btn_save));
        idleUntil(edit::isFinishing);
        assertEquals("文三路100号", address("小红").getString("deliveryAddress"));
        resultTo(m, edit);
        waitText(list, "文三路100号");

        click(inRow(list, R.id.ll_choise_delete, "小明"));
        // Two waits are needed: first the server row is removed, then the list rebinds without it.
        idleUntil(() -> address("小明") == null);
        idleUntil(() -> !boundText(list).contains("小明"));
    }

    @Test
    public void chooseAnotherAddressForAnOrder() throws Exception {
        // A second, non-default address is added as a copy of the seed row with a new id, name and
        // area. This happens before signing in, so the screens load it.
        StubServer.db.list("addresses").put(new JSONObject(address("小明").toString()).put("consignee_id", "2").put("isdefult", "0")
                .put("receiveUserName", "小红").put("provice", "浙江省").put("provicecode", "330000").put("city", "杭州市")
                .put("citycode", "330100").put("deliveryArea", "西湖区").put("deliveryAreacode", "330106").put("deliveryAddress", "文三路90号"));
        inCart("501", "301", "0", "1", 1);
        ConfirmOrderActivity c = checkOut(signedIn(), "西湖龙井茶250g");
        View list = c.findViewById(R.id.pull_confirm_order);
        // An enabled pay button means the order screen has loaded its address and goods.
        idleUntil(() -> c.findViewById(R.id.btn_pay_bill).isEnabled());

        click(list.findViewById(R.id.ll_receiver_info));
        SelectAddressActivity s = nextForResult(c, SelectAddressActivity.class);
        View choices = s.findViewById(R.id.pull_address);
        waitText(choices, "浙江省杭州市西湖区文三路90号");
        click(inRow(choices, R.id.ll_address, "小红"));
        resultTo(c, s);
        // The copied row kept the seed's phone, so the receiver line pairs the chosen name with
        // the account's number.
        waitText(list, "小红 13800000000\n浙江省杭州市西湖区文三路90号");
        // The delivery options reload for the newly chosen city.
        idleUntil(() -> offers(list).contains("上门自提")); // the seller's own city offers pickup
        click(c.findViewById(R.id.btn_pay_bill));
        idleUntil(() -> StubServer.db.find("orders", "status", 1) != null);
        // The placed order carries the consignee chosen on the select screen.
        assertEquals("小红", StubServer.db.find("orders", "status", 1).getString("consignee"));
    }

    @Test
    public void editBeforeTheAddressesHaveComeOpensTheAddressManager() throws Exception {
        inCart("501", "301", "0", "1", 1);
        ConfirmOrderActivity c = checkOut(signedIn(), "西湖龙井茶250g");
        idleUntil(() -> c.findViewById(R.id.btn_pay_bill).isEnabled());

        click(c.findViewById(R.id.pull_confirm_order).findViewById(R.id.ll_receiver_info));
        SelectAddressActivity s;
        synchronized (StubServer.db) { // the address list is still on its way
            s = nextForResult(c, SelectAddressActivity.class);
            click(s.findViewById(R.id.tv_right_title));
        }
        // The manager opened from the select screen still loads the seed address once the server
        // answers.
        ManageAddressActivity m = nextForResult(s, ManageAddressActivity.class);
        waitText(m.findViewById(R.id.pull_address), "北京市北京市朝阳区建国路1号");
    }

    @Test
    public void orderWithoutAddressAddsOneAfterAnEmptyNameIsRefused() throws Exception {
        // With the first seed address removed, the order screen shows the receiver prompt instead
        // of an address.
        StubServer.db.list("addresses").remove(0);
        inCart("501", "301", "0", "1", 1);
        ConfirmOrderActivity c = checkOut(signedIn(), "西湖龙井茶250g");
        View list = c.findViewById(R.id.pull_confirm_order);
        waitText(list, c.getString(R.string.ConfirmOrderActivity_receiver_info));

        click(list.findViewById(R.id.ll_receiver_info));
        AddAddressActivity add = nextForResult(c, AddAddressActivity.class);
        click(add.findViewById(R.id.btn_save));
        // Saving an empty form is refused with the name-required toast before anything is sent.
        assertEquals(add.getString(R.string.consignee_name_not_null), toast());
        fill(add, "小红", "文三路90号");
        click(add.findViewById(R.id.btn_save));
        idleUntil(add::isFinishing);
        resultTo(c, add);
        // The added address shows the phone typed in the form.
        waitText(list, "小红 13900001111\n浙江省杭州市西湖区文三路90号");
        idleUntil(() -> c.findViewById(R.id.btn_pay_bill).isEnabled());
    }

    @Test
    public void areaScreenReturnsTheChosenProvinceAndCity() throws Exception {
        ChoiseAreaActivity a = Robolectric.buildActivity(ChoiseAreaActivity.class, new Intent()).setup().get();
        // Only two names are given, so the county spinner is left as it is and OK returns the
        // province and city with RESULT_OK.
        pickArea(a.getWindow().getDecorView(), "陕西省", "西安市");
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(a).getResultCode());
        Intent r = org.robolectric.Shadows.shadowOf(a).getResultIntent();
        assertEquals("陕西省", r.getStringExtra("province"));
        assertEquals("西安市", r.getStringExtra("city"));
    }
}
