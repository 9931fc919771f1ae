/*
 * A list of terminals with lookups by id or by mac, each returning the first match in list order.
 * A miss gives null or -1.
 */
package com.welvalix.smarthome.core.classes;

import java.util.ArrayList;

import org.json.JSONObject;

public class TerminalList extends ArrayList<Terminal> {

    public void add(JSONObject jTerminal){
        add(new Terminal(jTerminal));
    }

    public Terminal getTerminal(int tid){
        for(int i=0;i<size();i++){
            if(get(i).getId()==tid){
                return get(i);
            }
        }
        return null;
    }

    /**
     * A null tMac matches only a terminal whose getMac returns null; otherwise equals decides.
     */
    public Terminal getTerminal(String tMac){
        for(int i=0;i<size();i++){
            if(tMac==null ? get(i).getMac()==null : tMac.equals(get(i).getMac())){
                return get(i);
            }
        }
        return null;
    }

    public int getIndex(int tid){
        for(int i=0;i<size();i++){
            if(get(i).getId()==tid){
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the names in list order, in an array of the same length as the list.
     */
    public String[] nameArray(){
        String[] names = new String[size()];
        for(int i=0;i<size();i++){
            names[i] = get(i).getName();
        }
        return names;
    }

}
