/*
 * Lists temperature or humidity monitors. Each row reads as a sentence built from a condition, a
 * threshold, a unit and an action, plus an on/off state button. getCondition and getAction turn
 * numeric codes into localized text. The state button's listener sends request 27004 with the
 * monitor id and the reversed status, reporting to the MonitorActivity context.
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
import com.welvalix.smarthome.core.activities.MonitorActivity;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.Monitor;
import com.welvalix.smarthome.core.classes.MonitorList;
import com.welvalix.smarthome.core.tasks.HttpTask;

import org.json.JSONObject;

public class MonitorAdapter extends BaseAdapter {  
    LayoutInflater inflater;
    private Context context;
    public MonitorList list;

    public MonitorAdapter(Context c, MonitorList li) {  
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
     * Inflates a new row per call; an exception while binding stops filling at that field, but the
     * row is still returned.
     */
    public View getView(int position, View convertView, ViewGroup parent) {  
    	View v = convertView;
        try{
        	Monitor obj = (Monitor) getItem(position);
        	v = inflater.inflate(R.layout.listitem_monitor, null);
        	try{
        		TextView lb_con = (TextView) v.findViewById(R.id.lb_con);
        		lb_con.setText(getCondition(obj));
        		
        		TextView lb_value = (TextView) v.findViewById(R.id.lb_value);
        		lb_value.setText(String.valueOf(obj.getMonitorValue()));
 
        		TextView lb_unit = (TextView) v.findViewById(R.id.lb_unit);
        		// Monitor object 1 means degrees Celsius; any other value shows percent, matching
        		// the temperature or humidity choice in getCondition.
        		lb_unit.setText(obj.getMonitorObj() == 1 ? "℃" : "%");
        		
        		TextView lb_action = (TextView) v.findViewById(R.id.lb_action);
        		// getAction dereferences getCtrlTerminal; if that throws, the state button below
        		// gets neither image nor listener.
        		lb_action.setText(getAction(obj));
        		
        		ImageView btnState = (ImageView) v.findViewById(R.id.btn_state);
        		// Status 1 shows on and a click sends 0; any other status shows off and a click
        		// sends 1.
        		if(obj.getStatus() == 1){
        			btnState.setImageResource(R.drawable.i_state_on);
        			btnState.setOnClickListener(new lvButtonListener(0, obj));
        		}else{
        			btnState.setImageResource(R.drawable.i_state_off);
        			btnState.setOnClickListener(new lvButtonListener(1, obj));
        		}        			
        	}catch(Exception e){
        	}
        }catch(Exception e){
        }
        return v;
    }  
    
    /**
     * Joins three localized words with two spaces, such as "when  temperature  less than"; compare
     * 1 selects less than and any other value more than.
     */
    private String getCondition(Monitor obj){
    	String s = context.getString(R.string.when) + "  " + (obj.getMonitorObj() == 1 ? 
    			context.getString(R.string.temperature) : context.getString(R.string.humidity));
    	s += "  " +  (obj.getCompare() == 1 ? 
    			context.getString(R.string.lessthan) : context.getString(R.string.morethan));
    	
    	return s;
    }
    
    /**
     * Command 1 reads as turn on and anything else as turn off, followed by the controlled
     * terminal's name, for example "turn on  <name>".
     */
    private String getAction(Monitor obj){
    	return (obj.getCtrlCmd() == 1 ? context.getString(R.string.turnon) : context.getString(R.string.turnoff)) + "  " + obj.getCtrlTerminal().getName();
    }
    
    private class lvButtonListener implements View.OnClickListener {
   	 
        private Monitor obj;
        private int type;
 
        lvButtonListener(int t, Monitor m) {
            obj = m;
            type = t;
        }
 
        @Override
        public void onClick(View v) {        	
        	JSONObject json = new JSONObject(); 
        	try{
        		json.put("id", obj.getId());
        		json.put("status", type);            	 
        	}catch(Exception e){
        	}
        	// Sent even if a put failed.
        	HttpMethod method = new HttpMethod(27004, json);
        	// The context must be a MonitorActivity or this cast throws on click; the monitor
        	// object is also passed to the task.
        	new HttpTask(context, (MonitorActivity)context, 27004, context.getString(R.string.msg_waitting), obj).execute(method);
        }
    } 
    
}
