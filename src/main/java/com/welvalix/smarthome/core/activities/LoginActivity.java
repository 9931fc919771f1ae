/*
 * Shows a login form, prefilled from the "smarthome_member" preferences, whose button is enabled
 * only while both the trimmed login name and the password are non-empty. Pressing login copies the
 * credentials into MyApplication's static fields and runs an HttpTask with id 21001. Its result
 * comes back through onTaskExcuted: 1 saves the credentials with autologin set and opens
 * MainActivity, while 2 and any other value show two different failure alerts. Registration goes
 * through PrivacyActivity for a result, and a result code of 21003 from it also opens
 * MainActivity.
 */
package com.welvalix.smarthome.core.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.classes.Common;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.tasks.HttpTask;

public class LoginActivity extends BaseActivity {

	private Button btn_login;
	private EditText txt_loginname;
	private EditText txt_password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        btn_login = (Button)this.findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doLogin();				
			}
		});
        
        TextView lbl = (TextView)this.findViewById(R.id.lblRegister);
        lbl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doRegister();		
			}
		});
        
        lbl = (TextView)this.findViewById(R.id.lblFindPassword);
        lbl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doFindPassword();		
			}
		});
        
        txt_loginname = (EditText)this.findViewById(R.id.txt_loginName);
        // Both fields share one rule: any edit reruns checkInputs, so the button state follows the
        // text as it is typed.
        txt_loginname.addTextChangedListener(new MyTextWatcher());
        txt_password = (EditText)this.findViewById(R.id.txt_password);
        txt_password.addTextChangedListener(new MyTextWatcher());
        
        SharedPreferences preference = this.getSharedPreferences("smarthome_member", Context.MODE_PRIVATE);
        if(preference!=null) {
        	txt_loginname.setText(preference.getString("loginName", ""));
        	txt_password.setText(preference.getString("password", ""));
        	// Sets the initial button state from the restored values, so an empty saved name or
        	// password leaves the button disabled.
        	checkInputs();
        }
	}
	
	protected void doLogin() {
		// The name is trimmed before the check, so a name of only spaces counts as empty; an empty
		// password is kept out by the disabled button instead.
		if(txt_loginname.getText().toString().trim().length()==0) {
			Common.alert(getString(R.string.msg_emptyname), this);
			return;
		}
		// The login name is stored trimmed while the password is kept exactly as typed, and the
		// HttpMethod below is built from the task id alone.
		MyApplication.mLoginName = txt_loginname.getText().toString().trim();
		MyApplication.mPassword = txt_password.getText().toString();	
		HttpMethod method = new HttpMethod(21001);
		// This activity is both the context and the callback target, so the reply arrives in
		// onTaskExcuted under task id 21003's sibling id 21001.
		new HttpTask(this, LoginActivity.this, 21001, getString(R.string.msg_logining)).execute(method);
	}
	
	protected void doRegister() {
		Intent it = new Intent();
		it.putExtra("taskId", 21003);
		it.setClass(this, PrivacyActivity.class);
		// onActivityResult checks the result code, not this request code, so the registration flow
		// must finish with result code 21003 for the user to land on the main screen.
		this.startActivityForResult(it, 21003);
	}
	
	protected void doFindPassword() {
		Intent it = new Intent();
		it.setClass(this, FindPasswordActivity.class);
		this.startActivity(it);
	}

	@Override
	public void onTaskExcuted(int taskId, Object result, Object param) {
		// Results are compared as boxed Integers: 1 means success, while 2 and every other value
		// pick between two failure messages.
		if(result.equals(1)) {			
			SharedPreferences preference = this.getSharedPreferences("smarthome_member", Context.MODE_PRIVATE);
	        if(preference!=null) {	        	
	        	SharedPreferences.Editor e = preference.edit();
	        	e.putString("loginName", txt_loginname.getText().toString().trim());   	
	        	e.putString("password", txt_password.getText().toString());
	        	e.putBoolean("autologin", true);
	        	// commit writes synchronously, so the saved name, password and autologin flag are
	        	// stored before MainActivity opens.
	        	e.commit();
	        }		
			
			openMainActivity();
		}
		else if(result.equals(2)) {
			Common.alert(getString(R.string.msg_loginfailed), this);
		}
		else
			Common.alert(getString(R.string.msg_loginfailed1), this);
	}

	private void openMainActivity() {
		Intent it = new Intent();
		it.setClass(this, MainActivity.class);
		this.startActivity(it);
		// finish removes the login screen, so pressing back on the main screen does not return
		// here.
		this.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==21003) {
			openMainActivity();
		}
	}

	private void checkInputs() {
		// Example: name "  " with password "x" disables the button because the trimmed name is
		// empty; the password is not trimmed, so a single space counts as filled.
		if(txt_loginname.getText().toString().trim().equals("") || txt_password.getText().toString().equals("")) {
			btn_login.setBackgroundResource(R.drawable.s_button_disabled);
			btn_login.setEnabled(false);
		}
		else {
			btn_login.setBackgroundResource(R.drawable.s_button_normal);
			btn_login.setEnabled(true);
		}
	}
	
	private class MyTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			checkInputs();
		}
		
	}
}
