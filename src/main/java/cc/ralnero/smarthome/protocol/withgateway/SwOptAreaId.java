/*
 * decode reads only the first value, and encode writes the id masked to one byte.
 */
package cc.ralnero.smarthome.protocol.withgateway;

/**
 * Area the switch belongs to. On the wire it is one value, the area id.
 */
public class SwOptAreaId extends SwitchOptionBase {
	private static final long serialVersionUID = 1L;

	private int areaId;

	public SwOptAreaId(int areaId) {
		this.areaId = areaId;
	}

	static SwOptAreaId decode(int[] data) {
		return new SwOptAreaId(data[0]);
	}

	public int getAreaId() {
		return areaId;
	}

	public void setAreaId(int areaId) {
		this.areaId = areaId;
	}

	@Override
	int getOptionMask() {
		return 0x0001;
	}

	@Override
	int[] encode() {
		// Only the low byte is sent, so an id of 300 goes out as 44.
		return new int[] { areaId & 0xFF };
	}

	@Override
	int getOpType() {
		return 0x00;
	}
}
