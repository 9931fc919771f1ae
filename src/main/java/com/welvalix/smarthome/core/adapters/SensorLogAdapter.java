/*
 * Shows a sensor's trigger history, one text row per log entry, made of the localized "trigger at"
 * label followed by the occurrence time. getView is the only binding step, and the rows have no
 * click handlers.
 */
package com.welvalix.smarthome.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.classes.SensorLog;
import com.welvalix.smarthome.core.classes.SensorLogList;

public class SensorLogAdapter extends BaseAdapter {  
    LayoutInflater inflater;
    private Context context;
    public SensorLogList list;

    public SensorLogAdapter(Context c, SensorLogList li) {  
        context = c;   
        inflater = LayoutInflater.from(c);
        list = li;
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
     * Each call inflates a new row; if binding throws, the row is still returned with its label
     * empty.
     */
    public View getView(int position, View convertView, ViewGroup parent) {  
    	View v = convertView;
        try{
        	SensorLog obj = (SensorLog) getItem(position);
        	v = inflater.inflate(R.layout.listitem_sensorlog, null);
        	
        	try{
        		TextView lb_time = (TextView) v.findViewById(R.id.lb_time);
        		// The occurrence time is shown as stored, after two spaces.
        		lb_time.setText(context.getString(R.string.triggerat) + "  " + obj.getOccurTime());
        	}catch(Exception e){
        	}
        }catch(Exception e){
        	
        }
        return v;  
    }
}
