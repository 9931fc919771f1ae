/*
 * Lists the users a control box is shared with and lets the user add new users through the server.
 * onCreate wires the refresh, add and back buttons and starts the first load. Each server call
 * runs as an HttpTask whose reply comes back to onTaskExcuted, which dispatches on the task id:
 * 21201 rebuilds the list, 21202 appends a newly added user and 21203 removes an entry. Every
 * request uses the control box held in MyApplication.mCtrlBox. The list and adapter are shared
 * state, filled by the first 21201 reply.
 */
package com.welvalix.smarthome.core.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.adapters.CtrlBoxShareAdapter;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.classes.SimpleObjList;
import com.welvalix.smarthome.core.tasks.HttpTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主控盒共享页面
 * 
 */
public class CtrlBoxShareActivity extends BaseActivity {

	private ListView listView;
	/**
	 * Created on the first successful load and bound to the list view; later loads only notify it.
	 */
	private CtrlBoxShareAdapter adapter = null;
	/**
	 * Created once, then cleared and refilled, so the adapter built over it keeps seeing the same
	 * instance.
	 */
	private SimpleObjList datalist = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ctrlbox_share);
		
		ImageButton btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadList();
			}
		});
		
		ImageButton btn_add = (ImageButton) findViewById(R.id.btn_add);
		btn_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btn_addClicked(v);
			}
		});
		
	    listView=(ListView) findViewById(R.id.listView1);
	    loadList();
	    
	    findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void loadList(){
		// Request 21201 carries only the control box id; the reply arrives in onTaskExcuted.
		HttpMethod hm=new HttpMethod(21201, MyApplication.mCtrlBox.getId());
		HttpTask task=new HttpTask(this,this,21201, getString(R.string.msg_loading));
		task.execute(hm);
	}
	private void updateList(JSONObject result) {
		try {
			if(datalist==null){
				datalist=new SimpleObjList();
			}else{
				datalist.clear();
			}
			// Each element of the reply's Data array becomes one row, in server order; a missing
			// Data key throws and lands in the catch.
			JSONArray arr=result.getJSONArray("Data");
			for(int i=0;i<arr.length();i++){
				datalist.add(arr.getJSONObject(i));
			}
			if(adapter==null){
				adapter=new CtrlBoxShareAdapter(this, datalist);
				listView.setAdapter(adapter);
			}else{
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			// On a parse failure the list may already be cleared or half filled, so the adapter is
			// refreshed to match what was loaded.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			if(adapter!=null) adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onTaskExcuted(int taskId,Object result,Object extra) {
		// A null result means the request itself failed, whatever the task id.
		if(result==null) { // 提交失败
			Toast.makeText(this, getString(R.string.msg_loadfailed), Toast.LENGTH_LONG).show();
		}else{
			switch(taskId){
				case 21201:
					updateList((JSONObject)result);
					break;
				case 21202:
					try {
						// An add counts as done only when Data is an object with a positive ID;
						// that object is appended as the new row without reloading.
						JSONObject data=((JSONObject)result).optJSONObject("Data");
						if(data!=null && data.getInt("ID")>0){
							datalist.add(data);
							adapter.notifyDataSetChanged();
						}else{
							Toast.makeText(this, getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						Toast.makeText(this, getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
					}
					break;
				case 21203:
					try{
						// Data equal to 1 means the removal was accepted, and the row passed back
						// as the task's extra is removed locally.
						if(((JSONObject)result).getInt("Data")==1){
							datalist.remove(extra);
							adapter.notifyDataSetChanged();
						}else{
							Toast.makeText(this, getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
						}
						
					}catch(Exception exp){}
					break;
			}
		}
	}

	protected void btn_addClicked(View v) {
		final EditText txt_name=new EditText(this);
		txt_name.setHint(R.string.username);
		txt_name.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setView(txt_name);
		// Not cancelable, so the dialog can only be left through OK or Cancel.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				addUser(txt_name.getText().toString());
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	private void addUser(String name){
		// Blank or whitespace-only names are rejected before any request is made; the name that is
		// sent is trimmed.
		if(name.trim().length()==0){
			Toast.makeText(this, getString(R.string.msg_noname), Toast.LENGTH_LONG).show();
			return;
		}
		JSONObject param=new JSONObject();
		try {
			param.put("deviceId", MyApplication.mCtrlBox.getId());
			param.put("username", name.trim());
		} catch (Exception e) {
		}
		HttpMethod hm=new HttpMethod(21202, param);
		HttpTask task=new HttpTask(this,this, 21202, getString(R.string.msg_submitting));
		task.execute(hm);
	}
}
