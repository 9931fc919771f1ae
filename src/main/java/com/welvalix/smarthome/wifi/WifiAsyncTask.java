package com.welvalix.smarthome.wifi;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.welvalix.smarthome.core.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Sends the router's SSID, BSSID and password to the box in pairing mode over UDP and waits for
 * the given number of boxes to answer with their MAC.
 * Request: SSID, BSSID, password, each written by DataOutputStream.writeUTF (2-byte length, then
 * the text). Reply: the box's MAC as 12 ASCII hex digits. The request is sent again every second
 * until enough boxes have answered or 20 s have passed.
 */
public class WifiAsyncTask extends AsyncTask<String, Void, IWifiResult> {

	private static final int TIMEOUT = 20000;

	private Context mContext;
	private WifiAsyncTaskListener mListener;

	public WifiAsyncTask(Context context, WifiAsyncTaskListener listener) {
		mContext = context;
		mListener = listener;
	}

	// params: ssid, bssid, password, isSsidHidden, resultCount
	@Override
	protected IWifiResult doInBackground(String... params) {
		DatagramSocket socket = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(params[0]);
			out.writeUTF(params[1] == null ? "" : params[1]);
			out.writeUTF(params[2]);
			byte[] request = bytes.toByteArray();

			InetAddress host = InetAddress.getByName(mContext.getString(R.string.box_host));
			int port = Integer.parseInt(mContext.getString(R.string.box_port));
			int count = Integer.parseInt(params[4]);

			Set<String> macs = new LinkedHashSet<String>();
			byte[] buffer = new byte[64];
			socket = new DatagramSocket();
			socket.setSoTimeout(1000);
			long end = System.currentTimeMillis() + TIMEOUT;
			while (macs.size() < count && System.currentTimeMillis() < end && !isFinished()) {
				socket.send(new DatagramPacket(request, request.length, host, port));
				try {
					DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
					socket.receive(reply);
					String mac = new String(buffer, 0, reply.getLength(), "US-ASCII");
					if (mac.matches("[0-9a-fA-F]{12}"))
						macs.add(mac);
				} catch (SocketTimeoutException e) {
				}
			}
			if (macs.size() >= count) {
				final String mac = macs.iterator().next();
				return new IWifiResult() {
					@Override
					public String getBssid() {
						return mac;
					}
				};
			}
		} catch (Exception e) {
		} finally {
			if (socket != null)
				socket.close();
		}
		return null;
	}

	@Override
	protected void onPostExecute(IWifiResult result) {
		if (isFinished())
			return;
		if (result != null) {
			mListener.onWifiTaskExcuted(result);
		} else {
			Toast.makeText(mContext, mContext.getString(R.string.msg_wififailed), Toast.LENGTH_LONG).show();
		}
	}

	// The wizard may be closed while the task waits; it then stops and touches nothing.
	private boolean isFinished() {
		return mContext instanceof Activity && ((Activity) mContext).isFinishing();
	}
}
