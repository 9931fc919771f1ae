/*
 * Polls the server with method 21010 and the MAC given as the first parameter until the reply's
 * "Data" is 1, trying at most ten times, and reports true or false to the listener under id 21010.
 */
package com.welvalix.smarthome.core.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.welvalix.smarthome.core.classes.AsyncTaskListener;
import com.welvalix.smarthome.core.classes.HttpClient;

import org.json.JSONObject;

public class CheckWifiTask extends AsyncTask<String, Boolean, Boolean> {

	private Object mLock = new Object();
	private Context mContext;
	private AsyncTaskListener mListener;

	public CheckWifiTask(Context context, AsyncTaskListener listener) {
		mContext = context;
		mListener = listener;
	}

	@Override
	protected Boolean doInBackground(String... params) {

		int trys = 0;
		boolean isDone = false;

		synchronized (mLock) {
			String mac = params[0];
			HttpClient client = new HttpClient();

			// Each pass makes one call and, on a negative reply, sleeps 3 s, so ten failed replies
			// take ten calls and about 30 s. An exception skips the sleep but still uses up a try.
			while (!isDone) {
				if (trys >= 10)
					break;
				trys++;

				try {
					JSONObject jobj = client.execWebMethod(21010, mac);
					if (jobj != null && jobj.optInt("Data") == 1) {
						isDone = true;
					} else {
						Thread.sleep(3000);
					} 
				} catch (Exception e) {
				}

			}
			return isDone;
		}
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(Boolean result) {
		mListener.onTaskExcuted(21010, result, null);
	}

}
