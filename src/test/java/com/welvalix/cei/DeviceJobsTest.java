/*
 * Drives the gateway screen, the device screen and both device editors under Robolectric, checking
 * both what the views show and what the server holds afterwards through the inherited call helper.
 * Each test first runs box, which signs in a new account and registers a gateway, then adds
 * terminals with device, then opens that gateway's list with gateway. The row, position and tree
 * helpers read the expandable list's adapter directly instead of scrolling it, and held and state
 * read the results back from the server. The refused, batch and waitFor calls wait on replies that
 * arrive later as toasts and dialogs.
 */
package com.welvalix.cei;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.activities.DeviceActivity;
import com.welvalix.smarthome.core.activities.DeviceEditorActivity;
import com.welvalix.smarthome.core.activities.FixDeviceEditorActivity;
import com.welvalix.smarthome.core.activities.TerminalActivity;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.classes.SegmentControl;
import com.welvalix.smarthome.core.classes.SimpleObjList;
import com.welvalix.smarthome.core.classes.Terminal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A gateway's devices: adding, learning, controlling, arming, editing and deleting them. */
public class DeviceJobsTest extends AppSession {
    /**
     * Incremented before each use in box and offline, so the first gateway ends in 01 and no two
     * gateways made in one run share a MAC; being static and never reset, it keeps counting across
     * tests in the same JVM.
     */
    static int macs;

    @Test
    public void gatewayShowsItsDevicesByGroupWithStateAndPower() throws Exception {
        JSONObject box = box('8');
        // Command 2 turns the lamp off before the screen opens, which is why its row and the
        // gateway-wide switch both start on switch_off.
        call(24002, new JSONObject().put("id", device(box, 1, "Lamp", true)).put("cmd", 2));
        // Left unlearned, so its row shows the learn icon instead of a switch.
        device(box, 5, "Hall sensor", false);
        TerminalActivity t = gateway();
        String s = texts(t);
        for (String x : new String[] {box.getString("Name"), box.getString("Mac"), "Switch", "Lamp", "Motion sensor", "Hall sensor"})
            assertTrue(x, s.contains(x));
        assertEquals(R.drawable.switch_off, img(row(t, "Lamp"), R.id.btn_switch));
        assertEquals(R.drawable.b_learn, img(row(t, "Hall sensor"), R.id.btn_switch));

        assertEquals(R.drawable.switch_off, img(t.getWindow().getDecorView(), R.id.btnSwitch));
        t.findViewById(R.id.btnSwitch).performClick();
        waitFor(() -> img(t.getWindow().getDecorView(), R.id.btnSwitch) == R.drawable.switch_on);
        // Checking the server's 21108 answer for this MAC shows the tap reached the server and did
        // more than change the icon.
        assertEquals("[1,1]", call(21108, box.getString("Mac")).getString("Data"));

        // Added on the server while the screen is already open, so its row can only come in
        // through the refresh button.
        device(box, 3, "Blind", true);
        t.findViewById(R.id.btn_refresh).performClick();
        waitFor(() -> row(t, "Blind") != null);
    }

    @Test
    public void a433GatewayDrawsItsRowsAndHeadersForCustomer1001Too() throws Exception {
        JSONObject box = box('3');
        device(box, 1, "Lamp", true);
        device(box, 2, "Dimmer", true);
        TerminalActivity t = gateway();
        int customer = MyApplication.mCustomerId;
        // The customer id is static and app-wide, so the old value is saved and put back in
        // finally; without that, later tests in the same process would still see 1001.
        MyApplication.mCustomerId = 1001;
        try {
            for (String name : new String[] {"Lamp", "Dimmer"}) {
                View r = row(t, name);
                assertEquals(name, ((TextView) r.findViewById(R.id.txt_name)).getText().toString());
                assertTrue(r.findViewById(R.id.btn_on).hasOnClickListeners());
            }
            // getGroupView is called with a null convertView, so the header is inflated fresh
            // while customer 1001 is in force.
            View header = tree(t).getExpandableListAdapter().getGroupView(0, true, null, tree(t));
            assertEquals("Switch", ((TextView) header.findViewById(R.id.itemTitle)).getText().toString());
        } finally {
            MyApplication.mCustomerId = customer;
        }
    }

