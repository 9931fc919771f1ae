/*
 * Drives the timer, countdown and control-log screens of a box and of a learned device under
 * Robolectric, checking both what the lists show and what the server holds afterwards. Each test
 * builds its own account and reaches the owning screen by tapping through the home list, then a
 * menu entry, then editors through next. After an editor saves, back returns to the list before
 * the list is read again. Server state is read back through held, which always asks from beginid
 * 0, so it returns the whole first page of stored items.
 */
package com.welvalix.cei;

import android.app.Activity;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.activities.CountDownActivity;
import com.welvalix.smarthome.core.activities.CountDownEditorActivity;
import com.welvalix.smarthome.core.activities.CtrlBoxActivity;
import com.welvalix.smarthome.core.activities.DeviceActivity;
import com.welvalix.smarthome.core.activities.LogsActivity;
import com.welvalix.smarthome.core.activities.MainActivity;
import com.welvalix.smarthome.core.activities.TerminalActivity;
import com.welvalix.smarthome.core.activities.TimerActivity;
import com.welvalix.smarthome.core.activities.TimerEditorActivity;
import com.welvalix.smarthome.core.classes.HttpClient;
import com.welvalix.smarthome.core.classes.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Timers, countdowns and the control log of a box and of a device. */
public class ScheduleJobsTest extends AppSession {
    /**
     * Incremented before each box is made, so every box in a run gets its own last MAC byte; the
     * third box made, for example, gets 02-00-00-20-00-03.
     */
    static int macs;

    /** A new account with one plain box (type 4), opened from the home list. */
    private static CtrlBoxActivity boxScreen() throws Exception {
        loggedIn();
        // The counter is formatted as two uppercase hex digits, so a value of 10 ends the MAC in
        // 0A.
        call(21102, new JSONObject().put("mac", String.format("02-00-00-20-00-%02X", ++macs)).put("name", "Hall box"));
        // tapFirst taps row 0, which works because this fresh account holds only this one box;
        // next then expects a CtrlBoxActivity to have been started from that tap.
        return next(tapFirst(open(MainActivity.class)), CtrlBoxActivity.class);
    }

    /** A new account with an online 868 box and a learned switch, opened from the box's device list. */
    private static DeviceActivity deviceScreen() throws Exception {
        loggedIn();
        String mac = String.format("02-00-00-A0-00-%02X", ++macs);
        // online is given the MAC before the box is registered with that same MAC.
        online(mac);
        // Data.ID of the reply is kept as the box id that ties the device below to this box.
        int boxId = call(21102, new JSONObject().put("mac", mac).put("name", "Gateway")).getJSONObject("Data").getInt("ID");
        // Data of this reply is the new device's id, which the next call then uses.
        int id = call(23002, new JSONObject().put("ID", 0).put("ClassID", 1).put("BoxID", boxId).put("Type", 2).put("RoomID", 0)
                .put("Name", "Lamp")).getInt("Data");
        call(24001, new JSONObject().put("id", id).put("type", 2));
        TerminalActivity terminals = next(tapFirst(open(MainActivity.class)), TerminalActivity.class);
        ExpandableListView lv = terminals.findViewById(R.id.listView1);
        // In the flattened expandable list, position 0 is the first group header, so the first
        // child of an expanded group sits at position 1; the wait therefore needs more than one
        // row.
        waitFor(() -> lv.getExpandableListAdapter() != null && lv.getCount() > 1);
        lv.performItemClick(null, 1, 0);
        return next(terminals, DeviceActivity.class);
    }

    /**
     * The list fills asynchronously, so this waits for a non-empty adapter before tapping. It
     * returns the same activity so the call can be nested inside next.
     */
    private static Activity tapFirst(Activity a) {
        ListView lv = list(a);
        waitFor(() -> lv.getAdapter() != null && lv.getCount() > 0);
        shadowOf(lv).performItemClick(0);
        return a;
    }

