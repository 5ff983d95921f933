/*
 * Tests the buyer's actions on a completed order: writing a review with ratings and a photo, and
 * asking for a refund with bank details. It also tests binding a bank card from the shop screen.
 * Each test walks from the signed-in home or the done-orders tab, through the screens the app
 * starts, and returns results between activities with resultTo. Form checks that run on the client
 * are read straight from the toast. Checks that need the server are polled with idleUntil, and
 * final state is read from the stub server's comments, orders, refund and account rows.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talbevik.activity.ActAppraise2;
import com.talbevik.activity.ActMyBuy;
import com.talbevik.activity.ActOrderInfo2;
import com.talbevik.activity.ActRefund;
import com.talbevik.activity.AddBankNumActivity;
import com.talbevik.activity.MainActivity;
import com.talbevik.activity.ManageShopActivity;
import com.talbevik.image.select.MultiImageSelectorActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Rating and reviewing a bought product with a photo; a refund request, and binding the bank card. */
public class ShopReviewRefundTest extends ShopBuyerBase {

    /** The completed phone order, from the "done" tab of my orders. */
    private ActMyBuy doneOrders() throws Exception {
        ActMyBuy buy = myOrders(signedIn(), R.id.tv_order_close).get();
        waitText(buy.findViewById(R.id.pull_refresh_scrollview), "星辰X1智能手机");
        return buy;
    }

