/*
 * Holds one control box as read from a JSON object and written back under the same capitalised
 * keys. A parsed box gives the same nine keys back from toJSONObject. Name and MAC start empty,
 * and the other fields start at 0 or false.
 */
package com.welvalix.smarthome.core.classes;

import org.json.JSONObject;

public class CtrlBox {
    private int id;
    private String name = "";
    private String mac = "";
    private int type;
    private int owner;
    private boolean online;
    private boolean powerOn;
    private int wifiSignal;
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

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getType() {
        return type;
    }

    public int getOwner() {
        return owner;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    public void setIsPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }

    public int getWifiSignal() {
        return wifiSignal;
    }

    public void setWifiSignal(int wifiSignal) {
        this.wifiSignal = wifiSignal;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Keys are read in this order, and the first missing or mistyped key ends the parse silently.
     * That field and every later one keep their defaults. For example, a missing "Type" leaves
     * type, owner, wifiSignal and status at 0 and online and powerOn false, while id, name and mac
     * are already set.
     */
    public CtrlBox(JSONObject obj) {
        try {
            id = obj.getInt("ID");
            name = obj.getString("Name");
            mac = obj.getString("Mac");
            type = obj.getInt("Type");
            owner = obj.getInt("Owner");
            online = obj.getBoolean("Online");
            powerOn = obj.getBoolean("PowerOn");
            wifiSignal = obj.getInt("WifiSignal");
            status = obj.getInt("Status");
        } catch (Exception ex) {
        }
    }

    /**
     * All nine keys are written. With org.json a null value from setName or setMac leaves that key
     * out of the result instead of failing.
     */
    public JSONObject toJSONObject() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("ID", id);
            ret.put("Name", name);
            ret.put("Mac", mac);
            ret.put("Type", type);
            ret.put("Owner", owner);
            ret.put("Online", online);
            ret.put("PowerOn", powerOn);
            ret.put("WifiSignal", wifiSignal);
            ret.put("Status", status);
        } catch (Exception ex) {
        }
        return ret;
    }
}
