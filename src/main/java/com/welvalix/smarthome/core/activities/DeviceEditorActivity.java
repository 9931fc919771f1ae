/*
 * Creates or edits a terminal on the current control box: a name plus a device class picked from a
 * spinner. An id extra of 0 means a new terminal; a positive id loads the name and class from
 * MyApplication.mTerminal and locks the class spinner. The spinner's options come from the 868
 * class list when the box type is 2 and from the 433 list otherwise. If that list is still empty,
 * an InitializeTask runs, and the 20200 branch of onTaskExcuted fills the shared lists and builds
 * the spinner. Saving sends request 23002 and, on success, returns the saved values to the caller
 * in a result intent.
 */
package com.welvalix.smarthome.core.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.classes.SimpleObjList;
import com.welvalix.smarthome.core.tasks.HttpTask;
import com.welvalix.smarthome.core.tasks.InitializeTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 端子编辑器
 */
public class DeviceEditorActivity extends BaseActivity {

	private EditText txt_name;

	private int deviceId;
	private int deviceType;
	private Spinner spinner;
	private SimpleObjList options;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_editor);

		// 0 means create; a positive value is the id of the terminal being edited.
		deviceId = getIntent().getIntExtra("id", 0);
		// Stays 0 for a new terminal, so the initial selection is whatever options.getIndex(0)
		// returns.
		deviceType = 0;

		ImageButton btn_cancel = (ImageButton) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageButton btn_save = (ImageButton) findViewById(R.id.btn_save);
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		txt_name = (EditText) findViewById(R.id.txt_name);
		
		if (deviceId > 0) {
			txt_name.setText(MyApplication.mTerminal.getName());
			deviceType = MyApplication.mTerminal.getClassId();
		}
		
		spinner=(Spinner)findViewById(R.id.spinner1);
		spinner.setPrompt(getString(R.string.select)+getString(R.string.deviceType));
		
		options=(MyApplication.mCtrlBox.getType()==2)?
				MyApplication.terminalClass868() : MyApplication.terminalClass433();
		if(options.size()==0){
			new InitializeTask(this, 1).execute();
		}else{
			ArrayAdapter<CharSequence> adp=new ArrayAdapter(this,android.R.layout.simple_spinner_item,options.nameArray());
			adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adp);
			if(deviceId>0){
				// The class of an existing terminal cannot be changed here.
				spinner.setEnabled(false);
			}
			// Class ids are mapped to spinner positions through options.getIndex, so the spinner
			// opens on the terminal's current class.
			spinner.setSelection(options.getIndex(deviceType),true);
		}
	}

	private void save() {
		int pos=spinner.getSelectedItemPosition();
		// No item selected, for instance when the option list is empty.
		if(pos<0){
			Toast.makeText(this, getString(R.string.msg_nodevicetype), Toast.LENGTH_LONG).show();
			return;
		}
		deviceType=options.get(pos).getId();
		// A class id of 0 is treated the same as no selection.
		if(deviceType==0){
			Toast.makeText(this, getString(R.string.msg_nodevicetype), Toast.LENGTH_LONG).show();
			return;
		}
		if (txt_name.getText().toString().trim().length() == 0) {
			Toast.makeText(this, getString(R.string.msg_noname), Toast.LENGTH_LONG).show();
			return;
		}
		JSONObject param = new JSONObject();
		try {
			// An ID of 0 makes the request a create; RoomID is always 0 and Type copies the box
			// type.
			param.put("ID", deviceId);
			param.put("ClassID", deviceType);
			param.put("BoxID", MyApplication.mCtrlBox.getId());
			param.put("Type", MyApplication.mCtrlBox.getType());
			param.put("RoomID", 0);
			param.put("Name", txt_name.getText().toString().trim());
		} catch (Exception exp) {
			Toast.makeText(this, getString(R.string.msg_saveFailed), Toast.LENGTH_LONG).show();
			return;
		}
		HttpMethod hm = new HttpMethod(23002, param);
		HttpTask task = new HttpTask(this, this, 23002, getString(R.string.msg_submitting),param);
		task.execute(hm);
	}

	@Override
	public void onTaskExcuted(int requestCode, Object result,Object extra) {
		switch(requestCode){
		// The Data array is read by position: item 0 holds time zones, item 1 the 433 classes and
		// item 2 the 868 classes, each under Items. Each shared list is cleared before it is
		// refilled.
		case 20200:{
			if(result!=null){
				try {
					JSONObject data=(JSONObject) result;
					JSONArray terminalArray=data.getJSONArray("Data");
					JSONArray zoneObj=terminalArray.getJSONObject(0).getJSONArray("Items");
					MyApplication.timeZones().clear();
					for(int i=0;i<zoneObj.length();i++){
						MyApplication.timeZones().add(zoneObj.getJSONObject(i));
					}
					
					MyApplication.terminalClass433().clear();
					JSONArray obj=terminalArray.getJSONObject(1).getJSONArray("Items");
					for(int i=0;i<obj.length();i++){
						MyApplication.terminalClass433().add(obj.getJSONObject(i));
					}
					
					MyApplication.terminalClass868().clear();
					obj=terminalArray.getJSONObject(2).getJSONArray("Items");
					for(int i=0;i<obj.length();i++){
						MyApplication.terminalClass868().add(obj.getJSONObject(i));
					}
					
					// After the shared lists are refilled, options is chosen again by box type.
					options=(MyApplication.mCtrlBox.getType()==2)?
							MyApplication.terminalClass868() : MyApplication.terminalClass433();
				} catch (Exception e) {
				}
			}
			// The spinner is built even when the reply was null or failed to parse, using whatever
			// options holds at that point.
			ArrayAdapter<CharSequence> adp=new ArrayAdapter(this,android.R.layout.simple_spinner_item,options.nameArray());
			adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adp);
			if(deviceId>0){
				spinner.setEnabled(false);
			}
			spinner.setSelection(options.getIndex(deviceType),true);
			break;
		}
		default:{
			if (result == null) {
				Toast.makeText(this, getString(R.string.msg_saveFailed),Toast.LENGTH_LONG).show();
			} else {
				try {
					// For the save reply, Data is the saved terminal's id; 0 means the server
					// refused the save.
					int newId = ((JSONObject) result).getInt("Data");
					if (newId == 0) {
						Toast.makeText(this, getString(R.string.msg_saveFailed),Toast.LENGTH_LONG).show();
					} else {
						Intent intent=new Intent();
						intent.putExtra("objName", txt_name.getText().toString().trim());
						intent.putExtra("objId", newId);
						intent.putExtra("objType", deviceType);
						// This editor returns sortId 0 and an empty mac, unlike the fixed-device
						// editor.
						intent.putExtra("sortId", 0);
						intent.putExtra("mac", "");
						
						// Result code 1 tells the caller a terminal was created and 2 that an
						// existing one was renamed; in the edit case the shared mTerminal is also
						// renamed in place.
						if(deviceId==0){
							setResult(1,intent);
						}else{
							MyApplication.mTerminal.setName(txt_name.getText().toString().trim());
							setResult(2,intent); 
						}
						finish();
					}
				} catch (Exception e) {
					Toast.makeText(this, getString(R.string.msg_saveFailed),Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
	}
	}
}
