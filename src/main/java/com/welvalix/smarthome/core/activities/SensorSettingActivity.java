/*
 * Edits the alarm setting of one object, whose id comes from the id extra: whether to send email,
 * which device to target, and a delay. Loading is chained. Request 23008 fetches devices into the
 * options, and its callback builds the spinner adapter and then sends request 23004, so the saved
 * target can be mapped to a spinner position. Saving sends request 23005, and a non-zero Data
 * reply closes the screen.
 */
package com.welvalix.smarthome.core.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.SimpleObjList;
import com.welvalix.smarthome.core.tasks.HttpTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SensorSettingActivity extends BaseActivity {
	private CheckBox sendEmailCheckBox;
	private EditText valueEditText;
	private Spinner spinner;
	/**
	 * Holds device id and name pairs, and entry 0 with id 0 stands for no target device.
	 */
	private SimpleObjList options;
	private int objId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensor_setting);
		this.objId = getIntent().getIntExtra("id",0);

		TextView lb_title = (TextView)findViewById(R.id.lb_title);	

		ImageButton btn_cancel = (ImageButton)findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {				
				finish();			
			}
		});

		ImageButton btn_save = (ImageButton)findViewById(R.id.btn_save);
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				save();		
			}
		});

		this.sendEmailCheckBox = (CheckBox)findViewById(R.id.ck_sendemail);
		this.valueEditText = (EditText)findViewById(R.id.txt_value);

		this.spinner = (Spinner)findViewById(R.id.spinner1);
		this.spinner.setPrompt(getString(R.string.select) + getString(R.string.device));

		this.options = new SimpleObjList();
		// The placeholder's id of 0 makes save send a delay of 0 when no device is chosen.
		this.options.add(0, "-- " + getString(R.string.unselect) + " --");

		this.getDevices();
	}

	private void getDevices(){

		HttpMethod method = new HttpMethod(23008,this.objId);		
		HttpTask task = new HttpTask(this,this,23008,getString(R.string.msg_loading),null);			
		task.execute(method);
	}

	private void getSetting(){

		HttpMethod method = new HttpMethod(23004,this.objId);			
		HttpTask task = new HttpTask(this,this,23004,getString(R.string.msg_loading),null);
		task.execute(method);
	}

	private void save(){

		int targetId = this.options.get(this.spinner.getSelectedItemPosition()).getId();
		// The delay is 0 when no target is chosen or the field is empty; otherwise it is parsed
		// from the text. For example, target 5 with "30" sends 30, and target 0 with "30" sends 0.
		int delay = (targetId ==0 || this.valueEditText.getText().length() ==0)?0: Integer.parseInt(this.valueEditText.getText().toString());

		//param
		JSONObject param = new JSONObject();
		try {

			param.put("ID", this.objId);
			param.put("SendEmail", this.sendEmailCheckBox.isChecked());	
			// Always sent as true; this screen has no control for it.
			param.put("PushMessage", true);	
			param.put("TargetID", targetId);
			param.put("Delay", delay);				

		} catch (Exception e) {

		}

		HttpMethod method = new HttpMethod(23005,param);			
		HttpTask task = new HttpTask(this,this,23005,getString(R.string.msg_submitting),param);
		task.execute(method);

	}

	@Override
	public void onTaskExcuted(int taskId,Object data,Object param) {
		
		// A null reply shows the save-failed toast for every task, including the two loads.
		if(data == null){
			
			Toast.makeText(this, getString(R.string.msg_saveFailed),Toast.LENGTH_LONG).show();
		} else{
			
			JSONObject resp;
			
			
			switch(taskId){
			
			case 23004:
				
				try {

					resp = (JSONObject)data;

					JSONObject item =resp.getJSONObject("Data");
				
					if(item == null){
						
						Toast.makeText(this, getString(R.string.msg_loadfailed),Toast.LENGTH_LONG).show();
						return;
					}

					this.sendEmailCheckBox.setChecked(item.getBoolean("SendEmail"));
					// getIndex maps the saved TargetID to its spinner position, which works
					// because the adapter was set in the 23008 callback before this request was
					// sent.
					this.spinner.setSelection(this.options.getIndex(item.getInt("TargetID")),true);
					// Delay is read as a string because it goes straight into the text field.
					valueEditText.setText(item.getString("Delay"));					

				} catch (Exception e) {

				}
				break;
				
			case 23005:
				
				try {
					// A Data value of 0 means failure, and any other number means success, which
					// closes the screen.
					if(((JSONObject)data).getInt("Data")==0){
						
						Toast.makeText(this, getString(R.string.msg_saveFailed),Toast.LENGTH_LONG).show();
					}else{
						
						Toast.makeText(this, getString(R.string.msg_saveSuccess),Toast.LENGTH_LONG).show();
						finish();
					}
				} catch (Exception e) {

					Toast.makeText(this, getString(R.string.msg_saveFailed),Toast.LENGTH_LONG).show();
				}				

				break;
				
			case 23008:
				
				try {					
					
					resp = (JSONObject)data;
									
					JSONArray a = resp.getJSONArray("Data");
					if(a != null){

						// Element 0 of Data is skipped; devices from index 1 onward are appended
						// after the placeholder.
						for(int i=1 ; i < a.length() ; i++){

							resp = (JSONObject) a.get(i);
							this.options.add(resp.getInt("ID"),resp.getString("Name"));
						}
					}
					
				} catch (Exception e) {
					
				}
				
				break;
			}		
			
	
		}
		
		// Runs after the switch even when data is null or parsing threw, so the spinner always
		// gets an adapter and request 23004 always follows 23008.
		if(taskId == 23008){
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,this.options.nameArray());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			this.spinner.setAdapter(adapter);
			getSetting();
		}
	}

}
