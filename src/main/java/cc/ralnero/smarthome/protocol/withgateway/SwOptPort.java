/*
 * Switch option holding a switch's ports, each encoded as a triple of port id, room id and device
 * id. decode builds PortItem objects from consecutive triples and flags ports with no assignment.
 * encode writes the list back in the same layout.
 */
package cc.ralnero.smarthome.protocol.withgateway;

import cc.ralnero.smarthome.bean.PortItem;
import cc.ralnero.smarthome.bean.SwitchItem;

import java.util.ArrayList;
import java.util.List;

public class SwOptPort extends SwitchOptionBase{
	private static final long serialVersionUID = 1L;

	public SwitchItem switchItem;
	public List<PortItem> ports = new ArrayList<>();

	/**
	 * data needs at least 3 * portNum elements. Example: {2, 0x03, 0xFF} yields port 2 in room 3.
	 * Since device id 0xFF means unassigned, that port is marked not configured when isNew is true
	 * and disabled otherwise.
	 */
	static SwOptPort decode(int[] data, int portNum, int switchId, CliPtlDevType switchDevType, String switchDeviceId, boolean isNew)
			throws CliPtlUndefinedCodeException {
		SwOptPort swOptPort = new SwOptPort();
		int pos = 0;
		List<PortItem> ports = new ArrayList<>();
		for (int i = 0; i < portNum; i++) {
			int portId = data[pos++];
			int roomId = data[pos++];
			int devId = data[pos++];
			PortItem port = new PortItem(portId, switchDeviceId, null, roomId, devId);
			// room or device id 0x00/0xFF means the port has no assignment
			if (roomId == 0x00 || roomId == 0xFF ||
				devId == 0x00 || devId == 0xFF) {
				if (isNew) {
					port.setNotConfigured();
				} else {
					port.setDisabled(true);
				}
			}
			ports.add(port);
		}
		swOptPort.getPorts().addAll(ports);
		return swOptPort;
	}

	public List<PortItem> getPorts() {
		return this.ports;
	}

	@Override
	int getOptionMask() {
		return 0x0200;
	}

	@Override
	int[] encode() {
		int numOfports = this.ports.size();
		int[] data;
		// With no ports the payload is an empty array rather than null.
		if (numOfports == 0) {
			data = new int[0];
		} else {
			data = new int[numOfports * 3];
			for(int i=0; i<numOfports; i++) {
				PortItem port = this.ports.get(i);
				int id = port.getId();
				int areaId;
				int deviceId;
				// A disabled port is written with 0xFF for both ids, one of the markers decode
				// treats as unassigned, so decoding it again flags the port unassigned.
				if(port.isDisabled()) {
					areaId = 0xFF;
					deviceId = 0xFF;
				} else {
					int roomId = port.getRoomId();
					int floorId = 0;
					areaId = (roomId | floorId);
					deviceId = port.getDeviceId();
				}
				data[i*3] = id;
				data[i*3+1] = areaId;
				data[i*3+2] = deviceId;
			}
		}
		return data;
	}

	@Override
	int getOpType() {
		return 0x09;
	}

}
