/*
 * List of MonitorRule objects built from JSON through the MonitorRule constructor, with a linear
 * lookup by id that returns the first match, or null when absent.
 */
package com.welvalix.smarthome.core.classes;

import java.util.ArrayList;

import org.json.JSONObject;

public class MonitorRuleList extends ArrayList<MonitorRule>{
    public void add(JSONObject obj) {
        add(new MonitorRule(obj));
    }
    public MonitorRule getMonitorRule(int id) {
        MonitorRule ret = null;
        for (int i = 0; i < size(); i++)
            if (get(i).getId() == id) {
                ret = get(i);
                break;
            }
        return ret;
    }
}
