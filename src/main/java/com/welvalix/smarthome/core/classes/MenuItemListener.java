/*
 * One callback taking a SimpleObj item and an untyped payload.
 */
package com.welvalix.smarthome.core.classes;

public interface MenuItemListener {
    public void onItemClick(SimpleObj item, Object payload);
}
