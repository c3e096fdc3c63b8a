/*
 * Stand-in for the gateway's Wi-Fi module configuration page that wifi/WifiConfig.doConfig posts
 * to (/goform/ser2netconfigAT). Written from what the app sends; it listens on 127.0.0.1 only.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Accepts POST /goform/ser2netconfigAT, keeps the form fields of every post (netmode, wifi_conf,
 * dhcpc, net_ip, remoteip, remoteport, net_commit, reconn...) as sent, and answers 200. The app's
 * URL has no port, so the app reaches it on port 80.
 */
public class WifiModulePage extends LoopbackWebServer {

	public static final String CONFIG_PATH = "/goform/ser2netconfigAT";

	private final List<Map<String, String>> posts = new ArrayList<Map<String, String>>();

	/** @param port the loopback port to listen on (80 for the app's URL), 0 for any free port */
	public WifiModulePage(int port) {
		super(port);
	}

	/** The fields of the latest post, in the order sent; empty if none came yet. */
	public synchronized Map<String, String> lastFields() {
		return posts.isEmpty() ? Collections.<String, String>emptyMap()
				: new LinkedHashMap<String, String>(posts.get(posts.size() - 1));
	}

	/** The fields of every post so far, oldest first. */
	public synchronized List<Map<String, String>> posts() {
		List<Map<String, String>> copy = new ArrayList<Map<String, String>>();
		for (Map<String, String> fields : posts) {
			copy.add(new LinkedHashMap<String, String>(fields));
		}
		return copy;
	}

	@Override
	void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!CONFIG_PATH.equals(path)) {
			send(exchange, 404, "text/plain", "Not found");
			return;
		}
		if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
			send(exchange, 405, "text/plain", "POST only");
			return;
		}
		byte[] body = readBody(exchange.getRequestBody());
		Map<String, String> fields = parseForm(body);
		synchronized (this) {
			posts.add(fields);
		}
		send(exchange, 200, "text/html; charset=utf-8", "<html><body>OK</body></html>");
	}
}
