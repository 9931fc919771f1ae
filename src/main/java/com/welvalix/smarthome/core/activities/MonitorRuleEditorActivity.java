/*
 * Edits one timer rule of a monitor: a start time, an end time and a set of weekdays, posted to
 * the server with code 27012. A new rule, with id 0, starts both pickers at the current time. An
 * existing rule is read from MyApplication.mMonitorRule. On success that shared rule is created or
 * updated from the submitted JSON, and the activity finishes with result 10 for a new rule or 20
 * for an edit, which MonitorRuleActivity reads.
 */
package com.welvalix.smarthome.core.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.MonitorRule;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.classes.RsWeekenBar;
import com.welvalix.smarthome.core.tasks.HttpTask;

import java.text.DecimalFormat;
import java.util.Date;

import org.json.JSONObject;

public class MonitorRuleEditorActivity extends BaseActivity {

	private int objId = 0,monitorId;
	private TimePicker tp_turnon,tp_turnoff;
	private TextView txt_repeat;
	private String days = "";
	private RsWeekenBar weekenBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monitorrule_editor);
		Intent intent = getIntent();
		objId = intent.getIntExtra("id", 0);
		monitorId = intent.getIntExtra("monitorId", 0);
		TextView txt = (TextView)findViewById(R.id.lb_title);
		ImageButton btn = (ImageButton)findViewById(R.id.btn_cancel);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		btn = (ImageButton)findViewById(R.id.btn_save);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		
		tp_turnon = (TimePicker) this.findViewById(R.id.tp_turnon);
		tp_turnon.setIs24HourView(true);
		tp_turnoff = (TimePicker) this.findViewById(R.id.tp_turnoff);
		tp_turnoff.setIs24HourView(true);
		
		weekenBar = (RsWeekenBar) this.findViewById(R.id.weekenbar);
		if (objId > 0){
			txt.setText(getString(R.string.mi_timer));
			setMonitorRule();
		}else{
			txt.setText(getString(R.string.mi_timer));
			weekenBar.init(true, 2, "", getResources().getColor(R.color.colorWhite),getResources().getColor(R.color.colorListItem1));
			Date now = new Date();
			// Date.getHours and getMinutes use the device's local time zone.
			tp_turnon.setCurrentHour(now.getHours());
			tp_turnon.setCurrentMinute(now.getMinutes());
			tp_turnoff.setCurrentHour(now.getHours());
			tp_turnoff.setCurrentMinute(now.getMinutes());
		}
	}

	private void setMonitorRule(){
		try{
			if (MyApplication.mMonitorRule != null){
				MonitorRule r = MyApplication.mMonitorRule;
				// Times are expected as "HH:mm": substring(0,2) is the hour and substring(3) the
				// minute, so "07:30" gives 7 and 30. Any other shape throws, and the empty catch
				// leaves the remaining fields unset.
				tp_turnon.setCurrentHour(Integer.valueOf(r.getBeginTime().substring(0,2)));
				tp_turnon.setCurrentMinute(Integer.valueOf(r.getBeginTime().substring(3)));
				tp_turnoff.setCurrentHour(Integer.valueOf(r.getEndTime().substring(0,2)));
				tp_turnoff.setCurrentMinute(Integer.valueOf(r.getEndTime().substring(3)));
				weekenBar.init(true, 0, r.getRuleDays(), getResources().getColor(R.color.colorWhite),getResources().getColor(R.color.colorListItem1));
			}
		}catch(Exception e){
		}
	}

	private void save(){
		// The "00" pattern pads each part to two digits, so 7 and 5 become "07:05", the shape
		// setMonitorRule parses back.
		DecimalFormat format=new DecimalFormat("00");
		String timeoff = format.format(tp_turnoff.getCurrentHour()) +":"+ format.format(tp_turnoff.getCurrentMinute());
		String timeon = format.format(tp_turnon.getCurrentHour()) +":"+ format.format(tp_turnon.getCurrentMinute());
		// Equal start and end times are rejected before anything is sent.
		if (timeon.equals(timeoff)){
			Toast.makeText(this,this.getString(R.string.msg_sametime),Toast.LENGTH_LONG).show();
			return;
		}
		
		StringBuffer daysbuf = new StringBuffer("");
		// A return value of 2 from getDays is answered with the no-day message and stops the save.
		if (weekenBar.getDays(daysbuf)==2){
		    Toast.makeText(this,this.getString(R.string.msg_noday),Toast.LENGTH_LONG).show();
			return;
		}
		
		JSONObject obj = new JSONObject();
		try{
			obj.put("ID", objId);
			obj.put("MonitorID", monitorId);
			obj.put("BeginTime", timeon);
			obj.put("EndTime", timeoff);
			// substring(1) drops the first character of the buffer that getDays filled.
			obj.put("Days", daysbuf.substring(1));
			obj.put("Status", 1);
		}catch(Exception ex){}
		
		HttpMethod hm = new HttpMethod(27012, obj);
		// obj is the user object, so onTaskExcuted stores exactly the submitted fields in
		// MyApplication.mMonitorRule.
		HttpTask task = new HttpTask(this,this,27012,getString(R.string.msg_submitting),obj);
		task.execute(hm);
	}

	@Override
	public void onTaskExcuted(int code,Object obj,Object userObj) {
		if (obj == null)
			Toast.makeText(this,getString(R.string.msg_saveFailed), Toast.LENGTH_LONG).show();
		else 
		{
			try{
				JSONObject response = (JSONObject)obj;
				// Data of 0 means the save failed. Any other value becomes the rule's id through
				// setId.
				int status = response.getInt("Data");
				if (status == 0){
					Toast.makeText(this,getString(R.string.msg_saveFailed), Toast.LENGTH_LONG).show();
				}else{
					JSONObject item = (JSONObject)userObj;
					// For an edit, update changes the object MonitorRuleActivity stored before
					// opening this screen, which is why the list only needs a refresh.
					if (objId == 0)
						MyApplication.mMonitorRule= new MonitorRule(item);
					else
						MyApplication.mMonitorRule.update(item);
					
					MyApplication.mMonitorRule.setId(status);
					Intent intent = new Intent(); 
					if (objId == 0)
						setResult(10,intent);
					else
						setResult(20, intent);
					//关闭
					finish();
				}
			}catch(Exception e){
				Toast.makeText(this,getString(R.string.msg_saveFailed), Toast.LENGTH_LONG).show();
			}
		}
	}

	
}
