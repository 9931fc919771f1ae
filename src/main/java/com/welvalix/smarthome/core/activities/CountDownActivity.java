/*
 * Shows two live countdowns, one to turn an object on and one to turn it off, for an object passed
 * in by id and type. At creation it asks the server (task 25101) for the object's countdowns and
 * stores each one as an absolute end time in milliseconds. A one-second Timer then redraws both
 * labels as HH:MM:SS on the UI thread. Tapping an icon cancels a running countdown (task 25103),
 * or opens CountDownEditorActivity when none is running; the editor's result code, 1 or 2, names
 * the row that was set. Every handler reads and writes the same end-time and id fields.
 */
package com.welvalix.smarthome.core.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.classes.Common;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.tasks.HttpTask;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountDownActivity extends BaseActivity {
    /**
     * Device class of the related object; class 3 shows up/down labels instead of on/off.
     */
    private int deviceClassId;
    private TextView lb_turnOnTime;
    private TextView lb_turnOffTime;//turn on and turn off time text view.
    private int objId;
    private int objType;//id and type of the related object.
    /**
     * Single shared ticker. startTimer creates it only while it is null, so repeated calls never
     * stack timers, and onDestroy cancels it.
     */
    private Timer timer;
    /**
     * Absolute end of the turn-on countdown in epoch milliseconds. A value of 0 means none is
     * running; timerTask resets it to 0 once it expires, and the click handler tests for that.
     */
    private long turnOnTime;
    private long turnOffTime;
    /**
     * Server ids of the two countdown records. They stay 0 until loadData or the editor supplies
     * one, and cancelObj ignores 0.
     */
    private int turnOnId;
    private int turnOffId;
    private ImageView img_turnon;
    private ImageView img_turnoff;
    /**
     * Pads each time part to at least two digits, so 1 hour 2 minutes 5 seconds prints as
     * 01:02:05.
     */
    DecimalFormat format = new DecimalFormat("00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countdown);


        Intent it = getIntent();

        objId = it.getIntExtra("objId", 0);
        objType = it.getIntExtra("objType", 0);//get objId and objType from related obj.

        deviceClassId = it.getIntExtra("deviceClassId", 0);
        if (deviceClassId == 3) {
            ((TextView) findViewById(R.id.lb_turnon)).setText(R.string.up);
            ((TextView) findViewById(R.id.lb_turnoff)).setText(R.string.down);
        }

        // With both end times at 0, the first tick sees a negative remainder and shows both rows
        // as idle until the server reply arrives.
        turnOnTime = 0;
        turnOffTime = 0;

        lb_turnOnTime = (TextView) findViewById(R.id.lb_turnontime);
        lb_turnOffTime = (TextView) findViewById(R.id.lb_turnofftime);

        img_turnon = (ImageView) findViewById(R.id.img_turnon);
        img_turnon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A positive end time means a countdown is still running, so the tap cancels it.
                // cmd 1 travels as the task tag so the reply handler knows which row to reset.
                if (turnOnTime > 0)
                    cancelObj(turnOnId, 1);
                else
                    setCountDown(turnOnId, 1);
            }
        });

        img_turnoff = (ImageView) findViewById(R.id.img_turnoff);
        img_turnoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (turnOffTime > 0)
                    cancelObj(turnOffId, 2);
                else if (turnOffTime == 0)
                    setCountDown(turnOffId, 2);
            }
        });


        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        loadData();
    }

    /**
     * Requests the object's countdowns; onTaskExcuted parses the reply under task id 25101. A
     * failed put is swallowed, and the request still goes out with whatever fields were set.
     */
    private void loadData() {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("id", objId);
            jobj.put("type", objType);
        } catch (Exception e) {

        }

        HttpMethod hm = new HttpMethod(25101, jobj);
        new HttpTask(this, this, 25101, getString(R.string.msg_loading)).
                execute(hm);
    }

    //cancel countdown
    private void cancelObj(int id, int cmd) {
        // No countdown record is known, so there is nothing to cancel on the server.
        if (id == 0) return;

        HttpMethod hm = new HttpMethod(25103, id);
        new HttpTask(this, this, 25103, getString(R.string.msg_loading), cmd).
                execute(hm);
    }

    /**
     * Opens the editor for one row. The editor hands cmd back as its result code, and
     * onActivityResult switches on that code.
     */
    private void setCountDown(int id, int cmd) {
        Intent it = new Intent();
        it.putExtra("id", id);//current countdown id.
        it.putExtra("objId", objId);
        it.putExtra("objType", objType);
        it.putExtra("cmd", cmd);// command for turn on and turn off, 1 is turn on,and 2 is turn off.
        it.setClass(this, CountDownEditorActivity.class);
        startActivityForResult(it, 25102);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is the cmd the editor echoes back, 1 or 2. Any other code, such as a plain
        // back press, changes nothing. The delay is in minutes, so 90 sets the end time 5,400,000
        // ms ahead.
        try {
            switch (resultCode) {
                case 1://turn on
                    turnOnId = data.getIntExtra("id", 0);
                    turnOnTime = System.currentTimeMillis() + data.getIntExtra("delay", 0) * 60 * 1000;

                    lb_turnOnTime.setTextColor(getResources().getColor(R.color.colorItemTitle2));
                    img_turnon.setImageResource(R.drawable.ic_restore_1);
                    break;
                case 2:
                    turnOffId = data.getIntExtra("id", 0);
                    turnOffTime = System.currentTimeMillis() + data.getIntExtra("delay", 0) * 60 * 1000;
                    lb_turnOffTime.setTextColor(getResources().getColor(R.color.colorItemTitle2));
                    img_turnoff.setImageResource(R.drawable.ic_restore_1);
                    break;
                default:
                    break;
            }

            // Creates the ticker only if it was cleared. Otherwise the running ticker picks up the
            // new end time on its next tick.
            startTimer();

        } catch (Exception ex) {
            Common.alert(ex.getMessage(), this);
        }
    }

    @Override
    public void onTaskExcuted(int taskId, Object result, Object tag) {
        // A null result covers both the load task and the cancel task, so a failed cancel also
        // shows the load-failed message.
        if (result == null) {
            Toast.makeText(this, getString(R.string.msg_loadfailed), Toast.LENGTH_LONG).show();
            return;
        }

        switch (taskId) {
            case 25101://loadData
                try {
                    // Each entry's Name picks the row: "1" is turn-on and anything else is
                    // turn-off. Value is the remaining time in seconds, and a Value of 0 sets an
                    // end time of now, which the ticks clear within about a second.
                    JSONArray items = ((JSONObject) result).getJSONArray("Data");
                    JSONObject jobj;
                    for (int i = 0; i < items.length(); i++) {
                        jobj = (JSONObject) items.get(i);
                        if (jobj.getString("Name").equals("1")) {//turn on counter.
                            turnOnId = jobj.getInt("ID");
                            turnOnTime = System.currentTimeMillis() + jobj.getInt("Value") * 1000;
                            if (jobj.getInt("Value") > 0) {
                                lb_turnOnTime.setTextColor(getResources().getColor(R.color.colorBlue));
                                img_turnon.setImageResource(R.drawable.ic_restore_1);
                            }

                        } else {
                            turnOffId = jobj.getInt("ID");
                            turnOffTime = System.currentTimeMillis() + jobj.getInt("Value") * 1000;
                            if (jobj.getInt("Value") > 0) {
                                lb_turnOffTime.setTextColor(getResources().getColor(R.color.colorBlue));
                                img_turnoff.setImageResource(R.drawable.ic_restore_1);
                            }

                        }
                    }
                } catch (Exception e) {

                }
                // Runs even when parsing fails part-way, so any rows already read still count
                // down.
                startTimer();
                break;
            case 25103://cancel countdown obj.
                try {
                    // Data is 1 on success. The tag is the cmd given to cancelObj, so 1 resets the
                    // turn-on row and any other value resets the turn-off row.
                    int success = ((JSONObject) result).getInt("Data");
                    if (success == 1) {
                        if ((int) tag == 1){
                            turnOnTime = 0;
                            lb_turnOnTime.setText("00:00:00");
                            lb_turnOnTime.setTextColor(getResources().getColor(R.color.colorDisabledTitle));
                            img_turnon.setImageResource(R.drawable.ic_settings);
                        }else {
                            turnOffTime = 0;
                            lb_turnOffTime.setText("00:00:00");
                            lb_turnOffTime.setTextColor(getResources().getColor(R.color.colorDisabledTitle));
                            img_turnoff.setImageResource(R.drawable.ic_settings);
                        }
                    } else
                        Toast.makeText(this, getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }

                break;
            default:
                break;
        }
    }

    private void timerTask() {
        // Remaining whole seconds. Integer division truncates toward zero, so a countdown reads
        // 00:00:00 for up to a second past its end before the else branch clears it.
        long ts_turnon = (turnOnTime - System.currentTimeMillis()) / 1000;
        long ts_turnoff = (turnOffTime - System.currentTimeMillis()) / 1000;

        //turn on time count
        if (ts_turnon >= 0) {
            // For example, 3725 s splits into 3725/3600 = 1 hour, (3725 % 3600)/60 = 2 minutes and
            // 3725 % 60 = 5 seconds.
            long hrs = ts_turnon / 3600;
            long min = (ts_turnon % 3600) / 60;
            long sec = ts_turnon % 60;
            lb_turnOnTime.setText(format.format(hrs) + ":" + format.format(min) + ":" + format.format(sec));
        } else {
            // The countdown has expired or was never set, so the row is marked idle and the next
            // tap opens the editor instead of cancelling.
            turnOnTime = 0;
            lb_turnOnTime.setTextColor(getResources().getColor(R.color.colorDisabledTitle));
            img_turnon.setImageResource(R.drawable.ic_settings);
        }

        //turn off time count
        if (ts_turnoff >= 0) {
            long hrs = ts_turnoff / 3600;
            long min = (ts_turnoff % 3600) / 60;
            long sec = ts_turnoff % 60;
            lb_turnOffTime.setText(format.format(hrs) + ":" + format.format(min) + ":" + format.format(sec));
        } else {
            turnOffTime = 0;
            lb_turnOffTime.setTextColor(getResources().getColor(R.color.colorDisabledTitle));
            img_turnoff.setImageResource(R.drawable.ic_settings);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        startTimer();
    }

    @Override
    protected void onDestroy() {
        // Stops the background thread so it no longer posts ticks to this finished activity.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        super.onDestroy();
    }

    /**
     * TimerTask runs on a background thread, so each tick moves onto the UI thread before touching
     * views. The first tick is immediate, then one follows every 1000 ms.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timerTask();
                        }
                    });
                }
            }, 0, 1000);
        }
    }
}