    /**
     * Waits until the list holds exactly the given number of rows, so each call also checks the
     * count.
     */
    private static ListView listOf(Activity a, int rows) {
        ListView lv = list(a);
        waitFor(() -> lv.getAdapter() != null && lv.getCount() == rows);
        return lv;
    }

    private static String row(ListView lv, int i) {
        // Builds a fresh view for row i with no recycled view and joins its texts, so the result
        // follows the current adapter data rather than what is drawn.
        return texts(lv.getAdapter().getView(i, null, lv));
    }

    /**
     * Hours are in 24-hour form, so h 22 and m 5 give the 22:05 checked later.
     */
    private static void setTime(Activity a, int picker, int h, int m) {
        ((TimePicker) a.findViewById(picker)).setHour(h);
        ((TimePicker) a.findViewById(picker)).setMinute(m);
    }

    private static JSONArray held(int method, int id, int type) throws Exception {
        // Data must be a JSON array here, otherwise getJSONArray throws and the test fails.
        return call(method, new JSONObject().put("id", id).put("type", type).put("beginid", 0)).getJSONArray("Data");
    }

    @Test
    public void boxTimersAreAddedEditedSwitchedAndDeleted() throws Exception {
        CtrlBoxActivity box = boxScreen();
        int boxId = MyApplication.mCtrlBox.getId();
        // Menu entry 20 of the box screen must open the timer list, which starts empty for a new
        // box.
        TimerActivity timers = menu(box, 20, TimerActivity.class);
        listOf(timers, 0);

        timers.findViewById(R.id.btn_add).performClick();
        TimerEditorActivity editor = next(timers, TimerEditorActivity.class);
        ((CheckBox) editor.findViewById(R.id.ck_turnon)).setChecked(true);
        setTime(editor, R.id.tp_turnon, 7, 30);
        editor.findViewById(R.id.mon).performClick();
        editor.findViewById(R.id.fri).performClick();
        click(editor, R.id.btn_save);
        back(editor, timers);
        ListView lv = listOf(timers, 1);
        // Row text starts with the turn-on label, then the time on its own line, so an on-only
        // timer puts 07:30 on the second line.
        assertTrue(row(lv, 0).startsWith(timers.getString(R.string.turnon) + "\n07:30\n"));
        // Chosen days show as selected day views inside the row.
        assertTrue(lv.getAdapter().getView(0, null, lv).findViewById(R.id.fri).isSelected());
        JSONObject t = held(25001, boxId, 0).getJSONObject(0);
        // Days are stored as full English day names in week order, joined by commas with no
        // spaces.
        assertEquals("Monday,Friday", t.getString("TimerDays"));
        // This on-only timer with chosen days is stored with TimerType 0 and an empty OffTime.
        assertEquals(0, t.getInt("TimerType"));
        assertEquals("", t.getString("OffTime"));

        // The state button is found on a freshly built row view. A new timer is not stored with
        // Status 0, so reaching 0 shows that the toggle reached the server.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_state).performClick();
        waitFor(() -> held(25001, boxId, 0).getJSONObject(0).getInt("Status") == 0);

        // Popup item 0 on row 0 reopens the editor, filled from the stored timer.
        longPress(lv, 0, 0);
        editor = next(timers, TimerEditorActivity.class);
        assertTrue(editor.findViewById(R.id.fri).isSelected());
        // A chosen day must differ in text color from an unchosen one.
        assertNotEquals(((TextView) editor.findViewById(R.id.sun)).getCurrentTextColor(), ((TextView) editor.findViewById(R.id.fri)).getCurrentTextColor());
        ((CheckBox) editor.findViewById(R.id.ck_turnoff)).setChecked(true);
        setTime(editor, R.id.tp_turnoff, 22, 5);
        click(editor, R.id.btn_save);
        back(editor, timers);
        listOf(timers, 1);
        // With both actions, the row shows on label, on time, off label, off time, each on its own
        // line.
        assertTrue(row(lv, 0).contains("07:30\n" + timers.getString(R.string.turnoff) + "\n22:05\n"));
        t = held(25001, boxId, 0).getJSONObject(0);
        assertEquals("22:05", t.getString("OffTime"));
        assertEquals("Monday,Friday", t.getString("TimerDays"));

        // Popup item 1 deletes the timer once yes confirms, emptying both the list and the server.
        longPress(lv, 0, 1);
        yes();
        listOf(timers, 0);
        assertEquals(0, held(25001, boxId, 0).length());
    }

