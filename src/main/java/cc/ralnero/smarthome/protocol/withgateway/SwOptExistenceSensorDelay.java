/*
 * decode joins two byte values into the delay, and encode splits it back the same way.
 */
package cc.ralnero.smarthome.protocol.withgateway;

/**
 * Delay of an existence sensor, in seconds. On the wire it is two values, high byte then low
 * byte.
 */
public class SwOptExistenceSensorDelay extends SwitchOptionBase {
	private static final long serialVersionUID = 1L;

	private int delay;

	public SwOptExistenceSensorDelay(int delay) {
		this.delay = delay;
	}

	static SwOptExistenceSensorDelay decode(int[] data) {
		// Assumes each value is already 0 to 255. For example, 0x01 and 0x2C give 300 seconds.
		return new SwOptExistenceSensorDelay((data[0] << 8) | data[1]);
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	@Override
	int getOptionMask() {
		return 0x0100;
	}

	@Override
	int[] encode() {
		// A delay above 65535 loses its high bits.
		return new int[] { (delay >> 8) & 0xFF, delay & 0xFF };
	}

	@Override
	int getOpType() {
		return 0x08;
	}
}
