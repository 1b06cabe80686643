/*
 * Stand-in for the outside endpoints that DynuIPUpdater calls and that these machines cannot reach:
 * the IPv4 and IPv6 address checks (GET .../myip.asp) and the record update (GET /nic/clientupdate).
 * It serves both on 127.0.0.1 and [::1] at one port, with the JDK's HTTP server and nothing else.
 * The address check answers the address that the request came from; the update checks the login
 * against the accounts it was started with and keeps the addresses of each account and location.
 *
 * By hand: java stubs/UpdateServer.java PORT user:password [user:password ...]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateServer {

	/** The path and query of every request, in the order they came. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	/** Held addresses {IPv4, IPv6} by "username" or "username/location". */
	public final Map<String, String[]> records = Collections.synchronizedMap(new HashMap<>());
	private final Map<String, String> accounts = new HashMap<>();
	private final List<HttpServer> servers = new ArrayList<>();

	public UpdateServer(int port, String... logins) throws IOException {
		for (String login : logins) {
			String[] pair = login.split(":", 2);
			accounts.put(pair[0], pair[1]);
		}
		for (String host : new String[] {"127.0.0.1", "::1"}) {
			HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
			server.createContext("/", this::handle);
			server.start();
			servers.add(server);
		}
	}

	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(query == null ? path : path + "?" + query);
		int status = 200;
		String body;
		if (path.endsWith("/myip.asp")) {
			body = "{\"ipAddress\":" + quote(exchange.getRemoteAddress().getAddress().getHostAddress()) + "}";
		} else if (path.equals("/nic/clientupdate")) {
			body = update(parameters(query));
		} else {
			status = 404;
			body = "{}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private String update(Map<String, String> query) {
		String username = query.getOrDefault("username", "");
		if (!accounts.containsKey(username) || !accounts.get(username).equals(query.get("password"))) {
			return "{\"statusCode\":401}";
		}
		String location = query.get("location");
		String[] held = records.computeIfAbsent(location == null ? username : username + "/" + location, key -> new String[] {"", ""});
		synchronized (held) {
			String[] sent = {query.get("myipv4"), query.get("myipv6")};
			for (int i = 0; i < 2; i++) {
				if (sent[i] != null && !sent[i].equals("no")) {
					held[i] = sent[i];
				}
			}
			return "{\"statusCode\":200,\"updatedIPv4Address\":" + quote(held[0]) + ",\"updatedIPv6Address\":" + quote(held[1]) + "}";
		}
	}

	private static Map<String, String> parameters(String query) {
		Map<String, String> parameters = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] nameValue = pair.split("=", 2);
			parameters.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
				nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
		}
		return parameters;
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException {
		new UpdateServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("UpdateServer on 127.0.0.1 and [::1], port " + args[0]);
	}
}
