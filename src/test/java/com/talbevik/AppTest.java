package com.talbevik;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbevik.activity.MainActivity;
import com.talbevik.activity.RegActivity2;
import com.talbevik.download.DownloadSharedPreferences;
import com.talbevik.util.Contents;
import com.talbevik.util.MenuLeft;
import com.talbevik.util.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import static org.robolectric.Shadows.shadowOf;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Base of the tests: the server stand-in runs and holds its seed data again before each test; storage is mounted; the app starts anew. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    @Before
    public void startServer() throws Exception {
        StubServer.start();
        StubServer.reset();
        newProcess();
    }

    /** The replies on their way are handled: the server has answered, the tasks have posted, the main looper has run. */
    public static void settle() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(20);
        } while (StubServer.BUSY.get() > 0 && System.currentTimeMillis() < end);
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** When a test ends, the replies still on their way are handled while its screens and data stand. */
    @After
    public void finishTasks() throws Exception {
        Thread.sleep(80);
        settle();
        // and the test's windows are closed, so none is laid out again in a later test
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root != null) windows.removeView(root, true);
        }
    }

    /** One sandbox serves every test: the app's singletons start empty, as in a new process. */
    public static void newProcess() throws Exception {
        for (Class<?> c : new Class<?>[] { SharedPreferencesHelper.class, DownloadSharedPreferences.class }) {
            Field f = c.getDeclaredField("helper");
            f.setAccessible(true);
            f.set(null, null);
        }
        MainActivity.instance = null;
        MenuLeft.instance = null;
        Contents.TOKEN = "";
        RegActivity2.IsRegister = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Runs the main looper, the clock going on 50 ms a round (so frames are drawn and timers fire), until the
     * condition holds (a task's reply has come back), for at most 15 s.
     */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.call()) {
                settle();
                return;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** The main screen once its home tab has drawn its rows, as a user sees it before pressing anything. */
    public static MainActivity home(MainActivity main) throws Exception {
        idleUntil(() -> main.findViewById(R.id.tv_dianpu) != null);
        return main;
    }

    /** The texts of the shown TextViews under v, one a line: what a user sees on the screen. */
    public static String screenText(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    /** Saves what the activity's window shows as target/<name>.png (native graphics draw it). */
    public static void screenshot(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts of every TextView under v, shown or not: what the code has bound from a reply. */
    public static String boundText(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(boundText(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    public static String screenText(Activity a) {
        return screenText(a.getWindow().getDecorView());
    }

    private static void collect(View v, StringBuilder sb) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
