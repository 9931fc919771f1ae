/*
 * Form for creating or modifying a single timer: an optional on time and off time from 24-hour
 * TimePickers, repeat days from RsWeekenBar, and a name. An "id" extra of 0 means a new timer
 * preset to the current time. Any other id fills the form from MyApplication.mTimer, which the
 * list screen set beforehand. save checks the input and sends the timer as JSON with action 25002.
 * onTaskExcuted then writes the saved data back into MyApplication.mTimer and finishes with result
 * 10 for a new timer or 20 for an edit.
 */
package com.welvalix.smarthome.core.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.classes.RsWeekenBar;
import com.welvalix.smarthome.core.classes.SimpleObjList;
import com.welvalix.smarthome.core.classes.Timer;
import com.welvalix.smarthome.core.tasks.HttpTask;

import java.text.DecimalFormat;
import java.util.Date;

import org.json.JSONObject;

public class TimerEditorActivity extends BaseActivity {

    private CheckBox ck_turnon,ck_turnoff;
    private TimePicker tp_turnon,tp_turnoff;
    private SimpleObjList menuItems;
    private int timerId = 0,objId,objType,deviceClassId;
    /**
     * Overwritten in save with the value returned by weekenBar.getDays.
     */
    private int timerType = 2;
    private String timerDays = "";
    private Timer timerObj;
    private RsWeekenBar weekenBar;
    private NumberPicker np_percent;
    private TextView txt_repeat,txt_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_editor);
        Intent intent = this.getIntent();
        this.timerId = intent.getIntExtra("id",0);
        this.objId = intent.getIntExtra("objId",0);
        this.objType = intent.getIntExtra("objType",0);
        this.deviceClassId = intent.getIntExtra("deviceClassId",0);

        // Device class 3 only relabels the checkboxes. The chosen times are still sent as
        // OnTime/OffTime.
        if(deviceClassId == 3)
        {
            ((TextView)findViewById(R.id.ck_turnon)).setText(R.string.up);
            ((TextView)findViewById(R.id.ck_turnoff)).setText(R.string.down);
        }

        ImageButton btn_cancel = (ImageButton) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        ImageButton btn_save = (ImageButton) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                save();
            }
        });

        this.ck_turnon = (CheckBox)this.findViewById(R.id.ck_turnon);
        this.ck_turnoff = (CheckBox)this.findViewById(R.id.ck_turnoff);

        this.tp_turnon = (TimePicker)this.findViewById(R.id.tp_turnon);
        // In 24-hour mode getCurrentHour runs 0–23, which fits the "HH:mm" strings built in save.
        this.tp_turnon.setIs24HourView(true);

        this.tp_turnoff = (TimePicker)this.findViewById(R.id.tp_turnoff);
        this.tp_turnoff.setIs24HourView(true);

        this.np_percent = (NumberPicker) findViewById(R.id.np_percent);
        this.np_percent.setMaxValue(100);
        this.np_percent.setMinValue(1);
        // Kept hidden, and its value is never put into the saved JSON.
        this.np_percent.setVisibility(View.INVISIBLE);

        this.weekenBar = (RsWeekenBar)findViewById(R.id.weekenbar);

        this.txt_name = (TextView)findViewById(R.id.txt_name);

        if(this.timerId > 0) {
            // Depends on MyApplication.mTimer having been set before this screen was opened for an
            // existing id.
            this.timerObj = MyApplication.mTimer;
            this.setTimerObj();
        }
        else {
            // A new timer starts the week bar with type 2 and no days, matching the field
            // defaults.
            this.weekenBar.init(true,2,"",getResources().getColor(R.color.colorWhite),this.getResources().getColor(R.color.colorListItem1));
            Date nowTime = new Date();
            // Both pickers start at the same current time. Saving unchanged with both boxes
            // checked therefore hits the same-time check.
            this.tp_turnon.setCurrentHour(nowTime.getHours());
            this.tp_turnon.setCurrentMinute(nowTime.getMinutes());
            this.tp_turnoff.setCurrentHour(nowTime.getHours());
            this.tp_turnoff.setCurrentMinute(nowTime.getMinutes());
            this.txt_name.setText(R.string.timer);
        }
    }

    private void setTimerObj()
    {
        try {
            // An empty time string means that action is absent, so its checkbox starts unchecked.
            this.ck_turnon.setChecked(!this.timerObj.getOnTime().equals(""));
            this.ck_turnoff.setChecked(!this.timerObj.getOffTime().equals(""));
            if (this.ck_turnon.isChecked()) {
                // Times are parsed as "HH:mm": "07:30" gives hour 7 from substring(0,2) and minute
                // 30 from substring(3). A malformed string throws, and the empty catch skips the
                // remaining steps, leaving the week bar and name unset.
                this.tp_turnon.setCurrentHour(Integer.valueOf(this.timerObj.getOnTime().substring(0, 2)));
                this.tp_turnon.setCurrentMinute(Integer.valueOf(this.timerObj.getOnTime().substring(3)));
            }
            if (this.ck_turnoff.isChecked()) {
                this.tp_turnoff.setCurrentHour(Integer.valueOf(this.timerObj.getOffTime().substring(0, 2)));
                this.tp_turnoff.setCurrentMinute(Integer.valueOf(this.timerObj.getOffTime().substring(3)));
            }
            this.weekenBar.init(true, this.timerObj.getTimerType(),this.timerObj.getTimerDays(),getResources().getColor(R.color.colorWhite),getResources().getColor(R.color.colorListItem1));
            this.txt_name.setText(this.timerObj.getName());
        }
        catch (Exception ex)
        {

        }
    }

    private void save()
    {
        JSONObject timerJson = new JSONObject();
        // At least one of the two actions must be enabled.
        if(! this.ck_turnon.isChecked() && !this.ck_turnoff.isChecked())
        {
            Toast.makeText(this,getString(R.string.msg_noaction),Toast.LENGTH_LONG).show();
            return;
        }
        String onTime = "";
        String offTime = "";
        // The "00" pattern pads to two digits, so 7 and 5 become "07:05".
        DecimalFormat df = new DecimalFormat("00");
        if(this.ck_turnoff.isChecked())
        {
            offTime = df.format(this.tp_turnoff.getCurrentHour())+ ":"  + df.format(this.tp_turnoff.getCurrentMinute());
        }
        if(this.ck_turnon.isChecked())
        {
            onTime = df.format(this.tp_turnon.getCurrentHour()) + ":"  + df.format(this.tp_turnon.getCurrentMinute());
        }
        // An unchecked action leaves its time as "", so this only rejects the case where both are
        // checked with identical times.
        if(onTime.equals(offTime))
        {
            Toast.makeText(this,getString(R.string.msg_sametime),Toast.LENGTH_LONG).show();
            return;
        }

        StringBuffer sb = new StringBuffer("");
        // getDays fills sb and returns the timer type. TimerDays is sent only when the type is 0,
        // taken from sb with its first character dropped.
        this.timerType = this.weekenBar.getDays(sb);

        try {
            timerJson.put("ID",this.timerId);
            timerJson.put("Name",this.txt_name.getText().toString());
            timerJson.put("TerminalID",this.objId);
            timerJson.put("TerminalType",this.objType);
            timerJson.put("TimerType", this.timerType);
            timerJson.put("TimerDays", this.timerType == 0? sb.substring(1):"");
            timerJson.put("OnTime", onTime);
            timerJson.put("OffTime", offTime);
            // Every saved timer is sent with Status 1.
            timerJson.put("Status", 1);
        }
        catch (Exception ex)
        {
            return;
        }

        HttpMethod httpMethod = new HttpMethod(25002,timerJson);
        // timerJson is also passed as the task's extra object so onTaskExcuted can build or update
        // the Timer from exactly what was sent.
        new HttpTask(this, this, 25002, getString(R.string.msg_submitting),timerJson).execute(httpMethod);
    }


    public void onTaskExcuted(int action,Object result,Object obj)
    {
        if (result == null) {
            Toast.makeText(this, getString(R.string.msg_saveFailed), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            JSONObject json = (JSONObject) result;
            // "Data" holds the saved timer's id, and 0 means the save failed.
            int newTimerId =  json.getInt("Data");
            if(newTimerId == 0) {
                Toast.makeText(this, getString(R.string.msg_saveFailed), Toast.LENGTH_LONG).show();
            }
            else
            {
                if(this.timerId == 0) {
                    // The sent JSON carried ID 0, so the id assigned by the response is set
                    // afterwards.
                    MyApplication.mTimer = new Timer((JSONObject) obj);
                    MyApplication.mTimer.setId(newTimerId);
                }
                else
                {
                    // Updates the shared Timer in place. This is the same object shown in
                    // TimerActivity's list, so that list only needs a refresh.
                    MyApplication.mTimer.update((JSONObject) obj);
                }
                Intent intent = new Intent();
                if(this.timerId == 0)
                {
                    // TimerActivity appends MyApplication.mTimer only for result 10.
                    this.setResult(10, intent);
                }
                else
                {
                    this.setResult(20, intent);
                }
                Toast.makeText(this,getString(R.string.msg_saveSuccess),Toast.LENGTH_LONG).show();
                this.finish();
            }
        }
        catch (Exception ex)
        {
            // Any parse error in the response is reported as a failed save, and the editor stays
            // open.
            Toast.makeText(this,getString(R.string.msg_saveFailed),Toast.LENGTH_LONG).show();
        }
    }
}
