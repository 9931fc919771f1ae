/*
 * Lists the user's control boxes fetched over HTTP and opens a device screen when one is tapped.
 * onCreateView wires the buttons and list, then loadList starts an HttpTask with id 21101 and this
 * fragment as listener. The result returns in onTaskExcuted, which passes the JSON to
 * updateList(JSONObject) to refill datalist, publish it as MyApplication.mCtrlBoxList and attach
 * or refresh the adapter. datalist and adapter are fields that outlive the view, so a recreated
 * view reuses them; a result with id 21190 updates the online and power state of the CtrlBox
 * passed as its tag.
 */
package com.welvalix.smarthome.core.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.activities.CtrlBoxActivity;
import com.welvalix.smarthome.core.activities.TerminalActivity;
import com.welvalix.smarthome.core.activities.WifiActivity;
import com.welvalix.smarthome.core.adapters.CtrlBoxAdapter;
import com.welvalix.smarthome.core.classes.CtrlBox;
import com.welvalix.smarthome.core.classes.CtrlBoxList;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.classes.SimpleObj;
import com.welvalix.smarthome.core.tasks.HttpTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements OnItemLongClickListener {
	
	private ListView listView;
	/**
	 * Both stay null until the first successful load; updateList(JSONObject) creates them once and
	 * reuses them afterwards.
	 */
	private CtrlBoxAdapter adapter = null;
	private CtrlBoxList datalist = null;
	/**
	 * Set by a long press to the box at that position.
	 */
	private CtrlBox selectedObj;
	
	public HomeFragment() {
	}

	public static HomeFragment newInstance() {
		return new HomeFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		TextView textView = (TextView) view.findViewById(R.id.textTitle);
        textView.setText(R.string.device);
		ImageButton button = (ImageButton) view.findViewById(R.id.btn_add);
		button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				btn_addClicked(v);
			}});
		button = (ImageButton) view.findViewById(R.id.btn_reload);
		button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				btn_reloadClicked(v);
			}});
        listView = (ListView) view.findViewById(R.id.listView1);
		// A view made again for this fragment shows the list it already holds.
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				CtrlBox obj = (CtrlBox) ((ListView) parent).getItemAtPosition(position);
				// Any exception while opening the box screen is dropped, so a failed tap leaves
				// the list as it is.
				try {
	                openCtrlBoxActivity(obj);
				} catch (Exception ex) {
				}
			}
		});

        // Runs on every view creation, so a rebuilt view fetches again; onResume only redraws what
        // is already held.
        loadList();
		return view;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		updateList();
	}
 	
	private void loadList(){
        // The id 21101 given here and to HttpTask is the value onTaskExcuted switches on to route
        // the result.
        HttpMethod method = new HttpMethod(21101, Integer.valueOf(1));
        HttpTask task = new HttpTask(this.getContext(), this, 21101, getString(R.string.msg_loading));
        task.execute(method);
	}

    private void updateList(JSONObject data) {
        try {
			// The existing list is cleared rather than replaced because the adapter holds this
			// same instance; a new list would leave the adapter showing old data.
			if(datalist==null){
				datalist = new CtrlBoxList();
			}else{
				datalist.clear();
			}
            // Expects a "Data" array of box objects; if it is missing, the catch below shows the
            // exception text and the just-cleared list is drawn empty.
            JSONArray array = data.getJSONArray("Data");
			for(int i=0;i<array.length();i++){
				datalist.add(array.getJSONObject(i));
			}
			// MyApplication.mCtrlBoxList shares this instance, so later changes through either
			// reference show in both.
			MyApplication.mCtrlBoxList = datalist;
            if(adapter==null){
				adapter = new CtrlBoxAdapter(this.getContext(),datalist);
				listView.setAdapter(adapter);
            }else{
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Toast.makeText(this.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            if(adapter!=null) adapter.notifyDataSetChanged();
        }
    }

	
    private void updateBoxStatus(CtrlBox box,int status,int wifiSignal){
        try{
            // Status 1 marks the box online, stores the signal and flips the power flag; any other
            // status marks it offline and shows the network-failure message.
            if(status==1) {
            	box.setOnline(true);
				box.setWifiSignal(wifiSignal);
            	if(box.isPowerOn()){
            		box.setIsPowerOn(false);
				}else{
                    box.setIsPowerOn(true);
				}
                adapter.notifyDataSetChanged();
            }else{
            	box.setOnline(false);
                adapter.notifyDataSetChanged();
				Toast.makeText(this.getContext(), getString(R.string.msg_networkfailed), Toast.LENGTH_LONG).show();
            }
        }catch(Exception ex){

        }
    }

	protected void btn_reloadClicked(View v) {
		loadList();
	}
	
	protected void btn_addClicked(View v) {
        Intent intent = new Intent();
        intent.putExtra("taskId",21102);
        intent.setClass(getContext(), WifiActivity.class);
        // The request code 21102 is the same value sent as the "taskId" extra.
        startActivityForResult(intent, 21102);
	}

	@Override
	public void onTaskExcuted(int taskId, Object result, Object tag) {
		// A null result means the task failed; id 21101 shows the load-failed text, and any other
		// id shows the operate-failed text.
		if(result==null){
			if(taskId==21101){
				Toast.makeText(this.getContext(), getString(R.string.msg_loadfailed), Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(this.getContext(), getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
			}
		}else{
			switch (taskId) {
			case 21101:
                try {
					updateList((JSONObject) result);
                } catch (Exception ex) {
					Toast.makeText(this.getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
				break;
			case 21190:
                try {
					// "Data" holds [status, signal]: [1, 70] marks the tag's box online with
					// signal 70 and toggles its power, while [0] marks it offline, and index 1 is
					// never read.
					JSONArray statusArray =((JSONObject) result).getJSONArray("Data");
					int status = statusArray.getInt(0);
					if(status==1){
                        updateBoxStatus((CtrlBox)tag,statusArray.getInt(0),statusArray.getInt(1));
                    }else{
						((CtrlBox)tag).setOnline(false);
						adapter.notifyDataSetChanged();
						Toast.makeText(this.getContext(), getString(R.string.msg_operateFailed) + "\r\n" + getString(R.string.msg_unconnected), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(this.getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
                break;
			}
		}
	}

	@Override
	public void onItemClick(SimpleObj item, Object tag) {
		item.getId();
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position,
			long id) {
		// Returning true consumes the long press, so the normal item click does not also open the
		// box.
		selectedObj = datalist.get(position);
		return true;
	}
	
	@Override
	public void onReceiveMessage(int methodId, Object... results) {
	}

    /**
     * Only redraws from data already held and fetches nothing; before the first load it does
     * nothing.
     */
    public void updateList(){
        if(this.adapter!=null) {
            adapter.notifyDataSetChanged();
        }
    }
	
	private void openCtrlBoxActivity(CtrlBox ctrlbox) {
		// The chosen box is published through MyApplication.mCtrlBox before the activity starts.
		MyApplication.mCtrlBox = ctrlbox;
		Intent intent = new Intent();
		// Types 1 and 2 open TerminalActivity when online and CtrlBoxActivity when offline; types
		// 3 and 4 always open CtrlBoxActivity; any other type leaves the intent without a target.
		switch (ctrlbox.getType()) {
		case 1:
		case 2:
			if (ctrlbox.isOnline()) {
				intent.setClass(this.getContext(), TerminalActivity.class);
			} else {
				intent.setClass(this.getContext(), CtrlBoxActivity.class);
			}
			break;
		case 3:
		case 4:
			intent.setClass(this.getContext(), CtrlBoxActivity.class);
			break;
		}
		startActivityForResult(intent, 1);
	}

}