    @Test
    public void addsAndTeachesADeviceOnAn868Gateway() throws Exception {
        JSONObject box = box('8');
        TerminalActivity t = gateway();
        t.findViewById(R.id.btn_add).performClick();
        DeviceEditorActivity e = next(t, DeviceEditorActivity.class);
        Spinner sp = e.findViewById(R.id.spinner1);
        // Looks the spinner entry up by its text, so the test does not depend on the order in
        // which classes are listed.
        sp.setSelection(((ArrayAdapter) sp.getAdapter()).getPosition("Dimmer"));
        e.findViewById(R.id.btn_save).performClick();
        // Saving without a name must show msg_noname and leave the editor open, which is why the
        // next save is pressed on the same screen.
        assertEquals(s(R.string.msg_noname), ShadowToast.getTextOfLatestToast());
        ((EditText) e.findViewById(R.id.txt_name)).setText("Desk lamp");
        e.findViewById(R.id.btn_save).performClick();
        back(e, t);
        // On an 868 gateway one confirmation is enough, whereas the 433 tests need a second one.
        assertEquals(s(R.string.msg_learnConfirm2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        yes();
        waitFor(() -> row(t, "Desk lamp").findViewById(R.id.seekBar1) != null);
        // A dimmer learned through the add flow shows its slider at full, 100.
        assertEquals(100, ((SeekBar) row(t, "Desk lamp").findViewById(R.id.seekBar1)).getProgress());
        assertTrue(held(box, "Desk lamp").getBoolean("Learned"));
    }

    @Test
    public void addsAndTeachesADeviceOnA433GatewayThroughItsMenu() throws Exception {
        JSONObject box = box('3');
        TerminalActivity t = gateway();
        t.findViewById(R.id.btn_add).performClick();
        // On a 433 gateway the add button opens a popup menu rather than the editor directly.
        popup(0);
        DeviceEditorActivity e = next(t, DeviceEditorActivity.class);
        ((EditText) e.findViewById(R.id.txt_name)).setText("Porch");
        e.findViewById(R.id.btn_save).performClick();
        back(e, t);
        yes();
        waitFor(() -> s(R.string.msg_learnConfirm3).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // While the second confirmation is up, the server still holds Learned false; it turns true
        // only after the second yes.
        assertFalse(held(box, "Porch").getBoolean("Learned"));
        yes();
        waitFor(() -> row(t, "Porch").findViewById(R.id.btn_on) != null);
        assertTrue(held(box, "Porch").getBoolean("Learned"));
    }

    @Test
    public void addsAFixedCodeDeviceWithItsDipCode() throws Exception {
        JSONObject box = box('3');
        TerminalActivity t = gateway();
        t.findViewById(R.id.btn_add).performClick();
        popup(1);
        FixDeviceEditorActivity f = next(t, FixDeviceEditorActivity.class);
        f.findViewById(R.id.btn_save).performClick();
        assertEquals(s(R.string.msg_noname), ShadowToast.getTextOfLatestToast());
        // tap picks a segment by index, so index 2 on segment2 and index 3 on segment1 give the
        // Mac 000304 checked below, just as the Gate's Mac 000201 shows as segment1 0 and segment2
        // 1 in the editing test.
        tap(f, R.id.segment2, 2);
        tap(f, R.id.segment1, 3);
        ((EditText) f.findViewById(R.id.txt_name)).setText("Garden");
        f.findViewById(R.id.btn_save).performClick();
        back(f, t);
        assertTrue(row(t, "Garden").findViewById(R.id.btn_on) != null);
        JSONObject g = held(box, "Garden");
        assertEquals("000304", g.getString("Mac"));
        assertTrue(g.getBoolean("Learned"));
        // The same SortID that the editing test gives its fixed-code Gate when it creates one
        // directly.
        assertEquals(1, g.getInt("SortID"));
    }

    @Test
    public void learnsOn868FromTheRowAndTheDeviceScreen() throws Exception {
        JSONObject box = box('8');
        device(box, 1, "Lamp", false);
        device(box, 1, "Fan", false);
        TerminalActivity t = gateway();
        // On an unlearned row btn_switch starts learning; after yes the same button becomes a
        // switch that reads on.
        row(t, "Lamp").findViewById(R.id.btn_switch).performClick();
        yes();
        waitFor(() -> img(row(t, "Lamp"), R.id.btn_switch) == R.drawable.switch_on);
        assertTrue(held(box, "Lamp").getBoolean("Learned"));

        // The box's own (868) class table decides; the 433 table may lack the class.
        SimpleObjList table433 = new SimpleObjList();
        // The shared 433 class table is emptied only around the click and refilled before any
        // assertion, so a failing check here cannot leave it empty for later tests.
        table433.addAll(MyApplication.terminalClass433());
        MyApplication.terminalClass433().clear();
        DeviceActivity d = device(t, "Fan");
        d.findViewById(R.id.btn_learn).performClick();
        MyApplication.terminalClass433().addAll(table433);
        assertEquals(s(R.string.msg_learnConfirm2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        yes();
        waitFor(() -> d.findViewById(R.id.btn_switch) != null);
        assertTrue(held(box, "Fan").getBoolean("Learned"));

        // Menu item 90 learns again from the device screen; for a device already learned the
        // screen must stay open with its switch.
        menu(d, 90);
        assertEquals(s(R.string.msg_learnConfirm2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        yes();
        waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(d.isFinishing());
        assertTrue(d.findViewById(R.id.btn_switch) != null);
    }

    @Test
    public void learningADimmerOn433FromTheDeviceScreenSetsItToFull() throws Exception {
        JSONObject box = box('3');
        int id = device(box, 2, "Dimmer", false);
        TerminalActivity t = gateway();
        DeviceActivity d = device(t, "Dimmer");
        d.findViewById(R.id.btn_learn).performClick();
        yes();
        waitFor(() -> s(R.string.msg_learnConfirm3).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        yes();
        waitFor(() -> s(R.string.msg_operateSuccess).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(d.findViewById(R.id.btn_learn));
        assertEquals(100, ((SeekBar) d.findViewById(R.id.seekBar1)).getProgress());
        // The first entry of the 26001 answer must carry CtrlCmd 100, which shows the learn flow
        // also sent the full level to the device.
        assertEquals(100, call(26001, new JSONObject().put("id", id).put("type", 1).put("beginid", 0))
                .getJSONArray("Data").getJSONObject(0).getInt("CtrlCmd"));
        assertTrue(held(box, "Dimmer").getBoolean("Learned"));
    }

    @Test
    public void aDimmerRefusingItsFullLevelAfterLearningSaysSo() throws Exception {
        JSONObject box = box('3');
        device(box, 2, "Dimmer", false);
        DeviceActivity d = device(gateway(), "Dimmer");
        d.findViewById(R.id.btn_learn).performClick();
        yes();
        waitFor(() -> s(R.string.msg_learnConfirm3).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Taken offline between the two confirmations, so pressing the second dialog's positive
        // button must end in the failure toast.
        offline(box);
        refused(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void controlsSwitchDimmerBlindSirenAndPlugFromTheirRows() throws Exception {
        JSONObject box = box('8');
        // Classes 1, 2, 3, 6 and 7 are the switch, dimmer, blind, siren and plug named in the
        // test's title.
        int sw = device(box, 1, "Lamp", true), dim = device(box, 2, "Dimmer", true), bl = device(box, 3, "Blind", true),
                si = device(box, 6, "Siren", true), pl = device(box, 7, "Plug", true);
        TerminalActivity t = gateway();
        row(t, "Lamp").findViewById(R.id.btn_switch).performClick();
        waitFor(() -> img(row(t, "Lamp"), R.id.btn_switch) == R.drawable.switch_off);
        // Index 1 of the state is the status; here 2 means off, and 1 means on.
        assertEquals(2, state(sw).getInt(1));

        SeekBar sb = row(t, "Dimmer").findViewById(R.id.seekBar1);
        sb.setProgress(60);
        // setProgress alone does not end a drag, so the listener's onStopTrackingTouch is called
        // by hand to send the level.
        shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
        waitFor(() -> ((SeekBar) row(t, "Dimmer").findViewById(R.id.seekBar1)).getProgress() == 60);
        // Index 2 of the state holds the percent, so 60 here matches the slider.
        assertEquals(60, state(dim).getInt(2));

        row(t, "Blind").findViewById(R.id.btn_down).performClick();
        // Lowering the blind sets its status to 2.
        waitFor(() -> state(bl).getInt(1) == 2);

        row(t, "Siren").findViewById(R.id.btn_alarm).performClick();
        // Sounding the siren sets status 3 and closing it returns status 1.
        waitFor(() -> state(si).getInt(1) == 3);
        row(t, "Siren").findViewById(R.id.btn_close).performClick();
        waitFor(() -> state(si).getInt(1) == 1);

        row(t, "Plug").findViewById(R.id.btn_switch).performClick();
        waitFor(() -> img(row(t, "Plug"), R.id.btn_switch) == R.drawable.switch_off);
        row(t, "Plug").findViewById(R.id.btn_switch).performClick();
        // Once the plug is back on, its row shows the power reading ending in " 100W".
        waitFor(() -> ((TextView) row(t, "Plug").findViewById(R.id.txt_power)).getText().toString().endsWith(" 100W"));
        assertEquals(1, state(pl).getInt(1));
    }

    @Test
    public void switchesAllDevicesOffAndOn() throws Exception {
        JSONObject box = box('8');
        int sw = device(box, 1, "Lamp", true), dim = device(box, 2, "Dimmer", true), pl = device(box, 7, "Plug", true),
                si = device(box, 6, "Siren", true);
        // Command 40 puts the dimmer at 40 percent before the run, so the all-on pass can be seen
        // to restore 40 and not full.
        call(24002, new JSONObject().put("id", dim).put("cmd", 40));
        TerminalActivity t = gateway();
        t.findViewById(R.id.btn_alloff).performClick();
        assertEquals(s(R.string.msg_alloffConfirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        AlertDialog summary = batch();
        assertEquals(s(R.string.msg_complete), shadowOf(summary).getMessage());
        for (int id : new int[] {sw, dim, pl})
            assertEquals(2, state(id).getInt(1));
        // The siren is left at status 1 by all-off, unlike the switch, dimmer and plug.
        assertEquals(1, state(si).getInt(1));

        t.findViewById(R.id.btn_allon).performClick();
        batch();
        for (int id : new int[] {sw, dim, pl})
            assertEquals(1, state(id).getInt(1));
        assertEquals(40, state(dim).getInt(2));
        assertEquals(R.drawable.switch_on, img(row(t, "Lamp"), R.id.btn_switch));

        t.findViewById(R.id.btn_alloff).performClick();
        yes();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> state(sw).getInt(1) == 2);
        progress.onBackPressed();   // stopped after the first device
        idle();
        // Because the run was stopped, the plug keeps status 1.
        assertEquals(1, state(pl).getInt(1));

        call(23003, pl);   // deleted on another phone
        t.findViewById(R.id.btn_allon).performClick();
        // The summary adds one line per failed device: its name, two spaces, then
        // msg_operateFailed.
        assertEquals(s(R.string.msg_complete) + "\nPlug  " + s(R.string.msg_operateFailed), shadowOf(batch()).getMessage());
    }

    @Test
    public void armsAndDisarmsSensorSirenAndDoorBell() throws Exception {
        JSONObject box = box('3');
        // Classes 5, 6 and 9 are the sensor, siren and door bell named in the test's title; each
        // starts armed.
        for (int c : new int[] {5, 6, 9})
            device(box, c, "Device " + c, true);
        TerminalActivity t = gateway();
        for (int c : new int[] {5, 6, 9}) {
            String name = "Device " + c;
            // Each btn_state tap flips the server's Enabled flag, and a second tap on Device 5
            // arms it again.
            row(t, name).findViewById(R.id.btn_state).performClick();
            waitFor(() -> img(row(t, name), R.id.btn_state) == R.drawable.i_state_off);
            assertFalse(held(box, name).getBoolean("Enabled"));
        }
        row(t, "Device 5").findViewById(R.id.btn_state).performClick();
        waitFor(() -> img(row(t, "Device 5"), R.id.btn_state) == R.drawable.i_state_on);
        assertTrue(held(box, "Device 5").getBoolean("Enabled"));
    }

    @Test
    public void editsALearnableAndAFixedCodeDevice() throws Exception {
        JSONObject box = box('3');
        device(box, 1, "Lamp", true);
        // Creates a fixed-code device directly with the Mac 000201, so its editor must open with
        // the segments that code stands for.
        call(23002, new JSONObject().put("ID", 0).put("ClassID", 1).put("SortID", 1).put("BoxID", box.getInt("ID"))
                .put("Type", 1).put("RoomID", 0).put("Mac", "000201").put("Name", "Gate"));
        TerminalActivity t = gateway();
        DeviceActivity d = device(t, "Lamp");
        // Menu item 10 opens whichever editor matches the device, DeviceEditorActivity here and
        // FixDeviceEditorActivity for Gate.
        DeviceEditorActivity e = menu(d, 10, DeviceEditorActivity.class);
        EditText name = e.findViewById(R.id.txt_name);
        assertEquals("Lamp", name.getText().toString());
        // The class cannot be changed while editing, so ClassID stays 1 after the rename.
        assertFalse(e.findViewById(R.id.spinner1).isEnabled());
        // A name made only of a space is refused the same way as an empty one.
        name.setText(" ");
        e.findViewById(R.id.btn_save).performClick();
        assertEquals(s(R.string.msg_noname), ShadowToast.getTextOfLatestToast());
        name.setText("Porch light");
        e.findViewById(R.id.btn_save).performClick();
        back(e, d);
        assertTrue(texts(d).contains("Porch light"));
        assertEquals(1, held(box, "Porch light").getInt("ClassID"));

        // Closes the Lamp screen so that Gate is opened from the gateway list.
        d.finish();
        DeviceActivity g = device(t, "Gate");
        FixDeviceEditorActivity f = menu(g, 10, FixDeviceEditorActivity.class);
        assertEquals(0, ((SegmentControl) f.findViewById(R.id.segment1)).getSelectedIndex());
        assertEquals(1, ((SegmentControl) f.findViewById(R.id.segment2)).getSelectedIndex());
        tap(f, R.id.segment1, 2);
        f.findViewById(R.id.btn_save).performClick();
        back(f, g);
        // Tapping segment1 index 2 turns 000201 into 000203.
        assertEquals("000203", held(box, "Gate").getString("Mac"));
    }

    @Test
    public void deletesADeviceAndReportsAFailedDelete() throws Exception {
        JSONObject box = box('8');
        device(box, 1, "Lamp", true);
        int fan = device(box, 1, "Fan", true);
        TerminalActivity t = gateway();
        // Deletes Fan on the server behind the app's back, so deleting it from its screen later
        // must fail.
        call(23003, fan);
        DeviceActivity d = device(t, "Lamp");
        // Menu item 100 asks to delete the device; after yes a successful delete closes the screen
        // and drops the row.
        menu(d, 100);
        yes();
        back(d, t);
        assertNull(row(t, "Lamp"));
        assertNull(held(box, "Lamp"));

        DeviceActivity f = device(t, "Fan");
        menu(f, 100);
        yes();
        waitFor(() -> s(R.string.msg_operateFailed).equals(ShadowToast.getTextOfLatestToast()));
        // A failed delete keeps the device screen open.
        assertFalse(f.isFinishing());
    }

    @Test
    public void anOfflineGatewayRefusesEveryCommand() throws Exception {
        JSONObject box = box('8');
        device(box, 1, "Lamp", true);
        device(box, 2, "Dimmer", true);
        device(box, 1, "Fan", false);
        TerminalActivity t = gateway();
        // Every kind of command from this point must end in msg_operateFailed, including learning,
        // which leaves Fan unlearned.
        offline(box);
        refused(row(t, "Lamp").findViewById(R.id.btn_switch));
        refused(t.findViewById(R.id.btnSwitch));
        row(t, "Fan").findViewById(R.id.btn_switch).performClick();
        refused(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(held(box, "Fan").getBoolean("Learned"));
        t.findViewById(R.id.btn_allon).performClick();
        assertTrue(shadowOf(batch()).getMessage().toString().contains("Lamp  " + s(R.string.msg_operateFailed)));

        DeviceActivity d = device(t, "Dimmer");
        SeekBar sb = d.findViewById(R.id.seekBar1);
        sb.setProgress(30);
        int n = ShadowToast.shownToastCount();
        shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
        waitFor(() -> ShadowToast.shownToastCount() > n);
        assertEquals(s(R.string.msg_operateFailed), ShadowToast.getTextOfLatestToast());
        // After the failure the slider is set back to 0 instead of keeping 30.
        assertEquals(0, sb.getProgress());
    }

    /** A new account owning a new online box of the given kind ('3' = 433 gateway, '8' = 868 gateway), set to log in on start. */
    private static JSONObject box(char kind) throws Exception {
        // The prefix "0A-0B-0C-" is nine characters, so the kind lands at index 9, where offline
        // reads it back; the third box of kind '8' gets 0A-0B-0C-80-00-03.
        String mac = String.format("0A-0B-0C-%c0-00-%02X", kind, ++macs);
        String user = loggedIn();
        // Stores the new account with autologin set and commits at once, so the StartingActivity
        // that gateway opens signs in without input.
        RuntimeEnvironment.getApplication().getSharedPreferences("smarthome_member", 0).edit()
                .putString("loginName", user).putString("password", "secret1").putBoolean("autologin", true).commit();
        online(mac);
        // The Data of this reply carries the ID, Mac, Name and Type that the other helpers read
        // from box.
        return call(21102, new JSONObject().put("mac", mac).put("name", "Gateway " + macs)).getJSONObject("Data");
    }

    /** The box is replaced on the server by one that is not online, so from now on it refuses commands. */
    private static void offline(JSONObject box) throws Exception {
        // Keeps the old name and kind but moves it to a fresh MAC from the counter, one never
        // passed to online.
        call(21106, new JSONObject().put("oldId", box.getInt("ID")).put("oldMac", box.getString("Mac")).put("name", box.getString("Name"))
                .put("mac", String.format("0A-0B-0C-%c0-00-%02X", box.getString("Mac").charAt(9), ++macs)).put("pri", 0));
    }

    /** A device added on the server, learned (or fixed-code) when asked. */
    private static int device(JSONObject box, int cls, String name, boolean learned) throws Exception {
        // Type is copied from the box, so the device belongs to the same 433 or 868 family.
        JSONObject p = new JSONObject().put("ID", 0).put("ClassID", cls).put("BoxID", box.getInt("ID"))
                .put("Type", box.getInt("Type")).put("RoomID", 0).put("Name", name);
        // An empty Mac is sent for a learned device; leaving Mac out leaves it unlearned. The Data
        // of the reply is the new device's id.
        return call(23002, learned ? p.put("Mac", "") : p).getInt("Data");
    }

    /** The app started with auto-login and the box tapped on the home list. */
    private static TerminalActivity gateway() {
        Activity main = follow(open(StartingActivity.class));
        ListView[] boxes = new ListView[1];
        // Polls until the home list exists and has at least one box, keeping the found list in the
        // one-slot array because the lambda cannot assign a local.
        waitFor(() -> (boxes[0] = list(main)) != null && boxes[0].getCount() > 0);
        boxes[0].performItemClick(null, 0, 0);
        TerminalActivity t = next(main, TerminalActivity.class);
        // The device list is loaded later, so the activity is returned only once its adapter is
        // set.
        waitFor(() -> tree(t).getExpandableListAdapter() != null);
        return t;
    }

    private static ExpandableListView tree(Activity t) {
        return t.findViewById(R.id.listView1);
    }

    /**
     * Searches every group in order and returns the first child with that exact name as a packed
     * position, or PACKED_POSITION_VALUE_NULL when none matches.
     */
    private static long position(Activity t, String name) {
        ExpandableListAdapter a = tree(t).getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++)
            for (int c = 0; c < a.getChildrenCount(g); c++)
                if (((Terminal) a.getChild(g, c)).getName().equals(name))
                    return ExpandableListView.getPackedPositionForChild(g, c);
        return ExpandableListView.PACKED_POSITION_VALUE_NULL;
    }

    /** The row the list draws for the named device, or null. */
    private static View row(Activity t, String name) {
        long p = position(t, name);
        // Builds a fresh row with a null convertView, so it shows the adapter's current data but
        // is not attached to the list; clicks on it still run its listeners.
        return p == ExpandableListView.PACKED_POSITION_VALUE_NULL ? null : tree(t).getExpandableListAdapter().getChildView(ExpandableListView.getPackedPositionGroup(p),
                ExpandableListView.getPackedPositionChild(p), false, null, tree(t));
    }

    private static DeviceActivity device(TerminalActivity t, String name) {
        // performItemClick needs a flat index, so the packed position is converted first; a
        // missing name is not checked here.
        tree(t).performItemClick(null, tree(t).getFlatListPosition(position(t, name)), 0);
        return next(t, DeviceActivity.class);
    }

    /** Picks an entry of the gateway's add menu: 0 = learnable device, 1 = fixed-code device. */
    private static void popup(int i) {
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, i, i);
    }

    private static void tap(Activity a, int segment, int index) {
        View s = a.findViewById(segment);
        // Sends only an ACTION_UP at the middle of the chosen quarter, taking the control as four
        // equal segments: on a 400-pixel-wide control, index 2 gives x = 2.5 * 400 / 4 = 250.
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, (index + 0.5f) * s.getWidth() / 4, 1, 0));
    }

    /** Confirms an all on/off and returns the summary the batch ends with. */
    private static AlertDialog batch() {
        yes();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // Waits until the progress dialog has closed and another dialog has replaced it as the
        // latest, which is the summary.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress && !progress.isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void refused(View v) {
        // Counts toasts before the click, so an earlier failure toast with the same text cannot
        // satisfy the wait.
        int n = ShadowToast.shownToastCount();
        v.performClick();
        waitFor(() -> ShadowToast.shownToastCount() > n);
        assertEquals(s(R.string.msg_operateFailed), ShadowToast.getTextOfLatestToast());
    }

    private static int img(View parent, int id) {
        return img(parent.findViewById(id));
    }

    /** The named device as the server holds it, or null. */
    private static JSONObject held(JSONObject box, String name) throws Exception {
        // 23001 answers with groups, each holding a Terminals array, all of which are searched for
        // the first device with that name.
        JSONArray g = call(23001, new JSONObject().put("id", box.getInt("ID")).put("type", box.getInt("Type")).put("rid", 0)).getJSONArray("Data");
        for (int i = 0; i < g.length(); i++)
            for (int j = 0; j < g.getJSONObject(i).getJSONArray("Terminals").length(); j++)
                if (g.getJSONObject(i).getJSONArray("Terminals").getJSONObject(j).getString("Name").equals(name))
                    return g.getJSONObject(i).getJSONArray("Terminals").getJSONObject(j);
        return null;
    }

    /** [online, status, percent] as the server answers 24003. */
    private static JSONArray state(int id) throws Exception {
        return call(24003, id).getJSONArray("Data");
    }
}
