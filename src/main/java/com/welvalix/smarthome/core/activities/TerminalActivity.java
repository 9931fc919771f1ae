/*
 * Shows the terminals of the control box held in MyApplication.mCtrlBox as an expandable list
 * grouped by type. From this screen the user can refresh, add devices, switch the box's power,
 * switch all terminals on or off, and open device or box screens. Requests run as HttpTask,
 * TerminalTask or GetStatusTask jobs that call back into onTaskExcuted or onTaskExcutting with a
 * numeric command code, and that code decides how the reply changes datalist, the adapter and the
 * power icon. Results from child screens come back through onActivityResult and are merged into
 * the same list without a reload, while pushed messages in onReceiveMessage update boxes in the
 * app-wide box list.
 */
package com.welvalix.smarthome.core.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.adapters.TerminalAdapter;
import com.welvalix.smarthome.core.classes.Common;
import com.welvalix.smarthome.core.classes.CtrlBox;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.classes.SimpleObj;
import com.welvalix.smarthome.core.classes.SimpleObjList;
import com.welvalix.smarthome.core.classes.Terminal;
import com.welvalix.smarthome.core.classes.TerminalGroup;
import com.welvalix.smarthome.core.classes.TerminalGroupList;
import com.welvalix.smarthome.core.classes.TerminalList;
import com.welvalix.smarthome.core.tasks.GetStatusTask;
import com.welvalix.smarthome.core.tasks.HttpTask;
import com.welvalix.smarthome.core.tasks.TerminalTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class TerminalActivity extends BaseActivity{	
	private ImageView btn_switch;
	private ExpandableListView listView;
	/**
	 * Both the adapter and datalist stay null until the first successful 23001 reply reaches
	 * updateList(JSONObject).
	 */
	private TerminalAdapter adapter=null;
	private TerminalGroupList datalist=null;
	/**
	 * The terminal last opened in DeviceActivity, kept so a 23003 result can remove it from
	 * datalist.
	 */
	private Terminal selectedObj;
	/**
	 * Read once here; type 2 turns on status polling and 868 learning, and any other type uses the
	 * 433 learn path.
	 */
	private int boxType;
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_terminal);
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
    	});
		((TextView)findViewById(R.id.lb_title)).setText(MyApplication.mCtrlBox.getName());
		
		boxType=MyApplication.mCtrlBox.getType();
		
		((ImageButton)findViewById(R.id.btn_refresh)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				getCtrlBoxState();
				loadList();
			}
    	});
		
		ImageButton btn_addDevice=(ImageButton)findViewById(R.id.btn_add);
		// The add button is wired and made visible only when the signed-in member's id equals the
		// box owner's id.
		if(MyApplication.getMember().getId()==MyApplication.mCtrlBox.getOwner())
		{
			btn_addDevice.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					btn_addClicked(v);
				}
	    	});
			btn_addDevice.setVisibility(View.VISIBLE);
		}
		// Touches only the box header views, so it can run before listView is assigned.
		renderCtrlBox();
		
		listView=(ExpandableListView)findViewById(R.id.listView1);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The click positions index straight into datalist, the same list object that was
				// handed to the adapter.
				Terminal obj=datalist.get(groupPosition).getItems().get(childPosition);
				// Any exception while opening is dropped, and the click still counts as handled.
				try{
					openDeviceActivity(obj);
				}catch(Exception e){
				}
				return true;
			}
		});
		
		ImageButton btn_allon=(ImageButton)findViewById(R.id.btn_allon);
		ImageButton btn_alloff=(ImageButton)findViewById(R.id.btn_alloff);
		btn_allon.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				allOn();
			}
    	});
		btn_alloff.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				allOff();
			}
    	});
		
		// Only type 1 boxes build this popup; ids 10 and 20 are routed by onItemClick to AddDevice
		// and AddFixDevice.
		if(MyApplication.mCtrlBox.getType()==1){
			SimpleObjList items=new SimpleObjList();
	    	items.add(10, getString(R.string.adddevice));
	    	items.add(20, getString(R.string.addfixcode));
	    	createPopupMenu(items);
		}
		
		if(MyApplication.mCtrlBox!=null){
			// Two requests start together: the 21108 reply sets the power icon, and the 23001
			// reply fills the list.
			getCtrlBoxState();
			loadList();
		}
	}
    
    private void openDeviceActivity(Terminal obj) {
	    this.selectedObj=obj;
	    // The terminal is also published in the app-wide MyApplication.mTerminal before the device
	    // screen starts.
	    MyApplication.mTerminal=obj;
	    Intent intent=new Intent();
		intent.setClass(TerminalActivity.this, DeviceActivity.class);
		// onActivityResult dispatches on resultCode only, so this request code is never checked.
		startActivityForResult(intent, 1);
	}
    
    private void renderCtrlBox(){
    	findViewById(R.id.layout_box).setOnClickListener(new View.OnClickListener(){  
			@Override
			public void onClick(View v) {
				openCtrlBoxActivity();
			}
    	});
    	
    	ImageView img=(ImageView)findViewById(R.id.logo_ctrlbox);
    	// Type 3 and any unknown type show the same logo.
    	switch(MyApplication.mCtrlBox.getType()){
    	case 1:img.setImageResource(R.drawable.logo_ctrlbox1);break;
    	case 2:img.setImageResource(R.drawable.logo_ctrlbox2);break;
    	case 3:img.setImageResource(R.drawable.logo_ctrlbox3);break;
    	default:img.setImageResource(R.drawable.logo_ctrlbox3);break;
    	}
    	((TextView)findViewById(R.id.lbMac)).setText(MyApplication.mCtrlBox.getMac());
    	
    	btn_switch=(ImageView)findViewById(R.id.btnSwitch);
    	// The initial icon uses the power_on_s/power_off_s drawables, while later updates switch
    	// to switch_on/switch_off.
    	if(MyApplication.mCtrlBox.isPowerOn()) btn_switch.setImageResource(R.drawable.power_on_s);
    	else btn_switch.setImageResource(R.drawable.power_off_s);
    	btn_switch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				btn_switchClicked(v);
			}
    	});
	}
    
    private void openCtrlBoxActivity(){
    	Intent intent=new Intent();
		intent.setClass(TerminalActivity.this, CtrlBoxActivity.class);
		startActivityForResult(intent, 1);
	}
    
    protected void btn_addClicked(View v){
    	// Type 2 boxes open the device editor directly; every other type shows the popup instead.
    	if(MyApplication.mCtrlBox.getType()==2) AddDevice();
    	else showPopupMenu(null);
	}
    
    private void AddDevice(){
		Intent intent=new Intent();
	   	// Both add paths send id 0 with request code 25002, and the editor's result code decides
	   	// the merge in onActivityResult.
	   	intent.putExtra("id", 0);
	    intent.setClass(this, DeviceEditorActivity.class);
	   	startActivityForResult(intent, 25002);
	}
    
    private void AddFixDevice(){
		Intent intent=new Intent();
	   	intent.putExtra("id", 0);
	    intent.setClass(this, FixDeviceEditorActivity.class);
	   	startActivityForResult(intent, 25002);
	}
    
    protected void btn_switchClicked(View v){
		JSONObject jsonObj=new JSONObject();
		try {
			jsonObj.put("id", MyApplication.mCtrlBox.getId());
			jsonObj.put("mac", MyApplication.mCtrlBox.getMac());
			// The command is chosen from the current flag: a box that is on gets 2 and a box that
			// is off gets 1. The 21190 reply then flips the flag locally.
			jsonObj.put("cmd",MyApplication.mCtrlBox.isPowerOn()? 2:1);
		    } catch (Exception e) {}
		HttpMethod method=new HttpMethod(21190, jsonObj);
		// The box object rides along as the task's tag, and a wait message is shown while the
		// request runs.
		HttpTask task=new HttpTask(this, this, 21190, this.getString(R.string.msg_waitting),MyApplication.mCtrlBox);
	    task.execute(method);
	}
    
    private void loadList(){
    	JSONObject jsonObj=new JSONObject();
		try {
			jsonObj.put("id", MyApplication.mCtrlBox.getId());
			jsonObj.put("type", MyApplication.mCtrlBox.getType());
			jsonObj.put("rid", 0);
		    } catch (Exception e) {}
		// The 23001 reply comes back through onTaskExcuted and ends in updateList(JSONObject).
		HttpMethod method=new HttpMethod(23001, jsonObj);
		HttpTask task=new HttpTask(this, this, 23001, this.getString(R.string.msg_loading));
	    task.execute(method);
	}
    
    private void updateList(JSONObject json){
    	try{
    		// Clearing instead of replacing keeps the same object the adapter was built with, so
    		// notifyDataSetChanged is enough to redraw.
    		if(datalist==null)
				datalist=new TerminalGroupList();
	    	else
	    		datalist.clear();
	    	
    		// The reply is expected as Data: an array of groups, each with ID, Name and a
    		// Terminals array. For example, groups with 3 and 0 terminals give datalist a size of
    		// 2, and both groups are expanded below.
    		JSONArray jary=json.getJSONArray("Data");
	    	for(int i=0;i<jary.length();i++){
	    		TerminalList items=new TerminalList();
	    		JSONArray jary2=jary.getJSONObject(i).getJSONArray("Terminals");
		    	for(int j=0;j<jary2.length();j++){
		    		items.add(jary2.getJSONObject(j));
		    	}
		    	datalist.add(jary.getJSONObject(i).getInt("ID"), jary.getJSONObject(i).getString("Name"),items);
	    	}
	    	
	    	if(adapter==null){
	    		adapter=new TerminalAdapter(this, boxType,datalist);
	    		listView.setAdapter(adapter);
	    	}else{
	    		adapter.notifyDataSetChanged();
	    	}
	    	// The loaded groups are shared app-wide through MyApplication.
	    	MyApplication.mTerminalGroupList=datalist;
	    	
	    	for(int i=0;i<datalist.size();i++){
	    		listView.expandGroup(i);
	    	}
	    	
	    	// Only type 2 boxes poll terminal status, and only when getSwitches(true) returns at
	    	// least one terminal.
	    	switch(boxType){
	    	case 2:
		    	Object[] objs=datalist.getSwitches(true).toArray();
		    	if(objs.length>0){
		    		GetStatusTask task=new GetStatusTask(this, this);
		    		task.execute(objs);
		    	}
	    		break;
	    	}
    	}catch(Exception e){
    		// Any parse failure shows the exception text, then redraws so a half-cleared list is
    		// not left stale on screen.
    		Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
    		if(adapter!=null) adapter.notifyDataSetChanged();
    	}
	}
    
    private void allOn(){
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this); 
    	alertDialog.setTitle(this.getString(R.string.app_name)); 
    	alertDialog.setMessage(this.getString(R.string.msg_allonConfirm)); 
    	alertDialog.setPositiveButton(this.getString(R.string.btn_yes),new DialogInterface.OnClickListener() { 
	    	@Override 
	    	public void onClick(DialogInterface dialog, int which) { 
	    		// After confirmation, command 1 is sent to every terminal from getSwitches(false);
	    		// allOff follows the same path with command 2.
	    		executeTerminalTask(1);
	    	} 
    	}); 
    	alertDialog.setNegativeButton(this.getString(R.string.btn_no),null); 
    	alertDialog.show();
	}
    
    private void allOff(){
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this); 
    	alertDialog.setTitle(this.getString(R.string.app_name)); 
    	alertDialog.setMessage(this.getString(R.string.msg_alloffConfirm)); 
    	alertDialog.setPositiveButton(this.getString(R.string.btn_yes),new DialogInterface.OnClickListener() { 
	    	@Override 
	    	public void onClick(DialogInterface dialog, int which) { 
	    		executeTerminalTask(2);
	    	} 
    	}); 
    	alertDialog.setNegativeButton(this.getString(R.string.btn_no),null); 
    	alertDialog.show();
	}
    
    private void executeTerminalTask(int cmd){
    	// Before the first list load there is nothing to send the command to.
    	if(datalist==null) return;
    	Object[] objs=datalist.getSwitches(false).toArray();
    	if(objs.length>0){
    		TerminalTask task=new TerminalTask(this, this,cmd);
    		task.execute(objs);
    	}
	}
    
    @Override
	public void onTaskExcutting(int cmdCode, Object currentObj) {
    	adapter.notifyDataSetChanged();
		Terminal item=(Terminal)currentObj;
		if(item.getStatus()==1 && item.getClassId()==7){
			getPowerData(item);
        }
	}
	
	@Override
	public void onTaskExcuted(int cmdCode, Object result, Object object) {
		JSONObject json=null;
		try{
			if(result==null){
				if(cmdCode==23001)
					Toast.makeText(TerminalActivity.this, this.getString(R.string.msg_loadfailed), Toast.LENGTH_LONG).show();
				else
					Toast.makeText(TerminalActivity.this, this.getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
			}else{
				switch(cmdCode){
				case 23001:
					updateList((JSONObject)result);
					break;
				// Learn replies go to learnTerminal868 for 24001 or learnTerminal433 for 124001,
				// with object being the terminal the reply belongs to.
				case 24001:
					json=(JSONObject)result;
					JSONArray jary1=json.getJSONArray("Data");
					learnTerminal868(jary1,(Terminal)object);
					break;
				case 24002:
					json=(JSONObject)result;
					JSONArray jary2=json.getJSONArray("Data");
					// Data[0]==1 confirms the command, and updateTerminal applies it to the
					// terminal's state. Otherwise the redraw restores the old look and a failure
					// toast is shown.
					if(jary2.getInt(0)==1){
						updateTerminal((Terminal)object);
					}else{
						adapter.notifyDataSetChanged();
						Toast.makeText(TerminalActivity.this, this.getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
					}
					break;
				case 24006:
					json=(JSONObject)result;
					((Terminal)object).setParameter(String.valueOf(json.getInt("Data")));
					adapter.notifyDataSetChanged();
					break;
				// Data[0] is the online flag and Data[1] is the power flag. Power counts as on
				// only when both are 1, so [0,1] leaves the box offline and shown as off.
				case 21108:
					json=(JSONObject)result;
					JSONArray jary27=json.getJSONArray("Data");
					MyApplication.mCtrlBox.setOnline(jary27.getInt(0)==1);
					if(jary27.getInt(0)==1 && jary27.getInt(1)==1){
			    		MyApplication.mCtrlBox.setIsPowerOn(true);
			    		btn_switch.setImageResource(R.drawable.switch_on);
	        		}else{
	        			MyApplication.mCtrlBox.setIsPowerOn(false);
	        			btn_switch.setImageResource(R.drawable.switch_off);
	        		}
					break;
				case 21190:
					json=(JSONObject)result;
					JSONArray jary28=json.getJSONArray("Data");
					// On success the reply gives the wifi signal in Data[1] but no power state, so
					// the local power flag is flipped to mirror the command sent by
					// btn_switchClicked.
					if(jary28.getInt(0)==1){
						MyApplication.mCtrlBox.setOnline(true);
						MyApplication.mCtrlBox.setWifiSignal(jary28.getInt(1));
						if(MyApplication.mCtrlBox.isPowerOn()){
							MyApplication.mCtrlBox.setIsPowerOn(false);
							btn_switch.setImageResource(R.drawable.switch_off);
						}else{
							MyApplication.mCtrlBox.setIsPowerOn(true);
							btn_switch.setImageResource(R.drawable.switch_on);
						}
					}else{
						MyApplication.mCtrlBox.setOnline(false);
						Toast.makeText(this, this.getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
					}
					break;
				case 23010:
					json=(JSONObject)result;
					// On success the terminal's enabled flag is flipped locally.
					if(json.getInt("Data")==1)
						updateTerminalEnable((Terminal)object);
					else
						Toast.makeText(this, getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
					break;
				case 124001:
					json=(JSONObject)result;
					JSONArray jary5=json.getJSONArray("Data");
					learnTerminal433(jary5,(Terminal)object);
					break;
				case 224001:
					// This reply only triggers a redraw.
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}catch(Exception e){
			
		}
	}
    
    /**
     * Data[0] values: 1 finishes learning, -200 means already learned (the message fills {0} with
     * Data[2] and {1} with Data[1]), and anything else is a failure. Class 2 terminals are set to
     * 100 percent once learned.
     */
    private void learnTerminal868(JSONArray jary,Terminal item){
		try{
			switch(jary.getInt(0)){
			case 1:
				item.setLearned(true);
				item.setStatus(1);
				if(item.getClassId()==2) item.setPercent(100);
				adapter.notifyDataSetChanged();
				break;
			case -200:
				String msg=this.getString(R.string.msg_deviceLearned)
						.replace("{0}", jary.getString(2))
						.replace("{1}", jary.getString(1));
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				break;
			default:
				Toast.makeText(this, this.getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
				break;
			}
		}catch(Exception e){}
	}
    
    /**
     * The 433 path has two steps: 1 only calls item.learning(), and 2 marks the terminal as
     * learned. The other codes behave as in learnTerminal868.
     */
    private void learnTerminal433(JSONArray jary,Terminal item){
		try{
			switch(jary.getInt(0)){
			case 1:
				item.learning();
				break;
			case 2:
				item.setLearned(true);
				item.setStatus(1);
				if(item.getClassId()==2) {
					item.setPercent(100);
					// A learned class 2 terminal is also sent control(100,false), not just given
					// the 100 percent value.
					item.control(100,false);
				}
				adapter.notifyDataSetChanged();
				break;
			case -200:
				String msg=this.getString(R.string.msg_deviceLearned)
						.replace("{0}", jary.getString(2))
						.replace("{1}", jary.getString(1));
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				break;
			default:
				Toast.makeText(this, this.getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
				break;
			}
		}catch(Exception e){}
	}
    
	private void getPowerData(Terminal item){
		try{
			JSONObject jsonObj=new JSONObject();
	    	jsonObj.put("id", item.getId());
	    	jsonObj.put("type",1);
	    	HttpMethod method=new HttpMethod(24006, jsonObj);
			// An empty message is passed, and the terminal is the tag that the 24006 reply writes
			// its parameter to.
			HttpTask task=new HttpTask(TerminalActivity.this, TerminalActivity.this, 24006, "", item);
			task.execute(method);
		}catch(Exception e){ 
		
        }
	}
	
	private void getCtrlBoxState(){
		try{
			HttpMethod method=new HttpMethod(21108, MyApplication.mCtrlBox.getMac());
			// The tag is null because the 21108 reply updates only mCtrlBox.
			HttpTask task=new HttpTask(TerminalActivity.this, TerminalActivity.this, 21108, "", null);
			task.execute(method);
		}catch(Exception e){ 
		
        }
	}
	
	/**
	 * Turns the terminal's stored command into its displayed state after a confirmed 24002. Class
	 * 2: command 0 gives status 2; any other command gives status 1 and percent equal to the
	 * command, so 60 gives 60 percent. Class 6: commands below 4 become the status; 4 to 49 only
	 * turn status 3 into 1; 50 and above set percent to command minus 50, so 75 gives 25. Other
	 * classes: command 3 gives status 1, otherwise status equals the command.
	 */
	private void updateTerminal(Terminal item){
    	if(item.getClassId()==2){
    		if(item.getCommand()==0){
    			item.setStatus(2);
    		}else{
    			item.setStatus(1);
    			item.setPercent(item.getCommand());
    		}
    	}else if(item.getClassId()==6){
    		if(item.getCommand()<50){
    			if(item.getCommand()<4) item.setStatus(item.getCommand());
    			else{
    				if(item.getStatus()==3) item.setStatus(1);
    			}
    		}else{
    			item.setPercent(item.getCommand()-50);
    		}
    	}else{
    		if(item.getCommand()==3) item.setStatus(1);
    		else item.setStatus(item.getCommand());
    		if(item.getStatus()==1 && item.getClassId()==7){
    			getPowerData(item);
    		}
    	}
    	adapter.notifyDataSetChanged();
    	// The success toast appears only for type 1 boxes or class 3 and class 6 terminals.
    	if(boxType==1 || item.getClassId()==3 || item.getClassId()==6){
    		Toast.makeText(this, getString(R.string.msg_operateSuccess), Toast.LENGTH_LONG).show();
    	}
    }
	
	private void updateTerminalEnable(Terminal item){
		if(item.isEnabled()) item.setEnabled(false);
		else item.setEnabled(true);
    	adapter.notifyDataSetChanged();
    }
    
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data){ 
    	// Result codes 21104 and 21106 close this screen as well, and the return skips the switch
    	// below.
    	if(resultCode==21104 || resultCode==21106){
    		finish();
    		return;
    	}
    	
    	// Codes 1 to 3 carry objType, objId, objName, mac and sortId extras. Code 1 inserts an
    	// unlearned terminal, 2 edits an existing one, and 3 inserts an already learned one.
    	switch (resultCode){
    	case 1:
    		updateList(true,data,false);
    		break;
    	case 2:
    		updateList(false,data,false);
    		break;
    	case 3:
    		updateList(true,data,true);
    		break;
    	case 23003:
    		// Code 23003 removes the terminal that was opened in DeviceActivity.
    		datalist.removeTerminal(selectedObj.getId());
    		adapter.notifyDataSetChanged();
    		Toast.makeText(this, getString(R.string.msg_operateSuccess), Toast.LENGTH_LONG).show();
    		break;
    	}
    }
    
    private void updateList(boolean insert,Intent data,boolean isLearn){
    	try{
    		// The group is found by objType and created with an empty name if absent. Any
    		// exception, such as a missing mac extra, drops the whole merge in the catch.
    		TerminalGroup group=datalist.getTerminalGroup(data.getIntExtra("objType", 0));
        	if(group==null){
        		group=new TerminalGroup(data.getIntExtra("objType", 0),"");
        		datalist.add(group);
        	}
        	
        	Terminal item;
    		String mac=data.getStringExtra("mac");
        	if(insert){
        		item=new Terminal();
        		item.setContext(this);
        		item.setId(data.getIntExtra("objId", 0));
        		item.setName(data.getStringExtra("objName"));
        		item.setLearned(isLearn);
    			item.setStatus(1);
    			item.setEnabled(true);
        		// The group id becomes the terminal's class id, so objType also acts as the class.
        		item.setClassId(group.getId());
        		item.setSortId(data.getIntExtra("sortId", 0));
        		// An empty mac leaves the terminal's mac as it was.
        		if(mac.length()>0) item.setMac(mac);
        		
    			group.addTerminal(item);
        	}else{
        		item=group.getTerminal(data.getIntExtra("objId", 0));
        		item.setName(data.getStringExtra("objName"));
        		if(mac.length()>0) item.setMac(mac);
        	}
        	adapter.notifyDataSetChanged();
    		Toast.makeText(this, getString(R.string.msg_saveSuccess), Toast.LENGTH_LONG).show();
        	// The touched group is expanded so the new or edited row is visible.
        	listView.expandGroup(datalist.getIndex(group.getId()));
        	
        	// A new unlearned terminal starts learning at once, with the mode from
        	// Common.getLearnMode. Type 2 boxes use learn868, and every other type uses learn433.
        	if(insert && !item.isLearned()){
        		int learnMode=Common.getLearnMode(boxType, item.getClassId());
        		if(boxType==2) item.learn868(learnMode);
        		else item.learn433(learnMode);
        	}
    	}catch(Exception e){}
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	// Returning from a child screen redraws the rows from whatever the shared terminal objects
    	// now hold.
    	if(datalist!=null && adapter!=null) adapter.notifyDataSetChanged();
    	
    	// The power icon is re-synced from the shared box on every resume.
    	if(MyApplication.mCtrlBox.isPowerOn()) btn_switch.setImageResource(R.drawable.switch_on);
    	else btn_switch.setImageResource(R.drawable.switch_off);
    }

	@Override
	public void onItemClick(SimpleObj item, Object tag) {
		// Ids 10 and 20 are the popup entries built in onCreate.
		switch(item.getId()){
			case 10:AddDevice();break;
			case 20:AddFixDevice();break;
		}
		closePopupMenu();
	}
	
	@Override
	public void onReceiveMessage(int what, Object... msg) {
		// Every message is ignored until the app-wide box list exists.
		if(MyApplication.mCtrlBoxList==null) return;
		int ctrlBoxId=0;
        switch(what){ 
        case 1:
        	try{
        		JSONObject json = (JSONObject)msg[0];
        		// An alarm message carries a JSON object whose ID is passed with it to PlayAlarm.
        		MyApplication.PlayAlarm(json.getInt("ID"),json);
        	} catch(Exception e){}
        	break;
        case 2:
        	// In the payload, byte 0 is the power flag (1 means on) and the box id comes from
        	// Common.bytesToInt(payload, 1).
        	ctrlBoxId=Common.bytesToInt((byte[])msg[0],1);
        	CtrlBox box=MyApplication.mCtrlBoxList.getCtrlBox(ctrlBoxId);
        	if(box!=null){
	        	box.setIsPowerOn(((byte[])msg[0])[0]==1);
	        	// Any known box is updated, but the icon is redrawn only when the message concerns
	        	// the box shown on this screen.
	        	if(MyApplication.mCtrlBox.getId()==ctrlBoxId){
	    			if(MyApplication.mCtrlBox.isPowerOn()){
						btn_switch.setImageResource(R.drawable.switch_on);
					}else{
						btn_switch.setImageResource(R.drawable.switch_off);
					}
	    		}
        	}
        	break;
        case 3:
        	// Same payload layout as message 2, except byte 0 is the online flag. The icon is
        	// still redrawn from the current power state.
        	ctrlBoxId=Common.bytesToInt((byte[])msg[0],1);
        	CtrlBox box2=MyApplication.mCtrlBoxList.getCtrlBox(ctrlBoxId);
        	if(box2!=null){
	        	box2.setOnline(((byte[])msg[0])[0]==1);
	        	if(MyApplication.mCtrlBox.getId()==ctrlBoxId){
	    			if(MyApplication.mCtrlBox.isPowerOn()){
						btn_switch.setImageResource(R.drawable.switch_on);
					}else{
						btn_switch.setImageResource(R.drawable.switch_off);
					}
	    		}
        	}
        	break;
        }
	}
}
