/*
 * Refreshes the live state of a batch of CtrlBox or Terminal objects, one after another on the
 * background thread, writing each result straight into the object passed in. After each item the
 * same object is published, so the listener gets onTaskExcutting(1, item) on the UI thread. At the
 * end it gets onTaskExcuted(1, complete). Per-item failures are absorbed inside the two helpers,
 * so the batch carries on past them.
 */
package com.welvalix.smarthome.core.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.welvalix.smarthome.core.classes.AsyncTaskListener;
import com.welvalix.smarthome.core.classes.CtrlBox;
import com.welvalix.smarthome.core.classes.HttpClient;
import com.welvalix.smarthome.core.classes.Terminal;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetStatusTask extends AsyncTask<Object, Object, Boolean> {

	private Object mLock = new Object();
	private Context mContext;
	private AsyncTaskListener mListener;

	public GetStatusTask(Context context, AsyncTaskListener listener) {
		mContext = context;
		mListener = listener;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		// The first element alone picks the kind for the whole batch. A mixed array throws
		// ClassCastException at the cast, which the catch turns into a false result.
		boolean isCtrlBox = (params[0].getClass() == CtrlBox.class);
		boolean isComplete = false;

		synchronized (mLock) {
			HttpClient client = new HttpClient();
			try {
				for (int i = 0; i < params.length; i++) {
					if (isCancelled())
						break;
					if (isCtrlBox)
						getCtrlBoxStatus(client, (CtrlBox) params[i]);
					else
						getTerminalStatus(client, (Terminal) params[i]);
					publishProgress(params[i]);
					// A 200 ms pause between items. An interrupt here also lands in the catch, so
					// isComplete stays false.
					Thread.sleep(200);
				}
				// Complete once every param has been refreshed without a cancel.
				isComplete = !isCancelled();
			} catch (Exception ex) {
			}

			return isComplete;
		}
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected void onProgressUpdate(Object... values) {
		mListener.onTaskExcutting(1, values[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		mListener.onTaskExcuted(1, result, null);
	}

	private void getCtrlBoxStatus(HttpClient client, CtrlBox ctrl) {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("id", ctrl.getId());
			jobj.put("mac", ctrl.getMac());
			jobj.put("cmd", 3);
			JSONObject jResult = client.execWebMethod(21190, jobj);
			if (jResult != null) {
				// The box counts as powered on only when Data equals 1. A null reply leaves the
				// stored flag unchanged.
				ctrl.setIsPowerOn(jResult.getInt("Data") == 1);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Any failure leaves the terminal at status 2: a null reply, an unreadable Data array, a first
	 * element other than 1, or an exception.
	 */
	private void getTerminalStatus(HttpClient client, Terminal terminal) {
		JSONObject jResult;
		try {
			jResult = client.execWebMethod(24003, terminal.getId());
			if (jResult == null) {
				terminal.setStatus(2);
				return;
			}
			JSONArray jArray = jResult.getJSONArray("Data");
			if (jArray == null) {
				terminal.setStatus(2);
				return;
			}
			if (jArray.getInt(0) == 1) {
				if (terminal.getClassId() == 6) { // 低4位表示狀態,高4位表示電池電量
					// Class 6 packs two values into one element. For example, 0x13 gives status 3,
					// and the battery flag is true because the high bits 0x10 are nonzero.
					terminal.setStatus(jArray.getInt(1) & 0x0F);
					terminal.getProperties().put("battery", ((jArray.getInt(1) & 0xF0) > 0));
					terminal.setPercent(jArray.getInt(2));
				} else if (terminal.getClassId() == 2) { // 第三個值表示位置
					terminal.setStatus(jArray.getInt(1));
					terminal.setPercent(jArray.getInt(2));
				} else {
					terminal.setStatus(jArray.getInt(1));
				}
			} else {
				terminal.setStatus(2);
			}
		} catch (Exception e) {
			terminal.setStatus(2);
		}
	}

}
