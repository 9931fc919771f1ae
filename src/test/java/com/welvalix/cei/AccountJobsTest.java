/*
 * Drives the account screens end to end under Robolectric against the CloudServer in the inherited
 * server field. Each case types into fields, clicks views, then waits with waitFor for a toast, an
 * alert, a finishing activity or spinner contents, because the app answers from background tasks.
 * Cases that stop or swap the server start it again in a finally block on the same ports with
 * version "1.0", so later cases find the usual server.
 */
package com.welvalix.cei;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.welvalix.smarthome.core.activities.ChangePasswordActivity;
import com.welvalix.smarthome.core.activities.DeviceEditorActivity;
import com.welvalix.smarthome.core.activities.FindPasswordActivity;
import com.welvalix.smarthome.core.activities.LoginActivity;
import com.welvalix.smarthome.core.activities.MainActivity;
import com.welvalix.smarthome.core.activities.PersonalActivity;
import com.welvalix.smarthome.core.activities.PrivacyActivity;
import com.welvalix.smarthome.core.activities.RegisterActivity;
import com.welvalix.smarthome.core.activities.TerminalActivity;
import com.welvalix.smarthome.core.activities.WebViewActivity;
import com.welvalix.smarthome.core.classes.HttpClient;
import com.welvalix.smarthome.core.classes.MyApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.CloudServer;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App update, reference data, auto login, login, registration, password reset, profile, password change, pages, logout, back key. */
public class AccountJobsTest extends AppSession {

