/*
 * Gives fragments empty implementations of the task, message and menu-item callbacks, so a
 * subclass can be passed as any of these listeners and override only the ones it uses.
 */
package com.welvalix.smarthome.core.fragments;

import android.support.v4.app.Fragment;

import com.welvalix.smarthome.core.classes.AsyncTaskListener;
import com.welvalix.smarthome.core.classes.MenuItemListener;
import com.welvalix.smarthome.core.classes.MessageListener;
import com.welvalix.smarthome.core.classes.SimpleObj;

public class BaseFragment extends Fragment implements AsyncTaskListener, MessageListener,MenuItemListener {
	
	@Override
	public void onTaskExcutting(int taskId, Object parameter) {

	}

	@Override
	public void onTaskExcuted(int taskId, Object result, Object tag) {

	}

	@Override
	public void onReceiveMessage(int methodId, Object... results) {

	}

    @Override
    public void onMessageTaskOver()
    {

    }

	@Override
	public void onItemClick(SimpleObj item, Object tag) {

	}

}
