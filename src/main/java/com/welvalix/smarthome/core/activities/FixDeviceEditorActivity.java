/*
 * Creates or edits a fixed device on the current control box, whose address is chosen with two
 * segment controls instead of being typed. The selections are stored as a six-character mac
 * string. On load an existing mac is decoded into segment indexes, and on save the indexes are
 * encoded back and sent with request 23002. A successful reply returns the name, new id and mac to
 * the caller and, for an edit, updates the shared MyApplication.mTerminal.
 */
package com.welvalix.smarthome.core.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.classes.SegmentControl;
import com.welvalix.smarthome.core.tasks.HttpTask;

import org.json.JSONObject;

/**
 * 固定设备编辑器
 */
public class FixDeviceEditorActivity extends BaseActivity {

	private EditText txt_name;
	private SegmentControl segment1;
	private SegmentControl segment2;
	private int deviceId;
	private String deviceMac;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fixdevice_editor);

		deviceId = getIntent().getIntExtra("id", 0);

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
		segment1 = (SegmentControl) findViewById(R.id.segment1);
		segment2 = (SegmentControl) findViewById(R.id.segment2);
		// Used only until save rebuilds the mac from the segment selections.
		deviceMac="000101";
		
		if (deviceId > 0) {
			txt_name.setText(MyApplication.mTerminal.getName());
			deviceMac = MyApplication.mTerminal.getMac();
			// Decoding reads single characters: the sixth gives segment1 and the fourth gives
			// segment2, each minus one, so "000203" selects index 2 in segment1 and index 1 in
			// segment2.
			String ss=deviceMac.substring(5);
			segment1.setSelectedIndex(Integer.parseInt(ss)-1);
			ss=deviceMac.substring(3, 4);
			segment2.setSelectedIndex(Integer.parseInt(ss)-1);
		} 
	}

	private void save() {
		
		if (txt_name.getText().toString().trim().length() == 0) {
			Toast.makeText(this, getString(R.string.msg_noname), Toast.LENGTH_LONG).show();
			return;
		}
		// Encoding is the reverse: segment2 index 1 and segment1 index 2 give "000" + 2 + "0" + 3
		// = "000203".
		deviceMac="000"+(segment2.getSelectedIndex()+1)+"0"+(segment1.getSelectedIndex()+1);
		JSONObject param = new JSONObject();
		try {
			param.put("ID", deviceId);
			// Fixed devices are always sent with ClassID, SortID and Type of 1 and RoomID 0.
			param.put("ClassID", 1);
			param.put("SortID", 1);
			param.put("BoxID", MyApplication.mCtrlBox.getId());
			param.put("Type", 1);
			param.put("RoomID", 0);
			param.put("Mac", deviceMac);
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
		if (result == null) {
			Toast.makeText(this, getString(R.string.msg_saveFailed),Toast.LENGTH_LONG).show();
		} else {
			try {
				// Data is the saved device's id; 0 means the save was refused.
				int newId = ((JSONObject) result).getInt("Data");
				if (newId == 0) {
					Toast.makeText(this, getString(R.string.msg_saveFailed),Toast.LENGTH_LONG).show();
				} else {
					Intent intent=new Intent();
					intent.putExtra("objName", txt_name.getText().toString().trim());
					intent.putExtra("objId", newId);
					intent.putExtra("objType", 1);
					intent.putExtra("sortId", 1);
					intent.putExtra("mac", deviceMac);
					
					// Result code 3 reports a newly created fixed device and 2 an edited one; on
					// edit the shared terminal's name and mac are updated as well.
					if(deviceId==0){
						setResult(3,intent);
					}else{
						MyApplication.mTerminal.setName(txt_name.getText().toString().trim());
						MyApplication.mTerminal.setMac(deviceMac);
						setResult(2,intent); 
					}
					finish();
				}
			} catch (Exception e) {
				Toast.makeText(this, getString(R.string.msg_saveFailed),Toast.LENGTH_LONG).show();
			}
		}
	}
}
