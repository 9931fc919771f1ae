/*
 * Resets a forgotten password in two server steps. Request 21031 asks the server to send a check
 * code for the login name, and request 21032 sends that code together with the new password. The
 * four text fields share one watcher that enables the OK button only while all of them hold
 * non-blank text, and the login name is prefilled from stored preferences. Both replies arrive in
 * onTaskExcuted, which reads the numeric status in Data and shows the matching message; only a
 * successful reset closes the screen.
 */
package com.welvalix.smarthome.core.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.classes.Common;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.tasks.HttpTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 找回密码
 */
public class FindPasswordActivity extends BaseActivity {

	private EditText txt_loginname;
	private EditText txt_validcode;
	private EditText txt_password;
	private EditText txt_confirm;
	private Button btn_validcode;
	private Button btn_ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findpassword);

		// One watcher instance serves all four fields, since checkInputs looks at every field on
		// each change.
		MyTextWatcher watcher = new MyTextWatcher();

		txt_loginname = (EditText) findViewById(R.id.txt_loginName);
		txt_loginname.addTextChangedListener(watcher);
		txt_validcode = (EditText) findViewById(R.id.txt_validcode);
		txt_validcode.addTextChangedListener(watcher);
		txt_password = (EditText) findViewById(R.id.txt_password);
		txt_password.addTextChangedListener(watcher);
		txt_confirm = (EditText) findViewById(R.id.txt_confirm);
		txt_confirm.addTextChangedListener(watcher);

		btn_validcode = (Button) findViewById(R.id.btn_validcode);
		btn_validcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getValidCode();
			}
		});

		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setPassword();
			}
		});

		// Prefills the stored login name from the private "smarthome_member" preferences, or an
		// empty string when none is stored; focus then goes to the check code field.
		SharedPreferences preference = getSharedPreferences("smarthome_member",Activity.MODE_PRIVATE);
		if (preference != null) {
			txt_loginname.setText(preference.getString("loginName", ""));
		}

		txt_validcode.requestFocus();
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 获取校验码
	 */
	private void getValidCode() {
		// Disabled while a code request is pending so it cannot be sent twice; it is re-enabled on
		// the empty-name path here and when the 21031 reply arrives.
		btn_validcode.setEnabled(false);
		if (txt_loginname.getText().toString().trim().length() == 0) {
			Toast.makeText(this, getString(R.string.msg_emptyname), Toast.LENGTH_LONG).show();
			btn_validcode.setEnabled(true);
		} else {
			JSONObject param = new JSONObject();
			try {
				// The request carries the UI language, the trimmed login name and the app's
				// customer id.
				param.put("lang", Common.getLanguage());
				param.put("name", txt_loginname.getText().toString().trim());
				param.put("customerId",MyApplication.mCustomerId);
			} catch (Exception exp) {
			}
			HttpMethod hm = new HttpMethod(21031, param);
			HttpTask task = new HttpTask(this, this, 21031,getString(R.string.msg_submitting));
			task.execute(hm);
		}
	}

	private void setPassword() {
		try {
			if (txt_loginname.getText().toString().trim().length() == 0) {
				Toast.makeText(this, getString(R.string.msg_emptyname), Toast.LENGTH_LONG).show();
				return;
			}
			// Needs at least 6 characters, counted before trimming; the password and code are sent
			// as typed, and only the name is trimmed.
			if (txt_password.getText().toString().length() < 6) {
				Toast.makeText(this, getString(R.string.msg_shortPassword), Toast.LENGTH_LONG).show();
				return;
			}
			// Password and confirmation must match exactly, character for character.
			if (!txt_password.getText().toString().equals(txt_confirm.getText().toString())) {
				Toast.makeText(this, getString(R.string.msg_twoPassword), Toast.LENGTH_LONG).show();
				return;
			}
			JSONObject param = new JSONObject();
			param.put("code", txt_validcode.getText().toString());
			param.put("name", txt_loginname.getText().toString().trim());
			param.put("pwd", txt_password.getText().toString());

			HttpMethod hm = new HttpMethod(21032, param);
			HttpTask task = new HttpTask(this, this, 21032,getString(R.string.msg_submitting));
			task.execute(hm);
		} catch (Exception exp) {
			// Any JSON error while building the request shows a generic failure instead of
			// sending.
			Toast.makeText(this, getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onTaskExcuted(int requestCode, Object result,Object extra) {
		if (result == null) {
			Toast.makeText(this, getString(R.string.msg_networkfailed), Toast.LENGTH_LONG).show();
		}
		switch (requestCode) {
		case 21031:
			try {
				// Re-enabled before parsing, so a bad reply still leaves the button usable.
				btn_validcode.setEnabled(true);
				// Data is a two-element array holding a status code and an email address. Status 0
				// means no such account and 2 a failed send; any other value is success, and {0}
				// in the message is replaced by the email.
				JSONArray data =((JSONObject) result).getJSONArray("Data");
				int status = data.getInt(0);
				String email = data.getString(1);
				if (status == 0) { // 无此用户
					Toast.makeText(this, getString(R.string.msg_noaccount),Toast.LENGTH_LONG).show();
				}else if (status == 2) {
					Toast.makeText(this, getString(R.string.msg_submitfailed),Toast.LENGTH_LONG).show();
				}else {
					Common.alert(getString(R.string.msg_findpassword).replace("{0}",email), this);
				}
			} catch (Exception exp) {
				Common.alert(getString(R.string.msg_operateFailed), this);
			}
			break;
		case 21032:
			try {
				// Data codes: 0 failure, 1 password changed (screen closes), 2 wrong code, 3 code
				// already used; any other value counts as failure.
				switch (((JSONObject) result).getInt("Data")) {
				case 0: // 操作失败
					Toast.makeText(this, getString(R.string.msg_operateFailed),Toast.LENGTH_LONG).show();
					break;
				case 1: // 修改成功
					Toast.makeText(this, getString(R.string.msg_operateSuccess),Toast.LENGTH_LONG).show();
					finish();
					break;
				case 2: // 校验码错
					Toast.makeText(this, getString(R.string.msg_codeerror),Toast.LENGTH_LONG).show();
					break;
				case 3: // 校验码已经使用过
					Toast.makeText(this, getString(R.string.msg_codeinvalid),Toast.LENGTH_LONG).show();
					break;
				default:
					Toast.makeText(this, getString(R.string.msg_operateFailed),Toast.LENGTH_LONG).show();
				}
			} catch (Exception exp) {
				Common.alert(getString(R.string.msg_operateFailed), this);
			}
			break;
		}
	}

	private void checkInputs() {
		// A field counts as empty when it holds only whitespace; the OK button stays greyed and
		// disabled until all four fields have text.
		if (txt_loginname.getText().toString().trim().length() == 0
				|| txt_validcode.getText().toString().trim().length() == 0
				|| txt_password.getText().toString().trim().length() == 0
				|| txt_confirm.getText().toString().trim().length() == 0) {
			btn_ok.setBackgroundResource(R.drawable.s_button_disabled);
			btn_ok.setEnabled(false);
		} else {
			btn_ok.setBackgroundResource(R.drawable.s_button_normal);
			btn_ok.setEnabled(true);
		}
	}

	/**
	 * Only onTextChanged does work; the other two callbacks are required by TextWatcher and left
	 * empty.
	 */
	private class MyTextWatcher implements TextWatcher {
		public MyTextWatcher() {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			checkInputs();
		}
	}
}
