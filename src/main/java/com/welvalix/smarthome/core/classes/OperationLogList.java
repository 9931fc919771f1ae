/*
 * Collects operation-log entries parsed from JSON arrays in order; getCurrentId gives the last
 * entry's id, or 0 when empty.
 */
package com.welvalix.smarthome.core.classes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperationLogList extends ArrayList<OperationLog> {

    public void append(JSONArray arrays){
        // A bad entry ends the loop silently; entries added before it stay.
        try {
            for (int i = 0; i < arrays.length(); i++) {
                JSONObject obj = arrays.getJSONObject(i);
                add(new OperationLog(obj));
            }
        }
        catch(Exception ex){}
    }

    public int getCurrentId(){
        if(size()>0){
            return get(size()-1).getId();
        }
        return 0;
    }

}
