/*
 * Receives the IWifiResult of a finished pairing task, on the UI thread.
 */
package com.welvalix.smarthome.wifi;

public interface WifiAsyncTaskListener {
	public void onWifiTaskExcuted(Object param);
}