    @Test
    public void aTimerCanBeAddedAfterTheListFailedToLoad() throws Exception {
        CtrlBoxActivity box = boxScreen();
        String url = HttpClient.serviceUrl;
        // Nothing listens on port 1 of localhost, so every request fails and the load-failed toast
        // appears.
        HttpClient.serviceUrl = "http://127.0.0.1:1/";   // no network while the list loads
        try {
            TimerActivity timers = menu(box, 20, TimerActivity.class);
            waitFor(() -> timers.getString(R.string.msg_loadfailed).equals(ShadowToast.getTextOfLatestToast()));
            timers.findViewById(R.id.btn_add).performClick();
            // The add button must still open the editor although the list never loaded.
            next(timers, TimerEditorActivity.class);
        } finally {
            // serviceUrl is static and shared by later tests, so it is put back even when the test
            // fails.
            HttpClient.serviceUrl = url;
        }
    }

    @Test
    public void boxCountdownIsSetShownAndCancelled() throws Exception {
        CtrlBoxActivity box = boxScreen();
        int boxId = MyApplication.mCtrlBox.getId();
        // Menu entry 30 of the box screen must open the countdown screen.
        CountDownActivity countdown = menu(box, 30, CountDownActivity.class);
        countdown.findViewById(R.id.img_turnoff).performClick();
        CountDownEditorActivity editor = next(countdown, CountDownEditorActivity.class);
        // Tapping the countdown image before any time is set must leave the editor open.
        editor.findViewById(R.id.img_countdown).performClick();
        assertFalse(editor.isFinishing());
        // 1 hour 30 minutes; the display below starts from 01:30:00.
        setTime(editor, R.id.tp_countdown, 1, 30);
        click(editor, R.id.img_countdown);
        back(editor, countdown);
        TextView off = countdown.findViewById(R.id.lb_turnofftime);
        // The display counts down from 01:30:00, so once a second has passed it reads 01:29:xx.
        waitFor(() -> off.getText().toString().startsWith("01:29:"));
        // Starting the countdown from the turn-off image stores an item whose Name is "2".
        assertEquals("2", held(25101, boxId, 0).getJSONObject(0).getString("Name"));

        // Reopening the screen must reload the running countdown from the server, not keep it
        // locally.
        countdown = menu(box, 30, CountDownActivity.class);
        TextView shown = countdown.findViewById(R.id.lb_turnofftime);
        waitFor(() -> shown.getText().toString().startsWith("01:29:"));
        // Tapping turn-off again while the countdown runs cancels it, zeroing the display and
        // removing it from the server.
        countdown.findViewById(R.id.img_turnoff).performClick();
        waitFor(() -> shown.getText().toString().equals("00:00:00"));
        assertEquals(0, held(25101, boxId, 0).length());
    }

    @Test
    public void boxLogIsPagedAndCleared() throws Exception {
        CtrlBoxActivity box = boxScreen();
        int boxId = MyApplication.mCtrlBox.getId();
        for (int i = 0; i < 25; i++)
            call(21190, new JSONObject().put("id", boxId).put("mac", MyApplication.mCtrlBox.getMac()).put("cmd", 2 - i % 2));
        LogsActivity logs = menu(box, 40, LogsActivity.class);
        // Only the first page of 20 of the 25 entries loads.
        ListView lv = listOf(logs, 20);
        assertTrue(row(lv, 0).contains(logs.getString(R.string.turnoff) + "\n" + logs.getString(R.string.manual)));
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) logs;
        // First visible 12 plus 8 visible equals the 20 rows held, so the last row is on screen.
        // Going idle then loads the next page, bringing the count to 25.
        scroll.onScroll(lv, 12, 8, 20);
        scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        listOf(logs, 25);
        assertTrue(row(lv, 23).contains(logs.getString(R.string.turnon)));

