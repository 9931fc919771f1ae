/*
 * Holds one monitor rule built from JSON. update refills the same instance from a later object, so
 * a held rule can be refreshed in place.
 */
package com.welvalix.smarthome.core.classes;

import org.json.JSONObject;

public class MonitorRule {
    private int id;
    private String beginTime = "";
    private String endTime = "";
    private String ruleDays = "";
    private int status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getRuleDays() {
        return ruleDays;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public MonitorRule(JSONObject obj) {
        update(obj);
    }

    /**
     * Fields are set in key order, and the first absent or mistyped key ends the update. On a
     * partial object the earlier fields take the new values and the later ones keep their previous
     * values, not defaults.
     */
    public void update(JSONObject obj) {
        try {
            id = obj.getInt("ID");
            beginTime = obj.getString("BeginTime");
            endTime = obj.getString("EndTime");
            ruleDays = obj.getString("Days");
            status = obj.getInt("Status");
        } catch (Exception ex) {
        }
    }
}
