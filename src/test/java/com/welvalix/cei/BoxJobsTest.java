package com.welvalix.cei;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.activities.CtrlBoxActivity;
import com.welvalix.smarthome.core.activities.CtrlBoxShareActivity;
import com.welvalix.smarthome.core.activities.MainActivity;
import com.welvalix.smarthome.core.activities.PowerChartActivity;
import com.welvalix.smarthome.core.activities.TerminalActivity;
import com.welvalix.smarthome.core.activities.WifiActivity;
import com.welvalix.smarthome.core.classes.CtrlBox;
import com.welvalix.smarthome.core.classes.HttpClient;

import org.achartengine.GraphicalView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.Callable;

import standin.PairingBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Boxes: list, switching, the Wi-Fi wizard (add, router, replace), rename, delete, energy box, sharing, push. */
public class BoxJobsTest extends AppSession {
    static final String WIZARD_MAC = "18-FE-34-A1-B2-C3";
    /**
     * Last suffix used by addBox; it is incremented before formatting, so the first box ends in 01
     * and the tenth in 0A.
     */
    static int macs;

    @Test
    public void boxListShowsTheBoxesAndReloads() throws Exception {
        // A fresh account starts with no boxes, so the list holds only what this test adds.
        loggedIn();
        JSONObject hall = addBox('A', "Hall", true);
        MainActivity main = home();
        // texts puts each visible text on its own line, so name and MAC appearing as adjacent
        // lines means one row shows both.
        assertTrue(texts(main).contains("Hall\n" + hall.getString("Mac")));

        JSONObject garage = addBox('3', "Garage", false);
        main.findViewById(R.id.btn_reload).performClick();
        // The reload runs off the main thread, so the count is polled instead of read right after
        // the click.
        waitFor(() -> list(main).getCount() == 2);
        assertTrue(texts(main).contains("Garage\n" + garage.getString("Mac")));

        // With the server unreachable, the reload reports a load failure and keeps the two rows
        // already shown.
        assertEquals(s(R.string.msg_loadfailed), unreachable(() -> main.findViewById(R.id.btn_reload).performClick()));
        assertEquals(2, list(main).getCount());
    }

    @Test
    public void switchingFromTheListRowAndItsFailures() throws Exception {
        loggedIn();
        // Both are online 868 boxes; Gone is deleted on the server below while its row stays in
        // the app's list.
        JSONObject lamp = addBox('A', "Lamp", true), gone = addBox('A', "Gone", true);
        addBox('3', "Shed", false);
        MainActivity main = home();

        row(main, "Lamp").findViewById(R.id.btnSwitch).performClick();
        waitFor(() -> img(row(main, "Lamp").findViewById(R.id.btnSwitch)) == R.drawable.switch_on);
        // Index 1 of the Data array in the 21108 reply is the box's switch state on the server: 1
        // here after switching on, 0 after switching off.
        assertEquals(1, call(21108, lamp.getString("Mac")).getJSONArray("Data").getInt(1));

        // Shed is an offline 433 box, so the toast joins the general failure and the offline
        // message with CRLF.
        assertEquals(s(R.string.msg_operateFailed) + "\r\n" + s(R.string.msg_unconnected),
                toastAfter(() -> row(main, "Shed").findViewById(R.id.btnSwitch).performClick()));
        // 21104 deletes the box on the server, so the later switch fails with the general failure
        // only.
        call(21104, gone);
        assertEquals(s(R.string.msg_operateFailed), toastAfter(() -> row(main, "Gone").findViewById(R.id.btnSwitch).performClick()));

        // an offline gateway opens its box screen, where switching fails too
        CtrlBoxActivity shed = tap(main, "Shed", CtrlBoxActivity.class);
        // The offline state shows on the box screen before the switch is even tried.
        assertEquals(s(R.string.isoffline), text(shed, R.id.lb_online));
        assertEquals(s(R.string.msg_operateFailed), toastAfter(() -> shed.findViewById(R.id.btn_switch).performClick()));
        // The failed switch leaves the button showing off.
        assertEquals(R.drawable.switch_off, img(shed.findViewById(R.id.btn_switch)));
    }

