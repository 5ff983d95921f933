/*
 * Walks the signed-in shop account through its profile and settings screens: reading and saving
 * profile fields, the birthday check, binding an email, changing the phone with an SMS code, the
 * avatar upload and the nickname. Screens are reached from the MainActivity menu and opened with
 * open(). When a screen finishes, result() hands its result intent back to the screen that started
 * it, since Robolectric does not deliver it on its own. Assertions read the views and the stored
 * account through account(PHONE, ...), along with the rows StubServer.db keeps for SMS codes and
 * uploads, so each test checks both what is shown and what the server kept.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talbevik.activity.LoginActivity;
import com.talbevik.activity.MainActivity;
import com.talbevik.activity.ModifyPhoneEmailActivity;
import com.talbevik.activity.MyProfileActivity;
import com.talbevik.activity.SettingsActivity;
import com.talbevik.util.Contents;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import stubserver.StubServer;

/** My profile, changing the phone and binding an email, avatar and nickname. */
public class ShopProfileTest extends ShopAccountBase {

    /**
     * The id must name a TextView or a subclass, or the cast fails.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static MyProfileActivity profile(MainActivity main) throws Exception {
        click(main, R.id.ll_menu);
        click(main, R.id.ll_myinfo);
        MyProfileActivity p = open(main, MyProfileActivity.class);
        // The phone field showing the logged-in PHONE is taken as the sign that the profile
        // request has answered.
        idleUntil(() -> text(p, R.id.my_profile_phone_num).equals(PHONE));
        return p;
    }

    /** Hands the finished screen's result back to the one that started it. */
    static void result(Activity from, Activity done) {
        // Checked first so a screen that never called finish fails here instead of handing back an
        // unset result.
        assertTrue(done.isFinishing());
        // The finished screen's own intent is given as the request, since receiveResult matches it
        // against what the caller started to recover the request code.
        shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    @Test
    public void myProfileShowsTheServersDataAndSavesChanges() throws Exception {
        MyProfileActivity p = profile(login());
        assertEquals("小明", text(p, R.id.my_profile_nickname));
        assertEquals("xiaoming", text(p, R.id.my_profile_id));
        assertEquals("1990/5/20", text(p, R.id.my_profile_birthday));
        assertEquals("3000-5000", text(p, R.id.my_profile_income_range));
        assertTrue(((RadioButton) p.findViewById(R.id.my_profile_gender_male)).isChecked());
        type(p, R.id.my_profile_nickname, "小明明");
        type(p, R.id.my_profile_income_range, "5000-8000");
        // Female is stored as gender "2"; the untouched birthday must come back unchanged.
        click(p, R.id.my_profile_gender_female);
        click(p, R.id.my_profile_save);
        idleUntil(p::isFinishing);
        assertEquals("修改成功", toast());
        assertEquals("小明明", account(PHONE, "nickName"));
        assertEquals("5000-8000", account(PHONE, "incomeRange"));
        assertEquals("2", account(PHONE, "gender"));
        assertEquals("1990/5/20", account(PHONE, "birthday"));
    }

    @Test
    public void aBirthdayInTheFutureIsRefused() throws Exception {
        MyProfileActivity p = profile(login());
        click(p, R.id.my_profile_birthday);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // January 1 of next year is in the future whatever today's date is, so the check always
        // rejects it and the field keeps 1990/5/20.
        picker.updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> toast().equals(p.getString(R.string.my_profile_birhtday_right)));
        assertEquals("1990/5/20", text(p, R.id.my_profile_birthday));
    }

    @Test
    public void bindAnEmailThenChangeThePhoneAndLogInWithIt() throws Exception {
        MainActivity main = login();
        MyProfileActivity p = profile(main);
        click(p, R.id.my_profile_modify_email);
        ModifyPhoneEmailActivity email = open(p, ModifyPhoneEmailActivity.class);
        type(email, R.id.modify_email, "xm@mail.example");
        type(email, R.id.modify_email_confirm, "xm@mail.example");
        // Focus is placed on the field before saving, as after a user has typed there.
        shadowOf(email).setCurrentFocus(email.findViewById(R.id.modify_email));
        click(email, R.id.modify_phone_email_save);
        idleUntil(email::isFinishing);
        result(p, email);
        assertEquals("xm@mail.example", text(p, R.id.my_profile_email));
        assertEquals("xm@mail.example", account(PHONE, "email"));

        String phone = "13922223333";
        click(p, R.id.my_profile_modify_phone);
        ModifyPhoneEmailActivity m = open(p, ModifyPhoneEmailActivity.class);
        type(m, R.id.modify_phone_num, phone);
        click(m, R.id.modify_phone_sms_time_warning);
        // The countdown label becoming visible shows the code request has gone out.
        idleUntil(() -> m.findViewById(R.id.modify_phone_sms_time_warning1).isShown());
        // code(phone) reads back the code the server stored for that number.
        type(m, R.id.modify_phone_verify_code, code(phone));
        shadowOf(m).setCurrentFocus(m.findViewById(R.id.modify_phone_verify_code));
        click(m, R.id.modify_phone_email_save);
        idleUntil(m::isFinishing);
        // Two handoffs are needed: the phone screen's result goes to the profile, then the
        // finished profile's result goes to the main screen.
        result(p, m);
        result(main, p);
        // The bound email must follow the account to its new mobile number.
        assertEquals("xm@mail.example", StubServer.db.find("accounts", "mobile", phone).getString("email"));

        LoginActivity login = open(main, LoginActivity.class);
        // After the phone change the main screen finishes and the login screen opens with the new
        // number filled in; logging in with it reaches MainActivity.
        assertTrue(main.isFinishing());
        assertEquals(phone, text(login, R.id.edit_login_username));
        click(login, R.id.btn_login);
        open(login, MainActivity.class);
    }

