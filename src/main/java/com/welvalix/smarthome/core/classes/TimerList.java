/*
 * Holds Timer entries built from JSON and finds one by id with a linear scan. It returns the first
 * match, or null when no entry has that id.
 */
package com.welvalix.smarthome.core.classes;

import java.util.ArrayList;

import org.json.JSONObject;

public class TimerList extends ArrayList<Timer> {

    public void add(JSONObject obj){
        add(new Timer(obj));
    }

    public Timer getTimer(int id){
        for(int i=0;i<size();i++){
            if(get(i).getId()==id){
                return get(i);
            }
        }
        return null;
    }

}
