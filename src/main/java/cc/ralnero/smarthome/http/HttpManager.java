/*
 * Static helpers for one-shot POST requests. post writes the UTF-8 body with a fixed length, reads
 * a whole 2xx response as a UTF-8 string, and always disconnects. postRequest calls post with
 * 5-second timeouts and turns both errors and non-2xx codes into false.
 */
package cc.ralnero.smarthome.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 发送HTTP POST请求, 请求体和响应体均按UTF-8编码
 */
public class HttpManager {

	private static final String CHARSET = "UTF-8";
	/**
	 * Both defaults are in milliseconds, so 5000 is five seconds.
	 */
	private static final int DEFAULT_CONN_TIMEOUT = 5000;
	private static final int DEFAULT_READ_TIMEOUT = 5000;

	private HttpManager() {
	}

	/**
	 * 以POST方式发送body, properties中的每一项作为请求头
	 * 
	 * @return 响应码为2xx时返回响应体, 否则返回null
	 * @throws IOException 连接或读写失败(包括超时)
	 */
	public static String post(String url, Map<String, String> properties, String body,
			int connTimeout, int readTimeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(connTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// A null map sends no extra headers.
			if (properties != null) {
				for (Map.Entry<String, String> entry : properties.entrySet()) {
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			// A null body is sent as zero bytes instead of failing.
			byte[] data = (body != null ? body : "").getBytes(CHARSET);
			// Declaring the exact length up front sets Content-Length and keeps the connection
			// from buffering the body again.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(data);
				out.flush();
			} finally {
				out.close();
			}
			// getResponseCode waits for the reply, so the read timeout applies here. A 404, for
			// example, returns null, and its error body is never read.
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				// Reads in 1 KB chunks until end of stream, so the whole body is held in memory.
				while ((count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
				return new String(bytes.toByteArray(), CHARSET);
			} finally {
				in.close();
			}
		} finally {
			// Runs on every path, including the early null return and any exception.
			conn.disconnect();
		}
	}

	/**
	 * 以POST方式发送body
	 * 
	 * @return 服务器以2xx应答时返回true, 无应答或其它应答返回false
	 */
	public static boolean postRequest(String url, Map<String, String> properties, String body) {
		try {
			return post(url, properties, body, DEFAULT_CONN_TIMEOUT, DEFAULT_READ_TIMEOUT) != null;
		} catch (IOException e) {
			return false;
		}
	}
}
