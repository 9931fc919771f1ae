/*
 * Binds a list of control boxes to list rows and turns each row's switch icon into a power
 * command. getView inflates a row per position, picks a logo from the box type, shows name and
 * MAC, and attaches a click listener that carries the box and a command code. The listener posts
 * that command through HttpTask with request code 21190 and hands over the MainActivity context as
 * the callback target. The list sits in a public field, so callers can swap or change it and then
 * refresh the view.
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
import com.welvalix.smarthome.core.activities.MainActivity;
import com.welvalix.smarthome.core.classes.CtrlBox;
import com.welvalix.smarthome.core.classes.CtrlBoxList;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.tasks.HttpTask;

import org.json.JSONObject;

public class CtrlBoxAdapter extends BaseAdapter {  
    LayoutInflater inflater;
    private Context context;
	public CtrlBoxList list;

	public CtrlBoxAdapter(Context c, CtrlBoxList li) {  
        context = c;   
        inflater = LayoutInflater.from(c);
        list = li;
    }

    public int getCount() {  
        return list.size();  
    }  

    /**
     * Any exception from list.get, for example an out-of-range position, yields null instead;
     * getView then fails on the null inside its inner try and returns the inflated row unbound.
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
     * Each call inflates a new row rather than reusing convertView; convertView is returned
     * unchanged only if the cast or the inflation throws. Failures while binding are swallowed, so
     * a partly filled row is still shown.
     */
    public View getView(int position, View convertView, ViewGroup parent) {  
    	View v = convertView;
        try{
        	CtrlBox obj = (CtrlBox) getItem(position);
        	v = inflater.inflate(R.layout.listitem_ctrlbox, null);
        	try{
        		ImageView iv_logo = (ImageView) v.findViewById(R.id.logo_ctrlbox);
        		switch(obj.getType()){
        		case 1:
        			iv_logo.setImageResource(R.drawable.logo_ctrlbox1);
        			break;
        		case 2:
        			iv_logo.setImageResource(R.drawable.logo_ctrlbox2);
        			break;
        		case 3:
        			iv_logo.setImageResource(R.drawable.logo_ctrlbox3);
        			break;
        		// Unknown types share the type 3 logo.
        		default:
        			iv_logo.setImageResource(R.drawable.logo_ctrlbox3);
        			break;
        		}
        		
        		TextView lbName = (TextView) v.findViewById(R.id.lbName);
        		lbName.setText(obj.getName());
        		TextView lbMac = (TextView) v.findViewById(R.id.lbMac);
        		lbMac.setText(obj.getMac());
        		
        		ImageView btnSwitch = (ImageView) v.findViewById(R.id.btnSwitch);
        		// The command sent is the reverse of the shown state: 2 while on, 1 while off;
        		// LogsAdapter labels 1 as turn on and 2 as turn off for ordinary device classes.
        		if(obj.isPowerOn()){
        			btnSwitch.setImageResource(R.drawable.switch_on);
        			btnSwitch.setOnClickListener(new lvButtonListener(2, obj));
        		}
        		else{
        			btnSwitch.setImageResource(R.drawable.switch_off);
        			btnSwitch.setOnClickListener(new lvButtonListener(1, obj));
        		}        			
        	}catch(Exception e){
        	}
        }catch(Exception e){
        }
        return v;
    }  
    
    /**
     * Holds one box and one command code per switch; a new listener is created every time a row is
     * bound.
     */
    private class lvButtonListener implements View.OnClickListener {
    	 
        private CtrlBox obj;
        private int type;
 
        lvButtonListener(int t, CtrlBox o) {
            obj = o;
            type = t;
        }
 
        @Override
        public void onClick(View v) {
        	JSONObject json = new JSONObject(); 
        	try{
        		json.put("id", obj.getId());
        		json.put("mac", obj.getMac());
        		json.put("cmd", type);        		
        	}catch(Exception e){
        	}
        	// The request is still sent if a put failed, with whichever fields were added before
        	// the failure.
        	HttpMethod method = new HttpMethod(21190, json);
        	// The adapter's context must be a MainActivity, otherwise this cast throws on click;
        	// the box object itself is also handed to the task.
        	new HttpTask(context, (MainActivity)context, 21190, context.getString(R.string.msg_waitting), obj).execute(method);
        }
    }
}
