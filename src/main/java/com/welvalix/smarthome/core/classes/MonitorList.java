/*
 * List of Monitor objects built from JSON, with a linear lookup by id that returns the first match
 * or null.
 */
package com.welvalix.smarthome.core.classes;

import java.util.ArrayList;

import org.json.JSONObject;

public class MonitorList extends ArrayList<Monitor>{
    public void add(JSONObject obj) {
        add(new Monitor(obj));
    }
    public Monitor getMonitor(int id) {
        Monitor ret = null;
        for (int i = 0; i < size(); i++)
            if (get(i).getId() == id) {
                ret = get(i);
                break;
            }
        return ret;
    }
}