    @Test
    public void aWrongCodeDoesNotChangeThePhone() throws Exception {
        login();
        // Opened directly with modify_type 1, under which the phone fields below are used.
        ModifyPhoneEmailActivity m = Robolectric.buildActivity(ModifyPhoneEmailActivity.class,
                new Intent().putExtra("modify_type", 1)).setup().get();
        type(m, R.id.modify_phone_num, "13922223333");
        click(m, R.id.modify_phone_sms_time_warning);
        idleUntil(() -> StubServer.db.list("smscodes").length() == 1);
        // Picks a code that always differs from the sent one: 22222 when the real code is 11111,
        // otherwise 11111.
        type(m, R.id.modify_phone_verify_code, code("13922223333").equals("11111") ? "22222" : "11111");
        shadowOf(m).setCurrentFocus(m.findViewById(R.id.modify_phone_verify_code));
        click(m, R.id.modify_phone_email_save);
        idleUntil(() -> toast().equals("验证码错误"));
        assertFalse(m.isFinishing());
        // The refused save leaves the screen open and the account's mobile unchanged.
        assertEquals(PHONE, account(PHONE, "mobile"));
        // a minute later a fresh code can be asked for: it takes the first one's place
        JSONObject first = StubServer.db.list("smscodes").getJSONObject(0).put("time", 0);
        tap(m, R.id.modify_phone_sms_time_warning);
        // Compared by reference: the entry at index 0 must become a new object, showing the fresh
        // code replaced the first one rather than being appended.
        idleUntil(() -> StubServer.db.list("smscodes").getJSONObject(0) != first);
    }

    @Test
    public void aNewAvatarIsUploadedAndSavedWithTheNickname() throws Exception {
        MainActivity main = login();
        click(main, R.id.ll_my_info);
        click(main, R.id.iv_setting);
        SettingsActivity s = open(main, SettingsActivity.class);
        assertEquals("小明", text(s, R.id.tv_nickname));

        click(s, R.id.ll_modify_logo);
        // The first item of the picker dialog starts a content pick.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(Contents.imagepath, "photo.png");
        // A real 300x300 PNG is written into Contents.imagepath so the crop step has a file to
        // point at.
        Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(s).getNextStartedActivity();
        // The crop request must point at the picked file's path.
        assertEquals(photo.getPath(), crop.getData().getPath());
        // The crop answers with a 100x100 bitmap in the "data" extra, which is uploaded and stored
        // as one uploads row.
        shadowOf(s).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createScaledBitmap(b, 100, 100, false)));
        idleUntil(() -> StubServer.db.list("uploads").length() == 1);

        click(s, R.id.ll_modify_nickname);
        type(s, R.id.et_nickname, "大明");
        click(s, R.id.btn_save);
        idleUntil(s::isFinishing);
        String path = StubServer.db.list("uploads").getJSONObject(0).getString("path");
        // The stored logo path is the image host joined to the upload's path.
        assertEquals("http://image.example/" + path, account(PHONE, "storeMasterLogoPath"));
        assertEquals("大明", account(PHONE, "nickName"));
        // Both nickname labels on the main screen must update once settings finish.
        assertEquals("大明", text(main, R.id.tv_shopname));
        assertEquals("大明", text(main, R.id.tv_shop));
    }

    @Test
    public void anEmptyNicknameIsToldAndTheNextSaveGoesThrough() throws Exception {
        login();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(s, R.id.ll_modify_nickname);
        // A single space counts as no nickname: the toast appears and settings stay open.
        type(s, R.id.et_nickname, " ");
        click(s, R.id.btn_save);
        idleUntil(() -> toast().equals("请输入昵称"));
        assertFalse(s.isFinishing());
        // The editor is opened again because the refused save closed it.
        click(s, R.id.ll_modify_nickname);
        type(s, R.id.et_nickname, "大明");
        click(s, R.id.btn_save);
        idleUntil(s::isFinishing);
        assertEquals("大明", account(PHONE, "nickName"));
        // With no new avatar the logo path stays the seeded one, and the saved "myshop" JSON in
        // prefs must match the account.
        assertEquals("http://image.example/upload/avatar/1.png", account(PHONE, "storeMasterLogoPath"));
        assertEquals(account(PHONE, "storeMasterLogoPath"), new JSONObject(prefs().getString("myshop", "")).getString("storeMasterLogoPath"));
    }
}
