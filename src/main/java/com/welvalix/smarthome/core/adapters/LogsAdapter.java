/*
 * Renders a device's operation log, one row per entry, turning numeric command, source and result
 * codes into localized text and icons. The device class given to the constructor decides how
 * commands are worded. The same log data therefore reads as on/off for most devices and as
 * up/down/stop for class 3. getView binds each row and hands the source label to getSrcName.
 */
package com.welvalix.smarthome.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.classes.OperationLog;
import com.welvalix.smarthome.core.classes.OperationLogList;

public class LogsAdapter extends BaseAdapter {  
    LayoutInflater inflater;  
    private Context context;  
    /**
     * Fixed for the adapter's lifetime; showing another class's wording needs a new adapter.
     */
    private int deviceClassId;
    public OperationLogList list;

    public LogsAdapter(Context c, OperationLogList li, int cls_id) {  
        context = c;   
        inflater = LayoutInflater.from(c);
        list = li;        
        deviceClassId = cls_id;
    }

    public int getCount() {  
        return list.size();  
    }  

    /**
     * Null on any exception from list.get.
     */
    public Object getItem(int position) {  
        try{
        	return list.get(position);
        }catch(Exception e){
        	return null;
        }        
    }  

    public long getItemId(int position) {  
        return position;  
    }  

    /**
     * A fresh row is inflated on each call; bind errors are caught, so fields after the one that
     * failed stay empty.
     */
    public View getView(int position, View convertView, ViewGroup parent) {  
    	View v = convertView;
        try{
        	OperationLog obj = (OperationLog) getItem(position);
        	v = inflater.inflate(R.layout.listitem_logs, null);
        	
        	try{
        		TextView lb_time = (TextView) v.findViewById(R.id.lb_time);
        		// Expects ten date characters, one separator, then the time: "YYYY-MM-DD hh:mm:ss"
        		// gives "hh:mm:ss" here and "YYYY-MM-DD" below. A string shorter than eleven
        		// characters throws and leaves the rest of the row unbound.
        		lb_time.setText(obj.getCtrlTime().substring(11));
        		
        		TextView lb_date = (TextView) v.findViewById(R.id.lb_date);
        		lb_date.setText(obj.getCtrlTime().substring(0, 10));
        		
        		TextView lb_action = (TextView) v.findViewById(R.id.lb_action);
        		// device class 3 uses up/down/stop wording instead of on/off
        		switch(obj.getCtrlCmd()){
        		// Command 1 reads as up for class 3 and as turn on for every other class.
        		case 1:
        			if(deviceClassId == 3)
        				lb_action.setText(context.getString(R.string.up));
        			else
        				lb_action.setText(context.getString(R.string.turnon));
        			break;
        		// Command 2 is down for class 3 and turn on for class 2, so cmd 2 on a class 2
        		// device reads as turn on, while any other class reads turn off.
        		case 2:
        			if(deviceClassId == 3)
        				lb_action.setText(context.getString(R.string.down));
        			else if(deviceClassId == 2)
        				lb_action.setText(context.getString(R.string.turnon));
        			else
        				lb_action.setText(context.getString(R.string.turnoff));
        			break;
        		// Command 0 reads down for class 3 and turn off elsewhere, so class 3 shows down
        		// for both 0 and 2.
        		case 0:
        			if(deviceClassId == 3)
        				lb_action.setText(context.getString(R.string.down));
        			else
        				lb_action.setText(context.getString(R.string.turnoff));
        			break;
        		// Any other command, such as 5, shows stop for class 3 and turn on for the rest.
        		default:
        			if(deviceClassId == 3)
        				lb_action.setText(context.getString(R.string.stop));
        			else
        				lb_action.setText(context.getString(R.string.turnon));
        			break;
        		}
        		
        		TextView lb_type = (TextView) v.findViewById(R.id.lb_type);
        		lb_type.setText(getSrcName(obj.getCtrlSrc()));
 
        		ImageView img_result = (ImageView) v.findViewById(R.id.img_result);
        		// Only result 1 counts as success; every other value shows the error icon.
        		if(obj.getResult() == 1)
        			img_result.setImageResource(R.drawable.result_ok);
        		else
        			img_result.setImageResource(R.drawable.result_err);
        	}catch(Exception e){
        	}
        }catch(Exception e){
        	
        }
        return v;  
    }
    
    /**
     * Starts from the "other" label, so codes outside 0 to 5, such as 6 or -1, fall through to it.
     */
    private String getSrcName(int srcType){
    	String s = context.getString(R.string.other);
    	switch(srcType){
		case 1:
			s = context.getString(R.string.manual);
			break;
		case 2:
			s = context.getString(R.string.trigger);
			break;
		case 0:
			s = context.getString(R.string.timer);
			break;
		case 3:
			s = context.getString(R.string.countdown);
			break;
		case 4:
			s = context.getString(R.string.alexa);
			break;
		case 5:
			s = context.getString(R.string.webapi);
			break;
    	}
    	
    	return s;
    }
}
