/*
 * Read-only record of one logged control operation, built from JSON. Parsing stops silently at the
 * first missing or mistyped key, so that field and the ones after it stay 0 or empty.
 */
package com.welvalix.smarthome.core.classes;

import org.json.JSONObject;

public class OperationLog {
    private int id;
    private String ctrlTime = "";
    private int ctrlCmd;
    private int ctrlSrc;
    private int result;

    public int getId() {
        return id;
    }

    public String getCtrlTime() {
        return ctrlTime;
    }

    public int getCtrlCmd() {
        return ctrlCmd;
    }

    public int getCtrlSrc() {
        return ctrlSrc;
    }

    public int getResult() {
        return result;
    }

    public OperationLog(JSONObject obj) {
        try {
            id = obj.getInt("ID");
            ctrlTime = obj.getString("CtrlTime");
            ctrlCmd = obj.getInt("CtrlCmd");
            ctrlSrc = obj.getInt("CtrlSrc");
            result = obj.getInt("Result");
        } catch (Exception ex) {
        }
    }
}