    @Test
    public void reviewWithStarsTextAndACameraPhoto() throws Exception {
        ActMyBuy buy = doneOrders();
        click(inRow(buy.findViewById(R.id.pull_refresh_scrollview), R.id.ll_goods, "星辰X1智能手机"));
        ActOrderInfo2 info = next(buy, ActOrderInfo2.class);
        View details = info.findViewById(R.id.pull_refresh_scrollview);
        waitText(details, "评价");
        Button appraise = (Button) details.findViewById(R.id.appraise_btn);
        click(appraise);
        // The review screen is started for a result, so the order detail can refresh its button
        // when the review comes back.
        ActAppraise2 a = nextForResult(info, ActAppraise2.class);

        type(a.getWindow().getDecorView(), R.id.appraise_content, "手机很好用，发货也快");
        click(a.findViewById(R.id.submit_btn));
        // Submitting with text but no ratings is refused on the client: the first missing score,
        // delivery speed, is named in the toast.
        assertEquals("发货速度未打分", toast());
        // All three ratings are set to five stars so the next submit passes the client's checks.
        for (int id : new int[] { R.id.speed_rating, R.id.quality_rating, R.id.attitude_rating }) ((RatingBar) a.findViewById(id)).setRating(5);

        GridView grid = (GridView) a.findViewById(R.id.select_grid);
        grid.performItemClick(null, 0, 0); // the add-photo cell
        MultiImageSelectorActivity picker = nextForResult(a, MultiImageSelectorActivity.class);
        ((GridView) picker.findViewById(R.id.multi_image_selector_grid)).performItemClick(null, 0, 0); // the camera cell
        // The camera request the picker starts is answered with a small 40x40 bitmap in the "data"
        // extra, the way a camera returns a thumbnail.
        Intent toCamera = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(toCamera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        // Hands the picker's result back to the review screen, which then holds one photo for
        // upload.
        resultTo(a, picker);

        click(a.findViewById(R.id.submit_btn));
        idleUntil(a::isFinishing);
        JSONObject c = StubServer.db.find("comments", "content", "手机很好用，发货也快");
        assertEquals("101", c.getString("productid"));
        // The review must be stored against the product with exactly one attachment, the camera
        // photo.
        assertEquals(1, c.getJSONArray("AttachList").length());
        assertEquals(1, order("20240601100001").getJSONArray("products").getJSONObject(0).getInt("commented"));
        // Returning the review's result to the order detail turns the review button into the
        // reviewed label and disables it.
        resultTo(info, a);
        assertEquals("已评价", appraise.getText().toString());
        assertTrue(!appraise.isEnabled());
    }

    @Test
    public void refundRequestWithBankDetailsMovesTheOrderToRefunds() throws Exception {
        ActMyBuy buy = doneOrders();
        click(inRow(buy.findViewById(R.id.pull_refresh_scrollview), R.id.tv_refund, "星辰X1智能手机"));
        ActRefund f = next(buy, ActRefund.class);
        View form = f.getWindow().getDecorView();
        // The refund form is pre-filled with the order number of the clicked row.
        assertEquals("20240601100001", ((TextView) f.findViewById(R.id.commodity_odd)).getText().toString());
        click(f.findViewById(R.id.submit_btn));
        // An empty submit is refused on the client with the incomplete-form toast and sends
        // nothing.
        assertEquals("亲，信息填写不完整，请正确填写哦~", toast());

        type(form, R.id.user_name, "小明");
        click(f.findViewById(R.id.bank_card));
        pickInPopup("招商银行");
        type(form, R.id.pay_info, "北京朝阳支行");
        type(form, R.id.et_bank_no, "6225880112345678");
        click(f.findViewById(R.id.bank_regional));
        // The region dialog is walked from province through city to district; only the district
        // ends up in the refund's area field.
        pickArea(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "北京市", "北京市", "朝阳区");
        type(form, R.id.expressno, "SF1234567890");
        type(form, R.id.reasons, "屏幕有划痕");
        click(f.findViewById(R.id.submit_btn));
        idleUntil(f::isFinishing);
        // A granted request moves the order to status 5, which is why it then appears under the
        // refunds tab.
        assertEquals(5, order("20240601100001").getInt("status"));
        // The first refund row keeps the submitted form under "raw", so bank name and area can be
        // checked as they were sent.
        JSONObject raw = StubServer.db.list("drawbacks").getJSONObject(0).getJSONObject("raw");
        assertEquals("招商银行", raw.getString("bankname"));
        assertEquals("朝阳区", raw.getString("area"));

        // Tab 4 of my orders lists refunds; the order must show there after the request.
        View refunds = ShopMyOrdersTest.tab(buy, 4);
        waitText(refunds, "星辰X1智能手机");
    }

    @Test
    public void bankCardIsBoundAfterMismatchedAndTooShortNumbersAreRefused() throws Exception {
        MainActivity main = signedIn();
        click(main.findViewById(R.id.ll_my_info));
        click(main.findViewById(R.id.rl_my_shop));
        ManageShopActivity shop = next(main, ManageShopActivity.class);
        click(shop.findViewById(R.id.rl_card));
        AddBankNumActivity b = next(shop, AddBankNumActivity.class);
        View form = b.getWindow().getDecorView();
        waitText(b.findViewById(R.id.tv_top_title), b.getString(R.string.AddBankNum_add_bank)); // the saved card (none) has loaded
        type(form, R.id.et_person_name, "小明");
        click(b.findViewById(R.id.account_bank_view));
        pickInPopup("中国银行");
        type(form, R.id.et_bank_branch, "北京分行");
        click(b.findViewById(R.id.tv_address));
        pickArea(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "北京市", "北京市", "东城区");
        type(form, R.id.et_bank_num, "6217000011112222");
        type(form, R.id.et_bank_num_retype, "6217000011113333");
        click(b.findViewById(R.id.tv_save_info));
        // Each save first asks for confirmation in a dialog; the positive button must be pressed
        // before the numbers are checked.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_tip_dialog_positive));
        // Two different card numbers are refused on the client right after confirming, so no
        // polling is needed.
        assertEquals(b.getString(R.string.AddBankNum_input_card_id_dif), toast());

        type(form, R.id.et_bank_num, "6217000011");
        type(form, R.id.et_bank_num_retype, "6217000011");
        click(b.findViewById(R.id.tv_save_info));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_tip_dialog_positive));
        idleUntil(() -> "银行卡号格式不正确".equals(toast())); // too short for the server

        type(form, R.id.et_bank_num, "6217000011112222");
        type(form, R.id.et_bank_num_retype, "6217000011112222");
        click(b.findViewById(R.id.tv_save_info));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_tip_dialog_positive));
        idleUntil(b::isFinishing);
        JSONObject acc = StubServer.db.find("accounts", "id", "1");
        assertEquals("6217000011112222", acc.getString("bankaccount"));
        // The server stores bank and branch joined by a space as one name, and only the district
        // as the area.
        assertEquals("中国银行 北京分行", acc.getString("bankname"));
        assertEquals("东城区", acc.getString("bank_area"));
    }
}
