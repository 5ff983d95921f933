package com.talbevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.talbevik.activity.FirstPageActivity;
import com.talbevik.activity.MainActivity;
import com.talbevik.util.SharedPreferencesHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Helpers of the shop browse tests: the saved account's silent login, finding and pressing shown texts. */
final class Browse {

    /** Splash with the saved account: the silent login leaves the token and the account's prefs, then the main screen. */
    static MainActivity loginHome() throws Exception {
        return home(true);
    }

    /** Splash without an account, then the main screen. */
    static MainActivity guestHome() throws Exception {
        return home(false);
    }

    private static MainActivity home(boolean login) throws Exception {
        SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication());
        sp.putBooleanValue("netRemind", true);
        sp.putBooleanValue("oneint", true);
        if (login) {
            sp.putStringValue(" username", "13800000000");
            sp.putStringValue(" password", "123456");
        }
        Activity splash = open(FirstPageActivity.class, new Intent());
        AppTest.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return open(MainActivity.class, shadowOf(splash).getNextStartedActivity());
    }

    static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Whether the slider holds its slides (it divides by their count). */
    static boolean hasSlides(SliderLayout s) {
        try {
            return s.getCurrentSlider() != null;
        } catch (ArithmeticException e) {
            return false;
        }
    }

    /** The shown TextView under root whose text contains text, or null. */
    static TextView find(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = find(((ViewGroup) root).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** Presses the nearest clickable view holding the shown text, or the list item holding it. */
    static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("not shown: " + text);
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        if (v.hasOnClickListeners()) {
            v.performClick();
        } else {
            AdapterView<?> a = (AdapterView<?>) v.getParent();
            int p = a.getPositionForView(v);
            a.performItemClick(v, p, a.getItemIdAtPosition(p));
        }
    }

    /** Presses the view with the id in the row (the nearest enclosing view) that shows the text. */
    static void tap(View root, String text, int id) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("not shown: " + text);
        while (v.findViewById(id) == null) v = (View) v.getParent();
        v.findViewById(id).performClick();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }
}
