package com.welridor.taxitrackcab;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** Plays the tracking server on loopback for one test. */
final class ServerPeer implements Closeable {

	private final ServerSocket server;
	private Socket socket;
	private BufferedReader in;
	private PrintWriter out;

	ServerPeer(int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", port));
	}

	/** Waits for the app to connect. */
	ServerPeer accept(int seconds) throws IOException {
		server.setSoTimeout(seconds * 1000);
		socket = server.accept();
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		out = new PrintWriter(socket.getOutputStream(), true);
		return this;
	}

	/** The next line the app sends that starts with prefix, skipping others; fails after the time. */
	String expect(String prefix, int seconds) throws IOException {
		String line = next(prefix, seconds * 1000);
		if (line == null) {
			fail("no line " + prefix + " within " + seconds + " s");
		}
		return line;
	}

	/** The next line that starts with prefix, skipping others; null when none comes in time. */
	String next(String prefix, int millis) throws IOException {
		long end = System.currentTimeMillis() + millis;
		try {
			while (System.currentTimeMillis() < end) {
				socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				String line = in.readLine();
				if (line == null || line.startsWith(prefix)) {
					return line;
				}
			}
		} catch (SocketTimeoutException e) {
		}
		return null;
	}

	/** Lines other than position reports that arrive within the time, joined; empty when none. */
	String drain(int millis) throws IOException {
		StringBuilder lines = new StringBuilder();
		socket.setSoTimeout(millis);
		try {
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.startsWith("&&01_")) {
					lines.append(line).append('\n');
				}
			}
		} catch (SocketTimeoutException e) {
		}
		return lines.toString();
	}

	void send(String line) {
		out.println(line);
	}

	/** Drops the link as a lost connection would. */
	void drop() throws IOException {
		socket.close();
	}

	@Override
	public void close() throws IOException {
		if (socket != null) {
			socket.close();
		}
		server.close();
	}
}
