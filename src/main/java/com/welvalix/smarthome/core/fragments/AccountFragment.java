/*
 * Shows the signed-in member's nickname, login name and email, and turns each row of the account
 * screen into a link to another screen. onCreateView fills the labels from
 * MyApplication.getMember() and wires each row to a private helper that builds an Intent and
 * starts an activity. onResume rewrites nickname and email, so changes made while another screen
 * was on top appear on return. Logout goes through a confirmation dialog, then clears the
 * auto-login flag, cancels notifications, stops the message task, finishes the tracked activities
 * and ends the process.
 */
package com.welvalix.smarthome.core.fragments;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.activities.ChangePasswordActivity;
import com.welvalix.smarthome.core.activities.PersonalActivity;
import com.welvalix.smarthome.core.activities.ServicesActivity;
import com.welvalix.smarthome.core.activities.WebViewActivity;
import com.welvalix.smarthome.core.activities.WifiActivity;
import com.welvalix.smarthome.core.classes.Common;
import com.welvalix.smarthome.core.classes.MyApplication;

public class AccountFragment extends BaseFragment {
	
    private TextView lb_nickname,lb_loginname,lb_email;

	public AccountFragment() {
	}

	public static AccountFragment newInstance() {
		return new AccountFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_account, container, false);
		lb_nickname = (TextView) view.findViewById(R.id.lb_nickname);
		// Needs MyApplication.getMember() to be non-null when the view is built, since all three
		// labels read from it with no check.
		lb_nickname.setText(MyApplication.getMember().getNickName());
		lb_loginname = (TextView) view.findViewById(R.id.lb_loginname);
		lb_loginname.setText(MyApplication.getMember().getLoginName());
		lb_email = (TextView) view.findViewById(R.id.lb_email);
		lb_email.setText(MyApplication.getMember().getEmail());

		// INVISIBLE rather than GONE, so the hidden service row keeps its space in the layout.
		if(!MyApplication.showMoreService){
			view.findViewById(R.id.layout_service).setVisibility(View.INVISIBLE);
		}
        view.findViewById(R.id.layout_setting).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                personInfo();
            }});
        view.findViewById(R.id.layout_password).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                changePassword();
            }});
        view.findViewById(R.id.layout_router).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                connectToRouter();
            }});
		view.findViewById(R.id.layout_service).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				openService();
			}});

        view.findViewById(R.id.layout_privacy).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                openPrivacy();
            }});

        view.findViewById(R.id.layout_help).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                openHelp();
            }});

        view.findViewById(R.id.layout_logout).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                exit();
            }});
		return view;
	}
	
	@Override
	public void onResume(){
		super.onResume();
        // The login name is set only in onCreateView; just these two fields are refreshed each
        // time the fragment resumes.
        lb_nickname.setText(MyApplication.getMember().getNickName());
        lb_email.setText(MyApplication.getMember().getEmail());
	}

    /**
     * Only the OK button leads to exitApplication; Cancel just closes the dialog and leaves the
     * session as it is.
     */
    private void exit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.msg_exitConfirm));
        builder.setTitle(getString(R.string.app_name));
        builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                exitApplication();
            }
        });
        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Steps run in order so the stored auto-login flag is off before any activity or the process
     * goes away.
     */
    private void exitApplication() {
        SharedPreferences sp = getContext().getSharedPreferences("smarthome_member", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor sped = sp.edit();
            sped.putBoolean("autologin", false);
            // commit writes synchronously, so the flag is on disk before System.exit below; an
            // asynchronous apply could be lost when the process ends.
            sped.commit();
        }
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        MyApplication.stopMessageTask();
        // Finishes every activity registered in MyApplication.mActivities, not only the one
        // hosting this fragment.
        for (int i = 0; i < MyApplication.mActivities.size(); i++) {
            MyApplication.mActivities.get(i).finish();
        }
        // Any exception from ending the process is swallowed, so the logout path does not surface
        // an error.
        try {
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception ex) {
        }
    }

    /**
     * This helper, changePassword and connectToRouter return silently when no member is set, so
     * the tap does nothing.
     */
    private void personInfo(){
        if (MyApplication.getMember() == null)
            return;
        Intent intent = new Intent();
        intent.setClass(getContext(), PersonalActivity.class);
        startActivity(intent);
    }

    private void changePassword(){
        if (MyApplication.getMember() == null)
            return;
        Intent intent = new Intent();
        intent.setClass(getContext(), ChangePasswordActivity.class);
        startActivity(intent);
    }

    private void connectToRouter() {
        if (MyApplication.getMember() == null)
            return;

        Intent intent = new Intent();
        // Passes 21000 under "taskId"; HomeFragment's add button opens the same activity with
        // 21102 instead.
        intent.putExtra("taskId",21000);
        intent.setClass(getContext(), WifiActivity.class);
        startActivity(intent);
    }

    /**
     * Unlike the helpers above, opens the services screen without checking for a member.
     */
    private void openService(){
        Intent intent = new Intent();
        intent.setClass(getContext(), ServicesActivity.class);
        startActivity(intent);
    }

	private void openPrivacy(){
		Intent intent = new Intent();
		intent.putExtra("title", getString(R.string.privacy));
		// The page name is app_id, then "-privacy", then the raw language value, then ".html"; for
		// a language value of 44 it ends in "-privacy44.html", so each app id and language needs
		// its own page.
		intent.putExtra("url","https://service.smarthome-vendor.example:8433/pages/"+getString(R.string.app_id)+"-privacy"+ Common.getLanguage()+".html");
		intent.setClass(getContext(), WebViewActivity.class);
		startActivity(intent);
	}

	private void openHelp() {
		Intent intent = new Intent();
		intent.putExtra("title", getString(R.string.mi_help));
		// Only a language value of 44 selects the EN help page; every other value, including
		// unknown ones, gets the DE page.
		if (Common.getLanguage() == 44) {
			intent.putExtra("url", "https://docs.retailer.example/index.php?bl=EN");
		} else {
			intent.putExtra("url", "https://docs.retailer.example/index.php?bl=DE");
		}
		intent.setClass(getContext(), WebViewActivity.class);
		startActivity(intent);
	}
}
