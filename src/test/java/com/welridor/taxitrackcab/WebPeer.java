package com.welridor.taxitrackcab;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** Plays the maps web services on loopback port 80, where stubs/hosts points their names. */
final class WebPeer implements Closeable {

	final List<String> requests = new CopyOnWriteArrayList<String>();
	private final HttpServer server;

	/** Answers each request (path and query) with the JSON the function gives. */
	WebPeer(Function<String, String> answer) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			String request = exchange.getRequestURI().toString();
			requests.add(request);
			byte[] body = answer.apply(request).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** A directions answer: the route's encoded polyline, its length and its first step. */
	static String directions(String polyline, long distance, double lat, double lon) {
		return String.format(Locale.US, "{\"status\":\"OK\",\"routes\":[{\"overview_polyline\":{\"points\":\"%s\"},"
				+ "\"legs\":[{\"distance\":{\"value\":%d},\"steps\":[{\"start_location\":{\"lat\":%f,\"lng\":%f},"
				+ "\"html_instructions\":\"Head north\"}]}]}]}", polyline.replace("\\", "\\\\"), distance, lat, lon);
	}

	static String place(double lat, double lon) {
		return String.format(Locale.US, "{\"status\":\"OK\",\"results\":[{\"geometry\":{\"location\":{\"lat\":%f,\"lng\":%f}}}]}", lat, lon);
	}

	static final String NONE = "{\"status\":\"ZERO_RESULTS\",\"routes\":[],\"results\":[]}";

	@Override
	public void close() {
		server.stop(0);
	}
}
