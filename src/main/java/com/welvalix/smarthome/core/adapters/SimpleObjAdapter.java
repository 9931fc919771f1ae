/*
 * Shows a list of named items in one of several row styles chosen by popupType. Every row gets the
 * item's name. The selection styles also take their check state from the item's boolean value. In
 * multi-select mode a checkbox listener writes each click back into the item, so the list itself
 * carries the choices for whoever reads it afterwards.
 */
package com.welvalix.smarthome.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.classes.SimpleObj;
import com.welvalix.smarthome.core.classes.SimpleObjList;

public class SimpleObjAdapter extends BaseAdapter {  
    private LayoutInflater inflater;
    private SimpleObjList list;
    /**
     * Stays 0, plain rows, when the two-argument constructor is used.
     */
    private int popupType = 0;
	
    public SimpleObjAdapter(Context c, SimpleObjList l) {  
        inflater = LayoutInflater.from(c);     
        list = l;
    }
    
    public SimpleObjAdapter(Context c, SimpleObjList l, int type) {  
        inflater = LayoutInflater.from(c);     
        list = l;
        popupType = type;
    }
    
    public int getCount() {  
        return list.size();  
    }  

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
     * Types 0 to 3 inflate a new row on every call.
     */
    public View getView(int position, View convertView, ViewGroup parent) {  
    	View v = convertView;
        try{
        	SimpleObj obj = (SimpleObj) getItem(position);
        	// popupType: 0 plain, 1 single select, 2 multi select, 3 device menu
        	switch(popupType){
    		case 0:
    			v = inflater.inflate(R.layout.listitem_simple, null);
    			break;
    		case 1:
    			v = inflater.inflate(R.layout.listitem_singleselect, null);
    			RadioButton rb = (RadioButton)v.findViewById(R.id.radioButton);
    			// Single select only shows getBoolValue; no listener is attached here, so this
    			// adapter never updates the item when the radio button is tapped.
    			rb.setChecked(obj.getBoolValue());
    			break;
    		case 2:
    			v = inflater.inflate(R.layout.listitem_multiselect, null);
    			CheckBox chk = (CheckBox)v.findViewById(R.id.checkBox);
    			chk.setChecked(obj.getBoolValue());
    			chk.setOnClickListener(new checkBoxListener(obj));
    			break;
    		case 3:
    			v = inflater.inflate(R.layout.listitem_devicemenu, null);
    			break;
    		// For any other popupType nothing is inflated, so the name goes into the recycled
    		// convertView; if that is null the lookup throws and null is returned.
    		default:
    			break;
    		}
        	
        	try{
        		// Each layout needs a textView1 for the name to appear; a missing view is
        		// swallowed by the catch.
        		TextView tv = (TextView)v.findViewById(R.id.textView1);
        		tv.setText(obj.getName());  
        		
        	}catch(Exception e){
        	}
        }catch(Exception e){
        }
        return v;
    }
    
    private class checkBoxListener implements View.OnClickListener {
    	 
        private SimpleObj obj;
 
        checkBoxListener(SimpleObj o) {
            obj = o;
        }
 
        @Override
        public void onClick(View v) {
        	CheckBox chk = (CheckBox)v;
        	// Stores the new checked state in the item right away, so the list holds the selection
        	// without a separate save step.
        	obj.setValue(chk.isChecked());
        }
    }
}
