/*
 * Lists the monitors of one device, whose id comes in the intent extra "id", loading them with
 * task 27001 and replacing the whole list on each load. A long press stores the row in selectedObj
 * and MyApplication.mMonitor, then opens a popup menu whose choices edit it, delete it or open its
 * rules. Adding and editing go to MonitorEditorActivity for a result, and result code 10 appends
 * MyApplication.mMonitor to the list. Delete (27003) and 27004 replies return through
 * onTaskExcuted with the Monitor as extra; on status 1 they remove the monitor or flip its status
 * between 0 and 1.
 */
package com.welvalix.smarthome.core.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.adapters.MonitorAdapter;
import com.welvalix.smarthome.core.classes.Common;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.Monitor;
import com.welvalix.smarthome.core.classes.MonitorList;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.classes.SimpleObj;
import com.welvalix.smarthome.core.classes.SimpleObjList;
import com.welvalix.smarthome.core.tasks.HttpTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorActivity extends BaseActivity implements AdapterView.OnItemLongClickListener {	
	
	private ListView listView;
	private MonitorAdapter adapter = null;
	private MonitorList datalist = null;
	/**
	 * A value of 0 means no device was passed, and no list is loaded.
	 */
	private int deviceId;
	/**
	 * Set on long press and read by the three menu actions and the delete dialog, so it must be
	 * set before the menu is shown.
	 */
	private Monitor selectedObj;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor);
            
        Intent it = this.getIntent();        
        deviceId = it.getIntExtra("id", 0);
        ImageButton btn = (ImageButton)this.findViewById(R.id.btn_back);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MonitorActivity.this.finish();		
			}
		});
        
        btn = (ImageButton)this.findViewById(R.id.btn_refresh);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadList();		
			}
		});
        
        btn = (ImageButton)this.findViewById(R.id.btn_add);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MonitorActivity.this.btn_addClicked(v);		
			}
		});
        
        listView = (ListView)this.findViewById(R.id.listView1);        
        listView.setOnItemLongClickListener(this);
        
        // Loads only with a positive device id; otherwise datalist and adapter stay null.
        if(this.deviceId>0)
        	loadList();
        
        // popup menu ids: 10 edit, 20 delete, 30 rules
        SimpleObjList objList = new SimpleObjList();
        // onItemClick switches on these same ids, so changing one means changing both places.
        objList.add(10, getString(R.string.modify).trim());
        objList.add(20, getString(R.string.mi_delete));
        objList.add(30, getString(R.string.mi_timer));
        this.createPopupMenu(objList);
	}
	
	private void loadList() {
		JSONObject obj = new JSONObject();
    	// A failed put is swallowed, and the request then goes out without the id.
    	try {
			obj.put("id", deviceId);			
		} catch (Exception e) {
		}
    	HttpMethod method = new HttpMethod(27001, obj);
    	new HttpTask(this, MonitorActivity.this, 27001, getString(R.string.msg_loading)).execute(method);
	}

	private void updateList(JSONObject obj) {
		try {
			// Unlike the log screen, every load clears first, so the list mirrors only the latest
			// reply.
			if(datalist==null)
				datalist = new MonitorList();
			else
				datalist.clear();
			JSONArray array = obj.getJSONArray("Data");
			// Items are added one at a time in reply order, so list positions match the server's
			// order.
			for(int i=0;i<array.length();i++) {
				JSONObject item = array.getJSONObject(i);
				datalist.add(item);
			}					
        	
        	if(adapter==null) {
        		adapter = new MonitorAdapter(this, datalist);
                listView.setAdapter(adapter);
        	}
        	else
        		adapter.notifyDataSetChanged();
		} catch (Exception ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
			// A failure partway may leave the list cleared or partly filled, so the adapter still
			// redraws.
			if(adapter!=null) adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onTaskExcuted(int taskId, Object result, Object param) {
		if(result==null) {
			Toast.makeText(this, getString(R.string.msg_loadfailed), Toast.LENGTH_LONG).show();
			return;
		}
		
		switch(taskId) {
		case 27001:
			updateList((JSONObject)result);
			break;
		case 27003:
			try{
	    		JSONObject json = (JSONObject)result;
	    		int status = json.getInt("Data");
	    		if(status==1) {
	    			// The extra is the Monitor captured when delete was confirmed, so the removed
	    			// row is the one asked about even if selectedObj has changed since.
	    			Monitor monitor = (Monitor)param;
	    			datalist.remove(monitor);
	    			adapter.notifyDataSetChanged();
	    		}
	    		else
	    			Toast.makeText(this, getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
	    	}
	    	catch(Exception ex) {
	    		
	    	}
			break;
		case 27004:
			try{
	    		JSONObject json = (JSONObject)result;
	    		int status = json.getInt("Data");
	    		if(status==1) {
	    			Monitor monitor = (Monitor)param;
	    			// Example: status 0 becomes 1, and any non-zero status becomes 0.
	    			if(monitor.getStatus()==0)
	    				monitor.setStatus(1);
	    			else
	    				monitor.setStatus(0);
	    			adapter.notifyDataSetChanged();
	    		}
	    		else
	    			Toast.makeText(this, getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
	    	}
	    	catch(Exception ex) {
	    		
	    	}
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position,
			long id) {
		// position indexes datalist directly, which lines up because the adapter was built on this
		// same list.
		selectedObj = datalist.get(position);
		// Also stored in the static MyApplication.mMonitor, the same field onActivityResult reads
		// when the editor returns result code 10.
		MyApplication.mMonitor = selectedObj;
		this.showPopupMenu(selectedObj);
		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}

	protected void btn_addClicked(View v) {
		// At 30 entries adding is refused; the message fills {0} with the lowercased device text
		// and {1} with the action text.
		if(this.datalist != null && this.datalist.size()>=30) {
			Toast.makeText(this, getString(R.string.msg_maxmonitor).replace("{0}", getString(R.string.device).toLowerCase()).replace("{1}", getString(R.string.action)), Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent it = new Intent();
		// An id of 0 opens the editor for a new monitor; editObj sends the selected monitor's id
		// with the same request code.
		it.putExtra("id", 0);
		it.putExtra("deviceId", deviceId);
		it.setClass(this, MonitorEditorActivity.class);
		this.startActivityForResult(it, 27002);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Only result code 10 with a non-null mMonitor appends; any other result just redraws,
			// and any exception, such as when no list was loaded, is shown as an alert.
			if(resultCode==10 && MyApplication.mMonitor!=null) {
				datalist.add(MyApplication.mMonitor);
			}
			
			adapter.notifyDataSetChanged();
		}
		catch(Exception ex) {
			Common.alert(ex.getMessage(), this);
		}
	}
	
	@Override
	public void onItemClick(SimpleObj obj, Object param) {
		switch(obj.getId()) {
        case 10:        	
        	this.editObj();        	
        	break;
        case 20:        	
        	this.removeObj();        	
        	break;                
        case 30:        	
        	this.getMonitorRules();
        	break;
        }
		
		// The popup closes after any choice, including ids with no matching case.
		this.closePopupMenu();
	}

	public void editObj() {		
		Intent it = new Intent();
		it.putExtra("id", selectedObj.getId());
		it.putExtra("deviceId", deviceId);
		it.setClass(this, MonitorEditorActivity.class);
		this.startActivityForResult(it, 27002);			
	}

	private void removeObj() {		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);        
        builder.setMessage(getString(R.string.msg_deleteConfirm).replace("{0}", getString(R.string.rule).toLowerCase()));
        builder.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
        
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	
            	// The selected monitor is passed as the task extra and comes back as param in
            	// onTaskExcuted.
            	HttpMethod method = new HttpMethod(27003, selectedObj.getId());
        		new HttpTask(MonitorActivity.this, MonitorActivity.this, 27003, getString(R.string.msg_waitting), selectedObj).execute(method);
            }
        });
        builder.setNegativeButton(getString(R.string.btn_no), null);
        builder.show();
	}	
	
	private void getMonitorRules() {
		Intent it = new Intent();
		it.putExtra("id", selectedObj.getId());
		it.setClass(this, MonitorRuleActivity.class);
		// Started without a result, so returning from the rules screen does not reload this list.
		this.startActivity(it);
	}
}
