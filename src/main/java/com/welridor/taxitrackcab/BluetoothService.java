/*
 * Owns one Bluetooth serial socket: connect opens it and reads from it on a new thread, write
 * sends on the caller's thread, and stop closes it. State, received text and sent bytes are
 * reported as messages to the handler, so the receiver acts on them on the handler's thread. The
 * socket and output stream are shared between threads under the object's lock.
 */
package com.welridor.taxitrackcab;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The serial (RFCOMM) link to an OBD module. State changes, text read and bytes written go to
 * the handler as BlueActivity's MESSAGE_STATE_CHANGE, MESSAGE_READ and MESSAGE_WRITE.
 */
public class BluetoothService {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final Handler handler;
	private int state = STATE_NONE;
	private BluetoothSocket socket;
	private OutputStream outStream;
	private boolean stopped = false;

	public BluetoothService(Context context, Handler handler) {
		this.handler = handler;
	}

	public synchronized int getState() {
		return state;
	}

	private synchronized void setState(int newState) {
		state = newState;
		handler.obtainMessage(BlueActivity.MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
	}

	/**
	 * Opens the link on its own thread, then reads from it until it is lost or stopped.
	 */
	public void connect(final BluetoothDevice device) {
		setState(STATE_CONNECTING);
		new Thread(new Runnable() {
			public void run() {
				try {
					// Publishing the socket before the blocking connect lets stop close it from
					// another thread, which makes connect or read throw and ends this thread.
					BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					synchronized (BluetoothService.this) {
						socket = newSocket;
					}
					newSocket.connect();
					InputStream inStream = newSocket.getInputStream();
					synchronized (BluetoothService.this) {
						outStream = newSocket.getOutputStream();
					}
					setState(STATE_CONNECTED);

					byte[] buffer = new byte[1024];
					int bytes;
					while ((bytes = inStream.read(buffer)) != -1) {
						// arg1 carries the byte count; each chunk becomes a String on its own,
						// using the platform charset.
						handler.obtainMessage(BlueActivity.MESSAGE_READ, bytes, -1,
								new String(buffer, 0, bytes)).sendToTarget();
					}
				} catch (IOException e) {
				}
				closeSocket();
				// After stop the state was already reported, so a second STATE_NONE is not sent.
				if (!stopped) {
					setState(STATE_NONE);
				}
			}
		}).start();
	}

	public void write(byte[] out) {
		try {
			OutputStream stream;
			// Only the field read is locked; the write itself runs outside the lock so it does not
			// block closeSocket.
			synchronized (this) {
				stream = outStream;
			}
			stream.write(out);
			handler.obtainMessage(BlueActivity.MESSAGE_WRITE, -1, -1, out).sendToTarget();
		} catch (IOException e) {
			closeSocket();
		}
	}

	public void stop() {
		stopped = true;
		closeSocket();
		if (getState() != STATE_NONE) {
			setState(STATE_NONE);
		}
	}

	private synchronized void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
	}
}
