package com.welvalix.cei;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.classes.HttpClient;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.classes.SimpleObj;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import standin.CloudServer;
import standin.PairingBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the stand-ins on 127.0.0.1 and the moves a user makes between screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppSession {
    static final String BOX_MAC = "18fe34a1b2c3";
    static CloudServer server;
    static PairingBox box;
    static int accounts;

    @BeforeClass
    public static void startStandIns() throws Exception {
        server = CloudServer.start(18080, 18081, "1.0");
        box = PairingBox.start(18266, BOX_MAC, "http://127.0.0.1:18080/");
    }

    @AfterClass
    public static void stopStandIns() {
        box.stop();
        server.stop();
    }

    @After
    public void stopPush() {
        MyApplication.stopMessageTask();
    }

    /** Runs the main looper until the condition holds; the app's tasks run on real threads. */
    static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) fail("timed out");
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen that the given one starts next, opened as the system would. */
    static Activity follow(final Activity from) {
        final Intent[] it = new Intent[1];
        waitFor(() -> (it[0] = shadowOf(from).getNextStartedActivity()) != null);
        try {
            return Robolectric.buildActivity(Class.forName(it[0].getComponent().getClassName()).asSubclass(Activity.class), it[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Activity a = follow(from);
        assertEquals(cls, a.getClass());
        return cls.cast(a);
    }

    static <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** A new account, registered and logged in through the app's own HttpClient. */
    static String loggedIn() throws Exception {
        String name = "user" + (++accounts) + "_" + System.nanoTime();
        JSONObject m = new JSONObject().put("LoginName", name).put("NickName", "Nick " + name).put("Password", "secret1")
                .put("Email", name + "@example.org").put("BoxID", 0).put("BoxMac", "").put("BoxType", 0).put("Language", 44).put("Zone", 1).put("DstEnabled", false).put("CustomerID", 1005);
        new HttpClient().execWebMethod(21003, m);
        MyApplication.mLoginName = name;
        MyApplication.mPassword = "secret1";
        assertEquals(1, new HttpClient().login(name, "secret1"));
        return name;
    }

    static JSONObject call(int method, Object param) {
        return new HttpClient().execWebMethod(method, param);
    }

    /** Every text the screen shows, one per line. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static String texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** Runs what is due on the main looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A string resource of the app. */
    static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The box stand-in's report that this box is online. */
    static int online(String mac) throws Exception {
        return ((HttpURLConnection) new URL("http://127.0.0.1:18080/online?mac=" + mac).openConnection()).getResponseCode();
    }

    /** The screen's list (box list, menu list, log list ...). */
    static ListView list(Activity a) {
        return a.findViewById(R.id.listView1);
    }

    /** Taps the entry with this id in the screen's menu list. */
    static void menu(Activity a, int id) {
        ListView l = list(a);
        for (int i = 0; i < l.getCount(); i++)
            if (((SimpleObj) l.getItemAtPosition(i)).getId() == id) {
                shadowOf(l).performItemClick(i);
                return;
            }
        fail("no menu entry " + id);
    }

    /** Taps the menu entry and opens the screen it starts. */
    static <T extends Activity> T menu(Activity a, int id, Class<T> cls) {
        menu(a, id);
        return next(a, cls);
    }

    /** Clicks the view with this id once the screen has it. */
    static void click(Activity a, int id) {
        waitFor(() -> a.findViewById(id) != null);
        a.findViewById(id).performClick();
    }

    /** The text of the view with this id once the screen has it. */
    static String text(Activity a, int id) {
        waitFor(() -> a.findViewById(id) != null);
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The drawable resource the ImageView shows. */
    static int img(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    /** Answers the latest alert with its positive button. */
    static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The child screen has finished; its result goes back to the screen that opened it. */
    static void back(Activity child, Activity parent) {
        waitFor(child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** Long-presses a list row and taps the given entry of the popup menu that opens. */
    static void longPress(ListView lv, int row, int item) {
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, row, row);
        shadowOf((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(item);
    }
}
