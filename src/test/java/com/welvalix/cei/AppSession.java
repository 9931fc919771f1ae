package com.welvalix.cei;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvalix.smarthome.core.classes.HttpClient;
import com.welvalix.smarthome.core.classes.MyApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        JSONObject m = new JSONObject().put("LoginName", name).put("NickName", name).put("Password", "secret1")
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
}
