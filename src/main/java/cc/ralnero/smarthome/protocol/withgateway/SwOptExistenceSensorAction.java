/*
 * decode turns each bitmap into a list of SupportedPort, and encode rebuilds the bitmaps from
 * those lists. The content carries no threshold count, so decode takes thresholdNum from the
 * caller, and data must hold at least 1 + thresholdNum values. The lists returned by the getters
 * are the ones encoded, so editing them changes the next encode.
 */
package cc.ralnero.smarthome.protocol.withgateway;

import java.util.ArrayList;
import java.util.List;

/**
 * Ports an existence sensor switches at each of its thresholds. On the wire the first value is a
 * bitmap of the ports the sensor supports, then one bitmap per threshold, in threshold order, of
 * the ports switched at that threshold. Bit 0 is port 1, bit 7 is port 8.
 */
public class SwOptExistenceSensorAction extends SwitchOptionBase {
	private static final long serialVersionUID = 1L;

	private final List<SupportedPort> supportedPorts = new ArrayList<>();
	private final List<List<SupportedPort>> actions = new ArrayList<>();

	static SwOptExistenceSensorAction decode(int[] data, int thresholdNum) {
		SwOptExistenceSensorAction swOptAction = new SwOptExistenceSensorAction();
		swOptAction.supportedPorts.addAll(SupportedPort.fromBitmap(data[0]));
		for (int i = 0; i < thresholdNum; i++) {
			swOptAction.actions.add(SupportedPort.fromBitmap(data[1 + i]));
		}
		return swOptAction;
	}

	public List<SupportedPort> getSupportedPorts() {
		return supportedPorts;
	}

	/**
	 * One list per threshold, in threshold order. The lists are the ones encoded, so changing
	 * them changes what is sent.
	 */
	public List<List<SupportedPort>> getActions() {
		return actions;
	}

	@Override
	int getOptionMask() {
		return 0x0400;
	}

	@Override
	int[] encode() {
		// The content length follows the number of threshold lists, so adding or removing a list
		// changes how many values are sent.
		int[] data = new int[1 + actions.size()];
		data[0] = SupportedPort.toBitmap(supportedPorts);
		for (int i = 0; i < actions.size(); i++) {
			data[1 + i] = SupportedPort.toBitmap(actions.get(i));
		}
		return data;
	}

	@Override
	int getOpType() {
		return 0x0A;
	}

	/**
	 * A port of the sensor; the ordinal is its bit in the bitmaps.
	 */
	public enum SupportedPort {
		PORT_1, PORT_2, PORT_3, PORT_4, PORT_5, PORT_6, PORT_7, PORT_8;

		/**
		 * Tests only the eight low bits, so higher bits are ignored. For example, 0x05 gives
		 * PORT_1 and PORT_3.
		 */
		static List<SupportedPort> fromBitmap(int bitmap) {
			List<SupportedPort> ports = new ArrayList<>();
			for (SupportedPort port : values()) {
				if (((bitmap >> port.ordinal()) & 0x01) != 0) {
					ports.add(port);
				}
			}
			return ports;
		}

		/**
		 * ORs in one bit per port. A duplicate port sets the same bit again, and an empty list
		 * gives 0.
		 */
		static int toBitmap(List<SupportedPort> ports) {
			int bitmap = 0;
			for (SupportedPort port : ports) {
				bitmap |= 1 << port.ordinal();
			}
			return bitmap;
		}

		@Override
		public String toString() {
			// The label counts from 1, so PORT_1 shows as 端口1.
			return "端口" + (ordinal() + 1);
		}
	}
}