    @Test
    public void switchingFromTheGatewayHeaderAndTheBoxScreen() throws Exception {
        loggedIn();
        JSONObject gw = addBox('A', "Gateway", true);
        MainActivity main = home();
        // An online 868 box opens the gateway screen, whose label shows the box's MAC.
        TerminalActivity term = tap(main, "Gateway", TerminalActivity.class);
        assertEquals(gw.getString("Mac"), text(term, R.id.lbMac));
        term.findViewById(R.id.btnSwitch).performClick();
        waitFor(() -> img(term.findViewById(R.id.btnSwitch)) == R.drawable.switch_on);
        assertEquals(1, call(21108, gw.getString("Mac")).getJSONArray("Data").getInt(1));

        term.findViewById(R.id.layout_box).performClick();
        // The header of the gateway screen opens the box screen itself.
        CtrlBoxActivity screen = next(term, CtrlBoxActivity.class);
        assertEquals("Gateway", text(screen, R.id.lb_title));
        assertEquals(s(R.string.isonline), text(screen, R.id.lb_online));
        // The box screen starts from the state set on the gateway screen, so turning it off below
        // gives 0 on the server.
        assertEquals(R.drawable.switch_on, img(screen.findViewById(R.id.btn_switch)));
        screen.findViewById(R.id.btn_switch).performClick();
        waitFor(() -> img(screen.findViewById(R.id.btn_switch)) == R.drawable.switch_off);
        assertEquals(0, call(21108, gw.getString("Mac")).getJSONArray("Data").getInt(1));
    }

    @Test
    public void addingABoxThroughTheWifiWizard() throws Exception {
        loggedIn();
        MainActivity main = home();
        main.findViewById(R.id.btn_add).performClick();
        // wizard fakes the phone's Wi-Fi as HomeNet and walks steps 1 and 2; the router field
        // shows that SSID.
        WifiActivity w = wizard(main);
        assertEquals("HomeNet", text(w, R.id.txt_router));
        try {
            stepFour(w);
            assertEquals(WIZARD_MAC, text(w, R.id.txt_mac));
            // When adding a new box, the step-four button reads OK; in replace mode it reads
            // replace.
            assertEquals(s(R.string.btn_ok), text(w, R.id.btn_4));
            ((EditText) w.findViewById(R.id.txt_name)).setText("Kitchen");
            w.findViewById(R.id.btn_4).performClick();
            waitFor(w::isFinishing);
            // The wizard's result is handed to the list screen by hand, as back does, but without
            // a result intent.
            shadowOf(main).receiveResult(w.getIntent(), shadowOf(w).getResultCode(), null);
            waitFor(() -> texts(main).contains("Kitchen\n" + WIZARD_MAC));
            // 21101 with 1 lists the user's boxes; with a fresh account the wizard's box is the
            // only one, at index 0.
            JSONObject added = call(21101, 1).getJSONArray("Data").getJSONObject(0);
            assertEquals(WIZARD_MAC, added.getString("Mac"));
            assertEquals("Kitchen", added.getString("Name"));

            // the same box again: the wizard knows it and only offers "done"
            main.findViewById(R.id.btn_add).performClick();
            WifiActivity again = wizard(main);
            // A MAC already registered is caught at step 3, which then offers only a done button
            // that closes the wizard.
            waitFor(() -> text(again, R.id.textView33).equals(s(R.string.msg_boxexists)));
            assertEquals(s(R.string.btn_done), text(again, R.id.btn_3));
            again.findViewById(R.id.btn_3).performClick();
            assertTrue(again.isFinishing());
        } finally {
            // Runs even when an assertion fails, so a later test can still register WIZARD_MAC.
            freeWizardBox();
        }
    }

    @Test
    public void wizardStepOneNeedsLocationAndWifi() throws Exception {
        loggedIn();
        MainActivity main = home();
        main.findViewById(R.id.btn_add).performClick();
        WifiActivity w = next(main, WifiActivity.class);
        // Permission denied, no Wi-Fi connection and GPS off: every precondition of step 1 is
        // missing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((WifiManager) w.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
        LocationManager lm = (LocationManager) w.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        w.findViewById(R.id.btn_1).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // With location off, step 1 stops at a dialog whose positive answer opens the system
        // location settings.
        assertEquals(s(R.string.msg_location), shadowOf(d).getMessage().toString());
        yes();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(w).getNextStartedActivity().getAction());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        w.findViewById(R.id.btn_1).performClick();
        // With GPS on but the permission missing, step 1 asks for it with request code 123 and
        // stays on layout1.
        assertEquals(123, shadowOf(w).getLastRequestedPermission().requestCode);
        assertEquals(View.VISIBLE, w.findViewById(R.id.layout1).getVisibility());
        // The grant is delivered by calling the callback directly with the same request code 123.
        w.onRequestPermissionsResult(123, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(View.VISIBLE, w.findViewById(R.id.layout2).getVisibility());
        // Step 2 opens, but the empty connection info yields the no-Wi-Fi message and a disabled
        // next button.
        assertEquals(s(R.string.msg_nowifi), text(w, R.id.txt_router));
        assertFalse(w.findViewById(R.id.btn_2).isEnabled());
    }

