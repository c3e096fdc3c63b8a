/*
 * Stand-in for the home gateway: its Wi-Fi module's UDP discovery answer ("HLK" -> "HLK-RM04") and
 * its TCP control port (8081) with the 0x5B ... 0x5D frames the app's CliPtlMsg builds and parses.
 * Written from what the app sends and reads; it listens on 127.0.0.1 only and keeps a small home
 * in memory. The remote server stand-in hands it the gateway frames its clients send.
 */
package standin;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The home (areas 1-4, devices numbered from 1 inside their area and type):
 * <pre>
 * area 1: lights 1, 2
 * area 2: lights 1, 2 and 3 (3 is dimmable, brightness 60); curtains 1, 2; socket 1
 * area 3: light 1; sockets 1, 2
 * area 4: light 1; curtain 1
 * existence sensor 0x11 in area 2 (delay 30 s; light thresholds 100 and 300, now 50; ports 1 and 2,
 * threshold 1 switching port 1; scene 1 configured), landing switch 0x21 in area 1 (port 1 on area 1's
 * light 1, port 2 free), protocol converter 0x31 in area 3 (type 1, brand 2, model 3, 9600 baud)
 * wall switches (op 4A): light 1-4, scene 2, socket 3, combo-1 1, combo-2 4
 * </pre>
 * Op 83 keeps a scene for a wall switch, an existence sensor or a landing switch (op 44 returns it);
 * a sensor's or landing switch's scenario option (0x04) then lists the scene id.
 * At start area 2's light 1 and curtain 1 (open) and area 3's socket 1 are on, nothing is locked,
 * and the working mode is SETTING (0). Every change, by a request or a setter, is pushed to every
 * connected client: op 41 (requester id 0) for lights, curtains and sockets, op 46 for locks.
 */
public class Gateway {

	public static final int TCP_PORT = 8081;
	public static final int UDP_PORT = 988;

	public static final int SCENE = 0x01, LIGHT = 0x02, CURTAIN = 0x03, SOCKET = 0x04, COMBO_1 = 0x05,
			DIMMABLE_LIGHT = 0x06, COMBO_2 = 0x08, EXISTENCE = 0xA1, LANDING = 0xA2,
			PROTOCOL_CONVERTER = 0xA4, GATEWAY = 0xFF;

	public static final int CURTAIN_OPEN = 1, CURTAIN_CLOSED = 2, CURTAIN_STOPPED = 3;

	/** Results at op data [1] */
	public static final int FAIL = 0, SUCCESS = 1, NO_DISTURB = 2, DEVICE_MISSING = 3;

	/** Working modes answered on op 4E */
	public static final int MODE_SETTING = 0, MODE_AP = 1, MODE_CLIENT = 2, MODE_WAN = 3;

