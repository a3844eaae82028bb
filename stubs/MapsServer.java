// Stand-in for Google's Directions and Geocoding web services, which can't be had here. Run
// with `java stubs/MapsServer.java [places.csv]` (as root: it listens on 127.0.0.1 port 80,
// where stubs/hosts points the names the app uses). Directions are a straight line from origin
// to destination cut into steps of about 100 m; the geocoder knows the places in
// stubs/places.csv.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves both paths on one loopback socket, passing each request's decoded query to a builder and
 * writing the JSON through answer. Unlike Google's services, it ignores any API key and every
 * parameter except origin, destination and address.
 */
public class MapsServer {

	private static final String ZERO_RESULTS = "{\"status\":\"ZERO_RESULTS\",\"routes\":[],\"results\":[]}";

	public static void main(String[] args) throws IOException {
		List<String> places = Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "stubs/places.csv"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/maps/api/directions/json", exchange -> answer(exchange, directions(query(exchange))));
		server.createContext("/maps/api/geocode/json", exchange -> answer(exchange, geocode(query(exchange), places)));
		server.start();
		System.out.println("maps services on 127.0.0.1:80");
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> parameters = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				parameters.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		System.out.println(exchange.getRequestURI());
		return parameters;
	}

	private static void answer(HttpExchange exchange, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A point "lat,lon" on the globe, or null. */
	private static double[] point(String text) {
		try {
			String[] parts = text.split(",");
			double lat = Double.parseDouble(parts[0]), lon = Double.parseDouble(parts[1]);
			return Math.abs(lat) <= 90 && Math.abs(lon) <= 180 ? new double[] { lat, lon } : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static double metres(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static String location(double[] p) {
		return String.format(Locale.US, "{\"lat\":%.6f,\"lng\":%.6f}", p[0], p[1]);
	}

	/**
	 * Unlike the real service, only "lat,lon" pairs are accepted and place names give
	 * ZERO_RESULTS, and legs and steps carry no duration or per-step polyline.
	 */
	private static String directions(Map<String, String> parameters) {
		double[] from = point(parameters.getOrDefault("origin", ""));
		double[] to = point(parameters.getOrDefault("destination", ""));
		if (from == null || to == null) {
			return ZERO_RESULTS;
		}
		double total = metres(from, to);
		int count = Math.max(1, (int) Math.ceil(total / 100));
		double[][] points = new double[count + 1][];
		for (int i = 0; i <= count; i++) {
			points[i] = new double[] { from[0] + (to[0] - from[0]) * i / count, from[1] + (to[1] - from[1]) * i / count };
		}
		double bearing = (Math.toDegrees(Math.atan2(to[1] - from[1], to[0] - from[0])) + 360) % 360;
		String heading = new String[] { "north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest" }[(int) Math.round(bearing / 45) % 8];
		StringBuilder steps = new StringBuilder();
		for (int i = 0; i < count; i++) {
			long length = Math.round(metres(points[i], points[i + 1]));
			steps.append(i == 0 ? "" : ",").append("{\"start_location\":").append(location(points[i]))
					.append(",\"end_location\":").append(location(points[i + 1]))
					.append(",\"html_instructions\":\"").append(i == count - 1 ? "Arrive at the destination" : "Head " + heading)
					.append("\",\"distance\":{\"value\":").append(length).append(",\"text\":\"").append(length).append(" m\"}}");
		}
		return "{\"status\":\"OK\",\"routes\":[{\"overview_polyline\":{\"points\":\"" + encode(points).replace("\\", "\\\\")
				+ "\"},\"legs\":[{\"distance\":{\"value\":" + Math.round(total) + ",\"text\":\"" + Math.round(total) + " m\"},"
				+ "\"start_location\":" + location(from) + ",\"end_location\":" + location(to) + ",\"steps\":[" + steps + "]}]}]}";
	}

	/** Google's encoded polyline: each coordinate's change in 1E-5 degrees, five bits a character. */
	private static String encode(double[][] points) {
		StringBuilder out = new StringBuilder();
		long lastLat = 0, lastLon = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5), lon = Math.round(p[1] * 1e5);
			for (long delta : new long[] { lat - lastLat, lon - lastLon }) {
				long value = delta < 0 ? ~(delta << 1) : delta << 1;
				while (value >= 0x20) {
					out.append((char) ((0x20 | (value & 0x1f)) + 63));
					value >>= 5;
				}
				out.append((char) (value + 63));
			}
			lastLat = lat;
			lastLon = lon;
		}
		return out.toString();
	}

	/**
	 * Unlike Google's geocoder, only a case-insensitive exact match on a line's first field
	 * counts, and results lack address components and place IDs.
	 */
	private static String geocode(Map<String, String> parameters, List<String> places) {
		String address = parameters.getOrDefault("address", "").trim();
		for (String line : places) {
			String[] fields = line.split(",");
			if (!line.startsWith("#") && fields.length == 3 && fields[0].trim().equalsIgnoreCase(address)) {
				double[] p = { Double.parseDouble(fields[1].trim()), Double.parseDouble(fields[2].trim()) };
				return "{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"" + fields[0].trim()
						+ "\",\"geometry\":{\"location\":" + location(p) + "}}]}";
			}
		}
		return ZERO_RESULTS;
	}
}
