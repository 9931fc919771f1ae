/*
 * Edits one monitor: the user picks a watched item (temperature or humidity row), a comparison
 * (less or more row), an action (turn on or turn off row), a threshold and a target device, then
 * posts it to the server. onCreate wires the rows and requests the device list with code 23008.
 * When that list arrives, onTaskExcuted fills the spinner and, for an existing monitor, setMonitor
 * copies MyApplication.mMonitor into the form. save posts under code 27002. On success
 * MyApplication.mMonitor is created or updated, and the activity finishes with result 10 for a new
 * monitor or 20 for an edit.
 */
package com.welvalix.smarthome.core.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.Monitor;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.classes.SimpleObjList;
import com.welvalix.smarthome.core.tasks.HttpTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorEditorActivity extends BaseActivity {

	private EditText txt_value;
	private Spinner spinner;
	/**
	 * Id/name pairs behind the spinner. Index 0 is the placeholder with id 0, which save treats as
	 * no device chosen. Devices are appended after it when the 23008 response arrives.
	 */
	private SimpleObjList options;

	/**
	 * objId is 0 for a new monitor and the existing id otherwise. monitorObj, compare and action
	 * each hold 1 or 2, as set by the matching select method, and save reads them as they stand.
	 */
	private int objId,deviceId,monitorObj,compare,action;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monitor_editor);

		Intent intent = getIntent();
		objId = intent.getIntExtra("id", 0);
		deviceId =  intent.getIntExtra("deviceId", 0);
		findViewById(R.id.layout_temperature).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectMonitorObj(1);
			}
		});

		findViewById(R.id.layout_humidity).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectMonitorObj(2);
			}
		});

		findViewById(R.id.layout_less).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectCompare(1);
			}
		});

		findViewById(R.id.layout_more).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectCompare(2);
			}
		});

		findViewById(R.id.layout_turnon).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectAction(1);
			}
		});

		findViewById(R.id.layout_turnoff).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectAction(2);
			}
		});

		txt_value = (EditText)findViewById(R.id.txt_value);
		spinner = (Spinner) findViewById(R.id.sp_device);
		spinner.setPrompt(getString(R.string.select) + getString(R.string.device));
		
		options = new SimpleObjList();
		String s = "-- " + this.getString(R.string.unselect) + " --";
		options.add(0, s);
		// The request is asynchronous, so the spinner has no adapter until onTaskExcuted handles
		// code 23008.
		getDevices();
		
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
		
		
		// A new monitor only gets the field defaults of 1; the check marks stay as the layout
		// draws them. An existing one is filled now and filled again after the device list
		// arrives, because only then can the spinner selection land on the saved device.
		if (objId == 0){
			txt.setText(getString(R.string.rule));
			monitorObj = 1;
			compare = 1;
			action = 1;
		}else{
			txt.setText(getString(R.string.rule));
			setMonitor();
		}

	}

	/**
	 * The response returns through onTaskExcuted under the same code 23008, which fills options
	 * and builds the spinner adapter.
	 */
	private void getDevices(){
		HttpMethod hm = new HttpMethod(23008, deviceId);
		HttpTask task = new HttpTask(this,this,23008,getString(R.string.msg_loading),null);
		task.execute(hm);
	}


	/**
	 * Shows the check mark on the chosen row and hides the other one. Any id other than 1 is
	 * handled as 2.
	 */
	private void selectMonitorObj(int id){
		monitorObj = id;
		if (monitorObj == 1){
			findViewById(R.id.ck_temperature).setVisibility(View.VISIBLE);
			findViewById(R.id.ck_humidity).setVisibility(View.INVISIBLE);
		}else{
			findViewById(R.id.ck_temperature).setVisibility(View.INVISIBLE);
			findViewById(R.id.ck_humidity).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same pattern as selectMonitorObj, for the less and more rows.
	 */
	private void selectCompare(int id){
		compare = id;
		if (compare == 1){
			findViewById(R.id.ck_less).setVisibility(View.VISIBLE);
			findViewById(R.id.ck_more).setVisibility(View.INVISIBLE);
		}else{
			findViewById(R.id.ck_less).setVisibility(View.INVISIBLE);
			findViewById(R.id.ck_more).setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Same pattern again, for the turn-on and turn-off rows.
	 */
	private void selectAction(int id){
		action = id;
		if (action == 1){
			findViewById(R.id.ck_turnon).setVisibility(View.VISIBLE);
			findViewById(R.id.ck_turnoff).setVisibility(View.INVISIBLE);
		}else{
			findViewById(R.id.ck_turnon).setVisibility(View.INVISIBLE);
			findViewById(R.id.ck_turnoff).setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Reads the shared MyApplication.mMonitor set elsewhere. getIndex turns the control terminal
	 * id into a spinner position. Any exception is swallowed, which can leave the form partly
	 * filled.
	 */
	private void setMonitor(){
		if (MyApplication.mMonitor != null){
			try{
				Monitor m = MyApplication.mMonitor;
				monitorObj = m.getMonitorObj();
				selectMonitorObj(monitorObj);
				
				compare = m.getCompare();
				selectCompare(compare);
				
				action = m.getCtrlCmd();
				selectAction(action);
				
				txt_value.setText(String.valueOf(m.getMonitorValue()));
				spinner.setSelection(options.getIndex(m.getCtrlTerminalId()),true);
			}catch(Exception e){

			}
		}
	}

	
	private void save(){
		// Position 0 is the placeholder with id 0, so this check stops a save that has no target
		// device.
		int id = options.get(spinner.getSelectedItemPosition()).getId();
		if (id==0){
			Toast.makeText(this,this.getString(R.string.msg_notarget),Toast.LENGTH_LONG).show();
			return;
		}
		
		if (this.txt_value.getText().length() == 0){
			Toast.makeText(this,this.getString(R.string.msg_novalue1),Toast.LENGTH_LONG).show();
			return;
		}
		JSONObject obj = new JSONObject();
		try{
			obj.put("ID", objId);
			obj.put("TerminalID", deviceId);
			obj.put("MonitorObj", monitorObj);
			obj.put("Compare", compare);
			// parseInt throws on text that is not a whole number, such as "25.5". The catch below
			// then shows the same no-value message.
			obj.put("MonitorValue", Integer.parseInt(txt_value.getText().toString()));
			obj.put("CtrlTerminalID",id);
			obj.put("CtrlCmd", action);
			obj.put("Status", 1);
		}catch(Exception ex){
			Toast.makeText(this,this.getString(R.string.msg_novalue1),Toast.LENGTH_LONG).show();
			return;
		}
		
		HttpMethod hm = new HttpMethod(27002, obj);
		// obj travels as the user object, so onTaskExcuted gets back exactly what was sent and can
		// build or update MyApplication.mMonitor from it.
		HttpTask task = new HttpTask(this,this,27002,getString(R.string.msg_submitting),obj);
		task.execute(hm);
	}

	@Override
	public void onTaskExcuted(int code,Object obj,Object userObj) {
		// A null result from either request is reported with the save-failed message.
		if (obj == null)
			Toast.makeText(this,getString(R.string.msg_saveFailed), Toast.LENGTH_LONG).show();
		else if(code==23008){
			try{
				JSONObject resp = (JSONObject)obj;
				JSONArray arr = resp.getJSONArray("Data");
				if (arr != null){
					// The loop starts at 1, so the first element of Data is never added to
					// options.
					for(int i=1;i<arr.length();i++){
						resp = (JSONObject)arr.get(i);
						options.add(resp.getInt("ID"), resp.getString("Name"));
					}
				}
			}catch (Exception e2) {}
		}
		else 
		{
			try{
				JSONObject response = (JSONObject)obj;
				// For the save response, Data is 0 on failure. Any other value is taken as the
				// item's id and stored through setId below.
				int status = response.getInt("Data");
				if (status == 0){
					Toast.makeText(this,getString(R.string.msg_saveFailed), Toast.LENGTH_LONG).show();
				}else{
					JSONObject item = (JSONObject)userObj;
					// Adds the chosen device's name to the submitted JSON, so the stored Monitor
					// carries it without another request.
					item.put("CtrlTerminalName", options.get(spinner.getSelectedItemPosition()).getName());
					if (objId == 0)
						MyApplication.mMonitor= new Monitor(item);
					else
						MyApplication.mMonitor.update(item);
					MyApplication.mMonitor.setId(status);
					
					Intent intent = new Intent(); 
					// Result 10 marks a new monitor and 20 an edit, letting the caller tell the
					// two apart.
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
		
		// This runs after the branch above, so the adapter is set even if parsing failed. In that
		// case the spinner holds only the placeholder.
		if (code==23008){
			ArrayAdapter<CharSequence> spinneradapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item,options.nameArray());
			spinneradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(spinneradapter);
			if (objId > 0) setMonitor();
		}
	}
}
