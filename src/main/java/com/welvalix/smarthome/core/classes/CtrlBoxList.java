/*
 * List of control boxes with linear lookups by id, MAC or type, built from JSON through the
 * CtrlBox constructor. The lookups return the first match or null, and find returns a new list
 * that holds the same CtrlBox objects.
 */
package com.welvalix.smarthome.core.classes;

import java.util.ArrayList;

import org.json.JSONObject;

public class CtrlBoxList extends ArrayList<CtrlBox>{
    public void add(JSONObject obj) {
        add(new CtrlBox(obj));
    }
    public CtrlBox getCtrlBox(int id) {
        CtrlBox ret = null;
        for (int i = 0; i < this.size(); i++) {
            if (this.get(i).getId() == id) {
                ret = this.get(i);
                break;
            }
        }
        return ret;
    }

    public boolean exists(int boxType) {
        boolean ret = false;
        for (int i = 0; i < this.size(); i++) {
            if (this.get(i).getType() == boxType) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Collects boxes of boxType whose MAC differs from mac, which gives the other boxes of that
     * type. The compare uses equals, so letter case must match.
     */
    public CtrlBoxList find(int boxType, String mac) {
        CtrlBoxList ret = new CtrlBoxList();
        for (int i = 0; i < this.size(); i++) {
            if (this.get(i).getType() == boxType && !this.get(i).getMac().equals(mac)) {
                ret.add(this.get(i));
            }
        }
        return ret;
    }


    public CtrlBox getCtrlBox(String mac) {
        CtrlBox ret = null;
        for (int i = 0; i < this.size(); i++) {
            if (this.get(i).getMac().equals(mac)) {
                ret = this.get(i);
                break;
            }
        }
        return ret;
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list. With ids 7, 3, 3 the first box with id 3
     * is returned.
     */
    public CtrlBox getMainCtrlBox() {
        int id = this.get(0).getId();

        // the main box is the one with the lowest id
        for (int i = 1; i < this.size(); i++) {
            if (this.get(i).getId() < id) {
                id = this.get(i).getId();
            }
        }
        return getCtrlBox(id);
    }

    public SimpleObjList toSimpleObjList(Object tag) {
        SimpleObjList ret = new SimpleObjList();
        for (int i = 0; i < this.size(); i++) {
            // The label puts the name and the MAC on two lines, separated by CRLF.
            ret.add(new SimpleObj(this.get(i).getId(), this.get(i).getName() + "\r\n"+this.get(i).getMac(), tag));
        }
        return ret;
    }
}
