/*
 * Two callbacks: one takes a command id and variadic parameters, the other takes nothing.
 */
package com.welvalix.smarthome.core.classes;

public interface MessageListener {
    public void onReceiveMessage(int commandId, Object... params);
    public void onMessageTaskOver();
}
