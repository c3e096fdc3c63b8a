/*
 * Stand-in for the update web server that update/AppUpdateService and CheckVersionTask fetch the
 * version file from, and the APK download the file points to. Written from what the app reads; it
 * listens on 127.0.0.1 only.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Serves GET /update/android.json as {"versionCode":N,"downloadUrl":"..."} (the keys
 * AppVersionInfo.parse reads), N set by setVersionCode, and GET /update/iNod.apk, a payload the
 * server makes itself, sent with its Content-Length so the download can show progress.
 */
public class UpdateWebServer extends LoopbackWebServer {

	public static final String VERSION_FILE_PATH = "/update/android.json";
	public static final String APK_PATH = "/update/iNod.apk";
	private static final int APK_LENGTH = 64 * 1024;

	private final byte[] apk;
	private volatile int versionCode;

	/** @param port the loopback port to listen on, 0 for any free port */
	public UpdateWebServer(int port) {
		super(port);
		this.apk = makeApk();
	}

	/** The address the app's version check should fetch. */
	public String versionFileUrl() {
		return "http://127.0.0.1:" + getPort() + VERSION_FILE_PATH;
	}

	/** The downloadUrl the version file names. */
	public String apkUrl() {
		return "http://127.0.0.1:" + getPort() + APK_PATH;
	}

	/** The versionCode the version file announces from now on (0 until set). */
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	/** A copy of the APK payload served at apkUrl(). */
	public byte[] apkBytes() {
		return apk.clone();
	}

	@Override
	void serve(HttpExchange exchange) throws IOException {
		if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
			send(exchange, 405, "text/plain", "GET only");
			return;
		}
		String path = exchange.getRequestURI().getPath();
		if (VERSION_FILE_PATH.equals(path)) {
			send(exchange, 200, "application/json; charset=utf-8",
					"{\"versionCode\":" + versionCode + ",\"downloadUrl\":\"" + apkUrl() + "\"}");
		} else if (APK_PATH.equals(path)) {
			send(exchange, 200, "application/vnd.android.package-archive", apk);
		} else {
			send(exchange, 404, "text/plain", "Not found");
		}
	}

	/** A fixed, recognisable payload, large enough for several progress steps. */
	private static byte[] makeApk() {
		byte[] header = "standin APK payload\n".getBytes(StandardCharsets.US_ASCII);
		byte[] data = new byte[APK_LENGTH];
		System.arraycopy(header, 0, data, 0, header.length);
		for (int i = header.length; i < data.length; i++) {
			data[i] = (byte) (i * 31 + 7);
		}
		return data;
	}
}
