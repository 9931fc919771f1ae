/*
 * Shared base for the app's screens. It implements the task, menu-item and message listener
 * interfaces with empty defaults, so a subclass overrides only what it uses. It also holds a popup
 * menu built from a SimpleObjList. On resume it records itself as MyApplication.mTopActivity, and
 * on destroy it removes itself from MyApplication.mActivities. onReceiveMessage applies incoming
 * alarm, power and online updates to the matching control box.
 */
package com.welvalix.smarthome.core.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.classes.AsyncTaskListener;
import com.welvalix.smarthome.core.classes.Common;
import com.welvalix.smarthome.core.classes.CtrlBox;
import com.welvalix.smarthome.core.classes.MenuItemListener;
import com.welvalix.smarthome.core.classes.MessageListener;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.classes.RsPopupMenu;
import com.welvalix.smarthome.core.classes.SimpleObj;
import com.welvalix.smarthome.core.classes.SimpleObjList;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity implements AsyncTaskListener, MenuItemListener, MessageListener {
    /**
     * The last menu shown; closePopupMenu dismisses this one.
     */
    private RsPopupMenu popupMenu;
    /**
     * Item list that the single-argument menu methods use; it stays null until one of the
     * createPopupMenu overloads runs.
     */
    protected SimpleObjList menuItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
    }

    protected void createPopupMenu() {
        menuItems = new SimpleObjList();
    }

    protected void createPopupMenu(SimpleObjList menuItems) {
        this.menuItems = menuItems;
    }

    protected void updateMenuItems(int... hiddenItems) {
        updateMenuItems(menuItems, hiddenItems);
    }

    /**
     * An empty list is left untouched. Otherwise every value is reset to false, then each id in
     * hiddenItems is set to true, so each call replaces the earlier choice.
     */
    protected void updateMenuItems(SimpleObjList menus, int... hiddenItems) {
        if (menus.size() == 0) {
            return;
        }
        menus.resetValue(false);
        for (int i = 0; i < hiddenItems.length; i++) {
            menus.setValue(hiddenItems[i], true);
        }
    }

    protected void showPopupMenu(Object value) {
        showPopupMenu(0, menuItems, value);
    }

    protected void showPopupMenu(int id, Object value) {
        showPopupMenu(id, menuItems, value);
    }

    /**
     * The current layout must contain a view with id toolbar, since the popup is anchored to it at
     * the bottom centre.
     */
    protected void showPopupMenu(int id, SimpleObjList menus, Object value) {
        popupMenu = new RsPopupMenu(this, id, menus, this, value);
        popupMenu.showAtLocation(findViewById(R.id.toolbar), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    protected void closePopupMenu() {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    @Override
    public void onItemClick(SimpleObj obj, Object objExt) {

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resumed screen overwrites this, so it names the most recently resumed activity.
        MyApplication.mTopActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.mActivities.remove(this);
    }

    //region MessageListener
    @Override
    public void onReceiveMessage(int type, Object... objects) {
        // Messages are ignored until the control box list exists.
        if (MyApplication.mCtrlBoxList == null) {
            return;
        }
        CtrlBox ctrlBox;
        int sn;
        switch (type) {
            case 1://alarm
                try {
                    // The alarm payload is a JSONObject whose ID field selects the alarm; any cast
                    // or parse error is swallowed.
                    JSONObject json = (JSONObject) objects[0];
                    MyApplication.PlayAlarm(json.getInt("ID"), json);
                } catch (Exception ex) {
                } break;
            case 2:
                // objects[0] is a byte array: byte 0 is the state flag, where 1 means on, and the
                // serial number is decoded from offset 1. Unknown serials are ignored.
                sn = Common.bytesToInt((byte[])objects[0], 1);
                ctrlBox = MyApplication.mCtrlBoxList.getCtrlBox(sn);
                if (ctrlBox != null) {
                    ctrlBox.setIsPowerOn(((byte[])objects[0])[0] == 1);
                }
                break;
            case 3:
                // The layout is the same as case 2, but the flag sets online state instead of
                // power.
                sn = Common.bytesToInt((byte[])objects[0], 1);
                ctrlBox = MyApplication.mCtrlBoxList.getCtrlBox(sn);
                if (ctrlBox != null) {
                    ctrlBox.setOnline(((byte[])objects[0])[0] == 1);
                }
                break;
        }
    }

    @Override
    public void onMessageTaskOver() {
    }
    //endregion

    //region AsyncTaskListener

    @Override
    public void onTaskExcutting(int taskID, Object obj) {

    }

    /**
     * Empty default; subclasses that start tasks override it to handle the results.
     */
    @Override
    public void onTaskExcuted(int taskID, Object val, Object aux) {

    }

    //endregion

}
