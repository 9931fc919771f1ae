/*
 * Callbacks keyed by task id; only onTaskExcuted also receives a result.
 */
package com.welvalix.smarthome.core.classes;

public interface AsyncTaskListener {
    public void onTaskExcuted(int taskid, Object result, Object param);
    public void onTaskExcutting(int taskid, Object param);
}