        // Refresh drops back to the first page of 20 before the clear.
        logs.findViewById(R.id.btn_refresh).performClick();
        listOf(logs, 20);
        logs.findViewById(R.id.btn_clear).performClick();
        yes();
        listOf(logs, 0);
        assertEquals(0, held(26001, boxId, 0).length());
    }

    @Test
    public void deviceTimersAreItsOwn() throws Exception {
        DeviceActivity device = deviceScreen();
        // A timer stored for the device itself (TerminalType 1, its id) must appear in the
        // device's own timer list.
        call(25002, new JSONObject().put("ID", 0).put("Name", "timer").put("TerminalID", MyApplication.mTerminal.getId())
                .put("TerminalType", 1).put("TimerType", 1).put("TimerDays", "").put("OnTime", "06:45").put("OffTime", "").put("Status", 1));
        TimerActivity timers = menu(device, 20, TimerActivity.class);
        assertTrue(row(listOf(timers, 1), 0).contains("06:45"));
    }

    @Test
    public void deviceCountdownIsItsOwn() throws Exception {
        DeviceActivity device = deviceScreen();
        // Delay 90 shows as 01:29:xx below, the same 90 minutes as the 1:30 set through the box
        // editor.
        call(25102, new JSONObject().put("ID", 0).put("DeviceID", MyApplication.mTerminal.getId()).put("DeviceType", 1).put("Cmd", 1)
                .put("Percent", 0).put("Delay", 90).put("Status", 1));
        // On the device screen the countdown sits at menu entry 25, not at entry 30 as on the box
        // screen.
        TextView on = menu(device, 25, CountDownActivity.class).findViewById(R.id.lb_turnontime);
        waitFor(() -> on.getText().toString().startsWith("01:29:"));
    }

    @Test
    public void deviceLogIsItsOwn() throws Exception {
        DeviceActivity device = deviceScreen();
        // A single entry with cmd 1 shows as one turn-on row.
        call(24002, new JSONObject().put("id", MyApplication.mTerminal.getId()).put("cmd", 1));
        LogsActivity logs = menu(device, 30, LogsActivity.class);
        assertTrue(row(listOf(logs, 1), 0).contains(logs.getString(R.string.turnon)));
    }

    @Test
    public void timerEditorChecksAndDayChoices() throws Exception {
        CtrlBoxActivity box = boxScreen();
        int boxId = MyApplication.mCtrlBox.getId();
        TimerActivity timers = menu(box, 20, TimerActivity.class);
        listOf(timers, 0);
        timers.findViewById(R.id.btn_add).performClick();
        TimerEditorActivity editor = next(timers, TimerEditorActivity.class);
        ((CheckBox) editor.findViewById(R.id.ck_turnon)).setChecked(false);
        ((CheckBox) editor.findViewById(R.id.ck_turnoff)).setChecked(false);
        editor.findViewById(R.id.btn_save).performClick();
        assertEquals(editor.getString(R.string.msg_noaction), ShadowToast.getTextOfLatestToast());
        ((CheckBox) editor.findViewById(R.id.ck_turnon)).setChecked(true);
        ((CheckBox) editor.findViewById(R.id.ck_turnoff)).setChecked(true);
        // Equal on and off times must be refused with msg_sametime, and the editor stays open.
        setTime(editor, R.id.tp_turnon, 8, 0);
        setTime(editor, R.id.tp_turnoff, 8, 0);
        editor.findViewById(R.id.btn_save).performClick();
        assertEquals(editor.getString(R.string.msg_sametime), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        setTime(editor, R.id.tp_turnoff, 9, 0);
        click(editor, R.id.btn_save);
        back(editor, timers);
        // Both actions with no day chosen are stored as TimerType 2 with empty TimerDays.
        JSONObject t = held(25001, boxId, 0).getJSONObject(0);
        assertEquals(2, t.getInt("TimerType"));
        assertEquals("", t.getString("TimerDays"));

        timers.findViewById(R.id.btn_add).performClick();
        editor = next(timers, TimerEditorActivity.class);
        ((CheckBox) editor.findViewById(R.id.ck_turnon)).setChecked(true);
        // Each click toggles a day. Sunday is clicked three times and every other day once, so all
        // seven end up chosen. That is stored as empty TimerDays with TimerType 1.
        for (int day : new int[] { R.id.sun, R.id.mon, R.id.tue, R.id.wed, R.id.thu, R.id.fri, R.id.sat, R.id.sun, R.id.sun })
            editor.findViewById(day).performClick();
        click(editor, R.id.btn_save);
        back(editor, timers);
        listOf(timers, 2);
        JSONArray both = held(25001, boxId, 0);
        // Server order is not relied on: this picks whichever element is not the first timer.
        t = both.getJSONObject(both.getJSONObject(0).getInt("ID") == t.getInt("ID") ? 1 : 0);
        assertEquals(1, t.getInt("TimerType"));
        assertEquals("", t.getString("TimerDays"));

        for (int i = 2; i < 30; i++)
            call(25002, new JSONObject(t.toString()).put("ID", 0));
        timers.findViewById(R.id.btn_refresh).performClick();
        listOf(timers, 30);
        // At 30 timers, add only toasts msg_maxtimers and starts no activity.
        timers.findViewById(R.id.btn_add).performClick();
        assertEquals(timers.getString(R.string.msg_maxtimers), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(timers).getNextStartedActivity());
    }

    @Test
    public void schedulesGoneFromTheServerReportFailure() throws Exception {
        CtrlBoxActivity box = boxScreen();
        int boxId = MyApplication.mCtrlBox.getId();
        int id = call(25002, new JSONObject().put("ID", 0).put("Name", "timer").put("TerminalID", boxId).put("TerminalType", 0)
                .put("TimerType", 1).put("TimerDays", "").put("OnTime", "06:45").put("OffTime", "").put("Status", 1)).getInt("Data");
        TimerActivity timers = menu(box, 20, TimerActivity.class);
        ListView lv = listOf(timers, 1);
        // The list still shows the row after this call. Below, the toggle on it toasts
        // msg_loadfailed and the confirmed delete toasts msg_operateFailed, and the row stays.
        call(25003, id);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_state).performClick();
        waitFor(() -> timers.getString(R.string.msg_loadfailed).equals(ShadowToast.getTextOfLatestToast()));
        longPress(lv, 0, 1);
        yes();
        waitFor(() -> timers.getString(R.string.msg_operateFailed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, lv.getCount());

        id = call(25102, new JSONObject().put("ID", 0).put("DeviceID", boxId).put("DeviceType", 0).put("Cmd", 1)
                .put("Percent", 0).put("Delay", 90).put("Status", 1)).getInt("Data");
        CountDownActivity countdown = menu(box, 30, CountDownActivity.class);
        TextView on = countdown.findViewById(R.id.lb_turnontime);
        waitFor(() -> on.getText().toString().startsWith("01:29:"));
        call(25103, id);
        // Clears the earlier msg_operateFailed toast, so the wait below only passes on a new one.
        ShadowToast.reset();
        countdown.findViewById(R.id.img_turnon).performClick();
        waitFor(() -> countdown.getString(R.string.msg_operateFailed).equals(ShadowToast.getTextOfLatestToast()));
        // The turn-on time must not be cleared when the cancel fails.
        assertTrue(on.getText().toString().startsWith("01:"));
    }
}
