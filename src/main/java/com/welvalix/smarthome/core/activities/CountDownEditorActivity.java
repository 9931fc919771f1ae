/*
 * Lets the user pick a countdown length and submits it to the server as a countdown for one object
 * and command. The id, cmd, objId and objType extras come from CountDownActivity. When the reply
 * carries a nonzero id, it returns that id and the delay in minutes, using cmd as the result code
 * so the caller knows which row was set.
 */
package com.welvalix.smarthome.core.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.tasks.HttpTask;

import org.json.JSONObject;

public class CountDownEditorActivity extends BaseActivity {
    private TimePicker tp_countdown;
    private ImageView img_countdown;
    private int countdownId,cmd;
    private int objId;
    private int objType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countdown_editor);

        Intent it=getIntent();
        countdownId=it.getIntExtra("id",0);
        cmd=it.getIntExtra("cmd",0);
        objId=it.getIntExtra("objId",0);
        objType=it.getIntExtra("objType",0);

        tp_countdown=(TimePicker)findViewById(R.id.tp_countdown);

        // The picker is read as a duration, not a clock time: hours and minutes of delay, at most
        // 23:59.
        tp_countdown.setIs24HourView(true);
        tp_countdown.setCurrentHour(0);
        tp_countdown.setCurrentMinute(0);

        img_countdown=(ImageView)findViewById(R.id.img_countdown);
        img_countdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void save(){
        int hour=tp_countdown.getCurrentHour();
        int minute=tp_countdown.getCurrentMinute();

        // A zero delay is never submitted.
        if (hour==0&&minute==0) return;

        int delay=0;
        JSONObject jobj=new JSONObject();
        try {
            jobj.put("ID",countdownId);
            jobj.put("DeviceID",objId);
            jobj.put("DeviceType",objType);
            jobj.put("Cmd",this.cmd);
            jobj.put("Percent",0);
            // Delay in minutes; for example, 1:30 gives 90. It also travels as the task tag so the
            // reply handler can return it.
            delay=hour*60+minute;
            jobj.put("Delay",delay);
            jobj.put("Status",1);
        }catch (Exception e){
            return;
        }

        HttpMethod hm=new HttpMethod(25102,jobj);
        new HttpTask(this,this,25102,getString(R.string.msg_submitting),delay).execute(hm);
    }

    @Override
    public void onTaskExcuted(int taskId, Object result, Object tag) {
        if (result==null)
            Toast.makeText(this, getString(R.string.msg_operateFailed),Toast.LENGTH_LONG).show();
        else {
            try {
                // Data holds the saved countdown's id, and 0 means the server rejected it.
                int id=((JSONObject)result).getInt("Data");
                if (id==0)
                    Toast.makeText(this, getString(R.string.msg_operateFailed),Toast.LENGTH_LONG).show();
                else{
                    Intent it=new Intent();
                    it.putExtra("id",id);
                    it.putExtra("delay",(int)tag);
                    // The result code is cmd rather than RESULT_OK because CountDownActivity
                    // switches on it to choose the row.
                    this.setResult(this.cmd,it);
                    finish();
                }
            }catch (Exception e){
                Toast.makeText(this, getString(R.string.msg_operateFailed),Toast.LENGTH_LONG).show();
            }
        }
    }
}
