/*
 * Reads the SSID and BSSID of the current Wi-Fi connection from the system WifiManager, taken from
 * the application context.
 */
package com.welvalix.smarthome.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiAdapter {

	private WifiManager mWifiManager;

	public WifiAdapter(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/** The SSID of the current Wi-Fi without quotes, or null when the phone is not on Wi-Fi. */
	public String getWifiConnectedSsid() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		String ssid = info == null ? null : info.getSSID();
		// The system reports UNKNOWN_SSID when no network name is available, and that case is
		// returned as null.
		if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID))
			return null;
		// The length check matters for a lone quote: for "\"", substring(1, 0) would throw.
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
			ssid = ssid.substring(1, ssid.length() - 1);
		return ssid;
	}

	public String getWifiConnectedBssid() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		return info == null ? null : info.getBSSID();
	}
}
