/*
 * Shows a paged log for one sensor, whose id comes from the objId intent extra, and lets the user
 * reload or clear it. Each page is fetched as request 26003 with the sensor id and a begin id. The
 * reply is merged into a SensorLogList, and that list's current id becomes the next begin id.
 * Refresh resets the begin id to 0 and replaces the list, while an idle scroll that ends on the
 * last row appends the next page. Clearing asks for confirmation, sends request 26004, and empties
 * the list only when the status is 1.
 */
package com.welvalix.smarthome.core.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.adapters.SensorLogAdapter;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.SensorLogList;
import com.welvalix.smarthome.core.tasks.HttpTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SensorLogActivity extends BaseActivity implements AbsListView.OnScrollListener{
	
	private ListView listView;
	private SensorLogAdapter adapter;
	private SensorLogList datalist;
	/**
	 * Paging cursor sent as beginid: 0 requests the first page, and updateList sets it from the
	 * list after each reply.
	 */
	private int currentId;
	/**
	 * Updated by onScroll and compared with the adapter's last index in onScrollStateChanged.
	 */
	private int lastVisibleIndex;
	private int objId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensor_log);
		// Defaults to 0 when the extra is missing, and then no load is started.
		this.objId = getIntent().getIntExtra("objId", 0);

		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});
		
		ImageButton btn_clear = (ImageButton) findViewById(R.id.btn_clear);
		btn_clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				btn_clearClicked(v);			
			}
		});
		
		ImageButton btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Resetting the cursor before a non-append load makes the reply replace the list
				// from its first page.
				currentId = 0;
				loadList(false);
			}
		});
		
		this.listView = (ListView) findViewById(R.id.listView1);
		this.listView.setOnScrollListener(this);	
		
		if(this.objId > 0){
			
			loadList(false);
		}

		this.listView = (ListView) findViewById(R.id.listView1);
		this.listView.setOnScrollListener(this);
		
		if(this.objId > 0){
			
			loadList(false);
		}
	}

	
	/**
	 * isAppend is passed as the task parameter and comes back in onTaskExcuted, where it tells
	 * updateList whether to keep or clear the existing rows.
	 */
	private void loadList(boolean isAppend){
		
		JSONObject param = new JSONObject();
		
		try{
			
			param.put("id", objId);
			param.put("beginid", this.currentId);
			
		} catch(Exception ex){
			
		}
		
		HttpMethod method = new HttpMethod(26003, param);
		HttpTask task = new HttpTask(this, this, 26003, getString(R.string.msg_loading), isAppend);
		task.execute(method);
	}
	
	/**
	 * The first reply creates the list and the adapter. Later replies clear the list first unless
	 * they are appends, then add the Data rows and notify. If any step throws, the message is
	 * shown as a toast and the adapter is still notified so the view matches whatever the list now
	 * holds.
	 */
	private void updateList(JSONObject data,boolean isAppend){
		
		try{
			
			if(this.datalist == null){
				
				this.datalist = new SensorLogList();
			} else {
				
				if(!isAppend){
					
					this.datalist.clear();
				}
			}
			
			JSONArray arr = data.getJSONArray("Data");		
			this.datalist.append(arr);
			
			if(this.adapter == null){
				
				this.adapter = new SensorLogAdapter(SensorLogActivity.this,this.datalist);
				listView.setAdapter(adapter);
				
			} else {
				
				this.adapter.notifyDataSetChanged();
			}
			
			// Read after the append, so the next scroll-triggered load continues after the rows
			// just added.
			this.currentId = this.datalist.getCurrentId();
			
		} catch(Exception ex){
			
			Toast.makeText(this, ex.getMessage(),Toast.LENGTH_LONG).show();
			if(this.adapter != null) this.adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Choosing No dismisses the dialog without sending anything.
	 */
	protected void btn_clearClicked(View v){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(getString(R.string.msg_clearConfirm));
		builder.setPositiveButton(getString(R.string.btn_yes),new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				JSONObject param = new JSONObject();
				try {
									
					param.put("id", objId);
					
				} catch (Exception e) {
					
				}
				
				HttpMethod method = new HttpMethod(26004,param);			
				// No parameter is passed here, so the 26004 case receives none and does not use
				// one.
				HttpTask task = new HttpTask(SensorLogActivity.this,SensorLogActivity.this,26004,getString(R.string.msg_waitting));
				task.execute(method);
			}
		});
		
		builder.setNegativeButton(getString(R.string.btn_no),null);
		builder.show();		
	}		

	@Override
	public void onTaskExcuted(int taskId,Object data,Object param) {
		
		// A null reply for either request shows the same load-failed toast.
		if(data==null){
			
			Toast.makeText(this, getString(R.string.msg_loadfailed), Toast.LENGTH_LONG).show();
			return;
		}
		
		int status ;
		
		switch(taskId){
		
		case 26003:
			
			// The Boolean is the isAppend flag that loadList attached to this request.
			this.updateList((JSONObject)data, (Boolean)param);			
			break; 
			
		case 26004:
			
			try {
				
				// A status of 1 means the server cleared the log, so the local rows are dropped as
				// well; any other value keeps them and shows a toast.
				status = ((JSONObject)data).getInt("Data");
				if(status == 1){
					
					this.datalist.clear();
					this.adapter.notifyDataSetChanged();
				} else {
					
					Toast.makeText(this, getString(R.string.msg_operateFailed),Toast.LENGTH_LONG).show();
				}
				
				
			} catch (Exception e) {
				
			}
			
			break;
			
		}
		
	}



	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		
		
		// For example, with the first visible row at 10 and 8 rows visible, the last visible index
		// is 17.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}



	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		// Nothing to page on before the first page has arrived.
		if (this.adapter == null) return;
		int itemsLastIndex = this.adapter.getCount() - 1; //数据集最后一项的索引
		
		// With 18 rows, the adapter's last index is 17, so stopping the scroll with row 17 visible
		// requests the next page.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleIndex == itemsLastIndex){
			//如果是自动加载,可以在这里放置异步加载数据的代码
						
			this.loadList(true);
		}
				
	}

}