    /**
     * With a newer version and the old minimum, the offer can be declined and the start goes on to
     * login. With the minimum raised, the decline button is hidden and the download runs. A file
     * not signed like the app is saved but opens no activity.
     */
    @Test
    public void updateIsOfferedAndDownloadedButOnlyASignedPackageIsInstalled() throws Exception {
        File served = File.createTempFile("update", ".apk");
        Files.write(served.toPath(), "not a package signed like the app\n".repeat(100).getBytes());
        restart("2.0", "1.0", null);
        try {
            // Built by hand rather than through open, so the controller can be paused, stopped and
            // resumed while the offer shows.
            ActivityController<StartingActivity> shown = Robolectric.buildActivity(StartingActivity.class).setup();
            StartingActivity start = shown.get();
            AlertDialog offer = dialog(start.getString(R.string.hasnewversion));
            shown.pause().stop().restart().resume();   // home and back while the offer is open
            offer.getButton(BUTTON_NEGATIVE).performClick();
            next(start, LoginActivity.class);

            // The minimum now equals the newest version and a file is served, so the decline
            // button must be hidden.
            restart("2.0", "2.0", served.getPath());
            start = open(StartingActivity.class);
            AlertDialog notice = dialog(start.getString(R.string.hasnewversion));
            assertNotEquals(View.VISIBLE, notice.getButton(BUTTON_NEGATIVE).getVisibility());
            notice.getButton(BUTTON_POSITIVE).performClick();
            // The positive click replaces the notice with a download dialog, so the wait ends once
            // a different alert is the latest one.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != notice);
            AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(start.getString(R.string.downloading), shadowOf(download).getTitle());
            // The download thread is private, so it is read by reflection and joined for up to 20
            // s. idle then runs the main-thread work it posted.
            Field thread = StartingActivity.class.getDeclaredField("downLoadThread");
            thread.setAccessible(true);
            ((Thread) thread.get(start)).join(20000);
            idle();
            File got = new File(Environment.getExternalStorageDirectory(), "temp/" + start.getString(R.string.app_name) + ".apk");
            assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(got.toPath()));
            // No activity is started after the download, so the unsigned file never leads to an
            // install screen.
            assertNull(shadowOf(start).getNextStartedActivity());
            // Cancelling the download finishes the start screen and still starts no activity.
            download.getButton(BUTTON_NEGATIVE).performClick();
            waitFor(start::isFinishing);
            assertNull(shadowOf(start).getNextStartedActivity());
        } finally {
            // Puts back the usual server even when an assertion fails, so no later case is offered
            // an update.
            restart("1.0", "1.0", null);
        }
    }

    @Test
    public void startGoesOnWhenTheUserLeavesBeforeTheVersionReplyAndComesBack() throws Exception {
        // Created and started, then stopped before the version reply can arrive.
        ActivityController<StartingActivity> shown = Robolectric.buildActivity(StartingActivity.class).create().start().stop();
        // The latch lets the test wait for the app's version request without knowing its reply.
        CountDownLatch replied = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(replied::countDown);   // runs after the version request
        replied.await(20, TimeUnit.SECONDS);
        idle();   // the reply is taken while the screen is stopped
        // Coming back to the foreground must still move on to login, so a reply taken while
        // stopped is not lost.
        shown.restart().resume();
        next(shown.get(), LoginActivity.class);
    }

    @Test
    public void startRetriesTheReferenceDataUntilTheServerAnswers() throws Exception {
        // With the server down, the start screen shows the init-failed toast. Once the server is
        // back, the same screen must reach login without being reopened, so it keeps retrying.
        server.stop();
        StartingActivity start;
        try {
            start = open(StartingActivity.class);
            toast(start, R.string.hint_initfailed);
        } finally {
            server = CloudServer.start(18080, 18081, "1.0");
        }
        next(start, LoginActivity.class);
    }

    @Test
    public void loginChecksTheCredentialsAndIsRememberedForTheNextStart() throws Exception {
        LoginActivity login = loginScreen();
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());
        type(login, R.id.txt_loginName, "nobody");
        type(login, R.id.txt_password, "secret1");
        // An unreachable server gives the first failure alert, while the wrong password below
        // gives the other one.
        server.stop();
        try {
            click(login, R.id.btn_login);
            dialog(login.getString(R.string.msg_loginfailed1));
        } finally {
            server = CloudServer.start(18080, 18081, "1.0");
        }
        // The name comes from the inherited loggedIn helper; secret1 is the password that works
        // for it below.
        String name = loggedIn();
        type(login, R.id.txt_loginName, name);
        type(login, R.id.txt_password, "wrong1");
        click(login, R.id.btn_login);
        dialog(login.getString(R.string.msg_loginfailed));
        type(login, R.id.txt_password, "secret1");
        click(login, R.id.btn_login);
        assertEquals(name, text(next(login, MainActivity.class), R.id.lb_loginname));

        // With the zones cleared, the auto login on the next start must load them again. The
        // profile spinner then holds seven entries, with a blank one first.
        MyApplication.timeZones().clear();
        // A fresh start screen goes straight to the main screen because the login was remembered.
        MainActivity main = next(open(StartingActivity.class), MainActivity.class);
        click(main, R.id.layout_setting);
        Spinner zones = next(main, PersonalActivity.class).findViewById(R.id.sp_zone);
        assertEquals(7, zones.getCount());
        assertEquals("", zones.getItemAtPosition(0));
        assertEquals("(UTC-08:00) Los Angeles", zones.getItemAtPosition(1));

        // The server call with the old and new password leaves the remembered one stale. The next
        // start then stops at login with the name filled in.
        call(21005, new JSONObject().put("old", "secret1").put("new", "secret2"));
        assertEquals(name, text(next(open(StartingActivity.class), LoginActivity.class), R.id.txt_loginName));
    }

    /**
     * Registration runs from login to the privacy page to the register form. Each result is handed
     * back by hand to the screen below, and the login screen then opens the main screen for the
     * new account.
     */
    @Test
    public void registerThroughThePrivacyPage() throws Exception {
        String taken = loggedIn();
        LoginActivity login = loginScreen();
        // Cleared so the register form must fetch the zones itself, hence the wait for a non-empty
        // spinner.
        MyApplication.timeZones().clear();
        click(login, R.id.lblRegister);
        PrivacyActivity privacy = next(login, PrivacyActivity.class);
        View accept = privacy.findViewById(R.id.btn_accept);
        // Accept is enabled only after the privacy text is scrolled.
        assertFalse(accept.isEnabled());
        privacy.findViewById(R.id.webview1).scrollTo(0, 1000);
        assertTrue(accept.isEnabled());
        accept.performClick();
        RegisterActivity reg = next(privacy, RegisterActivity.class);
        Spinner zones = reg.findViewById(R.id.sp_zone);
        waitFor(() -> zones.getCount() > 0);

        String name = "new" + System.nanoTime();
        // Each submit fixes one more field, so the toasts come in this order: name, password
        // length, matching confirm, e-mail format, time zone.
        submit(reg, R.id.btn_submit, R.string.msg_emptyname);
        type(reg, R.id.txt_loginName, name);
        type(reg, R.id.txt_password, "abc");
        submit(reg, R.id.btn_submit, R.string.msg_shortPassword);
        type(reg, R.id.txt_password, "secret1");
        type(reg, R.id.txt_confirm, "secret2");
        submit(reg, R.id.btn_submit, R.string.msg_twoPassword);
        type(reg, R.id.txt_confirm, "secret1");
        type(reg, R.id.txt_email, "no-address");
        submit(reg, R.id.btn_submit, R.string.msg_invalidEmail);
        type(reg, R.id.txt_email, name + "@example.org");
        submit(reg, R.id.btn_submit, R.string.msg_notimezone);
        select(zones, "(UTC+01:00) Berlin");
        View dst = reg.findViewById(R.id.ck_dst);
        assertEquals(View.VISIBLE, dst.getVisibility());
        select(zones, "(UTC+08:00) Singapore");
        assertNotEquals(View.VISIBLE, dst.getVisibility());

        // The privacy link is found by its text. It opens the web page screen with that title and
        // the privacy URL as extras.
        ArrayList<View> links = new ArrayList<>();
        reg.getWindow().getDecorView().findViewsWithText(links, reg.getString(R.string.privacy), View.FIND_VIEWS_WITH_TEXT);
        links.get(0).performClick();
        WebViewActivity page = next(reg, WebViewActivity.class);
        assertEquals(reg.getString(R.string.privacy), text(page, R.id.lb_title));
        assertEquals("https://service.homevendor.example:8433/pages/smarthome-privacy44.html", page.getIntent().getStringExtra("url"));

        // The server refuses a taken name with an alert rather than a toast, after all the local
        // checks above pass.
        type(reg, R.id.txt_loginName, taken);
        click(reg, R.id.btn_submit);
        dialog(reg.getString(R.string.msg_conflictingName));
        type(reg, R.id.txt_loginName, name);
        type(reg, R.id.txt_nickName, "Newbie");
        select(zones, "(UTC-08:00) Los Angeles");
        click(reg, R.id.btn_submit);
        waitFor(reg::isFinishing);
        // Los Angeles is item 1 of the spinner, and the stored member gets zone 1.
        assertEquals(1, MyApplication.getMember().getZone());
        // Robolectric does not deliver activity results by itself. The register result is passed
        // to the privacy page, which then finishes, and its result goes to the login screen.
        shadowOf(privacy).receiveResult(reg.getIntent(), shadowOf(reg).getResultCode(), null);
        assertTrue(privacy.isFinishing());
        shadowOf(login).receiveResult(privacy.getIntent(), shadowOf(privacy).getResultCode(), null);
        MainActivity main = next(login, MainActivity.class);
        assertEquals("Newbie", text(main, R.id.lb_nickname));
        // The new account logs in on the server directly; 1 is the same value the reset case
        // expects for a working password.
        assertEquals(1, new HttpClient().login(name, "secret1"));
    }

    @Test
    public void deviceEditorLoadsTheClassesWhenNoneAreLoaded() throws Exception {
        String mac = "18-FE-34-A9-00-01", name = loggedIn();
        // The box with this MAC is put online and a server call names it Hall, so the box list
        // shows one entry after login.
        online(mac);
        call(21102, new JSONObject().put("mac", mac).put("name", "Hall"));
        MainActivity main = logIn(name).get();
        // Cleared after login, so the classes are not already held when the editor opens and it
        // has to fetch them.
        MyApplication.terminalClass868().clear();
        ListView boxes = list(main);
        waitFor(() -> boxes.getCount() == 1);
        shadowOf(boxes).performItemClick(0);
        TerminalActivity gateway = next(main, TerminalActivity.class);
        click(gateway, R.id.btn_add);
        Spinner classes = next(gateway, DeviceEditorActivity.class).findViewById(R.id.spinner1);
        waitFor(() -> classes.getCount() == 8);
        assertEquals("Switch", classes.getItemAtPosition(0));
    }

    @Test
    public void resetThePasswordWithTheMailedCode() throws Exception {
        String name = loggedIn();
        LoginActivity login = loginScreen();
        click(login, R.id.lblFindPassword);
        FindPasswordActivity find = next(login, FindPasswordActivity.class);
        type(find, R.id.txt_loginName, "nobody");
        // An unknown name is refused with the no-account toast before any code is sent.
        submit(find, R.id.btn_validcode, R.string.msg_noaccount);
        type(find, R.id.txt_loginName, name);
        click(find, R.id.btn_validcode);
        dialog(find.getString(R.string.msg_findpassword).replace("{0}", name + "@example.org"));
        assertFalse(find.findViewById(R.id.btn_ok).isEnabled());
        type(find, R.id.txt_validcode, "999999");
        type(find, R.id.txt_password, "abc");
        type(find, R.id.txt_confirm, "abc");
        submit(find, R.id.btn_ok, R.string.msg_shortPassword);
        type(find, R.id.txt_password, "reset12");
        type(find, R.id.txt_confirm, "reset12");
        // The password checks pass first. Then 999999 is refused with the code-error toast and
        // 100001 is accepted.
        submit(find, R.id.btn_ok, R.string.msg_codeerror);
        type(find, R.id.txt_validcode, "100001");
        submit(find, R.id.btn_ok, R.string.msg_operateSuccess);
        assertTrue(find.isFinishing());
        // The reset replaces the password: the server login now returns 2 for the old one and 1
        // for the new one.
        assertEquals(2, new HttpClient().login(name, "secret1"));
        assertEquals(1, new HttpClient().login(name, "reset12"));
    }

    @Test
    public void editTheProfile() throws Exception {
        String name = loggedIn();
        ActivityController<MainActivity> main = logIn(name);
        // Cleared so the profile screen loads the zones itself. The wait ends once the account's
        // zone, Los Angeles, is selected.
        MyApplication.timeZones().clear();
        click(main.get(), R.id.layout_setting);
        PersonalActivity personal = next(main.get(), PersonalActivity.class);
        Spinner zones = personal.findViewById(R.id.sp_zone);
        waitFor(() -> "(UTC-08:00) Los Angeles".equals(zones.getSelectedItem()));
        assertEquals("Nick " + name, text(personal, R.id.txt_nickName));
        type(personal, R.id.txt_nickName, "Nick");
        type(personal, R.id.txt_email, "no-address");
        click(personal, R.id.btn_submit);
        // On this screen a bad e-mail brings an alert, while the empty zone below brings a toast.
        dialog(personal.getString(R.string.msg_invalidEmail));
        type(personal, R.id.txt_email, "nick@example.org");
        select(zones, "");
        submit(personal, R.id.btn_submit, R.string.msg_notimezone);
        select(zones, "(UTC+01:00) Berlin");
        click(personal, R.id.ck_dst);
        click(personal, R.id.btn_submit);
        waitFor(personal::isFinishing);
        // 20 is the result code the profile screen finishes with after a saved change. Pausing and
        // resuming the main screen then shows the new nickname and e-mail.
        assertEquals(20, shadowOf(personal).getResultCode());
        main.pause().resume();
        assertEquals("Nick", text(main.get(), R.id.lb_nickname));
        assertEquals("nick@example.org", text(main.get(), R.id.lb_email));
        // Read back from the server by a call with the name and password. Berlin is stored as zone
        // 4 with daylight saving on.
        JSONObject held = call(21001, new JSONObject().put("loginname", name).put("password", "secret1")).getJSONObject("Data");
        assertEquals("Nick", held.getString("NickName"));
        assertEquals(4, held.getInt("Zone"));
        assertTrue(held.getBoolean("DstEnabled"));
    }

    @Test
    public void changeThePassword() throws Exception {
        String name = loggedIn();
        MainActivity main = logIn(name).get();
        click(main, R.id.layout_password);
        ChangePasswordActivity change = next(main, ChangePasswordActivity.class);
        // Each passwords call fills all three fields and expects one toast: wrong old password,
        // short new one, mismatched confirm, then success.
        assertFalse(change.findViewById(R.id.btn_ok).isEnabled());
        passwords(change, "wrong1", "newpw12", "newpw12", R.string.msg_oldpasserror);
        passwords(change, "secret1", "abc", "abc", R.string.msg_shortPassword);
        passwords(change, "secret1", "newpw12", "newpw13", R.string.msg_twoPassword);
        passwords(change, "secret1", "newpw12", "newpw12", R.string.msg_operateSuccess);
        assertTrue(change.isFinishing());
        assertEquals(1, new HttpClient().login(name, "newpw12"));
        // The next start still logs in automatically, so the remembered password is now the new
        // one.
        next(open(StartingActivity.class), MainActivity.class);
    }

    @Test
    public void privacyAndHelpOpenInTheWebView() throws Exception {
        MainActivity main = logIn(loggedIn()).get();
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.layout_service).getVisibility());
        click(main, R.id.layout_privacy);
        WebViewActivity page = next(main, WebViewActivity.class);
        assertEquals(main.getString(R.string.privacy), text(page, R.id.lb_title));
        assertEquals("https://service.smarthome-vendor.example:8433/pages/smarthome-privacy44.html", page.getIntent().getStringExtra("url"));
        click(main, R.id.layout_help);
        page = next(main, WebViewActivity.class);
        assertEquals(main.getString(R.string.mi_help), text(page, R.id.lb_title));
        assertEquals("https://docs.retailer.example/index.php?bl=EN", page.getIntent().getStringExtra("url"));
    }

    @Test
    public void logoutForgetsTheLoginAndQuits() throws Exception {
        MainActivity main = logIn(loggedIn()).get();
        click(main, R.id.layout_logout);
        dialog(main.getString(R.string.msg_exitConfirm)).getButton(BUTTON_NEGATIVE).performClick();
        assertFalse(main.isFinishing());
        click(main, R.id.layout_logout);
        AlertDialog confirm = dialog(main.getString(R.string.msg_exitConfirm));
        int[] exit = {-1};
        // System.exit would stop the test JVM, so this security manager records the status and
        // throws from checkExit instead. checkPermission allows everything else, including
        // removing the manager in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException();
            }
        });
        try {
            confirm.getButton(BUTTON_POSITIVE).performClick();
            // Logout ends in exit status 0. The main screen is then finishing and the next start
            // shows login, so the login was forgotten.
            waitFor(() -> exit[0] == 0);
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(main.isFinishing());
        next(open(StartingActivity.class), LoginActivity.class);
    }

    @Test
    public void backKeyKeepsTheAppRunningWithANotification() throws Exception {
        ActivityController<MainActivity> main = logIn(loggedIn());
        // Back moves the task to the background instead of finishing. It posts an ongoing
        // notification, id 100, that opens the main screen, and resuming clears it.
        main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(main.get()).isTaskMovedToBack());
        assertFalse(main.get().isFinishing());
        NotificationManager nm = (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(100);
        assertEquals(main.get().getString(R.string.msg_backrunning), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        main.pause().resume();
        assertEquals(0, shadowOf(nm).size());
    }

    /**
     * Replaces the running server on the same ports. apk is the path of the file to serve, null in
     * the cases that download nothing.
     */
    private static void restart(String version, String minVersion, String apk) throws Exception {
        server.stop();
        server = CloudServer.start(18080, 18081, version, minVersion, apk);
    }

    /**
     * Opens a fresh start screen and returns the login screen it leads to, so no login may be
     * remembered at that point.
     */
    private static LoginActivity loginScreen() {
        return next(open(StartingActivity.class), LoginActivity.class);
    }

    /** Starts the app and logs in on the login screen; the main screen it opens. */
    private static ActivityController<MainActivity> logIn(String name) {
        LoginActivity login = loginScreen();
        type(login, R.id.txt_loginName, name);
        type(login, R.id.txt_password, "secret1");
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
        // Robolectric only records the intent the login screen starts, so the main screen is built
        // from that intent and taken through setup.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        waitFor(() -> main.get().findViewById(R.id.layout_setting) != null);
        return main;
    }

    private static void passwords(Activity a, String old, String pwd, String confirm, int toast) {
        type(a, R.id.txt_oldpassword, old);
        type(a, R.id.txt_password, pwd);
        type(a, R.id.txt_confirm, confirm);
        submit(a, R.id.btn_ok, toast);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Matches with equals on the adapter items, so an empty string picks the blank first zone
     * entry. The wait holds until the spinner reports that item as selected.
     */
    private static void select(Spinner s, String item) {
        for (int i = 0; i < s.getCount(); i++)
            if (item.equals(s.getItemAtPosition(i)))
                s.setSelection(i, true);
        waitFor(() -> item.equals(s.getSelectedItem()));
    }

    /** Clicks and waits for the toast the click ends in. */
    private static void submit(Activity a, int button, int toast) {
        // Clearing the toasts first keeps an earlier toast with the same text from ending the wait
        // at once.
        ShadowToast.reset();
        click(a, button);
        toast(a, toast);
    }

    private static void toast(Activity a, int toast) {
        waitFor(() -> a.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The alert now showing with this message, once it shows. */
    private static AlertDialog dialog(String message) {
        // Only the latest alert counts, and only while it is showing, so a dismissed alert with
        // the same message does not match.
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
