/*
 * Lists monitor rules with their active time window, the days they apply on, and an on/off state
 * toggle. getView fills in the begin and end times and hands the rule's days to an RsWeekenBar for
 * display. It also wires the state icon to a listener that sends request 27014 with the rule id
 * and the reversed status through HttpTask, reporting to the MonitorRuleActivity context.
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
import com.welvalix.smarthome.core.activities.MonitorRuleActivity;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.MonitorRule;
import com.welvalix.smarthome.core.classes.MonitorRuleList;
import com.welvalix.smarthome.core.classes.RsWeekenBar;
import com.welvalix.smarthome.core.tasks.HttpTask;

import org.json.JSONObject;

public class MonitorRuleAdapter extends BaseAdapter {  
    LayoutInflater inflater;
    private Context context;
    public MonitorRuleList list;

    public MonitorRuleAdapter(Context c, MonitorRuleList li) {  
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
     * A new row is inflated per call; an exception while binding leaves later fields unset, but
     * the row is still returned.
     */
    public View getView(int position, View convertView, ViewGroup parent) {  
    	View v = convertView;
        try{
        	MonitorRule obj = (MonitorRule) getItem(position);
        	v = inflater.inflate(R.layout.listitem_monitorrule, null);
        	try{
        		v.findViewById(R.id.lb_range).setSelected(true);
        		v.findViewById(R.id.lb_to).setSelected(true);
        		TextView lb_time_begin = (TextView) v.findViewById(R.id.lb_begin);
        		lb_time_begin.setText(obj.getBeginTime());
        		
        		TextView lb_time_end = (TextView) v.findViewById(R.id.lb_end);
        		lb_time_end.setText(obj.getEndTime());
 
        		RsWeekenBar weekenBar = (RsWeekenBar) v.findViewById(R.id.weekenbar);
        		// The bar is initialized again on every bind with this rule's days and two colours
        		// from resources; the first two arguments are the same for every row.
        		weekenBar.init(false, 0, obj.getRuleDays(), context.getResources().getColor(R.color.colorBlack), context.getResources().getColor(R.color.colorItemTitle1));
        		
        		ImageView btnState = (ImageView) v.findViewById(R.id.btn_state);
        		// Status 1 shows on and a click sends 0; any other status shows off and sends 1,
        		// the same toggle scheme as MonitorAdapter.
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
	 * One listener per bound row, holding the rule and the status to request.
	 */
	private class lvButtonListener implements View.OnClickListener {
	   	 
        private MonitorRule obj;
        private int type;
 
        lvButtonListener(int t, MonitorRule m) {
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
        	HttpMethod method = new HttpMethod(27014, json);
        	// The context must be a MonitorRuleActivity or this cast throws on click.
        	new HttpTask(context, (MonitorRuleActivity)context, 27014, context.getString(R.string.msg_waitting), obj).execute(method);
        }
	} 
}
