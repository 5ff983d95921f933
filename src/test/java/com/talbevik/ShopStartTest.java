/*
 * Starts the app from the splash activity with a saved account in the EBANK preferences and
 * follows it into MainActivity's home tab. The splash has to start MainActivity and finish itself.
 * The Intent it started is then used to build MainActivity. Its home list is waited on, printed
 * and captured as a screenshot, and then scrolled until a product further down is bound.
 */
package com.talbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.talbevik.activity.FirstPageActivity;
import com.talbevik.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/** The shop's start as its user sees it: splash, silent login with the saved account, then the home tab. */
public class ShopStartTest extends AppTest {

    @Test
    public void splashLogsInSilentlyAndShowsTheHomeTab() throws Exception {
        // The keys are written exactly as shown, and committed synchronously before the splash is
        // built, so they are in place when its setup reads them.
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("EBANK", Context.MODE_PRIVATE);
        sp.edit().putBoolean("netRemind", true).putBoolean("oneint", true)
                .putString(" username", "13800000000").putString(" password", "123456").commit();

        ActivityController<FirstPageActivity> splash = Robolectric.buildActivity(FirstPageActivity.class).setup();
        // The splash moves on asynchronously, so the next started activity is only peeked until
        // one appears and then taken.
        idleUntil(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        // Building from the splash's own Intent carries over whatever extras it passed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // the home list binds the server's banners and, a row further down, its hot activity
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.pull_ref_recommend_list)).getRefreshableView();
        // More than three rows means the list has bound past its first few entries.
        idleUntil(() -> list.getCount() > 3);
        System.out.println("== shop home ==\n" + screenText(main));
        screenshot(main, "shop-home");
        // row is an array so the lambda can advance it; each poll selects the next position modulo
        // the count, cycling the list so lower rows get bound until one shows the product. With 5
        // rows the selections go 0, 1, 2, 3, 4, 0.
        int[] row = {0};
        idleUntil(() -> {
            list.setSelection(row[0]++ % list.getCount());
            return boundText(list).contains("清凉衬衫");
        });
    }
}