    @Test
    public void connectingABoxToARouterAndNoBoxAnswering() throws Exception {
        loggedIn();
        MainActivity main = home();
        // The router entry on the list screen starts the wizard to reconnect a box to the router,
        // not to register it.
        main.findViewById(R.id.layout_router).performClick();
        WifiActivity w = wizard(main);
        waitFor(() -> text(w, R.id.textView33).equals(s(R.string.msg_wificonnectted)));
        assertEquals(WIZARD_MAC, text(w, R.id.textView32));
        assertEquals(s(R.string.btn_done), text(w, R.id.btn_3));
        w.findViewById(R.id.btn_3).performClick();
        assertTrue(w.isFinishing());

        box.stop();
        try {
            main.findViewById(R.id.layout_router).performClick();
            WifiActivity none = wizard(main);
            // The sleep plus waitFor's own 20 s limit give the wizard's 20 s box wait room to run
            // out.
            Thread.sleep(19000);   // the wizard waits 20 s for a box
            waitFor(() -> s(R.string.msg_wififailed).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.VISIBLE, none.findViewById(R.id.layout3).getVisibility());
            assertEquals(s(R.string.btn_cancel), text(none, R.id.btn_3));
        } finally {
            // Restarted in finally because box is static, used by later tests and stopped again in
            // the class teardown.
            box = PairingBox.start(18266, BOX_MAC, "http://127.0.0.1:18080/");
        }
    }

    @Test
    public void replacingABoxOnlyWithOneOfTheSameType() throws Exception {
        loggedIn();
        // Cellar is type D and Attic type 5; by the addBox scheme only D shares the 868 type of
        // the wizard's box.
        JSONObject old = addBox('D', "Cellar", false);
        addBox('5', "Attic", false);
        MainActivity main = home();

        CtrlBoxActivity attic = tap(main, "Attic", CtrlBoxActivity.class);
        // Menu entry 50 starts the wizard in replace mode for this box.
        menu(attic, 50);
        WifiActivity w1 = wizard(attic);
        stepFour(w1);
        assertEquals(s(R.string.mi_replace), text(w1, R.id.btn_4));
        // Attic is a 433 box and the wizard's box an 868 one, so replacing is refused with a type
        // message and the wizard stays open.
        assertEquals(s(R.string.msg_boxtype), toastAfter(() -> w1.findViewById(R.id.btn_4).performClick()));
        assertFalse(w1.isFinishing());

        CtrlBoxActivity cellar = tap(main, "Cellar", CtrlBoxActivity.class);
        menu(cellar, 50);
        WifiActivity w = wizard(cellar);
        try {
            stepFour(w);
            w.findViewById(R.id.btn_4).performClick();
            waitFor(w::isFinishing);
            shadowOf(cellar).receiveResult(w.getIntent(), shadowOf(w).getResultCode(), null);
            // Receiving the wizard's result also closes the old box screen.
            assertTrue(cellar.isFinishing());
            JSONObject now = box(old.getInt("ID"));
            assertEquals(WIZARD_MAC, now.getString("Mac"));
            // The server keeps the box's ID and name and swaps in the new MAC.
            assertEquals("Cellar", now.getString("Name"));
        } finally {
            freeWizardBox();
        }
    }

    @Test
    public void renamingABox() throws Exception {
        loggedIn();
        JSONObject b = addBox('2', "Plug", false);
        MainActivity main = home();
        CtrlBoxActivity a = tap(main, "Plug", CtrlBoxActivity.class);
        // Menu entry 10 asks for a name; a name of only spaces is refused.
        assertEquals(s(R.string.msg_noname), toastAfter(() -> rename(a, "  ")));
        // The surrounding spaces are stripped: " Desk " is stored and shown as "Desk".
        rename(a, " Desk ");
        waitFor(() -> text(a, R.id.lb_title).equals("Desk"));
        assertEquals("Desk", box(b.getInt("ID")).getString("Name"));

        // With the box deleted on the server, the rename fails and the title keeps the old name.
        call(21104, b);
        assertEquals(s(R.string.msg_operateFailed), toastAfter(() -> rename(a, "Bench")));
        assertEquals("Desk", text(a, R.id.lb_title));
    }

