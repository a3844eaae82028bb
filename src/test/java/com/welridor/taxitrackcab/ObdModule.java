package com.welridor.taxitrackcab;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothDevice;

/** Plays a Bluetooth OBD module on the phone's radio, as Robolectric's shadows offer it. */
final class ObdModule {

	final BluetoothDevice device;
	private final BlockingQueue<String> commands = new LinkedBlockingQueue<String>();
	private BluetoothSocket socket;

	/** Bluetooth is on and a module with this name is in range, bonded or not. */
	ObdModule(String name, boolean bonded) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B");
		shadowOf(device).setName(name);
		shadowOf(adapter).setBondedDevices(bonded ? Collections.singleton(device) : Collections.<BluetoothDevice>emptySet());
	}

	/** Takes the module's end of the serial link and reads the commands the app sends on it. */
	void listen() throws IOException {
		socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		final InputStream sink = shadowOf(socket).getOutputStreamSink();
		Thread reader = new Thread(() -> {
			StringBuilder command = new StringBuilder();
			try {
				int b;
				while ((b = sink.read()) != -1) {
					if (b == '\r') {
						commands.add(command.toString());
						command.setLength(0);
					} else {
						command.append((char) b);
					}
				}
			} catch (IOException e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** The next command, running the app's main looper while waiting. */
	String command(int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			Harness.idle();
			String command = commands.poll(20, TimeUnit.MILLISECONDS);
			if (command != null) {
				return command;
			}
		}
		fail("no command within " + seconds + " s");
		return null;
	}

	/** Forgets the commands sent so far and says whether any comes within the time. */
	boolean sendsWithin(int millis) throws InterruptedException {
		commands.clear();
		Thread.sleep(millis);
		return !commands.isEmpty();
	}

	/** Answers as the module does: the text, a carriage return and the prompt. */
	void reply(String text) throws IOException {
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		feeder.write((text + "\r\r>").getBytes());
		feeder.flush();
	}

	/** The module goes out of range. */
	void lose() throws IOException {
		shadowOf(socket).getInputStreamFeeder().close();
	}
}
