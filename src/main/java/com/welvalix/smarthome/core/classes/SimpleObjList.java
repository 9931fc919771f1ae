/*
 * Holds SimpleObj entries that are looked up by id with linear scans; when ids repeat, lookups and
 * removeObj act on the first match only. The list keeps a default value, which add(id,name)
 * attaches to new entries and which resetValue replaces along with every entry's value. A lookup
 * that misses gives null, an empty name or -1, depending on the method.
 */
package com.welvalix.smarthome.core.classes;

import java.util.ArrayList;

import org.json.JSONObject;

public class SimpleObjList extends ArrayList<SimpleObj> {
    /**
     * Default value for add(id,name). It is null when the list is built with the no-argument
     * constructor.
     */
    private Object value;

    public SimpleObjList(){
    }

    public SimpleObjList(Object value){
        this.value = value;
    }

    public void add(JSONObject obj){
        add(new SimpleObj(obj));
    }

    public void add(int id,String name){
        add(id,name,value);
    }

    public void add(int id,String name,Object value){
        add(new SimpleObj(id,name,value));
    }

    public SimpleObj getObj(int id){
        for(int i=0;i<size();i++){
            if(get(i).getId()==id){
                return get(i);
            }
        }
        return null;
    }

    public String getObjName(int id)
    {
        String lab = "";

        for(int i=0;i<size();i++){
            if(get(i).getId()==id){
                lab=get(i).getName();
                break;
            }
        }
        return lab;

    }

    public int getIndex(int id){
        for(int i=0;i<size();i++){
            if(get(i).getId()==id){
                return i;
            }
        }
        return -1;
    }
	
	public void removeObj(int id){
		for(int i=0;i<size();i++){
            if(get(i).getId()==id){
                remove(i);
				break;
            }
        }
	}

    /**
     * Does nothing when no entry has the id.
     */
    public void setValue(int id,Object newvalue){
        SimpleObj o = getObj(id);
        if(o!=null) o.setValue(newvalue);
    }

    public void resetValue(Object newvalue){
        this.value = newvalue;
        for(int i=0;i<size();i++){
            get(i).setValue(newvalue);
        }
    }

    public String[] nameArray(){
        String[] names = new String[size()];
        for(int i=0;i<size();i++){
            names[i] = get(i).getName();
        }
        return names;
    }

    /**
     * Puts split between the names: names A, B and C with split "," give "A,B,C". An empty list
     * gives an empty string.
     */
    public String getNames(String split){
        String jstr = "";
        if(size()==0) jstr="";
		else jstr = get(0).getName();
        for(int i=1;i<size();i++){
            jstr += split + get(i).getName();
        }
        return jstr;
    }

    /**
     * Compares each entry's value with equals, so an entry whose getValue returns null throws
     * NullPointerException. The result holds the same SimpleObj objects and has a null default
     * value.
     */
    public SimpleObjList findByValue(Object xvalue){
        SimpleObjList nlist = new SimpleObjList();
        for(int i=0;i<size();i++){
            if(get(i).getValue().equals(xvalue)){
                nlist.add(get(i));
            }
        }
        return nlist;
    }
}
