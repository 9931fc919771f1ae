/*
 * Runs the app's launch sequence. It first sends a 20100 request with the app type and name, and
 * onTaskExcuted routes the reply to updateApp. updateApp compares the returned versions with the
 * installed one and either offers an update or goes on to load initial data. The update path
 * downloads an APK on a worker thread, reports progress through mHandler on the UI thread, and
 * opens the installer only when the file's package name and signatures match this app. Once the
 * time zones and the two terminal class lists are stored in MyApplication, a saved auto-login is
 * tried, which ends in the main or login screen.
 */
package com.welvalix.cei;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welvalix.smarthome.core.activities.BaseActivity;
import com.welvalix.smarthome.core.activities.LoginActivity;
import com.welvalix.smarthome.core.activities.MainActivity;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.tasks.HttpTask;
import com.welvalix.smarthome.core.tasks.InitializeTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartingActivity extends BaseActivity {
	/**
	 * True from the moment loadData starts InitializeTask until a result reaches the default
	 * branch of onTaskExcuted; while it is set, loadData starts nothing new.
	 */
	private boolean loading = false;

	private ProgressBar mProgress;
	private Dialog noticeDialog;
	private Dialog downloadDialog;

	/**
	 * Message codes that the download thread sends to mHandler.
	 */
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;

	/**
	 * Percentage written by the download thread and read by mHandler on the UI thread.
	 */
	private int progress;
	private Thread downLoadThread;

	/**
	 * Set in onStop and cleared in onRestart; while it is set, loadData only records the missed
	 * call.
	 */
	private boolean isCanceled = false;
	/**
	 * Tells onRestart that a load was requested while the screen was stopped and no load was
	 * running.
	 */
	private boolean loadMissed = false;
	/**
	 * Set by the download dialog's cancel button; the download loop checks it after each chunk and
	 * stops.
	 */
	private boolean interceptFlag = false;
	/**
	 * False when the installed version is below the server's minimum; cancelling the download then
	 * closes the activity instead of loading data.
	 */
	private boolean canload = true;

    private InitializeTask initializeTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_starting);

        JSONObject json = new JSONObject();
        try {
            json.put("type", 2);
            json.put("name", getString(R.string.app_name));
        } catch (Exception ex) {}
        MyApplication.defaultLanguage = 0x31;
        MyApplication.mCustomerId = 1005;
        MyApplication.mDeviceType = 2005;
        MyApplication.showMoreService = false;
        // The reply comes back to onTaskExcuted under ID 20100, which passes it to updateApp.
        HttpTask task = new HttpTask(this, this, 20100, "");
        task.execute(new HttpMethod(20100, json));
	}

	private void loadData() {
		if (loading || isCanceled) {
			// A call blocked only by isCanceled sets this to true. A call made while a load is
			// already under way leaves it false.
			loadMissed = !loading;
			return;
        }

        initializeTask = new InitializeTask(this, MyApplication.mCustomerId);

		// Set before execute so that a second loadData call arriving meanwhile is blocked.
		loading = true;
        initializeTask.execute();
	}

	/**
	 * Saved credentials are used only when autologin is set and the login name is non-empty. The
	 * name is trimmed and the password is kept as stored, both placed in MyApplication before the
	 * 21001 request starts. In every other case LoginActivity opens and this screen closes.
	 */
	protected void doLogin() {
		SharedPreferences userinfo = getSharedPreferences("smarthome_member", MODE_PRIVATE);
		if (userinfo != null &&
			userinfo.getBoolean("autologin", false)) {

			String userName = userinfo.getString("loginName", "");
			String password = userinfo.getString("password", "");
			if (userName.length() > 0) {
				MyApplication.mLoginName = userName.trim();
				MyApplication.mPassword = password;
				HttpMethod method = new HttpMethod(21001);
				HttpTask task = new HttpTask(this, this, 21001, "");
				task.execute(method);
				return;
			}
		}

		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

    @Override
	public void onTaskExcuted(int taskID, Object val, Object aux) {
		switch (taskID) {
			case 20100:
				updateApp((JSONObject)val);

				break;
			case 21001:
				Intent intent = new Intent();
				// Login counts as successful only when the result equals the Integer 1. On success
				// the credentials are saved with autologin on, so the next launch logs in by
				// itself.
				if (val != null && val.equals(1)) {

					SharedPreferences userinfo = getSharedPreferences("smarthome_member", MODE_PRIVATE);
					if (userinfo != null) {
						SharedPreferences.Editor editor = userinfo.edit();
						editor.putString("loginName", MyApplication.mLoginName);
						editor.putString("password", MyApplication.mPassword);
						editor.putBoolean("autologin", true);
						editor.commit();
					}
					intent.setClass(this, MainActivity.class);
				} else {
					intent.setClass(this, LoginActivity.class);
				}
				startActivity(intent);
				finish();

				break;
			// Every other task ID is handled as the initialization result. loading is cleared
			// first so that the reloads below are not blocked.
			default:
				loading = false;
				if (val == null) {
					Toast.makeText(this, getString(R.string.hint_initfailed), Toast.LENGTH_LONG).show();
					loadData();
				} else {
					try {
						// Data must hold at least three objects, each with an Items array: index 0
						// holds time zones, 1 the 433 classes and 2 the 868 classes. Any parse
						// error, such as only two entries, goes to the catch and loads again.
						JSONArray dataArr = ((JSONObject)val).getJSONArray("Data");
						JSONArray zoneArr = dataArr.getJSONObject(0).getJSONArray("Items");
						MyApplication.timeZones().clear();
						// An empty string is placed at index 0, so the server's zone i ends up at
						// index i+1.
						MyApplication.timeZones().add(0, "");
						for (int i = 0; i < zoneArr.length(); i++) {
							MyApplication.timeZones().add(zoneArr.getJSONObject(i));
						}
						MyApplication.terminalClass433().clear();
						JSONArray classArr433 = dataArr.getJSONObject(1).getJSONArray("Items");
						for (int i = 0; i < classArr433.length(); i++) {
							MyApplication.terminalClass433().add(classArr433.getJSONObject(i));
						}
						MyApplication.terminalClass868().clear();
						JSONArray classArr868 = dataArr.getJSONObject(2).getJSONArray("Items");
						for (int i = 0; i < classArr868.length(); i++) {
							MyApplication.terminalClass868().add(classArr868.getJSONObject(i));
						}

						doLogin();
					} catch (Exception ex) {
						loadData();
					}
				}
		}

	}

	@Override
    public void onStop() {
		// Cancelling a running InitializeTask lets onRestart see isCancelled() and start the load
		// again.
		isCanceled = true;

        try {
            if (initializeTask != null && initializeTask.getStatus() == AsyncTask.Status.RUNNING) {
                initializeTask.cancel(true);
            }
        } catch (Exception ex) {}

		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back on screen: loading may go on, and a load that onStop cancelled, or that was due
		// while the screen was stopped, starts now.
		isCanceled = false;
		// && binds tighter than ||, so this reads loadMissed || (a task exists and was cancelled).
		// loading is cleared so that the cancelled run does not block loadData.
		if (loadMissed || initializeTask != null && initializeTask.isCancelled()) {
			loadMissed = false;
			loading = false;
			loadData();
		}
	}

	/**
	 * Parses the first three characters of versionName, so "2.15.0" gives 2.1. A shorter or
	 * non-numeric name goes to the catch and returns 1000, so an update is offered only if the
	 * server reports more than 1000.
	 */
	private double getVersion() {
		try {
			String version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			return Double.parseDouble(version.substring(0, 3));
		} catch (Exception e) {
			return 1000;
		}

	}

	private void updateApp(JSONObject json) {

		// A missing reply, or any parse error below, skips the update check and goes on to load
		// data.
		if (json == null) {
			loadData();
			return;
		}

		try {

			// Data[0] is the newest server version and Data[1] the minimum allowed.
			JSONArray jsonArr = json.getJSONArray("Data");
			double serverVersion = jsonArr.getDouble(0);
			double minVersion = jsonArr.getDouble(1);

			double appVersion = getVersion();

			// below the minimum version the app may not continue without updating
			canload = appVersion >= minVersion;

			// a newer version is available
			if (serverVersion > appVersion) {
				// Example: app 1.2, minimum 1.5, server 1.6 gives mustUpdate true, so the dialog
				// has no cancel button.
				showNoticeDialog(minVersion > appVersion);
			} else {
				loadData();
			}

		} catch (Exception e) {
			loadData();
		}

	}

	private void showNoticeDialog(boolean mustUpdate) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.update));
		builder.setMessage(getString(R.string.hasnewversion));
		builder.setPositiveButton(getString(R.string.update),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showDownloadDialog();
				}
			});
		if (!mustUpdate) {

			builder.setNegativeButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						loadData();
					}
				});
		}
		noticeDialog = builder.create();
		// Back press cannot dismiss the dialog, so the user must press a button. When mustUpdate
		// is true, the only way on is the download.
		noticeDialog.setCancelable(false);
		noticeDialog.show();
	}

	private void showDownloadDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.downloading));
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.progress, null);
		mProgress = (ProgressBar)v.findViewById(R.id.progress);
		builder.setView(v);

		builder.setNegativeButton(getString(R.string.btn_cancel),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Setting the flag makes the worker stop after its current chunk. The activity
					// then loads data if the installed version is still allowed, or finishes
					// otherwise.
					interceptFlag = true;
					if (canload) {
						loadData();
					} else {
						finish();
					}
					dialog.dismiss();
				}
			});
		downloadDialog = builder.create();
		downloadDialog.setCanceledOnTouchOutside(false);
		downloadDialog.show();

		// mProgress is assigned above before the thread starts, so mHandler can update it.
		downloadApk();
	}

	/**
	 * Runs on downLoadThread. It streams the APK from the update_url resource plus the app name
	 * and ".apk" into a temp folder on external storage, 1024 bytes at a time.
	 */
	private Runnable      mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				String apkUrl = getString(R.string.update_url) + getString(R.string.app_name) + ".apk";
				URL url = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();

				String sdpath = Environment.getExternalStorageDirectory().getPath();
				File file = new File(sdpath + "/temp/");
				if (!file.exists()) {
					file.mkdir();
				}
				File apkFile = new File(sdpath + "/temp/" + getString(R.string.app_name) + ".apk");
				FileOutputStream fos = new FileOutputStream(apkFile);
				int count = 0;
				byte buf[] = new byte[1024];

				do {
					int numread = is.read(buf);
					count += numread;
					// Example: 51200 bytes read of 204800 gives 25.
					progress = (int)(((float)count / length) * 100);
					// update progress
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					// read returns -1 at the end of the stream. DOWN_OVER then makes mHandler
					// install the file on the UI thread.
					if (numread <= 0) {
						// download finished, start install
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					fos.write(buf, 0, numread);
				} while (!interceptFlag);// cancel stops the download

				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Created during activity construction on the UI thread, so messages sent from the download
	 * thread are handled there, where views and startActivity may be used.
	 */
	private Handler       mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DOWN_UPDATE:
					mProgress.setProgress(progress);
					break;
				case DOWN_OVER:
					installApk();
					break;
				default:
					break;
			}
		}

	};

	private void downloadApk() {
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * Rebuilds the path the download wrote to. It returns without a word if the file is missing or
	 * fails hasOwnSignature.
	 */
	private void installApk() {
		String sdpath = Environment.getExternalStorageDirectory().getPath();
		File apkfile = new File(sdpath + "/temp/" + getString(R.string.app_name) + ".apk");
		if (!apkfile.exists()) {
			return;
		}
		if (!hasOwnSignature(apkfile)) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		startActivity(i);

	}

	/**
	 * Accepts the archive only when its package name equals this app's and its signature array
	 * equals the installed one element by element, in order. A null archive, an empty signature
	 * list or any exception gives false.
	 */
	private boolean hasOwnSignature(File apkFile) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			return getPackageName().equals(archive.packageName)
				&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			return false;
		}
	}

}
