/*
 * Collects a new account's login name, nickname, password, email and time zone, checks them
 * locally, and then registers through two chained HTTP tasks whose replies all arrive in
 * onTaskExcuted. The time-zone list is shared through MyApplication. When that list is empty an
 * InitializeTask is started, and the reply handled under task id 20200 refills the zone and
 * terminal-class lists before the spinner gets its adapter. Submitting first sends request 21002
 * to check the login name, and only a result code of 1 goes on to request 21003 with the full
 * member. A positive id from 21003 stores the member, saves the credentials with auto-login on,
 * and closes the screen with result 21003.
 */
package com.welvalix.smarthome.core.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.classes.Common;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.Member;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.classes.SimpleObjList;
import com.welvalix.smarthome.core.tasks.HttpTask;
import com.welvalix.smarthome.core.tasks.InitializeTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);		
		
		ImageButton btn_back = (ImageButton)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				setResult(RESULT_CANCELED);
				finish();	
			}
		});
		
		// Starts in the layout's state and is shown only by updateDst when the chosen zone uses
		// daylight saving.
		this.ckDst = (CheckBox)findViewById(R.id.ck_dst);
		
		this.zoneSpinner = (Spinner) findViewById(R.id.sp_zone);
		// Passing -1 when nothing is selected lets updateDst hide and uncheck the box the same way
		// it does for the placeholder at position 0.
		this.zoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				updateDst(position);
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
				updateDst(-1);
				
			}
			
			
		});
		zoneSpinner.setPrompt(getString(R.string.zone));
		
		// Spinner position 0 means "no zone" to both updateDst and submit; the 20200 handler puts
		// an empty entry at index 0 for that purpose.
		this.timeZones = MyApplication.timeZones();
		// With an empty list the spinner has no adapter yet; onTaskExcuted sets it once the 20200
		// reply arrives.
		if(this.timeZones.size() == 0){
			
			InitializeTask task = new InitializeTask(this,MyApplication.mCustomerId);
			task.execute();
			
		} else {
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,this.timeZones.nameArray());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);			
			zoneSpinner.setAdapter(adapter);
		} 

		Button btn_submit = (Button)findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
				submit();
			}
		});

	}
	
	private Spinner zoneSpinner;
	private SimpleObjList timeZones;
	private CheckBox ckDst;
	
	/**
	 * Index 0 or -1 hides and unchecks the box, so no zone never submits DST as enabled. Any other
	 * index looks at that zone's value: a value equal to the Integer 1 shows the box, and anything
	 * else hides and unchecks it.
	 */
	private void updateDst(int index){
		
		if(index <= 0){
			
			this.ckDst.setVisibility(View.INVISIBLE);
			this.ckDst.setChecked(false);
		} else {
			
			if(this.timeZones.get(index).getValue().equals(1)){
				//with dst
				this.ckDst.setVisibility(View.VISIBLE);
			} else {
				//no dst
				this.ckDst.setVisibility(View.INVISIBLE);
				this.ckDst.setChecked(false);
			}
			
		}
	}
	
	/**
	 * Checks run in order and the first failure shows its toast and returns, so at most one
	 * message appears per tap. Only when every check passes is a Member built and handed to
	 * checkRegister.
	 */
	private void submit(){
		
		Member member;
		
		EditText txt_loginName = (EditText)findViewById(R.id.txt_loginName);
		
		/* check login name */
		if(txt_loginName.getText().toString().trim().length()==0){
			
			Toast.makeText(this, getString(R.string.msg_emptyname),Toast.LENGTH_LONG).show();
			return;
			
		}
		
		EditText txt_nickname = (EditText)findViewById(R.id.txt_nickName);
		
		EditText txt_password = (EditText)findViewById(R.id.txt_password);
		EditText txt_confirm = (EditText)findViewById(R.id.txt_confirm);
		
		/* check password length & confirm */
		if(txt_password.getText().toString().length() <6){
			
			Toast.makeText(this, getString(R.string.msg_shortPassword),Toast.LENGTH_LONG).show();
			return;
		}
		
		if(!(txt_password.getText().toString().equals(txt_confirm.getText().toString()))){
			
			Toast.makeText(this, getString(R.string.msg_twoPassword),Toast.LENGTH_LONG).show();
			return;
		}
		
		EditText txt_email = (EditText)findViewById(R.id.txt_email);
		
		/* check email format */
		boolean success = Common.strMatch(txt_email.getText().toString(), "[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+");
		if(!success){
			
			Toast.makeText(this, getString(R.string.msg_invalidEmail),Toast.LENGTH_LONG).show();
			return;
		}
		
		// Position 0 is the blank placeholder, and -1 means nothing is selected.
		if(zoneSpinner.getSelectedItemPosition() <= 0){
			
			Toast.makeText(this, getString(R.string.msg_notimezone),Toast.LENGTH_LONG).show();
			return;
		}
		
		/* init member info */
		member = new Member();
		// The login name and nickname are trimmed, while the password and email are stored exactly
		// as typed.
		member.setLoginName(txt_loginName.getText().toString().trim());
		
		member.setNickName(txt_nickname.getText().toString().trim());
		member.setPassword(txt_password.getText().toString());
		member.setEmail(txt_email.getText().toString());
		
		member.setLanguage(Common.getLanguage());
		// The zone is read from the shared list at the spinner's position, which lines up because
		// the adapter was built from that same list.
		member.setZone(MyApplication.timeZones().get(zoneSpinner.getSelectedItemPosition()).getId());
		member.setDstEnabled(ckDst.isChecked());
		
		member.setCustomerId(MyApplication.mCustomerId);
		
		this.checkRegister(member);
	}
	
	/**
	 * Sends the login name and box MAC as request 21002. The member is passed as the task
	 * parameter so the 21002 reply can reuse it for request 21003. If building the JSON throws,
	 * the exception is dropped and no request is sent.
	 */
	private void checkRegister(Member member){
		
				
		try {
			
			JSONObject param = new JSONObject();
			param.put("loginName", member.getLoginName());
			param.put("mac", member.getBoxMac());			
			
			HttpMethod method = new HttpMethod(21002,param);				
			HttpTask task = new HttpTask(this,this,21002,getString(R.string.msg_checking),member);
			task.execute(method);
			
		} catch (Exception e) {
								
		}
				
	}
	
	@Override
	public void onTaskExcuted(int taskId,Object data, Object param) {
		
		// The Data array is expected to hold three groups, each with an Items array: index 0 holds
		// time zones, index 1 the 433 terminal classes and index 2 the 868 terminal classes.
		if(taskId == 20200){
			
			JSONArray arr;
			
			if(data != null){
				
				try {
					
					arr = ((JSONObject)data).getJSONArray("Data");
					
					JSONArray arr1 = arr.getJSONObject(0).getJSONArray("Items");
					MyApplication.timeZones().clear();
					// The empty entry at index 0 becomes the spinner's placeholder that the
					// position <= 0 checks rely on.
					MyApplication.timeZones().add(0, "");
					for(int i=0 ; i< arr1.length() ; i++){
				
						MyApplication.timeZones().add((JSONObject)arr1.get(i));
					}
					
					MyApplication.terminalClass433().clear();
					arr1 = arr.getJSONObject(1).getJSONArray("Items");
					for(int i=0 ; i< arr1.length() ; i++){
				
						MyApplication.terminalClass433().add((JSONObject)arr1.get(i));
					}
						
					MyApplication.terminalClass868().clear();
					arr1 = arr.getJSONObject(2).getJSONArray("Items");
					for(int i=0 ; i< arr1.length() ; i++){
				
						MyApplication.terminalClass868().add((JSONObject)arr1.get(i));
					}
					
					this.timeZones = MyApplication.timeZones();
					
					
				} catch (Exception e) {
					
				}
				
			}            

			// The adapter is rebuilt even when data is null or parsing threw, using whatever list
			// is then held.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,this.timeZones.nameArray());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);			
			zoneSpinner.setAdapter(adapter);
			
			
		} else {
			
			
			// A null reply shows the network toast and nothing more.
			if(data == null){
			
				Toast.makeText(this, this.getString(R.string.msg_networkfailed), Toast.LENGTH_LONG).show();
				return;
			}
				
			try {
				
				// This is the Member given to HttpTask by checkRegister or by the 21002 case
				// below.
				Member member = (Member)param;
				
				
				switch(taskId){
				
				case 21002:
					
					// The first element of Data is a status: 1 means the name is free, 2 means it
					// is taken, and any other value is a failure.
					int resultCode = ((JSONObject)data).getJSONArray("Data").getInt(0); 
					switch(resultCode){
					
					case 1:
						
						/* submit */
						JSONObject param1 = member.toJSONObject();				
						// The same member object is passed on again, so the 21003 reply can set
						// its id.
						HttpMethod method = new HttpMethod(21003,param1);				
						HttpTask task = new HttpTask(this,this,21003,getString(R.string.msg_submitting),member);
						task.execute(method);
						break;
					
					case 2:
						
						Common.alert(getString(R.string.msg_conflictingName),this);
						break;
						
					default:
						
						Common.alert(getString(R.string.msg_registfailed),this);
						break;
					}
					break;
					
				case 21003:
					
					// Data is the new id, and the same value is used as both the member id and the
					// account id.
					int rtnId = ((JSONObject)data).getInt("Data");
					
					if(rtnId > 0){
						
						member.setId(rtnId);
						member.setAccountId(rtnId);
						
						MyApplication.setMember(member);
						
						/* save login info */
						SharedPreferences settings = getSharedPreferences("smarthome_member",Context.MODE_PRIVATE);
						if(settings!=null){
							
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("loginName",member.getLoginName());
							editor.putString("password", member.getPassword());
							editor.putBoolean("autologin",true);
							
							// commit writes synchronously, so the saved login is on disk before
							// finish is called.
							editor.commit();
						}
						
						// Result code 21003 reports a completed registration; the back button
						// returns RESULT_CANCELED instead.
						setResult(21003, null);
						finish();
					} else {
						
						Common.alert(getString(R.string.msg_registfailed),this);
					}
					break;
				}
				

			} catch (Exception e) {
				
				// Any cast or JSON error in either reply is shown as an alert with the exception's
				// message.
				Common.alert(e.getMessage(),this);
			}	
			
		}
		
	}

	/**
	 * Has a View parameter so it can be bound as a click handler from the layout. It opens
	 * WebViewActivity with a page name built from the app id and the language from
	 * Common.getLanguage().
	 */
	public void readPrivacy(View v){
		
		Intent i = new Intent();
			
		i.putExtra("title", getString(R.string.privacy));
		i.putExtra("url", "https://service.homevendor.example:8433" + "/pages/" + getString(R.string.app_id) 
				+ "-privacy"+ Common.getLanguage()  + ".html");
		i.setClass(this, WebViewActivity.class);
	    startActivity(i);
		
	}
}
