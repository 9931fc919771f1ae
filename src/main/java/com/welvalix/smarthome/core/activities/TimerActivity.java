/*
 * Shows the timers belonging to one object in a list and lets the user add, edit or delete them.
 * The list is fetched with an HttpTask using action 25001, and onTaskExcuted sorts every task
 * result by its action code. A long press stores the chosen timer in both selectedObj and
 * MyApplication.mTimer, then opens a popup menu that leads either to TimerEditorActivity (request
 * 25002) or to a confirmed delete (action 25003). The editor passes back its changes through
 * MyApplication.mTimer and a result code, and onActivityResult refreshes the adapter from them.
 * datalist and adapter are created on the first successful load and reused after that.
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
import com.welvalix.smarthome.core.adapters.TimerAdapter;
import com.welvalix.smarthome.core.classes.Common;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.classes.SimpleObj;
import com.welvalix.smarthome.core.classes.SimpleObjList;
import com.welvalix.smarthome.core.classes.Timer;
import com.welvalix.smarthome.core.classes.TimerList;
import com.welvalix.smarthome.core.tasks.HttpTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimerActivity extends BaseActivity implements AdapterView.OnItemLongClickListener {

    /**
     * Not used by this activity itself, only forwarded to TimerEditorActivity.
     */
    private int deviceClassId;

    private ListView listView;
    /**
     * Both stay null until updateList first succeeds, and later methods dereference them without
     * checking.
     */
    private TimerAdapter adapter = null;
    private TimerList datalist = null;
    /**
     * Set by onItemLongClick and read by editObj and by the delete confirmation.
     */
    private Timer selectedObj;
    /**
     * Identify the owner of the timers. They are sent as "id"/"type" in the load request and
     * forwarded to the editor.
     */
    private int objId, objType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);
        Intent intent = this.getIntent();
        // A missing extra gives 0, and with objId 0 the list is never loaded (see below).
        this.objId = intent.getIntExtra("objId", 0);
        this.objType = intent.getIntExtra("objType", 0);
        this.deviceClassId = intent.getIntExtra("deviceClassId", 0);

        ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        ImageButton btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);
        btn_refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                loadList();
            }
        });

        ImageButton btn_add = (ImageButton) findViewById(R.id.btn_add);
        btn_add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                btn_addClicked(view);
            }
        });

        listView = (ListView) this.findViewById(R.id.listView1);
        listView.setOnItemLongClickListener(this);

        if(this.objId > 0)
        {
            this.loadList();
        }

        // The ids 10 and 20 are the values onItemClick switches on.
        SimpleObjList items = new SimpleObjList();
        items.add(10,getString(R.string.modify).trim());
        items.add(20,getString(R.string.mi_delete));
        this.createPopupMenu(items);
    }



    /**
     * Sends {"id":objId,"type":objType} as action 25001. The reply reaches onTaskExcuted, which
     * hands it to updateList.
     */
    private void loadList()
    {
        JSONObject param = new JSONObject();
        try {
            param.put("id",this.objId);
            param.put("type",this.objType);
        }
        catch (Exception ex)
        {}

        HttpMethod httpMethod = new HttpMethod(25001, param);
        new HttpTask(this, this, 25001, getString(R.string.msg_loading)).execute(httpMethod);
    }

    private void updateList(JSONObject json)
    {
        try {
            // The existing TimerList is cleared rather than replaced because the adapter keeps a
            // reference to this exact instance.
            if (this.datalist == null) {
                this.datalist = new TimerList();
            } else {
                this.datalist.clear();
            }
            // Each element of the "Data" array becomes one Timer through
            // TimerList.add(JSONObject).
            JSONArray jsonList = json.getJSONArray("Data");
            for (int i = 0; i < jsonList.length(); i++) {
                this.datalist.add(jsonList.getJSONObject(i));
            }

            if (this.adapter == null) {
                adapter = new TimerAdapter(this,this.datalist);
                this.listView.setAdapter(adapter);
            } else {
                this.adapter.notifyDataSetChanged();
            }
        }
        catch (Exception ex)
        {
            // If parsing stops partway, the timers added so far stay in the list and are still
            // displayed.
            Toast.makeText(this,ex.getMessage(),Toast.LENGTH_LONG).show();
            if (this.adapter != null) this.adapter.notifyDataSetChanged();
        }

    }


    public void onTaskExcuted(int action,Object result,Object obj)
    {
        // A null result is reported as a load failure for every action, including delete and
        // toggle.
        if (result == null) {
            Toast.makeText(this, getString(R.string.msg_loadfailed), Toast.LENGTH_LONG).show();
            return;
        }
        switch (action) {
            case 25001:
                this.updateList((JSONObject) result);
                break;
            case 25003:
                try {
                    JSONObject json = (JSONObject) result;
                    // "Data" == 1 means success. A missing or non-integer "Data" makes getInt
                    // throw, and the empty catch below drops it without a message.
                    if(json.getInt("Data") == 1) {
                        // obj is the timer that was handed to the HttpTask when the delete was
                        // confirmed, so exactly that entry is removed.
                        this.datalist.remove(obj);
                        this.adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this,getString(R.string.msg_operateFailed) , Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception ex) {}
                break;
            case 25004:
                try {
                    JSONObject json = (JSONObject) result;
                    if(json.getInt("Data") == 1) {
                        // Status 0 becomes 1, and any other value becomes 0.
                        if (((Timer) obj).getStatus() == 0) {
                            ((Timer) obj).setStatus(1);
                        } else {
                            ((Timer) obj).setStatus(0);
                        }
                        this.adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this,getString(R.string.msg_operateFailed) , Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception ex) {}
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        // position indexes datalist directly, which holds because the adapter was built on the
        // same list.
        this.selectedObj = this.datalist.get(position);
        // TimerEditorActivity reads this shared field when it is opened with a nonzero id.
        MyApplication.mTimer = this.selectedObj;
        this.showPopupMenu(this.selectedObj);
        return true;
    }

    protected void btn_addClicked(View v) {
        // Adding is refused once 30 timers are loaded. If nothing has been loaded yet, datalist is
        // null and the check passes.
        if(this.datalist != null && this.datalist.size() >= 30)
        {
            Toast.makeText(this,getString(R.string.msg_maxtimers),Toast.LENGTH_LONG).show();
        }
        else
        {
            Intent intent = new Intent();
            // An id of 0 makes the editor create a new timer.
            intent.putExtra("id", 0);
            intent.putExtra("objId", this.objId);
            intent.putExtra("objType", this.objType);
            intent.putExtra("deviceClassId", this.deviceClassId);
            intent.setClass(this, TimerEditorActivity.class);
            startActivityForResult(intent, 25002);
        }
    }

    /**
     * requestCode is not checked. Result 10 means the editor left a newly created Timer in
     * MyApplication.mTimer. After an edit (result 20), the editor has updated the same object that
     * sits in datalist, so refreshing the adapter is enough. If no list was ever loaded, the null
     * datalist or adapter throws, and the message goes to Common.alert.
     */
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        try {
            if (resultCode == 10 && MyApplication.mTimer != null) {
                this.datalist.add(MyApplication.mTimer);
            }
            this.adapter.notifyDataSetChanged();
        }
        catch (Exception ex)
        {
            Common.alert(ex.getMessage(),this);
        }
    }


    public void onItemClick(SimpleObj selectedItem, Object selectedValue) {
        switch (selectedItem.getId())
        {
            case 10:
                this.editObj();
                break;
            case 20:
                this.removeObj();
                break;
        }
        // The popup is closed for any selection, including ids that match no case.
        closePopupMenu();
    }

    public void editObj() {
        Intent intent = new Intent();
        // A nonzero id makes the editor fill its form from MyApplication.mTimer, which
        // onItemLongClick set to this same timer.
        intent.putExtra("id",this.selectedObj.getId());
        intent.putExtra("objId",this.objId);
        intent.putExtra("objType",this.objType);
        intent.putExtra("deviceClassId",this.deviceClassId);
        intent.setClass(this, TimerEditorActivity.class);
        startActivityForResult(intent, 25002);
    }

    private void removeObj() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        // The "{0}" placeholder in the confirmation text is replaced by the lowercased timer
        // label.
        builder.setMessage(getString(R.string.msg_deleteConfirm).replace("{0}", getString(R.string.timer).toLowerCase()));
        builder.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                HttpMethod method = new HttpMethod(25003, Integer.valueOf(selectedObj.getId()));
                // selectedObj is passed as the task's extra object so that case 25003 removes that
                // exact timer.
                new HttpTask(TimerActivity.this, TimerActivity.this, 25003, getString(R.string.msg_waitting), selectedObj).execute(method);
            }
        });
        // A null listener means "No" only dismisses the dialog.
        builder.setNegativeButton(getString(R.string.btn_no),null);
        builder.show();

    }
}
