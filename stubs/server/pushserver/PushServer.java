/*
 * Stand-in for the push API server behind Notification.LINK_API, which these machines cannot
 * reach. It keeps devices in memory under DeviceRegID and answers as the app expects:
 *   POST push/add    {"status":true,"time":<first registration, epoch seconds>}, or
 *                    {"status":false} when DeviceRegID, PackageName or Sign is missing
 *   POST device/del  {"status":true} when it held the device, else {"status":false}
 * Run: java stubs/server/pushserver/PushServer.java PORT
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushServer {

	private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
	private final HttpServer server;

	public PushServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/push/add", exchange -> answer(exchange, add(form(exchange))));
		server.createContext("/device/del", exchange -> answer(exchange, del(form(exchange))));
		server.start();
	}

	/** The fields posted for the device, with "time", its first registration; null when unknown. */
	public Map<String, String> device(String regId) {
		return devices.get(regId);
	}

	public void stop() {
		server.stop(0);
	}

	private String add(Map<String, String> fields) {
		String regId = fields.get("DeviceRegID");
		if (regId == null || !fields.containsKey("PackageName") || !fields.containsKey("Sign")) {
			return "{\"status\":false}";
		}
		Map<String, String> known = devices.get(regId);
		fields.put("time", known != null ? known.get("time") : String.valueOf(System.currentTimeMillis() / 1000));
		devices.put(regId, fields);
		return "{\"status\":true,\"time\":" + fields.get("time") + "}";
	}

	private String del(Map<String, String> fields) {
		String regId = fields.get("DeviceRegID");
		boolean removed = regId != null && devices.remove(regId) != null;
		return "{\"status\":" + removed + "}";
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new LinkedHashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				String[] nameValue = pair.split("=", 2);
				fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return fields;
	}

	private static void answer(HttpExchange exchange, String json) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + json);
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		new PushServer(port);
		System.out.println("Push API stand-in listening on http://127.0.0.1:" + port + "/");
	}
}
