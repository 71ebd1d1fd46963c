// Stand-in for the game's sync server (not rebuilt). It listens on 127.0.0.1, takes
// POST /sync/push/{app_name}/{player_id}/{salt}/{h} with a form body, keeps the latest push of each app
// and player in memory with a version that goes up by one per save, and prints each push it takes.
// Run: java stubs/SyncServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SyncServer {
	private final HttpServer server;
	private final Map<String, Map<String, String>> latest = new HashMap<>();
	private final Map<String, Integer> versions = new HashMap<>();
	private int pushes;

	public SyncServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/sync/push/", this::push);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		SyncServer server = new SyncServer(Integer.parseInt(args[0]));
		System.out.println("SyncServer listening on http://127.0.0.1:" + server.port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** How many pushes reached /sync/push/, answered or not. */
	public synchronized int pushes() {
		return pushes;
	}

	/** The form fields of the latest save of this app and player, or null. */
	public synchronized Map<String, String> latest(String app_name, String player_id) {
		return latest.get(app_name + "/" + player_id);
	}

	private synchronized void push(HttpExchange exchange) throws IOException {
		pushes++;
		String[] path = exchange.getRequestURI().getPath().split("/");
		if (!"POST".equals(exchange.getRequestMethod()) || path.length != 7) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		Map<String, String> form = new LinkedHashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		String key = path[3] + "/" + path[4];
		System.out.println("SyncServer push " + key + " salt=" + path[5] + " h=" + path[6] + " " + form);
		String reply;
		String saveData = form.get("saveData");
		if (saveData == null || saveData.isEmpty()) {
			reply = "{\"error\":\"saveData is empty\"}";
		} else {
			int version = versions.merge(key, 1, Integer::sum);
			latest.put(key, form);
			reply = "{\"success\":\"Saved\",\"id\":\"" + version + "\"}";
		}
		byte[] bytes = (reply + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
