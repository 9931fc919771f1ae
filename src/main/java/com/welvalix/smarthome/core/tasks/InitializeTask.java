/*
 * Fetches startup data with method 20200, using a parameter built from the current language and
 * customer id. It hands the raw result to the listener under 20200.
 */
package com.welvalix.smarthome.core.tasks;

import android.os.AsyncTask;

import com.welvalix.smarthome.core.classes.AsyncTaskListener;
import com.welvalix.smarthome.core.classes.Common;
import com.welvalix.smarthome.core.classes.HttpClient;

public class InitializeTask extends AsyncTask<Object, Object, Object> {

	private Object mLock = new Object();
	private AsyncTaskListener mListener;
	private int mCustomerId = 1;

	public InitializeTask(AsyncTaskListener listener, int customerId) {
		mListener = listener;
		mCustomerId = customerId;
	}

	@Override
	protected Object doInBackground(Object... params) {
		synchronized (mLock) {
			// A task cancelled before it starts returns null. AsyncTask then calls onCancelled
			// instead of onPostExecute, so the listener is not notified.
			if (this.isCancelled())
				return null;

			HttpClient client = new HttpClient();
			// For example, language 1 and customer 5 give the parameter "{l:1,c:5}".
			String methodParam = String.format("{l:%d,c:%d}", Common.getLanguage(), mCustomerId);
			return client.execWebMethod(20200, methodParam);
		}
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected void onPostExecute(Object result) {
		mListener.onTaskExcuted(20200, result, null);
	}
}
