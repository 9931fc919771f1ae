/*
 * Shows and controls the single device held in MyApplication.mCtrlBox through an on/off switch, an
 * online label, a menu of actions and, for type 3 devices, energy readings. Each action builds a
 * request, runs it through HttpTask under a numeric task id, and onTaskExcuted switches on that
 * same id to update the shared device object and the views. Pushed messages reach
 * onReceiveMessage, which updates matching entries in MyApplication.mCtrlBoxList and redraws this
 * screen when they concern the shown device. onCreate picks the layout before any view lookup,
 * because the energy labels and their buttons are looked up only in the type 3 branch.
 */
package com.welvalix.smarthome.core.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.adapters.SimpleObjAdapter;
import com.welvalix.smarthome.core.classes.Common;
import com.welvalix.smarthome.core.classes.CtrlBox;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.classes.SimpleObj;
import com.welvalix.smarthome.core.classes.SimpleObjList;
import com.welvalix.smarthome.core.tasks.HttpTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class CtrlBoxActivity extends BaseActivity {

    /**
     * Menu rows built once in onCreate. Each row's id is the key menuItemClicked switches on, so a
     * new entry needs a matching case there.
     */
    private SimpleObjList menuItems;
    private SimpleObjAdapter adapter;
    private ListView listView;
    /**
     * True only when onCreate took the type 3 branch. The task and message handlers check it
     * before touching lb_power and lb_line, which are bound only in that branch and stay null
     * otherwise.
     */
    private boolean isPowerDevice = false;

    /**
     * lb_total, lb_power, lb_voltage and lb_line are assigned only for type 3 devices. lb_title is
     * filled in onResume, not onCreate.
     */
    private TextView lb_title, lb_online, lb_total, lb_power, lb_voltage, lb_line;
    private ImageButton btn_refresh, btn_clear;
    private ImageView btn_switch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // menuItemClicked switches on these ids. Ids 10 and 20 are added only for the owner, 30
        // and 40 for everyone, and 80 only for type 3. Ids 50, 60 and 70 are added after the layout
        // is chosen and are also owner only.
        menuItems = new SimpleObjList();
        // Compares the signed-in member's id with the device owner's id. The menu built here and
        // at the second check below decides which actions a non-owner can reach.
        if(MyApplication.getMember().getId() == MyApplication.mCtrlBox.getOwner()){
            menuItems.add(10, getString(R.string.mi_rename));
            menuItems.add(20, getString(R.string.mi_timer));
        }
        menuItems.add(30, getString(R.string.countdown));
        menuItems.add(40, getString(R.string.mi_controlLog));
        if(MyApplication.mCtrlBox != null){
            // type 3 is the device with energy metering
            if(MyApplication.mCtrlBox.getType() == 3) {
                menuItems.add(80, getString(R.string.mi_getData));
                isPowerDevice = true;
                setContentView(R.layout.activity_ctrlbox1);
                lb_total = (TextView) findViewById(R.id.lb_total);
                lb_power = (TextView) findViewById(R.id.lb_power);
                lb_voltage = (TextView) findViewById(R.id.lb_voltage);
                lb_line = (TextView) findViewById(R.id.lb_line);
                lb_total.setText("0");
                lb_power.setText(getString(R.string.activePower) + "0 W");
                lb_voltage.setText(getString(R.string.voltage) + "0 V");
                lb_line.setText(getString(R.string.rmsline) + "0 mA");
                // Fetches the readings right away so the zero placeholders above are replaced. An
                // empty message is passed here, while the refresh button passes the loading text.
                getTotalEnergy("");
                btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);
                btn_refresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getTotalEnergy(getString(R.string.msg_loading));
                    }
                });
                btn_clear = (ImageButton) findViewById(R.id.btn_clear);
                btn_clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearTotalEnergy();
                    }
                });
            }
            else{
                setContentView(R.layout.activity_ctrlbox2);
            }
        }
        else{
            setContentView(R.layout.activity_ctrlbox2);
        }
        // Owner-only rows added after the layout is set. Replace is offered only for types below
        // 3, and share and delete for every type.
        if(MyApplication.getMember().getId() == MyApplication.mCtrlBox.getOwner()) {
            if (MyApplication.mCtrlBox.getType() < 3) {
                menuItems.add(50, getString(R.string.mi_replace));
            }
            menuItems.add(60, getString(R.string.mi_share));
            menuItems.add(70, getString(R.string.mi_delete));
        }

        lb_title = (TextView) findViewById(R.id.lb_title);
        lb_online = (TextView) findViewById(R.id.lb_online);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn_switch = (ImageView) findViewById(R.id.btn_switch);
        btn_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_switchClicked(v);
            }
        });
        if(MyApplication.mCtrlBox != null){
            // Initial state comes from the cached device object, not from a request. Later changes
            // arrive through the switch response or pushed messages.
            lb_online.setText(MyApplication.mCtrlBox.isOnline()? R.string.isonline:R.string.isoffline);
            if(MyApplication.mCtrlBox.isPowerOn()){
                btn_switch.setImageResource(R.drawable.switch_on);
            }
            else {
                btn_switch.setImageResource(R.drawable.switch_off);
            }
            btn_switch.setEnabled(true);
        }
        else {
            lb_online.setText(R.string.isoffline);
            // With no device object the switch is disabled, because btn_switchClicked reads id,
            // mac and power state from it.
            btn_switch.setEnabled(false);
        }

        listView = (ListView) findViewById(R.id.listView1);
        // The adapter gets the same list instance as menuItems, so rows must all be added before
        // this point.
        adapter = new SimpleObjAdapter(this, menuItems, 3);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView lv = (ListView)parent;
                SimpleObj item = (SimpleObj) lv.getItemAtPosition(position);
                // Any exception thrown by a menu handler is swallowed here, so a failed action
                // leaves the screen unchanged and shows no message.
                try {
                    menuItemClicked(item);
                } catch (Exception e) {}
            }
        });

    }

    private void menuItemClicked(SimpleObj item){
        switch (item.getId()){
            case 10:
                setName();
                break;
            case 20:
                openTimer();
                break;
            case 30:
                openCountdown();
                break;
            case 40:
                openLogs();
                break;
            case 50:
                replaceObj();
                break;
            case 60:
                shareObj();
                break;
            case 70:
                // Delete takes two paths. Types below 3 first ask the server through checkChild,
                // and the 21107 response picks the confirmation text. Other types go straight to
                // the plain confirmation.
                if(MyApplication.mCtrlBox.getType() < 3) {
                    checkChild();
                }
                else  {
                    removeObj(getString(R.string.msg_writeoffconfirm));
                }
                break;
            case 80:
                openPowerChart();
                break;
        }
    }

    /**
     * Sends a toggle command rather than a target state. cmd is chosen from the cached power
     * state, 2 when it reads on and 1 when off. The cached state is flipped only when the 21190
     * response reports success, so a failed request leaves the switch image unchanged.
     */
    protected void btn_switchClicked(View v){
        JSONObject json = new JSONObject();
        try {
            json.put("id", MyApplication.mCtrlBox.getId());
            json.put("mac", MyApplication.mCtrlBox.getMac());
            // A JSON failure is ignored, so the request still goes out with whatever fields were
            // put before the error.
            json.put("cmd", MyApplication.mCtrlBox.isPowerOn() ? 2 : 1);
        }catch(Exception ex){}
        HttpMethod method = new HttpMethod(21190, json);
        new HttpTask(CtrlBoxActivity.this, this, 21190, getString(R.string.msg_waitting), MyApplication.mCtrlBox).execute(method);
    }

    /**
     * Requests the current energy readings. The response is handled under 21191, which fills all
     * four energy labels. msg is the progress text shown by HttpTask.
     */
    protected void getTotalEnergy(String msg){
        JSONObject json = new JSONObject();
        try {
            json.put("id", MyApplication.mCtrlBox.getId());
            json.put("mac", MyApplication.mCtrlBox.getMac());
        }catch(Exception ex){}
        HttpMethod method = new HttpMethod(21191, json);
        new HttpTask(CtrlBoxActivity.this, this, 21191, msg, MyApplication.mCtrlBox).execute(method);
    }

    /**
     * Asks for confirmation before sending the clear request. Only the yes button sends 21192, and
     * the total label is reset to "0" only when the response's Data equals 1.
     */
    protected void clearTotalEnergy(){
        AlertDialog.Builder builder = new AlertDialog.Builder(CtrlBoxActivity.this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(getString(R.string.msg_cleartotal));
        builder.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JSONObject json = new JSONObject();
                try {
                    json.put("id", MyApplication.mCtrlBox.getId());
                    json.put("mac", MyApplication.mCtrlBox.getMac());
                }catch(Exception ex){}
                HttpMethod method = new HttpMethod(21192, json);
                new HttpTask(CtrlBoxActivity.this, CtrlBoxActivity.this, 21192, getString(R.string.msg_waitting), MyApplication.mCtrlBox).execute(method);
            }
        });
        builder.setNegativeButton(getString(R.string.btn_no), null);
        builder.show();
    }

    /**
     * Asks the server about the device by id alone. The 21107 handler reads a boolean Data to
     * choose which delete confirmation removeObj shows.
     */
    private void checkChild() {
        HttpMethod method = new HttpMethod(21107, MyApplication.mCtrlBox.getId());
        new HttpTask(CtrlBoxActivity.this, this, 21107, getString(R.string.msg_checking), MyApplication.mCtrlBox.getId()).execute(method);
    }

    private void openTimer(){
        // Returns quietly when no device is loaded, as openLogs and openCountdown also do.
        if(MyApplication.mCtrlBox == null){
            return;
        }
        Intent i = new Intent();
        i.putExtra("objId", MyApplication.mCtrlBox.getId());
        i.putExtra("objType", 0);
        // The title resource is a template whose "{0}" is replaced by the device name. A template
        // of "{0} timers" with a device named Lamp would yield "Lamp timers".
        i.putExtra("title", getString(R.string.timerTitle).replace("{0}", MyApplication.mCtrlBox.getName()));
        i.setClass(this,TimerActivity.class);
        startActivity(i);
    }

    /**
     * Passes type 0 with the device id and name to the chart screen. Unlike the other openers it
     * has no null check on mCtrlBox.
     */
    private void openPowerChart(){
        Intent i = new Intent();
        i.putExtra("type", 0);
        i.putExtra("id", MyApplication.mCtrlBox.getId());
        i.putExtra("name", MyApplication.mCtrlBox.getName());
        i.setClass(this,PowerChartActivity.class);
        startActivity(i);
    }

    private void openLogs(){
        if(MyApplication.mCtrlBox == null){
            return;
        }
        Intent i = new Intent();
        i.putExtra("objId", MyApplication.mCtrlBox.getId());
        i.putExtra("objType", 0);
        i.putExtra("deviceClassId", 0);
        i.putExtra("title", getString(R.string.logTitle).replace("{0}", MyApplication.mCtrlBox.getName()));
        i.setClass(this,LogsActivity.class);
        startActivity(i);
    }

    private void openCountdown(){
        if(MyApplication.mCtrlBox == null){
            return;
        }
        Intent i = new Intent();
        i.putExtra("objId", MyApplication.mCtrlBox.getId());
        i.putExtra("objType", 0);
        i.setClass(this, CountDownActivity.class);
        startActivity(i);
    }

    private void setName() {
        final EditText txt_name = new EditText(CtrlBoxActivity.this);
        txt_name.setText(MyApplication.mCtrlBox.getName());
        txt_name.setTextAlignment(EditText.TEXT_ALIGNMENT_CENTER);
        AlertDialog.Builder builder = new AlertDialog.Builder(CtrlBoxActivity.this);
        builder.setTitle(R.string.app_name);
        builder.setView(txt_name);
        // Not cancelable, so only the OK or Cancel buttons close the dialog.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setName(txt_name.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Rejects names that are empty after trimming with a toast and sends nothing. Otherwise it
     * sends the trimmed name and also passes it as the task params. The 21103 handler then applies
     * it to the title and the device object only after the server accepts it.
     */
    private void setName(String newName) {
        if(newName.trim().length() == 0) {
            Toast.makeText(this, getString(R.string.msg_noname), Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject json = new JSONObject();
        try {
            // This request uses capitalised keys "ID" and "Name", unlike the lowercase "id" and
            // "mac" used by the switch and energy requests.
            json.put("ID", MyApplication.mCtrlBox.getId());
            json.put("Name", newName.trim());
        }catch(Exception ex){}
        HttpMethod method = new HttpMethod(21103, json);
        new HttpTask(CtrlBoxActivity.this, this, 21103, getString(R.string.msg_submitting), newName.trim()).execute(method);
    }

    /**
     * Opens the sharing screen with no extras. That screen gets no device id from this intent.
     */
    private void shareObj() {
        Intent i = new Intent();
        i.setClass(this, CtrlBoxShareActivity.class);
        startActivity(i);
    }

    /**
     * Shows msg as a yes/no confirmation. On yes it sets status 2 on the shared device object
     * before serialising it, so the whole object, including that status, is sent as the 21104
     * request.
     */
    private void removeObj(String msg) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(CtrlBoxActivity.this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyApplication.mCtrlBox.setStatus(2);
                HttpMethod method = new HttpMethod(21104, MyApplication.mCtrlBox.toJSONObject());
                new HttpTask(CtrlBoxActivity.this, CtrlBoxActivity.this, 21104, getString(R.string.msg_waitting)).execute(method);
            }
        });
        builder.setNegativeButton(getString(R.string.btn_no), null);
        builder.show();
    }

    /**
     * Starts the Wi-Fi screen for a result with taskId 21106. onActivityResult reacts to the
     * result code 21106, not to the request code.
     */
    private void replaceObj(){
        Intent i = new Intent();
        i.putExtra("taskId", 21106);
        i.setClass(this, WifiActivity.class);
        startActivityForResult(i, 21106);
    }

    @Override
    public void onTaskExcuted(int taskId, Object result, Object params){
        // A null result means the request itself failed. Every task id gets the same generic
        // failure toast and no state is changed.
        if(result==null){
            Toast.makeText(this, getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
            return;
        }
        // Set only by the 21190, 21191 and 21192 branches. They break out of the switch on a parse
        // error so the exception's message is shown at the end. All other branches return inside
        // the switch.
        Exception ex;
        switch (taskId){
            case 21103:
                try {
                    JSONObject res = (JSONObject) result;
                    // Data of 0 means the rename was refused. Any other integer counts as success
                    // and applies the name carried in params.
                    if(res.getInt("Data") == 0){
                        Toast.makeText(this, getString(R.string.msg_saveFailed), Toast.LENGTH_LONG).show();
                    }
                    else{
                        lb_title.setText(params.toString());
                        MyApplication.mCtrlBox.setName(params.toString());
                    }
                }
                catch(Exception e) {
                    Toast.makeText(this, getString(R.string.msg_saveFailed), Toast.LENGTH_LONG).show();
                }
                return;
            case 21190:
                try {
                    JSONObject res = (JSONObject) result;
                    JSONArray ja = res.getJSONArray("Data");
                    // The first array element reports whether the command reached the device. On 1
                    // the device is marked online, the second element is stored as its Wi-Fi
                    // signal and the cached power state is flipped. Any other value marks it
                    // offline.
                    if(ja.getInt(0) == 1){
                        MyApplication.mCtrlBox.setOnline(true);
                        lb_online.setText(R.string.isonline);
                        MyApplication.mCtrlBox.setWifiSignal(ja.getInt(1));
                        if(MyApplication.mCtrlBox.isPowerOn()){
                            MyApplication.mCtrlBox.setIsPowerOn(false);
                            btn_switch.setImageResource(R.drawable.switch_off);
                            // After switching off, power and current are zeroed locally without a
                            // request. After switching on, fresh readings are requested instead.
                            if(isPowerDevice){
                                lb_power.setText(getString(R.string.activePower) + "0 W");
                                lb_line.setText(getString(R.string.rmsline) + "0 mA");
                            }
                        }
                        else {
                            MyApplication.mCtrlBox.setIsPowerOn(true);
                            btn_switch.setImageResource(R.drawable.switch_on);
                            if(isPowerDevice){
                                getTotalEnergy("");
                            }
                        }
                    }
                    else{
                        MyApplication.mCtrlBox.setOnline(false);
                        lb_online.setText(R.string.isoffline);
                        Toast.makeText(this, getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                catch(Exception e) { ex=e; }
                break;
            case 21191:
                try {
                    JSONObject res = (JSONObject) result;
                    JSONObject data = res.getJSONObject("Data");
                    // T is an integer divided by 1000 as a double. For example, T = 12345 shows
                    // ":12.345". P, V and A are taken as strings and shown as received with their
                    // units.
                    lb_total.setText(":" + String.valueOf((double)data.getInt("T")/1000));
                    lb_power.setText(getString(R.string.activePower) + data.getString("P") + " W");
                    lb_voltage.setText(getString(R.string.voltage) + data.getString("V") + " V");
                    lb_line.setText(getString(R.string.rmsline) + data.getString("A") + " mA");
                    return;
                }
                catch(Exception e) { ex=e; }
                break;
            case 21192:
                try {
                    JSONObject res = (JSONObject) result;
                    // Only Data equal to 1 resets the total. Any other value keeps the old total
                    // and shows the failure toast.
                    if(res.getInt("Data") == 1){
                        lb_total.setText("0");
                    }
                    else{
                        Toast.makeText(this, getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                catch(Exception e) { ex=e; }
                break;
            case 21107:
                try {
                    JSONObject res = (JSONObject) result;
                    // A true Data selects the msg_writeoffconfirm1 text and false selects
                    // msg_writeoffconfirm. Either way deletion still waits for the user's yes in
                    // removeObj.
                    if(res.getBoolean("Data")){
                        removeObj(getString(R.string.msg_writeoffconfirm1));
                    }
                    else{
                        removeObj(getString(R.string.msg_writeoffconfirm));
                    }
                }
                catch(Exception e) {
                    Toast.makeText(this, getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
                }
                return;
            case 21104:
                try {
                    JSONObject res = (JSONObject) result;
                    // Data 1 removes the device from the shared list, returns result code 21104 to
                    // the caller and closes the screen. Data 0 and 2 only show toasts, 2 adding
                    // the msg_containsterminal line. Any other value does nothing.
                    switch (res.getInt("Data")){
                        case 1:
                            MyApplication.mCtrlBoxList.remove(MyApplication.mCtrlBox);
                            setResult(21104, null);
                            finish();
                            break;
                        case 0:
                            Toast.makeText(this, getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
                            break;
                        case 2:
                            Toast.makeText(this, getString(R.string.msg_operateFailed) + "\r\n" + getString(R.string.msg_containsterminal), Toast.LENGTH_LONG).show();
                            break;
                    }

                }
                catch(Exception e) {
                    Toast.makeText(this, getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
                }
                return;
            default:
                // Unknown task ids are ignored silently.
                return;
        }
        Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onResume(){
        super.onResume();
        lb_title.setText(MyApplication.mCtrlBox.getName());
        if(MyApplication.mCtrlBox.isPowerOn()){
            btn_switch.setImageResource(R.drawable.switch_on);
        }
        else{
            btn_switch.setImageResource(R.drawable.switch_off);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Passes the Wi-Fi screen's 21106 result on to this screen's caller and closes this screen
        // too. Other result codes leave it open.
        if(resultCode == 21106){
            setResult(21106, null);
            finish();
        }
    }

    @Override
    public void onReceiveMessage(int msgId, Object... values){
        // Pushed messages are dropped until the device list exists, since the cases below look
        // devices up in it.
        if(MyApplication.mCtrlBoxList == null){
            return;
        }
        switch (msgId){
            case 1:
                try{
                    // Message 1 carries a JSON object whose "ID" and the object itself are handed
                    // to MyApplication.PlayAlarm. Parse errors are swallowed.
                    JSONObject params = (JSONObject)values[0];
                    MyApplication.PlayAlarm(params.getInt("ID"), params);
                }
                catch (Exception ex){}
                break;
            case 2:
                // Message 2 carries a byte array. Byte 0 equal to 1 sets power on, and the device
                // id is read by Common.bytesToInt starting at offset 1.
                int ctrlId = Common.bytesToInt((byte[])values[0], 1);
                CtrlBox ctrl = MyApplication.mCtrlBoxList.getCtrlBox(ctrlId);
                if(ctrl != null){
                    ctrl.setIsPowerOn(((byte[])values[0])[0] == 1);
                    // Any device in the list is updated, but the views change only when the id
                    // matches the device shown here. The switch image is then drawn from
                    // mCtrlBox's power state.
                    if(MyApplication.mCtrlBox.getId() == ctrlId){
                        if(MyApplication.mCtrlBox.isPowerOn()){
                            btn_switch.setImageResource(R.drawable.switch_on);
                            // Mirrors the 21190 handling: power on triggers a fresh energy
                            // request, and power off zeroes the power and current labels locally.
                            if(isPowerDevice){
                                getTotalEnergy("");
                            }
                        }
                        else {
                            btn_switch.setImageResource(R.drawable.switch_off);
                            if(isPowerDevice){
                                lb_power.setText(getString(R.string.activePower) + "0 W");
                                lb_line.setText(getString(R.string.rmsline) + "0 mA");
                            }
                        }
                    }
                }
                break;
            case 3:
                // Message 3 uses the same byte layout as message 2, but byte 0 sets the online
                // flag instead of power.
                int pid = Common.bytesToInt((byte[])values[0], 1);
                CtrlBox ctrl2 = MyApplication.mCtrlBoxList.getCtrlBox(pid);
                if(ctrl2 != null){
                    ctrl2.setOnline(((byte[])values[0])[0] == 1);
                    if(MyApplication.mCtrlBox.getId() == pid){
                        // The online label uses the state just set on the list entry. The switch
                        // image is redrawn from mCtrlBox's cached power state.
                        lb_online.setText(ctrl2.isOnline()? R.string.isonline:R.string.isoffline);
                        if(MyApplication.mCtrlBox.isPowerOn()){
                            btn_switch.setImageResource(R.drawable.switch_on);
                        }
                        else {
                            btn_switch.setImageResource(R.drawable.switch_off);
                        }
                    }
                }
                break;
        }
    }

}
