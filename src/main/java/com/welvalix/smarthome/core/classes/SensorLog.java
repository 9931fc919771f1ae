/*
 * One sensor event from JSON. A missing "ID" leaves both fields at their defaults, and a missing
 * "OccurTime" leaves the time empty.
 */
package com.welvalix.smarthome.core.classes;

import org.json.JSONObject;

public class SensorLog {
    private int id;
    private String occurTime = "";

    public int getId() {
        return id;
    }

    public String getOccurTime() {
        return occurTime;
    }

    public SensorLog(JSONObject obj) {
        try {
            id = obj.getInt("ID");
            occurTime = obj.getString("OccurTime");
        } catch (Exception ex) {
        }
    }
}
