/*
 * One on/off timer as the server sends it. update reloads every field from a newer object, while
 * setId and setStatus change single fields locally.
 */
package com.welvalix.smarthome.core.classes;

import org.json.JSONObject;

public class Timer {
    private int id;
    private String name = "";
    private int timerType;
    private String timerDays = "";
    private String onTime = "";
    private String offTime = "";
    private int status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getTimerType() {
        return timerType;
    }

    public String getTimerDays() {
        return timerDays;
    }

    public String getOnTime() {
        return onTime;
    }

    public String getOffTime() {
        return offTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Timer(JSONObject obj) {
        update(obj);
    }

    /**
     * Parses in the same key order as a fresh build. The first absent or mistyped key stops it, so
     * later fields keep their old values; on a new instance those are 0 and empty strings.
     */
    public void update(JSONObject obj) {
        try {
            id = obj.getInt("ID");
            name = obj.getString("Name");
            timerType = obj.getInt("TimerType");
            timerDays = obj.getString("TimerDays");
            onTime = obj.getString("OnTime");
            offTime = obj.getString("OffTime");
            status = obj.getInt("Status");
        } catch (Exception ex) {
        }
    }
}
