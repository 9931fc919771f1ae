/*
 * Tests the sensor log, sensor linkage, temperature readings and rules, and power-plug screens of
 * devices behind a gateway, asserting on screen text and on what the server then holds. gateway
 * registers a fresh gateway per test and learns one device for each class given. device walks from
 * the box list through the gateway's expandable list to the matching device row, keeping that
 * gateway screen in a static field. Every screen loads over the network, so each step waits for
 * its adapter or count and then for the progress dialog to close before asserting. report pushes
 * temperature readings through a local HTTP endpoint.
 */
package com.welvalix.cei;

import android.app.ProgressDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.activities.DeviceActivity;
import com.welvalix.smarthome.core.activities.MainActivity;
import com.welvalix.smarthome.core.activities.MonitorActivity;
import com.welvalix.smarthome.core.activities.MonitorEditorActivity;
import com.welvalix.smarthome.core.activities.MonitorRuleActivity;
import com.welvalix.smarthome.core.activities.MonitorRuleEditorActivity;
import com.welvalix.smarthome.core.activities.PowerChartActivity;
import com.welvalix.smarthome.core.activities.SensorLogActivity;
import com.welvalix.smarthome.core.activities.SensorSettingActivity;
import com.welvalix.smarthome.core.activities.TemperatureChartActivity;
import com.welvalix.smarthome.core.activities.TerminalActivity;
import com.welvalix.smarthome.core.classes.HttpClient;
import com.welvalix.smarthome.core.classes.Monitor;
import com.welvalix.smarthome.core.classes.Terminal;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sensors, alarm logs, temperature rules and power plugs on an 868 gateway. */
public class SensorJobsTest extends AppSession {
    /**
     * Incremented before each gateway is made, so each gets its own last MAC byte.
     */
    static int boxes;
    /**
     * Set by each device call to the gateway screen it passed through, so a test can check that
     * screen's rows after opening the device.
     */
    static TerminalActivity gatewayScreen;

    /** A fresh owner with an online 868 gateway holding learned devices of the given classes; returns their ids. */
    private static int[] gateway(int... classes) throws Exception {
        loggedIn();
        String mac = String.format("AA-BB-CC-E0-00-%02X", ++boxes);
        online(mac);
        int box = call(21102, new JSONObject().put("mac", mac).put("name", "Gateway")).getJSONObject("Data").getInt("ID");
        int[] ids = new int[classes.length];
        for (int i = 0; i < classes.length; i++) {
            // Each device is named "Device" plus its class, so class 1 becomes Device1, as the
            // spinner checks expect.
            ids[i] = call(23002, new JSONObject().put("ID", 0).put("ClassID", classes[i]).put("BoxID", box).put("Type", 2)
                    .put("RoomID", 0).put("Name", "Device" + classes[i])).getInt("Data");
            call(24001, new JSONObject().put("id", ids[i]).put("type", 1));
        }
        // Ids come back in the same order as the classes passed in, so ids[0] is the watched
        // sensor and ids[1] the device to link.
        return ids;
    }

