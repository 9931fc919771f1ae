/*
 * Lists the users a control box is shared with and lets each be removed after a confirmation.
 * getView shows the user name and wires the delete icon. A click opens a yes/no dialog, and only
 * Yes sends request 21203 with the current box id and the user id through HttpTask, reporting to
 * the CtrlBoxShareActivity context. The box id is read from the static MyApplication.mCtrlBox when
 * Yes is tapped, not when the row is built, so that field must already hold the box whose sharing
 * list is on screen.
 */
package com.welvalix.smarthome.core.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.activities.CtrlBoxShareActivity;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.classes.SimpleObj;
import com.welvalix.smarthome.core.classes.SimpleObjList;
import com.welvalix.smarthome.core.tasks.HttpTask;

import org.json.JSONObject;

public class CtrlBoxShareAdapter extends BaseAdapter {  
    LayoutInflater inflater;
    private Context context;
    SimpleObjList list;

    public CtrlBoxShareAdapter(Context c, SimpleObjList li) {  
        context = c;   
        inflater = LayoutInflater.from(c);     
        list = li;
    }

    public int getCount() {  
        return list.size();  
    }  

    /**
     * Returns null when list.get throws, which leaves the row inflated but with no name and no
     * delete handler.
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
     * A new row is inflated on every call; the incoming convertView is returned only if the cast
     * or the inflation throws.
     */
    public View getView(int position, View convertView, ViewGroup parent) {  
    	View v = convertView;
        try{
        	final SimpleObj obj = (SimpleObj) getItem(position);
        	v = inflater.inflate(R.layout.listitem_shareduser, null);
        	try{
        		TextView lbName = (TextView) v.findViewById(R.id.lb_username);
        		lbName.setText(obj.getName()); 
        		
        		ImageView btnDel = (ImageView) v.findViewById(R.id.btn_delete);        			
        		btnDel.setOnClickListener(new lvButtonListener(obj));
        	}catch(Exception e){
        	}
        }catch(Exception e){
        }
        return v;
    }  
    
    private class lvButtonListener implements View.OnClickListener {
    	 
        private SimpleObj obj;
 
        lvButtonListener(SimpleObj o) {
            obj = o;
        }
 
        @Override
        public void onClick(View v) {
        	// The dialog comes before any request, so a single tap on the icon removes nothing by
        	// itself.
        	AlertDialog.Builder  builder = new AlertDialog.Builder (context); 
        	builder.setTitle(R.string.app_name); 
        	builder.setMessage(context.getString(R.string.msg_writeoffconfirm)); 
        	builder.setPositiveButton(context.getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					JSONObject json = new JSONObject(); 
		        	try{
		        		json.put("deviceId", MyApplication.mCtrlBox.getId());
		        		json.put("userId", obj.getId());     
		        	}catch(Exception e){
		        	}
		        	// Sent even if a put failed, so the server may receive only some of the
		        	// fields.
		        	HttpMethod method = new HttpMethod(21203, json);
		        	// The context must be a CtrlBoxShareActivity or this cast throws when Yes is
		        	// tapped.
		        	new HttpTask(context, (CtrlBoxShareActivity)context, 21203, context.getString(R.string.msg_waitting), obj).execute(method);				
				}
			});
        	// A null listener means No only closes the dialog.
        	builder.setNegativeButton(context.getString(R.string.btn_no),null);
			builder.show();
        }
    }
}
