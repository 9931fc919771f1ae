/*
 * Lists operation log entries for one object, identified by objId and objType from the launching
 * intent, and loads them page by page. Each request sends currentId as beginid, and after a page
 * arrives currentId is taken from the list so the next request continues from there. Refresh
 * resets the cursor and replaces the list, while stopping a scroll on the last row appends the
 * next page. The clear button asks for confirmation, sends task 26002, and empties the local list
 * when the reply's status is 1.
 */
package com.welvalix.smarthome.core.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.adapters.LogsAdapter;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.OperationLogList;
import com.welvalix.smarthome.core.tasks.HttpTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogsActivity extends BaseActivity implements AbsListView.OnScrollListener {

	private int objId;
	private int objType;
	private int deviceClassId;
	private ListView listView;
	private LogsAdapter adapter = null;
	private OperationLogList datalist = null;
	/**
	 * Cursor sent as beginid; 0 starts from the beginning, otherwise it holds the value read from
	 * datalist after the last page.
	 */
	private int currentId = 0;
	/**
	 * Index of the last visible row, updated on every scroll callback and read once scrolling
	 * stops.
	 */
	private int lastVisibleIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);
        
        Intent t = this.getIntent();
        objId = t.getIntExtra("objId", 0);
        // objType defaults to 1, and deviceClassId is only handed on to the adapter.
        objType = t.getIntExtra("objType", 1);
        deviceClassId = t.getIntExtra("deviceClassId", 0);
 
        ImageButton btn = (ImageButton)this.findViewById(R.id.btn_back);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LogsActivity.this.finish();		
			}
		});
        
        btn = (ImageButton)this.findViewById(R.id.btn_clear);
        btn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                btn_clearClicked(v);
            }
        });
        
        btn = (ImageButton)this.findViewById(R.id.btn_refresh);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Resetting the cursor before loadList(false) makes refresh fetch from the start
				// and replace the list rather than extend it.
				currentId = 0;
				loadList(false);
			}
		});
        
        listView = (ListView)this.findViewById(R.id.listView1);
        listView.setOnScrollListener(this);
        
        // No request is made when objId is missing or 0.
        if(objId>0) {
        	loadList(false);        
        }
	}
	
	private void loadList(boolean append) {
		JSONObject obj = new JSONObject();
    	// Failures from put are swallowed, so the request goes out with whichever fields were set.
    	try {
			obj.put("id", objId);
			obj.put("type", objType);
			obj.put("beginid", currentId);
		} catch (Exception e) {
		}
    	HttpMethod method = new HttpMethod(26001, obj);
    	// The append flag travels through HttpTask as its extra and returns in onTaskExcuted,
    	// which is how updateList knows whether to clear first.
    	new HttpTask(this, LogsActivity.this, 26001, getString(R.string.msg_loading), append).execute(method);
	}

	private void updateList(JSONObject obj, boolean append) {
		try {
			// The list is created once and reused because the adapter holds it; it is cleared only
			// when not appending, so earlier pages stay for scroll loads.
			if(datalist==null)
				datalist = new OperationLogList();
			else if(append==false)
				datalist.clear();
			JSONArray array = obj.getJSONArray("Data");
			datalist.append(array);         	
        	
        	if(adapter==null) {
        		adapter = new LogsAdapter(this, datalist, deviceClassId);
                listView.setAdapter(adapter);
        	}
        	else
        		adapter.notifyDataSetChanged();
        	
        	// The cursor is read after the new page is appended, and the next loadList sends it as
        	// beginid.
        	currentId = datalist.getCurrentId();
		} catch (Exception ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
			// If parsing fails partway, the list may already be cleared or partly extended, so the
			// adapter is still told to redraw.
			if(adapter!=null) adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onTaskExcuted(int taskId, Object result, Object extra) {
		// A null result shows the same load-failed toast for both task ids.
		if(result==null) {
			Toast.makeText(this, getString(R.string.msg_loadfailed), Toast.LENGTH_LONG).show();
			return;
		}
		
		switch(taskId) {
		case 26001:
			updateList((JSONObject)result, (Boolean)extra);
			break;
		case 26002:
			try{
	    		JSONObject json = (JSONObject)result;
	    		// The clear reply carries a status in Data; only 1 empties the local list, and
	    		// currentId is left as it was.
	    		int status = json.getInt("Data");
	    		if(status==1) {	      			
	    			datalist.clear();
	    			adapter.notifyDataSetChanged();
	    		}
	    		else
	    			Toast.makeText(this, getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
	    	}
	    	catch(Exception ex) {
	    		
	    	}
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Example: first visible row 10 with 5 rows visible gives a last visible index of 14.
		lastVisibleIndex = firstVisibleItem+visibleItemCount-1;		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With 15 rows last is 14, so the example above calls loadList(true) when the scroll
		// settles.
		int last = this.adapter.getCount()-1;
		// load the next page once scrolling stops at the last item
		if(scrollState==SCROLL_STATE_IDLE && lastVisibleIndex==last) {
			loadList(true);
		}		
	}

	protected void btn_clearClicked(View v) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(getString(R.string.msg_clearConfirm));
        builder.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
        
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                // Only id and type are sent; clearing takes no cursor.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("id", objId);
                    obj.put("type", objType);                    
                } catch (Exception e) {
                }
                HttpMethod method = new HttpMethod(26002, obj);
                new HttpTask(LogsActivity.this, LogsActivity.this, 26002, getString(R.string.msg_waitting)).execute(method);
            }
        });
        builder.setNegativeButton(getString(R.string.btn_no), null);
        builder.show();
	}
}
