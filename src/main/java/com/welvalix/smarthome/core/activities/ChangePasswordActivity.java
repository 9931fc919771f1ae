/*
 * Lets the member change the password. OK stays disabled until all three fields hold non-blank
 * text. setPassword then checks the old password against the one held in memory, the new one's
 * length and its confirmation before sending a 21005 request with id, old and new. onTaskExcuted
 * reads the new password back from aux. On result code 1 it stores the password in the member and
 * in the smarthome_member preferences, so auto-login keeps working, and closes the screen.
 */
package com.welvalix.smarthome.core.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.tasks.HttpTask;

import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity {

	private EditText txt_oldpassword;
	private EditText txt_password;
	private EditText txt_confirm;
	private Button btn_ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_changepassword);

		// One watcher is shared by all three fields, so any edit reruns checkInputs.
		MyTextWatcher myTextWatcher = new MyTextWatcher();
		txt_oldpassword = (EditText) findViewById(R.id.txt_oldpassword);
		txt_oldpassword.addTextChangedListener(myTextWatcher);

		txt_password = (EditText) findViewById(R.id.txt_password);
		txt_password.addTextChangedListener(myTextWatcher);

		txt_confirm = (EditText) findViewById(R.id.txt_confirm);
		txt_confirm.addTextChangedListener(myTextWatcher);


		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
                setPassword();
            }
		});

        findViewById(R.id.btn_back).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
	}

	private void setPassword() {
		try {
			// The comparison is exact and untrimmed, so surrounding spaces count.
			if (!txt_oldpassword.getText().toString().equals(MyApplication.getMember().getPassword())) {
				Toast.makeText(this, getString(R.string.msg_oldpasserror), Toast.LENGTH_LONG).show();
				return;
			}

			// Requires at least 6 characters, spaces included; checkInputs only rejected all-blank
			// fields.
			if (txt_password.getText().toString().length() < 6) {
				Toast.makeText(this, getString(R.string.msg_shortPassword), Toast.LENGTH_LONG).show();
				return;
			}

			if (!txt_password.getText().toString().equals(txt_confirm.getText().toString())) {
				Toast.makeText(this, getString(R.string.msg_twoPassword), Toast.LENGTH_LONG).show();
				return;
			}

			JSONObject json = new JSONObject();

            json.put("id", MyApplication.getMember().getId());
			json.put("old", txt_oldpassword.getText().toString());
			json.put("new", txt_password.getText().toString());

			HttpMethod method = new HttpMethod(21005, json);
			// json goes in again as the task's extra, so the reply handler can read the new
			// password from aux.
			HttpTask task = new HttpTask(this, this, 21005, getString(R.string.msg_submitting), json);
			task.execute(method);
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
		}
	}

    @Override
	public void onTaskExcuted(int taskID, Object val, Object aux) {
		if (val == null) {
			Toast.makeText(this, getString(R.string.msg_saveFailed), Toast.LENGTH_LONG).show();
		} else {
			try {
                // Data is a result code: 1 means saved, 2 means the server rejected the old
                // password, and anything else is a generic failure.
                switch (((JSONObject)val).getInt("Data")) {
                    case 1:
                        // The password is taken from the request JSON passed as aux, not from the
                        // field.
                        MyApplication.getMember().setPassword(((JSONObject) aux).getString("new"));
                        SharedPreferences userinfo = getSharedPreferences("smarthome_member", MODE_PRIVATE);
                        if (userinfo != null) {
                            SharedPreferences.Editor editor = userinfo.edit();
                            editor.putString("password", MyApplication.getMember().getPassword());
                            editor.commit();
                        }
                        Toast.makeText(this, getString(R.string.msg_operateSuccess), Toast.LENGTH_LONG).show();
                        finish();
                        break;
                    case 2:
                        Toast.makeText(this, getString(R.string.msg_oldpasserror), Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(this, getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
                        break;
                }

			} catch (Exception ex) {
				Toast.makeText(this, getString(R.string.msg_saveFailed), Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Enables OK only when every field has non-whitespace text; length and matching are checked
	 * later in setPassword.
	 */
	private void checkInputs() {
		if (txt_oldpassword.getText().toString().trim().length() == 0 ||
			txt_password.getText().toString().trim().length() == 0 ||
			txt_confirm.getText().toString().trim().length() == 0) {
			btn_ok.setBackgroundResource(R.drawable.s_button_disabled);
			btn_ok.setEnabled(false);
		} else {
			btn_ok.setBackgroundResource(R.drawable.s_button_normal);
			btn_ok.setEnabled(true);
		}
	}

	/**
	 * Only onTextChanged acts; the other two callbacks are empty.
	 */
	private class MyTextWatcher implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			checkInputs();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}
}
