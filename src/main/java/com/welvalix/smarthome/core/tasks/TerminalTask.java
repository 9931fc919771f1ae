/*
 * Sends one control command to each Terminal in turn, behind a progress dialog whose Back key or
 * Cancel button cancels the task. A successful send updates the terminal's status and publishes it
 * through onTaskExcutting(1, terminal). Failures add a line to a text that starts with the
 * completion message, and that text is shown in an alert at the end. Cancellation is checked
 * between terminals and between retries.
 */
package com.welvalix.smarthome.core.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.classes.AsyncTaskListener;
import com.welvalix.smarthome.core.classes.Common;
import com.welvalix.smarthome.core.classes.HttpClient;
import com.welvalix.smarthome.core.classes.Terminal;

import org.json.JSONArray;
import org.json.JSONObject;

public class TerminalTask extends AsyncTask<Object, Terminal, String> {

	private Object mLock = new Object();
	private Context mContext;
	private AsyncTaskListener mListener;
	private int mCommand;
	private ProgressDialog mProgressDialog;
	/**
	 * Holds the completion text plus one failure line per terminal that failed. It becomes the
	 * task's result.
	 */
	private StringBuilder messages;

	public TerminalTask(Context context, AsyncTaskListener listener, int command) {
		mContext = context;
		mListener = listener;
		mCommand = command;
		messages = new StringBuilder();
	}

	@Override
	protected void onPreExecute() {
		// Only a positive command shows the dialog, and with no dialog the user has no way to
		// cancel.
		if (mCommand > 0) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage(mContext.getString(R.string.msg_waitting));
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					CancelTask();
				}
			});
			mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.btn_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							CancelTask();
						}
					});
			mProgressDialog.show();
		}
	}

	@Override
	protected String doInBackground(Object... params) {
		synchronized (mLock) {
			HttpClient client = new HttpClient();
			messages.append(mContext.getString(R.string.msg_complete));
			try {
				for (int i = 0; i < params.length; i++) {
					if (isCancelled())
						break;
					sendCommand(client, (Terminal) params[i]);
					// A 600 ms gap between terminals. A cancel(true) interrupts this sleep, and
					// the catch ends the loop.
					Thread.sleep(600);
				}
			} catch (Exception e) {
			}
		}
		return messages.toString();
	}

	@Override
	protected void onProgressUpdate(Terminal... values) {
		mListener.onTaskExcutting(1, values[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		// The listener is not told that the batch finished. Callers learn of it only through the
		// alert and the per-terminal updates.
		Common.alert(result, mContext);
	}

	private void sendCommand(HttpClient client, Terminal terminal) {
		final int S_Failed = -1;
		final int S_UnReached = 0;
		final int S_Complete = 1;

		JSONObject jobj = new JSONObject();
		try {
			int tryTime, result = S_Failed;
			int command = mCommand;
			if (terminal.getClassId() == 2) {
				// Class 2 sends a position rather than the command. The stored percent is used as
				// is, so 40 stays 40, a stored 0 becomes 100, and mCommand 2 always sends 0.
				command = terminal.getPercent();
				if (mCommand == 2) // 命令2時位置設為0
					command = 0;
				else if (command == 0) // 位置為0時設為100
					command = 100;
			}

			jobj.put("id", terminal.getId());
			jobj.put("cmd", command);

			// 僅在失敗時重試, 最多3次
			for (tryTime = 0; (result < 0 && tryTime < 3); tryTime++) {
				if (isCancelled())
					break;
				JSONObject jResult = client.execWebMethod(24002, jobj);
				// A null reply throws here, and the outer catch records the terminal as failed.
				JSONArray jArray = jResult.optJSONArray("Data");
				if (jArray == null)
					result = S_UnReached;
				else
					result = jArray.getInt(0);

				switch (result) {
				case S_Complete:
					if (terminal.getClassId() == 2) {
						if (command == 0)
							terminal.setStatus(2);
						else
							terminal.setStatus(1);
					} else {
						terminal.setStatus(command);
					}
					publishProgress(terminal);
					break;
				case S_Failed:
					// The failure line is added only after the third attempt, so a terminal gets
					// at most one line.
					if (tryTime == 2)
						messages.append("\n" + terminal.getName() + "  "
								+ mContext.getString(R.string.msg_operateFailed));
					break;
				case S_UnReached:
					messages.append("\n" + terminal.getName() + "  " + mContext.getString(R.string.msg_operateFailed));
					break;
				}
			}
		} catch (Exception ex) {
			messages.append("\n" + terminal.getName() + "  " + mContext.getString(R.string.msg_operateFailed));
		}
	}

	private void CancelTask() {
		// Passing true interrupts the background thread, which ends any sleep in progress early.
		this.cancel(true);
	}

}
