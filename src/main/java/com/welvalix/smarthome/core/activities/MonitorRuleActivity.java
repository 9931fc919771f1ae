/*
 * Lists the timer rules of one monitor and lets the user add, edit or delete them. loadList
 * requests code 27011, and updateList refills datalist from the Data array. A long press stores
 * the row in selectedObj and MyApplication.mMonitorRule, then opens the popup menu built in
 * onCreate. Its item ids, 10 and 20, route to editObj or removeObj. MonitorRuleEditorActivity is
 * started with request 27012 and hands its result back through MyApplication.mMonitorRule.
 * Deletion is posted under 27013, with the rule as the user object so the response can remove that
 * row.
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
import com.welvalix.smarthome.core.adapters.MonitorRuleAdapter;
import com.welvalix.smarthome.core.classes.Common;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.MonitorRule;
import com.welvalix.smarthome.core.classes.MonitorRuleList;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.classes.SimpleObj;
import com.welvalix.smarthome.core.classes.SimpleObjList;
import com.welvalix.smarthome.core.tasks.HttpTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorRuleActivity extends BaseActivity implements AdapterView.OnItemLongClickListener {

	private ListView listView;
	/**
	 * Both are created on the first load and reused afterwards. Later loads clear and refill
	 * datalist in place, so the existing adapter keeps pointing at the same list.
	 */
	private MonitorRuleAdapter adapter = null; private MonitorRuleList datalist = null;
	private int monitorId;
	private MonitorRule selectedObj;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monitorrule);	
		monitorId = this.getIntent().getIntExtra("id", 0);
		setTitle(this.getString(R.string.mi_timer));

	    ImageButton btn = (ImageButton)findViewById(R.id.btn_back);
	    btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
	    });
	    btn = (ImageButton)findViewById(R.id.btn_refresh);
	    btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadList();
			}
	    });
	    
	    btn = (ImageButton)findViewById(R.id.btn_add);
	    btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btn_addClicked(v);
            }
        });
        
        listView = (ListView)this.findViewById(R.id.listView1);
        listView.setOnItemLongClickListener(this);
        // With monitor id 0 nothing is loaded, and datalist and adapter stay null.
        if (monitorId > 0) loadList();
        
        SimpleObjList list = new SimpleObjList();
        list.add(10, this.getString(R.string.modify).trim());
        list.add(20, this.getString(R.string.mi_delete));
        createPopupMenu(list);
	}

    protected void btn_addClicked(View view) {
		// The limit is 30 rules. While datalist is still null the check passes.
		if (datalist != null && datalist.size() >= 30)
		{
			Toast.makeText(this,this.getString(R.string.msg_maxmonitorrule), Toast.LENGTH_LONG).show(); 
			return;
		}
		Intent intent  = new Intent();
		intent.putExtra("id", 0);
		intent.putExtra("monitorId", monitorId);
		intent.setClass(this, MonitorRuleEditorActivity.class);
		this.startActivityForResult(intent,27012);
	}

	private void loadList() {
		HttpMethod hm = new HttpMethod(27011, monitorId);
		HttpTask task = new HttpTask(this,this,27011,getString(R.string.msg_loading));
		task.execute(hm);
	}

	private void updateList(JSONObject response) {
		try{
			if (datalist == null)
				datalist = new MonitorRuleList();
			else 
				datalist.clear();
			
			// getJSONArray throws when Data is missing. The catch then shows the message and
			// refreshes whatever part of the list was filled.
			JSONArray arr = response.getJSONArray("Data");
			for (int i=0;i<arr.length();i++){
				datalist.add(arr.getJSONObject(i));
			}
			if (adapter == null){
				adapter = new MonitorRuleAdapter(this, datalist);
				listView.setAdapter(adapter);
			}else{
				adapter.notifyDataSetChanged();
			}
		}catch(Exception e){
			Toast.makeText(this,e.getMessage(), Toast.LENGTH_LONG).show(); 
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}
		
	@Override
	public void onTaskExcuted(int code,Object obj,Object userObj) {
		if (obj == null)
			Toast.makeText(this,getString(R.string.msg_loadfailed), Toast.LENGTH_LONG).show();
		else 
		{
			int status;
			switch(code){
				case 27011:
					updateList((JSONObject)obj);
					break;
				
				// Data of 1 means the rule was deleted. userObj is the rule passed in removeObj,
				// so that same instance is removed from datalist.
				case 27013:
					try{
						status= ((JSONObject)obj).getInt("Data");
						if (status == 1) {
							datalist.remove(userObj);
							adapter.notifyDataSetChanged();
						}else{
							Toast.makeText(this,getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
						}
					}catch(Exception e){}
					break;
				
				// After the server confirms, the rule's status flips locally between 0 and 1; for
				// example, 0 becomes 1 and anything else becomes 0.
				case 27014:
					try{
						status= ((JSONObject)obj).getInt("Data");
						if (status == 1) {
							if (((MonitorRule)userObj).getStatus() == 0)
								((MonitorRule)userObj).setStatus(1);
							else
								((MonitorRule)userObj).setStatus(0);
							adapter.notifyDataSetChanged();
						}else{
							Toast.makeText(this,getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
						}
					}catch(Exception e){}
					break;
						
				default:
					break;
			}
		}
	}

	@Override	
	public boolean onItemLongClick(AdapterView parent, View view, int position,long id) {
		// MonitorRuleEditorActivity reads the rule from MyApplication.mMonitorRule, so the rule
		// must be stored there before editObj starts the editor.
		selectedObj = datalist.get(position);
		MyApplication.mMonitorRule = selectedObj;
		showPopupMenu(selectedObj);
		return true;
	}
	
	/**
	 * 返回数据加入到List中
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			// Result 10 means the editor saved a new rule into mMonitorRule, which is appended
			// here. An edit updates that same object, which is already in datalist, so a refresh
			// is enough. A null adapter throws, and the message is shown through Common.alert.
			if(resultCode==10){
				if (MyApplication.mMonitorRule != null) datalist.add(MyApplication.mMonitorRule);
			}
			adapter.notifyDataSetChanged();
		}catch(Exception ex){
			Common.alert(ex.getMessage(),this);
		}
	}
	
	@Override
	public void onItemClick(SimpleObj selected,Object sender) {
		int itemId = selected.getId();
		switch(itemId){
			case 10://edit
				editObj();
				break;
			case 20://delete
				removeObj();
				break;
		}
		closePopupMenu();
	}
	
	public void editObj(){
		Intent intent  = new Intent();
		intent.putExtra("id", selectedObj.getId());
		intent.putExtra("monitorId", monitorId);
		intent.setClass(this, MonitorRuleEditorActivity.class);
		this.startActivityForResult(intent,27012);
	}
	
	private void removeObj(){
		AlertDialog.Builder customizeDialog = new AlertDialog.Builder(this);
		customizeDialog.setTitle(R.string.app_name);
		String s = getString(R.string.msg_deleteConfirm);
		// The {0} placeholder in the confirm text becomes the lower-cased timer label.
		s = s.replace("{0}", getString(R.string.mi_timer).toLowerCase());
		customizeDialog.setMessage(s);
		customizeDialog.setPositiveButton(getString(R.string.btn_yes), 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					HttpMethod hm = new HttpMethod(27013,selectedObj.getId());
					// selectedObj is the user object, so the 27013 branch of onTaskExcuted removes
					// that exact row.
					HttpTask task = new HttpTask(MonitorRuleActivity.this,MonitorRuleActivity.this,27013,getString(R.string.msg_waitting),selectedObj);
					task.execute(hm);
				}
			});

		customizeDialog.setNegativeButton(getString(R.string.btn_no),null);
		customizeDialog.show();
	}
}
