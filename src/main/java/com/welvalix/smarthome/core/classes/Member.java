/*
 * Holds an account's profile and box settings, mapped to and from the server's JSON keys. The JSON
 * constructor reads the keys in a fixed order and stops at the first missing or mistyped one, so
 * later fields keep their defaults. toJSONObject writes back only some of the fields, and takes
 * the language from the device locale, not from the stored field.
 */
package com.welvalix.smarthome.core.classes;

import org.json.JSONObject;

public class Member {
    private int id;
    /**
     * String fields start empty, so a member built without JSON, or with those keys missing,
     * returns "" and not null.
     */
    private String loginName = "";
    private String nickName = "";
    private String password = "";
    private String email = "";
    private int boxId;
    private int boxType;
    private String boxMac = "";
    private int zone;
    private boolean dstEnabled;
    private int language;
    private int temperature;
    private int timespan;
    private int accountId;
    private int customerId;
    private int status;

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getBoxId() {
        return boxId;
    }

    public void setBoxId(int boxId) {
        this.boxId = boxId;
    }

    public int getBoxType() {
        return boxType;
    }

    public void setBoxType(int boxType) {
        this.boxType = boxType;
    }

    public String getBoxMac() {
        return boxMac;
    }

    public void setBoxMac(String boxMac) {
        this.boxMac = boxMac;
    }

    public int getZone() {
        return zone;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }

    public boolean isDstEnabled() {
        return dstEnabled;
    }

    public void setDstEnabled(boolean dstEnabled) {
        this.dstEnabled = dstEnabled;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getTimespan() {
        return timespan;
    }

    public void setTimespan(int timespan) {
        this.timespan = timespan;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Leaves the ints at 0, the boolean false and the strings empty.
     */
    public Member() {
    }

    /**
     * Order matters: if "Zone" is absent, boxId, boxType and boxMac are set, but zone through
     * status stay 0 or false. The exception is swallowed, so the caller gets a partly filled
     * member and no error.
     */
    public Member(JSONObject obj) {
        try {
            id = obj.getInt("ID");
            loginName = obj.getString("LoginName");
            nickName = obj.getString("NickName");
            password=obj.getString("Password");
            email = obj.getString("Email");

            boxId = obj.getInt("BoxID");
            boxType = obj.getInt("BoxType");
            boxMac = obj.getString("BoxMac");
            zone = obj.getInt("Zone");
            // org.json's getBoolean also accepts the strings "true" and "false".
            dstEnabled = obj.getBoolean("DstEnabled");
            language = obj.getInt("Language");
            temperature = obj.getInt("Temperature");
            timespan = obj.getInt("TimeSpan");
            accountId = obj.getInt("AccountID");
            customerId = obj.getInt("CustomerID");
            status = obj.getInt("Status");
        } catch (Exception ex) {
        }
    }

    /**
     * Omits ID, Temperature, TimeSpan and Status, so a round trip through this JSON loses them.
     */
    public JSONObject toJSONObject() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("LoginName", loginName);
            ret.put("NickName", nickName);
            ret.put("Password", password);
            ret.put("BoxID",boxId);
            ret.put("BoxMac",boxMac);
            ret.put("BoxType",boxType);
            ret.put("Email", email);
            // Uses Common.getLanguage(), not the language field, so a member loaded with one
            // language is written with the code for the current device locale.
            ret.put("Language",Common.getLanguage());
            ret.put("Zone",zone);
            ret.put("DstEnabled",dstEnabled);
            ret.put("AccountID",accountId);
            ret.put("CustomerID",customerId);
        }catch (Exception ex) {}
        return ret;
    }
}