    /** The device screen of a terminal, reached as the user does: box list, gateway, device row. */
    private static DeviceActivity device(int id) {
        MainActivity main = open(MainActivity.class);
        ListView boxList = list(main);
        waitFor(() -> boxList.getAdapter() != null && boxList.getAdapter().getCount() > 0);
        shadowOf(boxList).performItemClick(0);
        TerminalActivity gw = gatewayScreen = next(main, TerminalActivity.class);
        ExpandableListView lv = gw.findViewById(R.id.listView1);
        waitFor(() -> lv.getExpandableListAdapter() != null);
        ExpandableListAdapter ad = lv.getExpandableListAdapter();
        // Scans every group and child for the terminal with this id. If none matches, nothing is
        // clicked.
        for (int g = 0; g < ad.getGroupCount(); g++)
            for (int c = 0; c < ad.getChildrenCount(g); c++)
                if (((Terminal) ad.getChild(g, c)).getId() == id)
                    lv.performItemClick(null, lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
        return next(gw, DeviceActivity.class);
    }

    /** Waits until the server call just started has been answered (its progress dialog closed). */
    private static void answered() {
        // Passes when the latest dialog is not a progress dialog or has closed. It also passes
        // with no dialog at all, since instanceof is false for null.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    private static int count(ListView lv) {
        // Gives -1 while no adapter is set, so "not loaded yet" is never mistaken for an empty
        // list.
        return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount();
    }

    @Test
    public void sensorLogBrowseAndClear() throws Exception {
        int siren = gateway(6)[0];
        for (int i = 0; i < 2; i++)
            call(24002, new JSONObject().put("id", siren).put("cmd", 3));
        // OccurTime of the first entry of the first page is the time the screens must show.
        String time = call(26003, new JSONObject().put("id", siren).put("beginid", 0)).getJSONArray("Data").getJSONObject(0).getString("OccurTime");
        DeviceActivity d = device(siren);
        assertTrue(texts(d).contains(d.getString(R.string.lastalarm) + " " + time));
        SensorLogActivity log = menu(d, 70, SensorLogActivity.class);
        waitFor(() -> count(list(log)) == 2);
        // The count is checked again after the dialog closes, so a late reply cannot have changed
        // it.
        answered();
        assertEquals(2, count(list(log)));
        // The trigger label and time are separated by two spaces.
        assertTrue(texts(log).contains(log.getString(R.string.triggerat) + "  " + time));
        click(log, R.id.btn_clear);
        yes();
        answered();
        assertEquals(0, count(list(log)));
        assertEquals(0, call(26003, new JSONObject().put("id", siren).put("beginid", 0)).getJSONArray("Data").length());
    }

    @Test
    public void sensorLogNextPageOnScrollToEnd() throws Exception {
        int siren = gateway(6)[0];
        for (int i = 0; i < 25; i++)
            call(24002, new JSONObject().put("id", siren).put("cmd", 3));
        DeviceActivity d = device(siren);
        SensorLogActivity log = menu(d, 70, SensorLogActivity.class);
        ListView lv = list(log);
        waitFor(() -> count(lv) == 20);
        answered();
        // Each move is 1000 ms after the previous one, so the drag stays slow and ends without a
        // fling. It covers y 380 down to -3980 in steps of 20, 219 moves.
        long t = 0;   // a slow drag up to the last row, then release
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 400, 0));
        for (int y = 380; y > -4000; y -= 20)
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t += 1000, MotionEvent.ACTION_MOVE, 10, y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, -4000, 0));
        // Reaching the end loads the second page, adding the last 5 of the 25 entries.
        waitFor(() -> count(lv) == 25);
        answered();
        assertEquals(25, count(lv));
    }

    @Test
    public void sensorLinkage() throws Exception {
        int[] ids = gateway(5, 1);
        DeviceActivity d = device(ids[0]);
        SensorSettingActivity s = menu(d, 60, SensorSettingActivity.class);
        Spinner sp = s.findViewById(R.id.spinner1);
        waitFor(() -> sp.getAdapter() != null);
        answered();
        // The spinner holds Device1 at position 1 and one other entry at position 0.
        assertEquals(2, sp.getAdapter().getCount());
        assertEquals("Device1", sp.getAdapter().getItem(1));
        sp.setSelection(1);
        ((TextView) s.findViewById(R.id.txt_value)).setText("5");
        ((CheckBox) s.findViewById(R.id.ck_sendemail)).setChecked(true);
        click(s, R.id.btn_save);
        answered();
        assertEquals(s.getString(R.string.msg_saveSuccess), ShadowToast.getTextOfLatestToast());
        assertTrue(s.isFinishing());
        // The linkage saved from the screen must be readable from the server: target, delay and
        // the email flag.
        JSONObject held = call(23004, ids[0]).getJSONObject("Data");
        assertEquals(ids[1], held.getInt("TargetID"));
        assertEquals(5, held.getInt("Delay"));
        assertTrue(held.getBoolean("SendEmail"));

        SensorSettingActivity again = menu(d, 60, SensorSettingActivity.class);
        Spinner sp2 = again.findViewById(R.id.spinner1);
        // Reopening must restore the saved target, and with it the value and email flag checked
        // below.
        waitFor(() -> sp2.getSelectedItemPosition() == 1);
        answered();
        assertEquals("5", ((TextView) again.findViewById(R.id.txt_value)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.ck_sendemail)).isChecked());
        // no linked device: the delay is not kept
        sp2.setSelection(0);
        ((TextView) again.findViewById(R.id.txt_value)).setText("9");
        click(again, R.id.btn_save);
        answered();
        held = call(23004, ids[0]).getJSONObject("Data");
        // With position 0 chosen, both the target and the delay are stored as 0, though 9 was
        // typed.
        assertEquals(0, held.getInt("TargetID"));
        assertEquals(0, held.getInt("Delay"));
    }

    @Test
    public void temperatureReadingsOnTheRowAfterRefreshAndInTheChart() throws Exception {
        int t = gateway(4)[0];
        report(t, "20", "40.5");   // 20 also stands in the year of the time
        DeviceActivity d = device(t);
        // The screen shows the server's update time from its ninth character on, after the
        // updated-at label and a space.
        String at = d.getString(R.string.updatedat) + " " + call(23011, new JSONObject().put("id", t).put("type", 4)).getString("Data").substring(8);
        // The gateway's device row shows temperature, humidity and update time, each on its own
        // line.
        assertTrue(texts(gatewayScreen).contains("20\n40.5\n" + at));
        // The first load shows the bare value, while after refresh the same field reads "T: " plus
        // the value.
        assertEquals("20", ((TextView) d.findViewById(R.id.lb_wd)).getText().toString());
        assertEquals(at, ((TextView) d.findViewById(R.id.lb_time)).getText().toString());

        report(t, "22.5", "41.5");
        click(d, R.id.btn_refresh);
        answered();
        // A refresh that succeeds shows no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("T: 22.5", ((TextView) d.findViewById(R.id.lb_wd)).getText().toString());
        assertEquals("H: 41.5", ((TextView) d.findViewById(R.id.lb_sd)).getText().toString());
        assertTrue(((TextView) d.findViewById(R.id.lb_time)).getText().toString().startsWith(d.getString(R.string.updatedat) + " "));

        // Menu entry 50 of the device screen opens the temperature chart.
        TemperatureChartActivity chart = menu(d, 50, TemperatureChartActivity.class);
        FrameLayout holder = chart.findViewById(R.id.chartHolder);
        waitFor(() -> holder.getChildCount() == 1);
        assertEquals("Device4", ((TextView) chart.findViewById(R.id.lb_title)).getText().toString());
        // GraphicalView keeps its dataset in a private field, so it is read by reflection to check
        // the plotted points.
        Field data = GraphicalView.class.getDeclaredField("dataset");
        data.setAccessible(true);
        XYSeries series = ((XYMultipleSeriesDataset) data.get(holder.getChildAt(0))).getSeriesAt(0);
        assertEquals(2, series.getItemCount());
        // Both readings are plotted in the order reported: 20 first, then 22.5.
        assertEquals(20, series.getY(0), 0);
        assertEquals(22.5, series.getY(1), 0);
    }

    /** The box's report of its temperature sensor's reading. */
    private static void report(int id, String t, String h) throws Exception {
        // The id and values go into the query as given, with no encoding.
        URL url = new URL("http://127.0.0.1:18080/reading?id=" + id + "&t=" + t + "&h=" + h);
        // The test fails unless the endpoint answers HTTP 200.
        assertEquals(200, ((HttpURLConnection) url.openConnection()).getResponseCode());
    }

    @Test
    public void temperatureRulesWithTimeWindows() throws Exception {
        int[] ids = gateway(4, 1);
        DeviceActivity d = device(ids[0]);
        MonitorActivity mon = menu(d, 40, MonitorActivity.class);
        ListView rows = list(mon);
        // A new sensor starts with no rules.
        waitFor(() -> count(rows) == 0);
        answered();
        click(mon, R.id.btn_add);
        MonitorEditorActivity add = next(mon, MonitorEditorActivity.class);
        Spinner target = add.findViewById(R.id.sp_device);
        // Two entries: position 0 and Device1 at position 1.
        waitFor(() -> target.getAdapter() != null && target.getAdapter().getCount() == 2);
        answered();
        target.setSelection(1);
        ((TextView) add.findViewById(R.id.txt_value)).setText("25");
        click(add, R.id.btn_save);
        answered();
        assertTrue(add.isFinishing());
        back(add, mon);
        waitFor(() -> count(rows) == 1);
        // m is the id of the only rule held for the sensor; its time windows are read through it
        // below.
        int m = call(27001, new JSONObject().put("id", ids[0])).getJSONArray("Data").getJSONObject(0).getInt("ID");
        // The row shows the action label and the target name, separated by two spaces.
        assertTrue(texts(mon).contains(mon.getString(R.string.turnon) + "  Device1"));

        longPress(rows, 0, 0);
        MonitorEditorActivity ed = next(mon, MonitorEditorActivity.class);
        Spinner sp = ed.findViewById(R.id.sp_device);
        waitFor(() -> sp.getAdapter() != null);
        answered();
        assertEquals(1, sp.getSelectedItemPosition());
        assertEquals("25", ((TextView) ed.findViewById(R.id.txt_value)).getText().toString());
        ((TextView) ed.findViewById(R.id.txt_value)).setText("60");
        // Choosing the humidity layout changes the stored MonitorObj to 2, and the row then shows
        // a % unit.
        click(ed, R.id.layout_humidity);
        click(ed, R.id.btn_save);
        answered();
        assertTrue(ed.isFinishing());
        back(ed, mon);
        assertTrue(texts(mon).contains("60\n%\n"));
        JSONObject held = call(27001, new JSONObject().put("id", ids[0])).getJSONArray("Data").getJSONObject(0);
        assertEquals(60, held.getInt("MonitorValue"));
        assertEquals(2, held.getInt("MonitorObj"));

        // Popup item 2 on a rule opens its time-window list.
        longPress(rows, 0, 2);
        MonitorRuleActivity rules = next(mon, MonitorRuleActivity.class);
        waitFor(() -> count(list(rules)) == 0);
        answered();
        click(rules, R.id.btn_add);
        MonitorRuleEditorActivity re = next(rules, MonitorRuleEditorActivity.class);
        ((TimePicker) re.findViewById(R.id.tp_turnon)).setCurrentHour(8);
        ((TimePicker) re.findViewById(R.id.tp_turnon)).setCurrentMinute(0);
        ((TimePicker) re.findViewById(R.id.tp_turnoff)).setCurrentHour(17);
        ((TimePicker) re.findViewById(R.id.tp_turnoff)).setCurrentMinute(30);
        click(re, R.id.mon);
        click(re, R.id.btn_save);
        answered();
        assertTrue(re.isFinishing());
        back(re, rules);
        // Both window ends show as zero-padded 24-hour times.
        assertTrue(texts(rules).contains("08:00\n"));
        assertTrue(texts(rules).contains("17:30\n"));
        JSONArray held2 = call(27011, m).getJSONArray("Data");
        assertEquals(1, held2.length());
        // A single chosen day is stored as the English day name alone.
        assertEquals("Monday", held2.getJSONObject(0).getString("Days"));

        // The row view is built fresh to reach its state button; the toggle stores Status 0.
        list(rules).getAdapter().getView(0, null, list(rules)).findViewById(R.id.btn_state).performClick();
        answered();
        assertEquals(0, call(27011, m).getJSONArray("Data").getJSONObject(0).getInt("Status"));
    }

    private static JSONObject monitor(int[] ids, int value) throws Exception {
        // ids[0] is the watched sensor and ids[1] the controlled device; ID 0 makes the server
        // store it as a new rule.
        return new JSONObject().put("ID", 0).put("TerminalID", ids[0]).put("MonitorObj", 1).put("Compare", 2).put("MonitorValue", value)
                .put("CtrlTerminalID", ids[1]).put("CtrlCmd", 1).put("Status", 1);
    }

    @Test
    public void aRuleCanBeAddedAfterTheListFailedToLoad() throws Exception {
        DeviceActivity d = device(gateway(4, 1)[0]);
        String url = HttpClient.serviceUrl;
        // Nothing listens on port 1, so loading the rules fails and the load-failed toast appears.
        HttpClient.serviceUrl = "http://127.0.0.1:1/";   // no network while the rules load
        try {
            MonitorActivity mon = menu(d, 40, MonitorActivity.class);
            waitFor(() -> mon.getString(R.string.msg_loadfailed).equals(ShadowToast.getTextOfLatestToast()));
            click(mon, R.id.btn_add);
            next(mon, MonitorEditorActivity.class);
        } finally {
            // serviceUrl is static and shared, so it is restored even if the test fails.
            HttpClient.serviceUrl = url;
        }
    }

    @Test
    public void ruleEditorsRejectIncompleteInput() throws Exception {
        int[] ids = gateway(4, 1);
        // One rule is stored beforehand, so the monitor list opens with a row to long-press.
        int m = call(27002, monitor(ids, 25)).getInt("Data");
        DeviceActivity d = device(ids[0]);
        MonitorActivity mon = menu(d, 40, MonitorActivity.class);
        waitFor(() -> count(list(mon)) == 1);
        answered();

        click(mon, R.id.btn_add);
        MonitorEditorActivity add = next(mon, MonitorEditorActivity.class);
        waitFor(() -> ((Spinner) add.findViewById(R.id.sp_device)).getAdapter() != null);
        answered();
        ((TextView) add.findViewById(R.id.txt_value)).setText("30");
        click(add, R.id.btn_save);
        // With only a value typed and no target chosen, save toasts msg_notarget.
        assertEquals(add.getString(R.string.msg_notarget), ShadowToast.getTextOfLatestToast());

        longPress(list(mon), 0, 0);
        MonitorEditorActivity ed = next(mon, MonitorEditorActivity.class);
        waitFor(() -> ((Spinner) ed.findViewById(R.id.sp_device)).getSelectedItemPosition() == 1);
        answered();
        ((TextView) ed.findViewById(R.id.txt_value)).setText("");
        click(ed, R.id.btn_save);
        assertEquals(ed.getString(R.string.msg_novalue1), ShadowToast.getTextOfLatestToast());
        // The toast count before the save lets the check below see that "-" gives exactly one more
        // toast, again msg_novalue1.
        int toasts = ShadowToast.shownToastCount();
        ((TextView) ed.findViewById(R.id.txt_value)).setText("-");
        click(ed, R.id.btn_save);
        answered();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(ed.getString(R.string.msg_novalue1), ShadowToast.getTextOfLatestToast());
        // No rejected save may close either editor.
        assertTrue(!add.isFinishing() && !ed.isFinishing());

        longPress(list(mon), 0, 2);
        MonitorRuleActivity rules = next(mon, MonitorRuleActivity.class);
        waitFor(() -> count(list(rules)) == 0);
        answered();
        click(rules, R.id.btn_add);
        MonitorRuleEditorActivity re = next(rules, MonitorRuleEditorActivity.class);
        // Monday is not clicked; Tuesday is clicked once here and again below, so it ends
        // unchosen.
        click(re, R.id.tue);
        click(re, R.id.btn_save);
        // Both pickers still hold the same time, so equal times are refused before days are
        // checked.
        assertEquals(re.getString(R.string.msg_sametime), ShadowToast.getTextOfLatestToast());
        ((TimePicker) re.findViewById(R.id.tp_turnoff)).setCurrentHour((((TimePicker) re.findViewById(R.id.tp_turnon)).getCurrentHour() + 1) % 24);
        click(re, R.id.tue);
        click(re, R.id.btn_save);
        assertEquals(re.getString(R.string.msg_noday), ShadowToast.getTextOfLatestToast());
        assertTrue(!re.isFinishing());
        // No window was stored, and the rule count is still the one made at the start.
        assertEquals(0, call(27011, m).getJSONArray("Data").length());
        assertEquals(1, call(27001, new JSONObject().put("id", ids[0])).getJSONArray("Data").length());
    }

    @Test
    public void rulePopupDeleteToggleAndStaleRows() throws Exception {
        int[] ids = gateway(4, 1);
        int keep = call(27002, monitor(ids, 25)).getInt("Data");
        int gone = call(27002, monitor(ids, 35)).getInt("Data");
        DeviceActivity d = device(ids[0]);
        MonitorActivity mon = menu(d, 40, MonitorActivity.class);
        ListView rows = list(mon);
        waitFor(() -> count(rows) == 2);
        answered();
        // Server order is not relied on: k is the row index of the kept rule, and 1 - k that of
        // the other.
        int k = ((Monitor) rows.getAdapter().getItem(0)).getId() == keep ? 0 : 1;

        // After this call the rule behind row 1 - k is stale; the list still shows it.
        call(27003, gone);
        rows.getAdapter().getView(1 - k, null, rows).findViewById(R.id.btn_state).performClick();
        answered();
        assertEquals(mon.getString(R.string.msg_loadfailed), ShadowToast.getTextOfLatestToast());
        // A failed toggle leaves the state image showing on.
        assertEquals(R.drawable.i_state_on, img(rows.getAdapter().getView(1 - k, null, rows).findViewById(R.id.btn_state)));
        longPress(rows, 1 - k, 1);
        yes();
        answered();
        assertEquals(mon.getString(R.string.msg_operateFailed), ShadowToast.getTextOfLatestToast());
        // A failed delete keeps both rows.
        assertEquals(2, count(rows));

        rows.getAdapter().getView(k, null, rows).findViewById(R.id.btn_state).performClick();
        answered();
        // Toggling the kept rule shows the off image and stores Status 0.
        assertEquals(R.drawable.i_state_off, img(rows.getAdapter().getView(k, null, rows).findViewById(R.id.btn_state)));
        assertEquals(0, call(27001, new JSONObject().put("id", ids[0])).getJSONArray("Data").getJSONObject(0).getInt("Status"));
        longPress(rows, k, 1);
        yes();
        answered();
        assertEquals(1, count(rows));
        // Only the stale row is left on screen, since the list is not reloaded after the delete.
        assertEquals(gone, ((Monitor) rows.getAdapter().getItem(0)).getId());
        // The server holds no rule any more: the kept one was just deleted and the other before.
        assertEquals(0, call(27001, new JSONObject().put("id", ids[0])).getJSONArray("Data").length());
    }

    @Test
    public void powerPlugReadingsClearAndChart() throws Exception {
        int plug = gateway(7)[0];
        // cmd 1 before the screen opens; the readings below are 230V, 100W and 434mA with the
        // switch on.
        call(24002, new JSONObject().put("id", plug).put("cmd", 1));
        DeviceActivity d = device(plug);
        TextView power = d.findViewById(R.id.lb_power), total = d.findViewById(R.id.lb_total);
        waitFor(() -> power.getText().toString().endsWith("100W"));
        answered();
        assertEquals(d.getString(R.string.voltage) + "230V", ((TextView) d.findViewById(R.id.lb_voltage)).getText().toString());
        assertEquals(d.getString(R.string.rmsline) + "434mA", ((TextView) d.findViewById(R.id.lb_line)).getText().toString());
        // The total starts as ":0.0..."; after clear it reads ":0".
        assertTrue(total.getText().toString().startsWith(":0.0"));
        assertEquals(R.drawable.switch_on, img(d.findViewById(R.id.btn_switch)));

        click(d, R.id.btn_clear);
        yes();
        answered();
        assertEquals(":0", total.getText().toString());

        // cmd 2, then refresh, shows the switch off and 0W.
        call(24002, new JSONObject().put("id", plug).put("cmd", 2));
        click(d, R.id.btn_refresh);
        waitFor(() -> img(d.findViewById(R.id.btn_switch)) == R.drawable.switch_off);
        assertEquals(d.getString(R.string.activePower) + "0W", power.getText().toString());

        // Menu entry 80 of the device screen opens the power chart.
        PowerChartActivity chart = menu(d, 80, PowerChartActivity.class);
        FrameLayout holder = chart.findViewById(R.id.chartHolder);
        waitFor(() -> holder.getChildCount() == 1);
        answered();
        View today = holder.getChildAt(0);
        assertTrue(today instanceof GraphicalView);
        View seg = chart.findViewById(R.id.segment);
        // A touch-up at 5.5/7 of the segment's width falls in the middle of the sixth of seven
        // equal widths. The chart is then replaced by a new view.
        seg.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, seg.getWidth() * 5.5f / 7, 1, 0));
        waitFor(() -> holder.getChildAt(0) != today);
        assertNotSame(today, holder.getChildAt(0));
    }
}
