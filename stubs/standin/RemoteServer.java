/*
 * Stand-in for the remote server that relays a home gateway to the app over the Internet: the
 * 0x6B ... 0x6D frames of the app's SerPtlMsg (login, heartbeat) and, on the same socket, the
 * app's gateway frames of the remote types (C9/CA/CB), which it hands to the Gateway stand-in.
 * Written from what the app sends and reads; it listens on 127.0.0.1 only.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

/**
 * Login (op 00, data [0, 0, name, password], each string a length byte then UTF-8) is checked with
 * the predicate handed in: a match gets [0, id] with a fresh non-zero requester id, anything else
 * [3, 0] ("wrong name or password"). Heartbeats (op FF) are echoed unless set unanswered. Gateway frames are answered by the Gateway only for a logged-in client, and the
 * gateway's pushes reach every logged-in client.
 */
public class RemoteServer {

	public static final int LOGIN_OK = 0, LOGIN_REFUSED = 3;

	private final Gateway gateway;
	private final int port;
	private final BiPredicate<String, String> login;
	private final List<Client> clients = new CopyOnWriteArrayList<Client>();
	private ServerSocket server;
	private int lastId;
	private volatile String lastUser;
	private volatile boolean heartbeatsUnanswered;

	public RemoteServer(Gateway gateway, int port, BiPredicate<String, String> login) {
		this.gateway = gateway;
		this.port = port;
		this.login = login;
	}

	public synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		final ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), port));
		server = ss;
		Gateway.daemon("remote-accept", new Runnable() {
			@Override
			public void run() {
				while (!ss.isClosed()) {
					try {
						Client c = new Client(ss.accept());
						clients.add(c);
						Gateway.daemon("remote-client", c);
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		});
	}

	/** Closes the port and every client, so a fresh instance can take the same port. */
	public synchronized void stop() {
		if (server != null) {
			Gateway.closeQuietly(server);
			server = null;
		}
		closeClients();
	}

	/** Breaks every client connection; the port stays open. */
	public void closeClients() {
		for (Client c : clients) {
			c.close();
		}
	}

	public synchronized int getPort() {
		return server == null ? port : server.getLocalPort();
	}

	/** The name of the last successful login, null before any */
	public String getLastUser() {
		return lastUser;
	}

	/** While set, heartbeats get no echo, as if their replies were lost. */
	public void setHeartbeatsUnanswered(boolean unanswered) {
		heartbeatsUnanswered = unanswered;
	}

	private synchronized int nextId() {
		lastId = lastId >= 0xFF ? 1 : lastId + 1;
		return lastId;
	}

	private final class Client implements Gateway.Link, Runnable {
		private final Socket socket;
		private final OutputStream out;
		volatile int id;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		@Override
		public boolean isRemote() {
			return true;
		}

		@Override
		public void run() {
			try {
				InputStream in = socket.getInputStream();
				int[] f;
				while ((f = Gateway.readFrame(in)) != null) {
					if (f[0] == 0x6B) {
						onServerFrame(f);
					} else if (id != 0 && (f[2] == 0xC9 || f[2] == 0xCA || f[2] == 0xCB || f[2] == 0xFF)) {
						gateway.onFrame(f, this);
					}
				}
			} catch (IOException e) {
				// connection gone
			} finally {
				close();
			}
		}

		private void onServerFrame(int[] f) {
			int op = f[10];
			if (op == 0xFF) {
				if (!heartbeatsUnanswered) {
					send(f);
				}
			} else if (op == 0x00) {
				int[] d = Arrays.copyOfRange(f, 11, f.length - 2);
				String user = string(d, 2);
				String password = user == null ? null : string(d, 3 + d[2]);
				int result;
				int assigned = 0;
				if (password != null && login.test(user, password)) {
					result = LOGIN_OK;
					assigned = nextId();
					lastUser = user;
				} else {
					result = LOGIN_REFUSED;
				}
				send(serverFrame(f[2], f[8], f[9], 0x00, new int[] { result, assigned }));
				if (assigned != 0) {
					if (id == 0) {
						gateway.attach(this);
					}
					id = assigned;
				}
			}
		}

		@Override
		public void send(int[] frame) {
			synchronized (out) {
				try {
					out.write(Gateway.toBytes(frame));
					out.flush();
				} catch (IOException e) {
					close();
				}
			}
		}

		void close() {
			gateway.detach(this);
			clients.remove(this);
			Gateway.closeQuietly(socket);
		}
	}

	/** A length byte then that many UTF-8 bytes, from index at; null if it runs past the end */
	private static String string(int[] d, int at) {
		if (at >= d.length || at + 1 + d[at] > d.length) {
			return null;
		}
		byte[] b = new byte[d[at]];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) d[at + 1 + i];
		}
		return new String(b, StandardCharsets.UTF_8);
	}

	/** A server frame; the checksum is the sum of bytes 1..length-3 modulo 256. */
	static int[] serverFrame(int type, int requesterId, int seq, int op, int[] data) {
		int len = 13 + data.length;
		int[] f = new int[len];
		f[0] = 0x6B;
		f[1] = 0x01;
		f[2] = type;
		f[3] = 0x00;
		f[4] = (len >>> 24) & 0xFF;
		f[5] = (len >>> 16) & 0xFF;
		f[6] = (len >>> 8) & 0xFF;
		f[7] = len & 0xFF;
		f[8] = requesterId;
		f[9] = seq;
		f[10] = op;
		for (int i = 0; i < data.length; i++) {
			f[11 + i] = data[i] & 0xFF;
		}
		f[len - 2] = Gateway.checksum(f);
		f[len - 1] = 0x6D;
		return f;
	}
}
