// Stand-in for the tracking server, which commands the taxis and is not rebuilt here. Run with
// `java stubs/TrackingServer.java [lock]`: it listens on 127.0.0.1 ports 2001 and 9980, prints
// each line the app sends, answers the lock-state request &&15 with &&35_0_ (&&35_1_ with the
// lock argument) and sends each line typed on standard input to the connected app.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TrackingServer {

	private static volatile PrintWriter app;

	public static void main(String[] args) throws IOException {
		String lockState = args.length > 0 && args[0].equals("lock") ? "1" : "0";
		for (int port : new int[] { 2001, 9980 }) {
			ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
			Thread acceptor = new Thread(() -> serve(server, lockState));
			acceptor.setDaemon(true);
			acceptor.start();
			System.out.println("listening on 127.0.0.1:" + port);
		}
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null) {
			PrintWriter out = app;
			if (out == null) {
				System.out.println("no app connected");
			} else {
				out.println(line);
				System.out.println("> " + line);
			}
		}
	}

	private static void serve(ServerSocket server, String lockState) {
		while (true) {
			try (Socket socket = server.accept()) {
				System.out.println("app connected on port " + server.getLocalPort());
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				app = out;
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					System.out.println("< " + line);
					if (line.startsWith("&&15_")) {
						out.println("&&35_" + lockState + "_");
						System.out.println("> &&35_" + lockState + "_");
					}
				}
				System.out.println("app disconnected");
			} catch (IOException e) {
				System.out.println("link error: " + e.getMessage());
			}
		}
	}
}