	private static final byte[] PROBE = "HLK".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] PROBE_ANSWER = "HLK-RM04".getBytes(StandardCharsets.US_ASCII);

	/** Pending pushes, as bits of the device type or PUSH_LOCKS */
	private static final int PUSH_LOCKS = 1;

	/** A connection frames are answered and pushed on. */
	interface Link {
		/** true for a client behind the remote server: pushes then use the remote frame type */
		boolean isRemote();

		void send(int[] frame);
	}

	private final int tcpPort;
	private final int udpPort;
	private ServerSocket server;
	private DatagramSocket udp;
	private final List<Link> links = new CopyOnWriteArrayList<Link>();
	private final List<LocalClient> localClients = new CopyOnWriteArrayList<LocalClient>();
	private volatile boolean silent;
	private final List<Integer> leftOutOfState = new CopyOnWriteArrayList<Integer>();

	private final TreeMap<Integer, Room> rooms = new TreeMap<Integer, Room>();
	private final Map<Integer, Switch> switches = new LinkedHashMap<Integer, Switch>();
	private final Map<Integer, int[]> wallSwitches = new LinkedHashMap<Integer, int[]>();
	private final Map<Integer, int[]> switchScenes = new TreeMap<Integer, int[]>();
	private final int[] gatewayId = { 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77 };
	private int workingMode = MODE_SETTING;
	private int gatewayMode = -1;
	private int serverSetting = -1;
	private int seq;
	private int pending;

	private static final class Room {
		int lights, dimmable, lightsOn, curtains, sockets, socketsOn;
		boolean locked;
		final int[] brightness = new int[9];
		final int[] curtainState = new int[9];
	}

	private static final class Switch {
		final int id, type;
		/** The reply layout of op 5A: id, device id x 8, type, mask MSB, mask LSB, records */
		int[] options;

		Switch(int id, int type, int[] options) {
			this.id = id;
			this.type = type;
			this.options = options;
		}
	}

	public Gateway() {
		this(TCP_PORT, UDP_PORT);
	}

	/** @param tcpPort the control port (8081 for the app), 0 for any free port; udpPort likewise (988) */
	public Gateway(int tcpPort, int udpPort) {
		this.tcpPort = tcpPort;
		this.udpPort = udpPort;
		room(1).lights = 0x03;
		Room r2 = room(2);
		r2.lights = 0x07;
		r2.dimmable = 0x04;
		r2.brightness[3] = 60;
		r2.lightsOn = 0x01;
		r2.curtains = 0x03;
		r2.curtainState[1] = CURTAIN_OPEN;
		r2.curtainState[2] = CURTAIN_CLOSED;
		r2.sockets = 0x01;
		Room r3 = room(3);
		r3.lights = 0x01;
		r3.sockets = 0x03;
		r3.socketsOn = 0x01;
		Room r4 = room(4);
		r4.lights = 0x01;
		r4.curtains = 0x01;
		r4.curtainState[1] = CURTAIN_CLOSED;
		addSwitch(0x11, EXISTENCE, 2, new int[] { 0x08, 2, 0, 30, 0x06, 6, 0, 50, 0, 100, 1, 44,
				0x0A, 3, 0x03, 0x01, 0x00, 0x04, 1, 1 });
		addSwitch(0x21, LANDING, 1, new int[] { 0x09, 6, 1, 1, 1, 2, 0xFF, 0xFF });
		addSwitch(0x31, PROTOCOL_CONVERTER, 3, new int[] { 0x0B, 7, 0x00, 0x01, 0x00, 0x02, 0x00, 0x03, 2 });
		wallSwitches.put(LIGHT, new int[] { 1, 2, 3, 4 });
		wallSwitches.put(SCENE, new int[] { 2 });
		wallSwitches.put(SOCKET, new int[] { 3 });
		wallSwitches.put(COMBO_1, new int[] { 1 });
		wallSwitches.put(COMBO_2, new int[] { 4 });
	}

	private Room room(int id) {
		Room r = new Room();
		rooms.put(id, r);
		return r;
	}

	/** Options: the area option (0x00, [area]) plus the records given, each with its mask bit. */
	private void addSwitch(int id, int type, int area, int[] records) {
		int mask = 0x0001;
		for (int pos = 0; pos < records.length; pos += 2 + records[pos + 1]) {
			switch (records[pos]) {
				case 0x08:
					mask |= 0x0100;
					break;
				case 0x09:
					mask |= 0x0200;
					break;
				case 0x04:
					mask |= 0x0010;
					break;
				case 0x06:
					mask |= 0x0040;
					break;
				case 0x0A:
					mask |= 0x0400;
					break;
				default:
					mask |= 0x0800;
					break;
			}
		}
		int[] o = new int[15 + records.length];
		o[0] = id;
		o[1] = type;
		o[8] = id;
		o[9] = type;
		o[10] = mask >> 8;
		o[11] = mask & 0xFF;
		o[12] = 0x00;
		o[13] = 1;
		o[14] = area;
		System.arraycopy(records, 0, o, 15, records.length);
		switches.put(id, new Switch(id, type, o));
	}

	// ---------------------------------------------------------------- network

	public synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(loopback, tcpPort));
		DatagramSocket ds;
		try {
			ds = new DatagramSocket(null);
			ds.setReuseAddress(true);
			ds.bind(new InetSocketAddress(loopback, udpPort));
		} catch (IOException e) {
			ss.close();
			throw e;
		}
		server = ss;
		udp = ds;
		daemon("gateway-accept", new Runnable() {
			@Override
			public void run() {
				acceptLoop(ss);
			}
		});
		daemon("gateway-udp", new Runnable() {
			@Override
			public void run() {
				probeLoop(ds);
			}
		});
	}

	/** Closes the ports and every local client, so a fresh instance can take the same ports. */
	public synchronized void stop() {
		if (server != null) {
			closeQuietly(server);
			udp.close();
			server = null;
			udp = null;
		}
		closeClients();
	}

	/** Breaks every local TCP connection; the ports stay open. */
	public void closeClients() {
		for (LocalClient c : localClients) {
			c.close();
		}
	}

	/** Local TCP clients connected now */
	public int getClientCount() {
		return localClients.size();
	}

	/** A silent gateway reads requests but answers and pushes nothing (the UDP probe still answers). */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	/** Areas op 41 replies and pushes leave out, as a gateway that misses a room would; none at start */
	public void leaveOutOfState(Integer... areas) {
		leftOutOfState.clear();
		leftOutOfState.addAll(Arrays.asList(areas));
	}

	void attach(Link link) {
		links.add(link);
	}

	void detach(Link link) {
		links.remove(link);
	}

	private void acceptLoop(ServerSocket ss) {
		while (!ss.isClosed()) {
			try {
				Socket s = ss.accept();
				LocalClient c = new LocalClient(s);
				localClients.add(c);
				links.add(c);
				daemon("gateway-client", c);
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void probeLoop(DatagramSocket ds) {
		byte[] buf = new byte[64];
		while (!ds.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				ds.receive(p);
				if (Arrays.equals(Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength()), PROBE)) {
					ds.send(new DatagramPacket(PROBE_ANSWER, PROBE_ANSWER.length, p.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private final class LocalClient implements Link, Runnable {
		private final Socket socket;
		private final OutputStream out;

		LocalClient(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		@Override
		public boolean isRemote() {
			return false;
		}

		@Override
		public void run() {
			try {
				InputStream in = socket.getInputStream();
				int[] f;
				while ((f = readFrame(in)) != null) {
					if (f[0] == 0x5B) {
						onFrame(f, this);
					}
				}
			} catch (IOException e) {
				// connection gone
			} finally {
				close();
			}
		}

		@Override
		public void send(int[] frame) {
			synchronized (out) {
				try {
					out.write(toBytes(frame));
					out.flush();
				} catch (IOException e) {
					close();
				}
			}
		}

		void close() {
			links.remove(this);
			localClients.remove(this);
			closeQuietly(socket);
		}
	}

	// ---------------------------------------------------------------- frames

	/** Answers one gateway frame on the link it came from, then pushes what it changed. */
	void onFrame(int[] frame, Link from) {
		if (silent) {
			return;
		}
		int[] reply;
		int push;
		synchronized (this) {
			reply = answer(frame);
			push = pending;
			pending = 0;
		}
		if (reply != null) {
			from.send(reply);
		}
		push(push);
	}

	private void changed(int what) {
		int push;
		synchronized (this) {
			pending |= what;
			push = pending;
			pending = 0;
		}
		push(push);
	}

	private void push(int what) {
		if (what == 0 || silent) {
			return;
		}
		for (Link link : links) {
			int type = link.isRemote() ? 0xCA : 0x66;
			for (int devType : new int[] { LIGHT, CURTAIN, SOCKET }) {
				if ((what & (1 << devType)) != 0) {
					int[] data;
					synchronized (this) {
						data = state(0xFF, devType);
					}
					link.send(frame(type, 0, nextSeq(), devType, 0x41, data));
				}
			}
			if ((what & PUSH_LOCKS) != 0) {
				int[] data;
				synchronized (this) {
					data = noDisturb(0xFF);
				}
				link.send(frame(type, 0, nextSeq(), LIGHT, 0x46, data));
			}
		}
	}

	private synchronized int nextSeq() {
		seq = seq == 0xFF ? 1 : seq + 1;
		return seq;
	}

	/** The reply to a request, or null for an op the gateway doesn't answer. Runs under the lock. */
	private int[] answer(int[] f) {
		final int devType = f[6];
		final int op = f[7];
		final int[] d = Arrays.copyOfRange(f, 8, f.length - 2);
		final int x = at(d, 0, 0xFF);
		int[] data;
		switch (op) {
			case 0x4D:
				data = new int[9];
				data[0] = x;
				System.arraycopy(gatewayId, 0, data, 1, 8);
				break;
			case 0x48:
				data = new int[] { x, 6, LIGHT, CURTAIN, SOCKET, EXISTENCE, LANDING, PROTOCOL_CONVERTER };
				break;
			case 0x49:
				data = deviceList(x, at(d, 1, 0));
				break;
			case 0x5D:
				data = switchList(x, at(d, 1, 0));
				break;
			case 0x5F:
				data = converterList(x);
				break;
			case 0x41:
				data = state(x, devType);
				break;
			case 0x46:
				data = noDisturb(x);
				break;
			case 0x54: {
				int area = at(d, 1, 0), dev = at(d, 2, 0);
				Room r = rooms.get(area);
				int b = r != null && bit(r.dimmable, dev) ? r.brightness[dev] : 0;
				data = new int[] { x, area, dev, b };
				break;
			}
			case 0x01:
				data = new int[] { x, control(devType, at(d, 2, 0), at(d, 3, 0), at(d, 4, -1)) };
				break;
			case 0x02:
				data = new int[] { x, allLightsOff() };
				break;
			case 0x03:
				data = new int[] { x, roomLightsOff(at(d, 2, 0)) };
				break;
			case 0x04:
				data = new int[] { x, lock(at(d, 2, 0), at(d, 3, -1)) };
				break;
			case 0x9A:
				data = new int[] { x, configBrightness(at(d, 1, 0), at(d, 2, 0), at(d, 3, 0)) };
				break;
			case 0x4E:
				data = new int[] { x, workingMode };
				break;
			case 0x80:
				gatewayMode = at(d, 1, -1);
				serverSetting = at(d, 2, -1);
				data = new int[] { x, SUCCESS };
				break;
			case 0x5A:
				data = switchOptions(x, at(d, 1, devType));
				break;
			case 0x9C:
				data = new int[] { x, configSwitchOptions(d) };
				break;
			case 0x00:
				data = new int[] { x, runScene(d) };
				break;
			case 0x83: {
				boolean sensor = isSwitch(devType, x) && devType != PROTOCOL_CONVERTER;
				boolean known = (isWallSwitch(devType, x) || sensor) && d.length >= 3;
				if (known) {
					switchScenes.put(sceneKey(devType, x, d[1]), d.clone());
				}
				if (known && sensor) {
					listScene(switches.get(x), d[1]);
				}
				data = new int[] { x, known ? SUCCESS : DEVICE_MISSING };
				break;
			}
			case 0x44: {
				int[] kept = switchScenes.get(sceneKey(devType, x, at(d, 1, 0)));
				data = kept != null ? kept.clone() : new int[] { x, at(d, 1, 0), 0 };
				break;
			}
			case 0x4A:
				data = switchIdList(x);
				break;
			case 0x45:
				data = new int[] { x, isWallSwitch(devType, x) || isSwitch(devType, x) ? 1 : 0 };
				break;
			case 0xFF:
				data = new int[] { 1, 1, 1 };
				break;
			default:
				return null;
		}
		return frame(f[2], f[4], f[5], devType, op, data);
	}

	private int[] deviceList(int x, int type) {
		List<Integer> out = new ArrayList<Integer>();
		for (Map.Entry<Integer, Room> e : rooms.entrySet()) {
			Room r = e.getValue();
			int exist = type == LIGHT ? r.lights : type == CURTAIN ? r.curtains : type == SOCKET ? r.sockets : 0;
			if (exist != 0) {
				out.add(e.getKey());
				out.add(exist);
				out.add(type == LIGHT ? r.dimmable : 0);
			}
		}
		return withHeader(new int[] { x, type, out.size() / 3 }, out);
	}

	private int[] switchList(int x, int type) {
		List<Integer> out = new ArrayList<Integer>();
		for (Switch s : switches.values()) {
			if (s.type == type) {
				out.add(s.id);
				out.add(switchArea(s));
			}
		}
		return withHeader(new int[] { x, type, out.size() / 2 }, out);
	}

	/** One fragment: [x, fragment count, fragment number, type, n, (id, area, type, brand, model x 2 bytes, 0, 0)*] */
	private int[] converterList(int x) {
		List<Integer> out = new ArrayList<Integer>();
		int n = 0;
		for (Switch s : switches.values()) {
			if (s.type == PROTOCOL_CONVERTER) {
				int[] c = record(s.options, 0x0B);
				out.add(s.id);
				out.add(switchArea(s));
				for (int i = 0; i < 6; i++) {
					out.add(at(c, i, 0));
				}
				out.add(0);
				out.add(0);
				n++;
			}
		}
		return withHeader(new int[] { x, 1, 1, PROTOCOL_CONVERTER, n }, out);
	}

	/** [x, type, n, (area, on bits)*] over the areas that have devices of the type */
	private int[] state(int x, int type) {
		List<Integer> out = new ArrayList<Integer>();
		for (Map.Entry<Integer, Room> e : rooms.entrySet()) {
			Room r = e.getValue();
			int exist, on;
			if (type == LIGHT) {
				exist = r.lights;
				on = r.lightsOn;
			} else if (type == DIMMABLE_LIGHT) {
				exist = r.dimmable;
				on = r.lightsOn & r.dimmable;
			} else if (type == CURTAIN) {
				exist = r.curtains;
				on = 0;
				for (int dev = 1; dev <= 8; dev++) {
					if (bit(r.curtains, dev) && r.curtainState[dev] != CURTAIN_CLOSED) {
						on |= 1 << (dev - 1);
					}
				}
			} else if (type == SOCKET) {
				exist = r.sockets;
				on = r.socketsOn;
			} else {
				exist = 0;
				on = 0;
			}
			if (exist != 0 && !leftOutOfState.contains(e.getKey())) {
				out.add(e.getKey());
				out.add(on);
			}
		}
		return withHeader(new int[] { x, type, out.size() / 2 }, out);
	}

	/** One floor (0) holding areas 1..highest, one flag each */
	private int[] noDisturb(int x) {
		int n = rooms.isEmpty() ? 0 : rooms.lastKey();
		int[] data = new int[4 + n];
		data[0] = x;
		data[1] = 1;
		data[2] = 0;
		data[3] = n;
		for (int area = 1; area <= n; area++) {
			Room r = rooms.get(area);
			data[3 + area] = r != null && r.locked ? 1 : 0;
		}
		return data;
	}

	private int control(int type, int area, int dev, int action) {
		Room r = rooms.get(area);
		if (type == LIGHT || type == DIMMABLE_LIGHT) {
			if (r == null || !bit(type == LIGHT ? r.lights : r.dimmable, dev)) {
				return DEVICE_MISSING;
			}
			if (r.locked) {
				return NO_DISTURB;
			}
			Boolean on = switchAction(action, bit(r.lightsOn, dev));
			if (on == null) {
				return FAIL;
			}
			r.lightsOn = setBit(r.lightsOn, dev, on);
			pending |= 1 << LIGHT;
		} else if (type == SOCKET) {
			if (r == null || !bit(r.sockets, dev)) {
				return DEVICE_MISSING;
			}
			Boolean on = switchAction(action, bit(r.socketsOn, dev));
			if (on == null) {
				return FAIL;
			}
			r.socketsOn = setBit(r.socketsOn, dev, on);
			pending |= 1 << SOCKET;
		} else if (type == CURTAIN) {
			if (r == null || !bit(r.curtains, dev)) {
				return DEVICE_MISSING;
			}
			if (action == 3) {
				r.curtainState[dev] = CURTAIN_STOPPED;
			} else {
				Boolean open = switchAction(action, r.curtainState[dev] != CURTAIN_CLOSED);
				if (open == null) {
					return FAIL;
				}
				r.curtainState[dev] = open ? CURTAIN_OPEN : CURTAIN_CLOSED;
			}
			pending |= 1 << CURTAIN;
		} else {
			return DEVICE_MISSING;
		}
		return SUCCESS;
	}

	/** 1 on, 2 off, 0 toggle; null for anything else */
	private static Boolean switchAction(int action, boolean now) {
		switch (action) {
			case 1:
				return Boolean.TRUE;
			case 2:
				return Boolean.FALSE;
			case 0:
				return !now;
			default:
				return null;
		}
	}

	/** Locked areas keep their lights; NO_DISTURB then tells that some stayed on. */
	private int allLightsOff() {
		int result = SUCCESS;
		for (Room r : rooms.values()) {
			if (r.locked) {
				if (r.lightsOn != 0) {
					result = NO_DISTURB;
				}
			} else {
				r.lightsOn = 0;
			}
		}
		pending |= 1 << LIGHT;
		return result;
	}

	private int roomLightsOff(int area) {
		Room r = rooms.get(area);
		if (r == null || r.lights == 0) {
			return DEVICE_MISSING;
		}
		if (r.locked) {
			return NO_DISTURB;
		}
		r.lightsOn = 0;
		pending |= 1 << LIGHT;
		return SUCCESS;
	}

	private int lock(int area, int action) {
		Room r = rooms.get(area);
		if (r == null || (action != 0 && action != 1)) {
			return FAIL;
		}
		r.locked = action == 1;
		pending |= PUSH_LOCKS;
		return SUCCESS;
	}

	private int configBrightness(int area, int dev, int brightness) {
		Room r = rooms.get(area);
		if (r == null || !bit(r.dimmable, dev)) {
			return DEVICE_MISSING;
		}
		if (r.locked) {
			return NO_DISTURB;
		}
		r.brightness[dev] = brightness;
		r.lightsOn = setBit(r.lightsOn, dev, brightness > 0);
		pending |= 1 << LIGHT;
		return SUCCESS;
	}

	/**
	 * [0xFF, scene id, 0] or [0xFF, scene id, 1, 1, n, blocks]: a block is [type, n, (area,
	 * device bits, action bits)*] or, for dimmable lights, [0x00, 0x01, length, n, (area, device,
	 * brightness with bit 7 for fading out)*]. Lights in locked areas stay; NO_DISTURB then tells.
	 */
	private int runScene(int[] d) {
		if (at(d, 2, 0) == 0) {
			return SUCCESS;
		}
		int result = SUCCESS;
		int cur = 5;
		for (int types = at(d, 4, 0); types > 0 && cur < d.length; types--) {
			int type = d[cur++];
			if (type == 0x00) {
				int code = at(d, cur++, 0);
				int len = at(d, cur++, 0);
				if (code != 0x01) {
					cur += len;
					continue;
				}
				for (int n = at(d, cur++, 0); n > 0; n--) {
					Room r = rooms.get(at(d, cur, 0));
					int dev = at(d, cur + 1, 0);
					int b = at(d, cur + 2, 0) & 0x7F;
					cur += 3;
					if (r != null && bit(r.dimmable, dev)) {
						if (r.locked) {
							result = NO_DISTURB;
						} else {
							r.brightness[dev] = b;
							r.lightsOn = setBit(r.lightsOn, dev, b > 0);
							pending |= 1 << LIGHT;
						}
					}
				}
				continue;
			}
			for (int n = at(d, cur++, 0); n > 0; n--) {
				Room r = rooms.get(at(d, cur, 0));
				int devBits = at(d, cur + 1, 0);
				int actBits = at(d, cur + 2, 0);
				cur += 3;
				if (r == null) {
					continue;
				}
				for (int dev = 1; dev <= 8; dev++) {
					if (!bit(devBits, dev)) {
						continue;
					}
					boolean on = bit(actBits, dev);
					if (type == LIGHT && bit(r.lights, dev)) {
						if (r.locked) {
							result = NO_DISTURB;
						} else {
							r.lightsOn = setBit(r.lightsOn, dev, on);
							pending |= 1 << LIGHT;
						}
					} else if (type == CURTAIN && bit(r.curtains, dev)) {
						r.curtainState[dev] = on ? CURTAIN_OPEN : CURTAIN_CLOSED;
						pending |= 1 << CURTAIN;
					} else if (type == SOCKET && bit(r.sockets, dev)) {
						r.socketsOn = setBit(r.socketsOn, dev, on);
						pending |= 1 << SOCKET;
					}
				}
			}
		}
		return result;
	}

	private int[] switchOptions(int id, int type) {
		Switch s = switches.get(id);
		if (s != null) {
			return s.options.clone();
		}
		int[] none = new int[12];
		none[0] = id;
		none[9] = type;
		return none;
	}

	/** Keeps the option bytes as sent: they are what op 5A returns next. */
	private int configSwitchOptions(int[] d) {
		Switch s = switches.get(at(d, 0, -1));
		if (s == null) {
			return DEVICE_MISSING;
		}
		if (d.length < 12 || records(d) == null) {
			return FAIL;
		}
		s.options = d.clone();
		return SUCCESS;
	}

	/** Lists the scene id in the switch's scenario option (0x04, mask 0x0010), adding the option if missing. */
	private static void listScene(Switch s, int sceneId) {
		Map<Integer, int[]> map = records(s.options);
		if (map == null) {
			return;
		}
		int[] ids = map.containsKey(0x04) ? map.get(0x04) : new int[0];
		for (int id : ids) {
			if (id == sceneId) {
				return;
			}
		}
		ids = Arrays.copyOf(ids, ids.length + 1);
		ids[ids.length - 1] = sceneId;
		map.put(0x04, ids);
		int[] head = Arrays.copyOf(s.options, 12);
		head[11] |= 0x10;
		s.options = withHeader(head, counted(map));
	}

	private int[] switchIdList(int x) {
		return withHeader(new int[] { x, wallSwitches.size() }, counted(wallSwitches));
	}

	/** Each entry as its key, the number of its values, then the values */
	private static List<Integer> counted(Map<Integer, int[]> map) {
		List<Integer> out = new ArrayList<Integer>();
		for (Map.Entry<Integer, int[]> e : map.entrySet()) {
			out.add(e.getKey());
			out.add(e.getValue().length);
			for (int v : e.getValue()) {
				out.add(v);
			}
		}
		return out;
	}

	private boolean isWallSwitch(int type, int id) {
		int[] ids = wallSwitches.get(type);
		if (ids != null) {
			for (int i : ids) {
				if (i == id) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isSwitch(int type, int id) {
		Switch s = switches.get(id);
		return s != null && s.type == type;
	}

	private static int sceneKey(int type, int switchId, int sceneId) {
		return (type << 16) | (switchId << 8) | sceneId;
	}

	private static int switchArea(Switch s) {
		return at(record(s.options, 0x00), 0, 0);
	}

	/** The records of an option layout, by op type; null when they run past the end. */
	private static Map<Integer, int[]> records(int[] o) {
		Map<Integer, int[]> map = new LinkedHashMap<Integer, int[]>();
		int pos = 12;
		for (int n = Integer.bitCount((at(o, 10, 0) << 8) | at(o, 11, 0)); n > 0; n--) {
			if (pos + 2 > o.length || pos + 2 + o[pos + 1] > o.length) {
				return null;
			}
			map.put(o[pos], Arrays.copyOfRange(o, pos + 2, pos + 2 + o[pos + 1]));
			pos += 2 + o[pos + 1];
		}
		return map;
	}

	private static int[] record(int[] o, int opType) {
		Map<Integer, int[]> map = records(o);
		int[] r = map == null ? null : map.get(opType);
		return r == null ? new int[0] : r;
	}

	// ---------------------------------------------------------------- state, for tests

	public synchronized String gatewayId() {
		StringBuilder sb = new StringBuilder();
		for (int b : gatewayId) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	public synchronized boolean isLightOn(int area, int dev) {
		return bit(device(area, dev, LIGHT).lightsOn, dev);
	}

	public void setLightOn(int area, int dev, boolean on) {
		synchronized (this) {
			Room r = device(area, dev, LIGHT);
			r.lightsOn = setBit(r.lightsOn, dev, on);
		}
		changed(1 << LIGHT);
	}

	public synchronized int brightness(int area, int dev) {
		return device(area, dev, DIMMABLE_LIGHT).brightness[dev];
	}

	/** CURTAIN_OPEN, CURTAIN_CLOSED or CURTAIN_STOPPED; pushed as on unless closed */
	public synchronized int curtainState(int area, int dev) {
		return device(area, dev, CURTAIN).curtainState[dev];
	}

	public synchronized boolean isSocketOn(int area, int dev) {
		return bit(device(area, dev, SOCKET).socketsOn, dev);
	}

	public synchronized boolean isLocked(int area) {
		Room r = rooms.get(area);
		if (r == null) {
			throw new IllegalArgumentException("no area " + area);
		}
		return r.locked;
	}

	public void setLocked(int area, boolean locked) {
		synchronized (this) {
			if (lock(area, locked ? 1 : 0) != SUCCESS) {
				throw new IllegalArgumentException("no area " + area);
			}
		}
		changed(PUSH_LOCKS);
	}

	public synchronized void setWorkingMode(int mode) {
		workingMode = mode;
	}

	/** The mode op 80 sent (CliPtlGtyMode code: 0 wireless, 1 AP, 2 wired), -1 before any */
	public synchronized int gatewayMode() {
		return gatewayMode;
	}

	/** The server setting op 80 sent (1 connect to the server, 0 not), -1 before any */
	public synchronized int serverSetting() {
		return serverSetting;
	}

	/** Adds a protocol converter (baud code 0-7 as in its option 0x0B) to the home */
	public synchronized void addProtocolConverter(int id, int area, int type, int brand, int model, int baudCode) {
		addSwitch(id, PROTOCOL_CONVERTER, area, new int[] { 0x0B, 7, type >> 8, type & 0xFF, brand >> 8,
				brand & 0xFF, model >> 8, model & 0xFF, baudCode });
	}

	/** Takes every device and switch out of the home, as if all were unpaired from the gateway */
	public synchronized void removeAllDevices() {
		rooms.clear();
		switches.clear();
	}

	/** Takes the wall switches of a type out of the op 4A list */
	public synchronized void removeWallSwitches(int type) {
		wallSwitches.remove(type);
	}

	/** The area the switch's area option (0x00) names */
	public synchronized int switchArea(int switchId) {
		Switch s = switches.get(switchId);
		if (s == null) {
			throw new IllegalArgumentException("no switch " + switchId);
		}
		return switchArea(s);
	}

	/** The op data op 83 kept for a switch's scene (what op 44 returns), null if none */
	public synchronized int[] switchScene(int switchType, int switchId, int sceneId) {
		int[] kept = switchScenes.get(sceneKey(switchType, switchId, sceneId));
		return kept == null ? null : kept.clone();
	}

	private Room device(int area, int dev, int type) {
		Room r = rooms.get(area);
		int exist = r == null ? 0 : type == LIGHT ? r.lights : type == DIMMABLE_LIGHT ? r.dimmable
				: type == CURTAIN ? r.curtains : r.sockets;
		if (!bit(exist, dev)) {
			throw new IllegalArgumentException("no device " + dev + " of type " + type + " in area " + area);
		}
		return r;
	}

	// ---------------------------------------------------------------- helpers

	private static boolean bit(int bits, int dev) {
		return dev >= 1 && dev <= 8 && ((bits >> (dev - 1)) & 1) != 0;
	}

	private static int setBit(int bits, int dev, boolean on) {
		return on ? bits | (1 << (dev - 1)) : bits & ~(1 << (dev - 1));
	}

	private static int at(int[] a, int i, int otherwise) {
		return i >= 0 && i < a.length ? a[i] : otherwise;
	}

	private static int[] withHeader(int[] head, List<Integer> rest) {
		int[] data = Arrays.copyOf(head, head.length + rest.size());
		for (int i = 0; i < rest.size(); i++) {
			data[head.length + i] = rest.get(i);
		}
		return data;
	}

	/** A gateway frame; the checksum is the sum of bytes 1..length-3 modulo 256. */
	static int[] frame(int type, int requesterId, int seq, int devType, int op, int[] data) {
		int len = 10 + data.length;
		int[] f = new int[len];
		f[0] = 0x5B;
		f[1] = 0x01;
		f[2] = type;
		f[3] = len;
		f[4] = requesterId;
		f[5] = seq;
		f[6] = devType;
		f[7] = op;
		for (int i = 0; i < data.length; i++) {
			f[8 + i] = data[i] & 0xFF;
		}
		f[len - 2] = checksum(f);
		f[len - 1] = 0x5D;
		return f;
	}

	static int checksum(int[] f) {
		int sum = 0;
		for (int i = 1; i <= f.length - 3; i++) {
			sum += f[i];
		}
		return sum & 0xFF;
	}

	static byte[] toBytes(int[] f) {
		byte[] b = new byte[f.length];
		for (int i = 0; i < f.length; i++) {
			b[i] = (byte) f[i];
		}
		return b;
	}

	/**
	 * The next whole, valid frame on the stream: a gateway frame (0x5B ... 0x5D) or a server frame
	 * (0x6B ... 0x6D, 4-byte big-endian length at 4..7). Bytes that make no valid frame are
	 * skipped. Null at the end of the stream.
	 */
	static int[] readFrame(InputStream in) throws IOException {
		try {
			while (true) {
				int b = in.read();
				if (b < 0) {
					return null;
				}
				int[] f = null;
				if (b == 0x5B) {
					int[] head = { 0x5B, next(in), next(in), next(in) };
					boolean typeOk = head[2] == 0x65 || head[2] == 0x66 || head[2] == 0x67 || head[2] == 0xC9
							|| head[2] == 0xCA || head[2] == 0xCB || head[2] == 0xFF;
					if (head[1] == 0x01 && typeOk && head[3] >= 10) {
						f = rest(in, head, head[3], 0x5D);
					}
				} else if (b == 0x6B) {
					int[] head = new int[8];
					head[0] = 0x6B;
					for (int i = 1; i < 8; i++) {
						head[i] = next(in);
					}
					int len = (head[4] << 24) | (head[5] << 16) | (head[6] << 8) | head[7];
					if (head[1] == 0x01 && (head[2] == 0x02 || head[2] == 0xFF) && len >= 13 && len <= 4096) {
						f = rest(in, head, len, 0x6D);
					}
				}
				if (f != null) {
					return f;
				}
			}
		} catch (EOFException e) {
			return null;
		}
	}

	private static int[] rest(InputStream in, int[] head, int len, int tail) throws IOException {
		int[] f = Arrays.copyOf(head, len);
		for (int i = head.length; i < len; i++) {
			f[i] = next(in);
		}
		return f[len - 1] == tail && f[len - 2] == checksum(f) ? f : null;
	}

	private static int next(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	static void closeQuietly(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
