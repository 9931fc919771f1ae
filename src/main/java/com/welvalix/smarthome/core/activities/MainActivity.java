/*
 * Hosts the two-page main screen: a HomeFragment and an AccountFragment in a ViewPager kept in
 * step with a TabLayout. It also starts MyApplication's message task. Back is turned into moving
 * the task to the background with an ongoing notification, which onResume and onDestroy cancel.
 * HTTP results for three task ids and activity results for three result codes are forwarded to the
 * home fragment. Pushed messages either play an alarm or update a control box's power or online
 * flag, after which the home list is redrawn.
 */
package com.welvalix.smarthome.core.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.adapters.TabPagerAdapter;
import com.welvalix.smarthome.core.classes.Common;
import com.welvalix.smarthome.core.classes.CtrlBox;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.fragments.AccountFragment;
import com.welvalix.smarthome.core.fragments.BaseFragment;
import com.welvalix.smarthome.core.fragments.HomeFragment;
import com.welvalix.smarthome.core.fragments.SceneFragment;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {

	/**
	 * Static, so callbacks reach the home fragment created by the latest onCreate; each onCreate
	 * replaces it.
	 */
	private static HomeFragment homeFragment;
	private static AccountFragment accountFragment;
	private static SceneFragment sceneFragment;
	
	private BaseFragment[] fragments;
	private TabPagerAdapter tabPagerAdapter;
    private ViewPager viewPager;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Index 0 is the home page and index 1 the account page.
		fragments = new BaseFragment[2];
        homeFragment = HomeFragment.newInstance();        
        fragments[0] = homeFragment;
        accountFragment = AccountFragment.newInstance();        
        fragments[1] = accountFragment;
           
        tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager = (ViewPager)this.findViewById(R.id.viewpager);
        viewPager.setAdapter(tabPagerAdapter);
        
        TabLayout layout = (TabLayout)this.findViewById(R.id.tabs);
        layout.setSelectedTabIndicatorHeight(0);    
        
        // The two listeners link both ways: swiping selects the matching tab, and tapping a tab
        // changes the page.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(layout));    
        layout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));     
               
        MyApplication.initMessageTask();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event is intercepted; repeats from holding the key fall through to
		// default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
			moveToBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void moveToBack() {
		String text = getString(R.string.msg_backrunning);
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification n = new Notification.Builder(this)
			.setSmallIcon(R.drawable.app)
			.setContentIntent(PendingIntent.getActivity(this, 0, this.getIntent(), 0))
			.setContentText(text)
			.setContentTitle(getString(R.string.app_name))
			.getNotification();
		// Ongoing and no-clear keep the notification in place until the app cancels it in onResume
		// or onDestroy.
		n.flags|=Notification.FLAG_ONGOING_EVENT;
		n.flags|=Notification.FLAG_NO_CLEAR;
		n.flags |= Notification.FLAG_SHOW_LIGHTS;
		n.ledOffMS=0;
		n.ledOnMS=0;
			
		mNotificationManager.notify(100, n);
		// Passing true moves the whole task back even when this activity is not the task's root.
		this.moveTaskToBack(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Returning to the foreground removes the background notification, along with any other
		// notification this app posted.
		mNotificationManager.cancelAll();		
	}
	
	@Override
	protected void onDestroy() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		super.onDestroy();
	}
	
	@Override
	public void onTaskExcuted(int taskId, Object result, Object extra) {
		// Results for other task ids are ignored here.
		if(taskId==21101 || taskId==21104 || taskId==21190) {
			homeFragment.onTaskExcuted(taskId, result, extra);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on the result code, not the request code.
		switch(resultCode) {
		case 21102:
		case 21103:
		case 21106:
			homeFragment.updateList();
			break;
		}
	}

	@Override
	public void onReceiveMessage(int what, Object... args) {
		// Messages are dropped until the control box list exists.
		if(MyApplication.mCtrlBoxList==null)
			return;
		switch(what) {
		case 1:
			// alarm message
			try {
				JSONObject alarmObj = (JSONObject)args[0];
				MyApplication.PlayAlarm(alarmObj.getInt("ID"), alarmObj);
			}
			catch(Exception ex) {
				
			}
			break;
		case 2:
			// power status: byte 0 is the state, the box id follows
			int id1 = Common.bytesToInt((byte[])args[0], 1);
			CtrlBox box = MyApplication.mCtrlBoxList.getCtrlBox(id1);
			if(box!=null) {	
				box.setIsPowerOn(((byte[])args[0])[0]==1);
				homeFragment.updateList();
			}
			break;
		case 3:
			// online status: byte 0 is the state, the box id follows
			int id2 = Common.bytesToInt((byte[])args[0], 1);
			CtrlBox box2 = MyApplication.mCtrlBoxList.getCtrlBox(id2);
			if(box2!=null) {	
				box2.setOnline(((byte[])args[0])[0]==1);
				homeFragment.updateList();
			}
			break;
		}
	}
}
