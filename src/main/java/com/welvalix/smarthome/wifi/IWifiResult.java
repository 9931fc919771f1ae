package com.welvalix.smarthome.wifi;

public interface IWifiResult {
	/** The MAC of the box that answered, as 12 hex digits without separators. */
	public String getBssid();
}
