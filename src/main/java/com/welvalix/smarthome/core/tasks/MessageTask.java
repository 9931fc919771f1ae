/*
 * Keeps a long-lived TCP connection to a message server. It connects, registers the member's
 * account id, then reads frames made of a 3-byte header followed by a parameter. Types 1–3 are
 * forwarded to the top activity as a MessageListener. A keep-alive thread started after each
 * registration shares Connected and activeTime with the reader. It drops the connection after a
 * long silence, and the outer read loop then reconnects until the task is cancelled.
 */
package com.welvalix.smarthome.core.tasks;

import android.os.AsyncTask;

import com.welvalix.smarthome.core.classes.Common;
import com.welvalix.smarthome.core.classes.MessageListener;
import com.welvalix.smarthome.core.classes.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.json.JSONObject;

public class MessageTask extends AsyncTask<Object, Object, Object> {

	private Object mLock = new Object();

	private Socket socket;
	private String RemoteIP = "192.168.25.44";
	private int port = 6789;

	/**
	 * Written by the reader, the keep-alive thread and connectToServer, hence volatile. Setting it
	 * false ends the inner read loop.
	 */
	public volatile boolean Connected = false;
	/**
	 * Marks the current keep-alive thread. An older thread exits its loop once a reconnect
	 * replaces it here.
	 */
	private volatile Thread checkThread;
	/**
	 * Shared by header and parameter reads. Types 2 and 3 publish a clone, so later reads cannot
	 * change what the UI thread receives.
	 */
	private byte[] buffer = new byte[128];
	/**
	 * Set on each complete header and on successful registration. The keep-alive thread compares
	 * it with the clock.
	 */
	private long activeTime = System.currentTimeMillis();

	private OutputStream outputStream;
	private InputStream inputStream;

	public MessageTask(String address, int port) {
		// The host is resolved once, here. If resolution fails, the fallback address in
		// getInetAddress is used for every connection.
		RemoteIP = getInetAddress(address);
		this.port = port;
	}

	@Override
	protected Object doInBackground(Object... params) {
		synchronized (mLock) {
			while (!isCancelled() && !Connected) {
				connectToServer();
				while (Connected) {
					try {
						Thread.sleep(1000);
						if (Connected) {
							// A short read, such as at end of stream, skips the frame without
							// refreshing activeTime. The keep-alive check then eventually drops
							// the connection.
							if (readFully(buffer, 3) == 3) {
								activeTime = System.currentTimeMillis();
							} else {
								continue;
							}
							// buffer[1]: 消息類型, buffer[2]: 參數長度
							int leng;
							switch (buffer[1]) {
							case 0:
								int param_leng = buffer[2];
								if (param_leng > 0)
									readFully(buffer, param_leng);
								publishProgress(0, buffer);
								break;
							case 1: // 參數為數據長度, 其後為JSON數據
								leng = buffer[2];
								readFully(buffer, leng);
								// The parameter holds the payload length encoded for
								// Common.bytesToInt. That many bytes are then read and decoded as
								// JSON text in the platform charset.
								int data_leng = Common.bytesToInt(buffer, 0);
								byte[] dataBuffer = readData(data_leng);
								String jstring = new String(dataBuffer);
								publishProgress(1, new JSONObject(jstring));
								break;
							case 2:
								leng = buffer[2];
								readFully(buffer, leng);
								publishProgress(2, buffer.clone());
								break;
							case 3:
								leng = buffer[2];
								readFully(buffer, leng);
								publishProgress(3, buffer.clone());
								break;
							default:
								break;
							}
						}
					} catch (Exception e1) {
						// Any exception, including a JSON parse error, drops the connection. The
						// outer loop then reconnects.
						Connected = false;
					}
				}
			}
			return null;
		}
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		if (MyApplication.mTopActivity == null)
			return;
		// Only ids 1–3 reach the activity. The top activity must implement MessageListener, or the
		// cast throws on the UI thread.
		int id = (int) values[0];
		switch (id) {
		case 1:
			((MessageListener) MyApplication.mTopActivity).onReceiveMessage(id, values[1]);
			break;
		case 2:
		case 3:
			((MessageListener) MyApplication.mTopActivity).onReceiveMessage(id, values[1]);
			break;
		}

	}

