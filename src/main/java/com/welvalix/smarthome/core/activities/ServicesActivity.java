/*
 * Shows a services screen with a back button and one button that opens a help page in
 * WebViewActivity.
 */
package com.welvalix.smarthome.core.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.classes.Common;

public class ServicesActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_services);

		View btn_back = findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			             finish();
			}
		});
		
		View btn_alexa = findViewById(R.id.btn_alexa);
		btn_alexa.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			            openAlexa();
			}
		});
	}

	/**
	 * Passes a title and a page address to WebViewActivity; the page name ends with the language
	 * from Common.getLanguage(), so the help text follows the user's language.
	 */
	private void openAlexa(){
		
		Intent i= new Intent();
		i.putExtra("title", getString(R.string.alexa));
		i.putExtra("url", "https://service.homevendor.example:8433/pages/alexahelp" + Common.getLanguage()  + ".html");		
		i.setClass(this,WebViewActivity.class);		
		startActivity(i);

	}
}