    @Test
    public void deletingABox() throws Exception {
        loggedIn();
        JSONObject gw = addBox('D', "Porch", false), spare = addBox('2', "Spare", false);
        // Porch gets one device before the list loads.
        device(gw, 1, "Lamp");
        MainActivity main = home();

        // Spare is deleted on the server first, so its deletion in the app must fail.
        call(21104, spare);
        CtrlBoxActivity a = tap(main, "Spare", CtrlBoxActivity.class);
        // Menu entry 70 deletes the box after a confirmation.
        menu(a, 70);
        assertEquals(s(R.string.msg_operateFailed), toastAfter(() -> confirm(R.string.msg_writeoffconfirm)));
        assertFalse(a.isFinishing());

        CtrlBoxActivity g = tap(main, "Porch", CtrlBoxActivity.class);
        menu(g, 70);
        // Porch, which has a device added, asks with a different confirmation message.
        confirm(R.string.msg_writeoffconfirm1);
        waitFor(g::isFinishing);
        // The box screen finishes with the web method's number, 21104, as its result code.
        assertEquals(21104, shadowOf(g).getResultCode());
        // The list screen drops Porch without a result being handed back; Spare stays listed
        // though gone from the server.
        assertEquals(1, list(main).getAdapter().getCount());
        assertEquals(0, call(21101, 1).getJSONArray("Data").length());
    }

    @Test
    public void energyBoxReadingsClearAndChart() throws Exception {
        loggedIn();
        addBox('1', "Meter", true);
        MainActivity main = home();
        CtrlBoxActivity a = tap(main, "Meter", CtrlBoxActivity.class);
        waitFor(() -> text(a, R.id.lb_voltage).equals(s(R.string.voltage) + "230 V"));
        assertEquals(":0.0", text(a, R.id.lb_total));

        a.findViewById(R.id.btn_clear).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s(R.string.msg_cleartotal), shadowOf(d).getMessage().toString());
        // Clearing the total needs a confirmation, after which the total reads "0".
        yes();
        waitFor(() -> text(a, R.id.lb_total).equals("0"));

        a.findViewById(R.id.btn_switch).performClick();
        waitFor(() -> text(a, R.id.lb_power).equals(s(R.string.activePower) + "100 W"));
        assertEquals(s(R.string.rmsline) + "434 mA", text(a, R.id.lb_line));

        a.findViewById(R.id.btn_switch).performClick();
        waitFor(() -> img(a.findViewById(R.id.btn_switch)) == R.drawable.switch_off);
        // Switching off sets the power back to 0 W.
        assertEquals(s(R.string.activePower) + "0 W", text(a, R.id.lb_power));