	@Override
	protected void onPostExecute(Object result) {
		closeSocket();
	}

	/**
	 * Every 30 s this sends an all-zero header as a keep-alive; if no header has arrived for over
	 * 35 s it clears Connected and closes the socket, which ends the read loop and leads to a
	 * reconnect. It stops once a reconnect has started another keep-alive thread.
	 */
	Runnable checkSocket = new Runnable() {

		@Override
		public void run() {
			while (Connected && checkThread == Thread.currentThread()) {
				try {
					Thread.sleep(30000); // 30sec
					// For example, if the last header came at t=0, the check at 30 s passes and
					// sends a ping. If nothing arrives, the check at 60 s sees 60 s > 35 s and
					// closes the socket.
					if (System.currentTimeMillis() - activeTime > 35000) {
						Connected = false;
						closeSocket();
						break;
					}
					outputStream.write(new byte[] { 0, 0, 0 });
					outputStream.flush();
				} catch (Exception e) {
				}
			}
		}
	};

	private void connectToServer() {
		// Closes any previous socket first, so a reconnect does not leave the old streams open.
		closeSocket();
		try {
			socket = new Socket(RemoteIP, port);
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();

			// The keep-alive thread starts only after the server accepts registration. A refused
			// registration waits 30 s and a connect error waits 10 s before the outer loop
			// retries.
			Connected = registConnection();
			if (Connected) {
				checkThread = new Thread(checkSocket);
				checkThread.start();
			} else {
				Thread.sleep(30000);
			}
		} catch (Exception e) {
			try {
				Thread.sleep(10000);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Reads length bytes into buf, over as many reads as they take, unless the stream ends first;
	 * returns how many it read.
	 */
	private int readFully(byte[] buf, int length) throws IOException {
		int n = 0, r;
		while (n < length && (r = inputStream.read(buf, n, length - n)) > 0)
			n += r;
		return n;
	}

	/**
	 * Reads until length bytes arrive or the stream ends, so it can return fewer bytes than
	 * declared. A negative length is rejected.
	 */
	private byte[] readData(int length) throws IOException {
		if (length < 0)
			throw new IOException("Invalid data length: " + length);
		// The initial capacity is capped at the buffer size, so a large declared length does not
		// allocate its full size up front.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buffer.length));
		byte[] chunk = new byte[buffer.length];
		int remaining = length;
		while (remaining > 0) {
			int n = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0)
				break;
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private String getInetAddress(String host) {
		String address = "203.0.113.10";
		try {
			InetAddress inetAddress = InetAddress.getByName(host);
			address = inetAddress.getHostAddress();
		} catch (Exception e) {
		}
		return address;
	}

	/**
	 * Sends a 7-byte frame: three header bytes followed by the 4-byte account id. It then reads a
	 * 4-byte reply into the same local array, and byte 3 equal to 1 means accepted.
	 */
	private boolean registConnection() {
		try {
			byte[] buffer = new byte[7];
			buffer[0] = 0;
			buffer[1] = (byte) 250; // 0xFA
			buffer[2] = 4; // Param leng.

			byte[] data = Common.intToBytes(MyApplication.getMember().getAccountId());
			for (int i = 0; i < data.length; i++) {
				buffer[i + 3] = data[i];
			}
			outputStream.write(buffer);
			outputStream.flush();

			if (readFully(buffer, 4) == 4) {
				if (buffer[3] == 1) { // OK
					activeTime = System.currentTimeMillis();
					return true;
				} else
					return false;
			} else
				return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Does nothing before the first connection. Shutdown and close errors are ignored, so it can
	 * be called repeatedly.
	 */
	public void closeSocket() {
		if (socket == null) {
			return;
		}
		try {
			socket.shutdownInput();
			socket.shutdownOutput();
			socket.close();
			outputStream.close();
			inputStream.close();
		} catch (Exception e) {
		}
	}
}
