/*
 * Stand-in for the gateway's Wi-Fi module configuration page that wifi/WifiConfig.doConfig posts
 * to (/goform/ser2netconfigAT). Written from what the app sends; it listens on 127.0.0.1 only.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Accepts POST /goform/ser2netconfigAT, keeps the form fields of every post (netmode, wifi_conf,
 * dhcpc, net_ip, remoteip, remoteport, net_commit, reconn...) as sent, and answers 200. The app's
 * URL has no port, so the app reaches it on port 80.
 */
public class WifiModulePage {

	public static final String CONFIG_PATH = "/goform/ser2netconfigAT";

	private final int requestedPort;
	private final List<Map<String, String>> posts = new ArrayList<Map<String, String>>();
	private String lastBody;
	private HttpServer server;
	private ExecutorService executor;

	/** @param port the loopback port to listen on (80 for the app's URL), 0 for any free port */
	public WifiModulePage(int port) {
		this.requestedPort = port;
	}

	public synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
			executor = null;
		}
	}

	public synchronized int getPort() {
		return server == null ? requestedPort : server.getAddress().getPort();
	}

	public String getBaseUrl() {
		int port = getPort();
		return port == 80 ? "http://127.0.0.1/" : "http://127.0.0.1:" + port + "/";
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

	/** The raw body of the latest post, or null. */
	public synchronized String lastBody() {
		return lastBody;
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!CONFIG_PATH.equals(path)) {
			AccountWebServer.send(exchange, 404, "text/plain", "Not found");
			return;
		}
		if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
			AccountWebServer.send(exchange, 405, "text/plain", "POST only");
			return;
		}
		byte[] body = AccountWebServer.readBody(exchange.getRequestBody());
		Map<String, String> fields = AccountWebServer.parseForm(body);
		synchronized (this) {
			posts.add(fields);
			lastBody = new String(body, StandardCharsets.UTF_8);
		}
		AccountWebServer.send(exchange, 200, "text/html; charset=utf-8", "<html><body>OK</body></html>");
	}
}
