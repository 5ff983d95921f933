package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.talbevik.activity.FirstPageActivity;
import com.talbevik.activity.MainActivity;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import stubserver.StubServer;

/** Account tests' helpers. */
public abstract class ShopAccountBase extends AppTest {
    static final String PHONE = "13800000000", PWD = "123456";

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("EBANK", Context.MODE_PRIVATE);
    }

    /** A started app (warning and guide already seen), with the account saved or not. */
    static FirstPageActivity splash(String user, String pwd) {
        SharedPreferences.Editor e = prefs().edit().putBoolean("netRemind", true).putBoolean("oneint", true);
        if (user != null) e.putString(" username", user).putString(" password", pwd);
        e.commit();
        return Robolectric.buildActivity(FirstPageActivity.class).setup().get();
    }

    /** The seed account logged in silently by the splash: the home screen. */
    static MainActivity login() throws Exception {
        return home(open(splash(PHONE, PWD), MainActivity.class));
    }

    /** Waits for the screen the activity starts and opens it as the system would. */
    static <T extends Activity> T open(Activity from, Class<T> next) throws Exception {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(next.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(next, i).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** A finger's tap at the middle of the view: it reaches whatever is drawn on top there, if that takes taps. */
    static void tap(Activity a, int id) {
        View v = a.findViewById(id);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** The last code the server made for the phone: what the phone receives. */
    static String code(String phone) throws Exception {
        JSONArray a = StubServer.db.where("smscodes", "phone", phone);
        return a.getJSONObject(a.length() - 1).getString("code");
    }

    static String account(String phone, String field) throws Exception {
        return StubServer.db.find("accounts", "mobile", phone).getString(field);
    }
}
