/*
 * Pairs an id and a name with an untyped value, built either in code or from JSON. Menus and lists
 * read the value as a flag or as data.
 */
package com.welvalix.smarthome.core.classes;

import org.json.JSONObject;

public class SimpleObj {
    private int id;
    private String name = "";
    private Object value;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * False for null or any value that is not a Boolean.
     */
    public boolean getBoolValue() {
        return value instanceof Boolean && (Boolean) value;
    }

    public SimpleObj(int id, String name, Object value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public SimpleObj(JSONObject obj) {
        try {
            id = obj.getInt("ID");
            name = obj.getString("Name");
            // The value keeps whatever type the JSON holds, such as Boolean, Integer or String. A
            // JSON null becomes JSONObject.NULL, so getBoolValue is true only for a JSON true.
            value = obj.get("Value");
        } catch (Exception ex) {
        }
    }
}
