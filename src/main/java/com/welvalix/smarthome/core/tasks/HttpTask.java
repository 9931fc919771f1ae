/*
 * Runs one or more HttpMethod calls in order on a background thread, optionally behind a
 * non-cancelable progress dialog. It passes the last call's result, together with the caller's
 * object, to the listener under the caller's task id.
 */
package com.welvalix.smarthome.core.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.welvalix.smarthome.core.classes.AsyncTaskListener;
import com.welvalix.smarthome.core.classes.HttpClient;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.MyApplication;

import org.json.JSONObject;

public class HttpTask extends AsyncTask<HttpMethod, JSONObject, Object> {

	private Object mLock = new Object();
	private Context mContext;
	private AsyncTaskListener mListener;
	private int mTask;
	private String mHint;
	/**
	 * Handed back to the listener unchanged, so the caller can match the result to its own
	 * context. It stays null with the four-argument constructor.
	 */
	private Object mObj = null;
	private ProgressDialog mProgressDialog;

	public HttpTask(Context context, AsyncTaskListener listener, int task, String hint) {
		mContext = context;
		mListener = listener;
		mTask = task;
		mHint = hint;
	}

	public HttpTask(Context context, AsyncTaskListener listener, int task, String hint, Object obj) {
		mContext = context;
		mListener = listener;
		mTask = task;
		mHint = hint;
		mObj = obj;
	}

	@Override
	protected void onPreExecute() {
		// mHint must not be null. An empty hint means no dialog is shown.
		if (mHint.length() > 0) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage(mHint);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
	}

	@Override
	protected Object doInBackground(HttpMethod... params) {
		synchronized (mLock) {
			HttpClient client = new HttpClient();
			Object result = null;
			// Every method runs, but each result overwrites the one before it. Only the last
			// method's result reaches the listener.
			for (int i = 0; i < params.length; i++) {
				if (params[i].getMethodId() == 21001) {
					// Method 21001 goes through login with the stored name and password, and its
					// own parameter is ignored.
					result = client.login(MyApplication.mLoginName, MyApplication.mPassword);
				} else {
					result = client.execWebMethod(params[i].getMethodId(), params[i].getMethodParam());
				}
			}
			return result;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		// The listener runs before the dialog is dismissed, so a dialog it opens appears while the
		// progress dialog is still up.
		mListener.onTaskExcuted(mTask, result, mObj);
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}

}
