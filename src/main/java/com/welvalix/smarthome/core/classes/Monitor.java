/*
 * Holds a monitor record mapped from server JSON: the ids of a terminal and a controlled terminal,
 * integer obj, compare and value codes, a control command and a status, plus a Terminal object for
 * the controlled side. The constructor builds that Terminal from a nested object when one is
 * present, otherwise from a name alone. update refreshes the fields in place and only renames the
 * existing Terminal.
 */
package com.welvalix.smarthome.core.classes;

import org.json.JSONObject;

public class Monitor {
    private int id;
    private int terminalId;
    private int monitorObj;
    private int compare;
    private int monitorValue;
    private int ctrlTerminalId;
    /**
     * Null after the no-argument constructor, or when JSON parsing stops before the CtrlTerminal
     * step.
     */
    private Terminal ctrlTerminal;
    private int ctrlCmd;
    private int status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(int terminalId) {
        this.terminalId = terminalId;
    }

    public int getMonitorObj() {
        return monitorObj;
    }

    public void setMonitorObj(int monitorObj) {
        this.monitorObj = monitorObj;
    }

    public int getCompare() {
        return compare;
    }

    public void setCompare(int compare) {
        this.compare = compare;
    }

    public int getMonitorValue() {
        return monitorValue;
    }

    public void setMonitorValue(int monitorValue) {
        this.monitorValue = monitorValue;
    }

    public int getCtrlTerminalId() {
        return ctrlTerminalId;
    }

    public void setCtrlTerminalId(int ctrlTerminalId) {
        this.ctrlTerminalId = ctrlTerminalId;
    }

    public Terminal getCtrlTerminal() {
        return ctrlTerminal;
    }

    public void setCtrlTerminal(Terminal ctrlTerminal) {
        this.ctrlTerminal = ctrlTerminal;
    }

    public int getCtrlCmd() {
        return ctrlCmd;
    }

    public void setCtrlCmd(int ctrlCmd) {
        this.ctrlCmd = ctrlCmd;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Monitor(){}
    public Monitor(JSONObject obj) {
        try {
            id = obj.getInt("ID");
            terminalId = obj.getInt("TerminalID");
            monitorObj = obj.getInt("MonitorObj");
            compare = obj.getInt("Compare");
            monitorValue = obj.getInt("MonitorValue");
            ctrlTerminalId = obj.getInt("CtrlTerminalID");
            // Without a nested CtrlTerminal object only the name is known, so the other Terminal
            // fields keep the defaults of its no-argument constructor.
            if (obj.has("CtrlTerminal")){
                ctrlTerminal = new Terminal(obj.getJSONObject("CtrlTerminal"));
            } else {
                ctrlTerminal = new Terminal();
                ctrlTerminal.setName(obj.getString("CtrlTerminalName"));
            }
            ctrlCmd = obj.getInt("CtrlCmd");
            status = obj.getInt("Status");
        }catch (Exception ex){}
    }

    /**
     * Unlike the constructor, this ignores any nested CtrlTerminal and keeps the same Terminal
     * object, so references held elsewhere see the new name. If ctrlTerminal is null the rename
     * throws, the exception is swallowed, and ctrlCmd and status keep their old values.
     */
    public void update(JSONObject obj) {
        try {
            id = obj.getInt("ID");
            terminalId = obj.getInt("TerminalID");
            monitorObj = obj.getInt("MonitorObj");
            compare = obj.getInt("Compare");
            monitorValue = obj.getInt("MonitorValue");
            ctrlTerminalId = obj.getInt("CtrlTerminalID");
            ctrlTerminal.setName(obj.getString("CtrlTerminalName"));
            ctrlCmd = obj.getInt("CtrlCmd");
            status = obj.getInt("Status");
        }catch (Exception ex){}
    }
}