        // Menu entry 80 opens the power chart for the box, titled with its name.
        PowerChartActivity chart = menu(a, 80, PowerChartActivity.class);
        assertEquals("Meter", text(chart, R.id.lb_title));
        FrameLayout holder = chart.findViewById(R.id.chartHolder);
        // The chart appears as a single chart view in the holder.
        waitFor(() -> holder.getChildCount() == 1 && holder.getChildAt(0) instanceof GraphicalView);
        // Refreshing the chart while the server is unreachable reports a load failure.
        assertEquals(s(R.string.msg_loadfailed), unreachable(() -> chart.findViewById(R.id.btn_refresh).performClick()));
    }

    @Test
    public void sharingABoxWithAnotherUser() throws Exception {
        // The first account is only the one to share with; the second login makes a new account
        // the current user.
        String friend = loggedIn();
        loggedIn();
        JSONObject b = addBox('2', "Office", false);
        MainActivity main = home();
        CtrlBoxActivity a = tap(main, "Office", CtrlBoxActivity.class);
        // Menu entry 60 opens the sharing screen, which starts with no shares.
        CtrlBoxShareActivity share = menu(a, 60, CtrlBoxShareActivity.class);
        waitFor(() -> list(share).getAdapter() != null);
        assertEquals(0, list(share).getCount());

        assertEquals(s(R.string.msg_noname), toastAfter(() -> shareWith(share, " ")));
        // A blank name is refused in the app, while an unknown account fails on the server.
        assertEquals(s(R.string.msg_operateFailed), toastAfter(() -> shareWith(share, "nobody")));
        shareWith(share, friend);
        // Child views are counted, as the row must be laid out before its button can be tapped
        // below.
        waitFor(() -> list(share).getChildCount() == 1);
        assertTrue(texts(share).contains(friend));
        // 21201 lists the box's shares by box ID, so the share is checked on the server as well.
        assertTrue(call(21201, b.getInt("ID")).getJSONArray("Data").toString().contains(friend));

        list(share).getChildAt(0).findViewById(R.id.btn_delete).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s(R.string.msg_writeoffconfirm), shadowOf(d).getMessage().toString());
        yes();
        waitFor(() -> list(share).getCount() == 0);
        assertEquals(0, call(21201, b.getInt("ID")).getJSONArray("Data").length());
    }

    @Test
    public void pushedSwitchingOnlineAndAlarms() throws Exception {
        loggedIn();
        JSONObject lamp = addBox('A', "Lamp", true), meter = addBox('1', "Meter", true), gate = addBox('D', "Gate", false);
        // A device of class 6 on the lamp box; its ID is used below as the notification ID.
        int siren = device(lamp, 6, "Siren");
        MainActivity main = home();

        // another phone switches the lamp on: the row shows it
        pushed(() -> call(21190, cmd(lamp, 1)), () -> img(row(main, "Lamp").findViewById(R.id.btnSwitch)) == R.drawable.switch_on);
        // the gate comes online while its box screen shows it offline; its row then opens the gateway screen
        CtrlBoxActivity shown = tap(main, "Gate", CtrlBoxActivity.class);
        assertEquals(s(R.string.isoffline), text(shown, R.id.lb_online));
        pushed(() -> online(gate.getString("Mac")), () -> text(shown, R.id.lb_online).equals(s(R.string.isonline)));
        assertTrue(((CtrlBox) list(main).getItemAtPosition(pos(main, "Gate"))).isOnline());
        // Now online, the Gate row opens the gateway screen instead of the box screen.
        tap(main, "Gate", TerminalActivity.class);

        CtrlBoxActivity a = tap(main, "Meter", CtrlBoxActivity.class);
        pushed(() -> call(21190, cmd(meter, 1)), () -> img(a.findViewById(R.id.btn_switch)) == R.drawable.switch_on
                && text(a, R.id.lb_power).equals(s(R.string.activePower) + "100 W"));

        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // A 24002 frame with cmd 3 for the siren posts a notification tagged "alarm" under the
        // device's ID.
        pushed(() -> call(24002, new JSONObject().put("id", siren).put("cmd", 3)), () -> shadowOf(nm).getNotification("alarm", siren) != null);
        Notification n = shadowOf(nm).getNotification("alarm", siren);
        assertEquals("Siren", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification is titled with the device name and its text starts with the trigger
        // message.
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith(s(R.string.triggerat)));
    }

    // --- steps shared by the tests above ---

    /** A new box of the logged-in user, registered as the wizard does; the MAC's char 9 gives the type (1 energy, 2 plain, 3-7 433, A-F 868). */
    private static JSONObject addBox(char type, String name, boolean online) throws Exception {
        // For type '1' as the fifth box this gives "AA-BB-CC-10-00-05", so char 9 carries the type
        // and the last two digits keep each MAC unique.
        String mac = String.format("AA-BB-CC-%c0-00-%02X", type, ++macs);
        // Reported online before registering, so the box is already online when the app loads it.
        if (online) online(mac);
        // 21102 registers the box; the Data object it returns carries the ID, Mac and Type used by
        // the other helpers.
        return call(21102, new JSONObject().put("mac", mac).put("name", name)).getJSONObject("Data");
    }

    private static int device(JSONObject box, int cls, String name) throws Exception {
        // Creates a device on the box with the box's own Type and returns the new device's ID from
        // Data.
        return call(23002, new JSONObject().put("ID", 0).put("ClassID", cls).put("BoxID", box.getInt("ID"))
                .put("Type", box.getInt("Type")).put("RoomID", 0).put("Name", name)).getInt("Data");
    }

    private static JSONObject cmd(JSONObject box, int cmd) throws Exception {
        // The frame 21190 takes: the box by ID and MAC plus the switch command, 1 for on.
        return new JSONObject().put("id", box.getInt("ID")).put("mac", box.getString("Mac")).put("cmd", cmd);
    }

    /** Deletes the user's box with the wizard's MAC, so that the other tests can add it again. */
    private static void freeWizardBox() throws Exception {
        JSONArray a = call(21101, 1).getJSONArray("Data");
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).getString("Mac").equals(WIZARD_MAC)) call(21104, a.getJSONObject(i));
    }

    /** The box as the server lists it now. */
    private static JSONObject box(int id) throws Exception {
        JSONArray a = call(21101, 1).getJSONArray("Data");
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).getInt("ID") == id) return a.getJSONObject(i);
        // Null when the server no longer lists a box with this ID.
        return null;
    }

    private static MainActivity home() {
        MainActivity main = open(MainActivity.class);
        // The box list loads off the main thread; the adapter is set only once it has arrived.
        waitFor(() -> list(main).getAdapter() != null);
        return main;
    }

    private static int pos(MainActivity main, String name) {
        ListView l = list(main);
        // Searches the adapter's items, so a box is found even if its row is not laid out.
        for (int i = 0; i < l.getCount(); i++)
            if (((CtrlBox) l.getItemAtPosition(i)).getName().equals(name)) return i;
        throw new AssertionError("no box " + name);
    }

    private static View row(MainActivity main, String name) {
        ListView l = list(main);
        // Searches the laid-out child views, as a row's own buttons and images are needed.
        for (int i = 0; i < l.getChildCount(); i++)
            if (((TextView) l.getChildAt(i).findViewById(R.id.lbName)).getText().toString().equals(name)) return l.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    /** Taps the box's row and opens the screen it starts. */
    private static <T extends Activity> T tap(MainActivity main, String name, Class<T> cls) {
        // Clicks by adapter position and returns the screen that the click starts, checked against
        // cls.
        shadowOf(list(main)).performItemClick(pos(main, name));
        return next(main, cls);
    }

    private static EditText field(View v) {
        // Depth-first: the first EditText found in the view tree, or null when there is none.
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** Types the text into the dialog's field and answers OK. */
    private static void answer(Dialog d, String text) {
        field(d.getWindow().getDecorView()).setText(text);
        // button1 is the dialog's positive button.
        d.findViewById(android.R.id.button1).performClick();
    }

    private static void rename(CtrlBoxActivity a, String name) {
        menu(a, 10);
        answer(ShadowDialog.getLatestDialog(), name);
    }

    private static void shareWith(CtrlBoxShareActivity share, String name) {
        share.findViewById(R.id.btn_add).performClick();
        answer(ShadowDialog.getLatestDialog(), name);
    }

    /** Waits for the box screen's confirmation with this message and answers yes. */
    private static void confirm(int msg) {
        // Waits until a dialog with this message is both shown and the latest one, then answers
        // with its positive button.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(s(msg)));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    /** The toast that follows the action. */
    private static String toastAfter(Runnable action) {
        // Cleared first, so a toast from an earlier step cannot be taken for this action's toast.
        ShadowToast.reset();
        action.run();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The toast that follows the action while the server cannot be reached. */
    private static String unreachable(Runnable action) {
        // Nothing listens on port 1 of the loopback address, so each call fails to connect.
        HttpClient.serviceUrl = "http://127.0.0.1:1/";
        try {
            return toastAfter(action);
        } finally {
            // Restored from the app's service_url resource even when the action throws.
            HttpClient.serviceUrl = s(R.string.service_url);
        }
    }

    /** Repeats the trigger until the pushed frame shows (the push channel may still be connecting). */
    private static void pushed(Callable<?> trigger, Callable<Boolean> shown) {
        // Starting at 0 makes the first check send the trigger at once; after that it is resent at
        // most every 1.5 s until the frame shows.
        long[] next = { 0 };
        waitFor(() -> {
            if (System.currentTimeMillis() > next[0]) {
                trigger.call();
                next[0] = System.currentTimeMillis() + 1500;
            }
            return shown.call();
        });
    }

    /** Opens the wizard the activity started and walks steps 1 and 2: phone on Wi-Fi "HomeNet", location on and allowed. */
    private static WifiActivity wizard(Activity from) {
        WifiActivity w = next(from, WifiActivity.class);
        Application app = RuntimeEnvironment.getApplication();
        // A fake Wi-Fi connection with SSID HomeNet, which step 2 shows as the router.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setBSSID("11:22:33:44:55:66");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((LocationManager) w.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Location on and the permission granted, so step 1 goes straight on to step 2.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        w.findViewById(R.id.btn_1).performClick();
        ((EditText) w.findViewById(R.id.txt_password)).setText("secret");
        w.findViewById(R.id.btn_2).performClick();
        return w;
    }

    private static void stepFour(WifiActivity w) {
        // Waits for layout4, the panel shown at step four.
        waitFor(() -> w.findViewById(R.id.layout4).getVisibility() == View.VISIBLE);
    }
}
