/*
 * Keeps the configured scene ids in insertion order. decode copies every value, and encode writes
 * each id masked to one byte.
 */
package cc.ralnero.smarthome.protocol.withgateway;

import java.util.ArrayList;
import java.util.List;

/**
 * Scenes configured on the switch. On the wire it is the id of each configured scene, one value
 * each, so the length is the number of scenes; an empty content means none is configured.
 */
public class SwOptScenario extends SwitchOptionBase {
	private static final long serialVersionUID = 1L;

	/**
	 * Holds boxed ids, so contains compares them by value.
	 */
	private final List<Integer> sceneIds = new ArrayList<>();

	static SwOptScenario decode(int[] data) {
		SwOptScenario swOptScenario = new SwOptScenario();
		for (int sceneId : data) {
			swOptScenario.sceneIds.add(sceneId);
		}
		return swOptScenario;
	}

	public boolean isConfiged(int sceneId) {
		return sceneIds.contains(sceneId);
	}

	/** Lists the scene as configured, once. */
	public void setConfiged(int sceneId) {
		// The check keeps ids unique, so encode never sends the same scene twice.
		if (!sceneIds.contains(sceneId)) {
			sceneIds.add(sceneId);
		}
	}

	@Override
	int getOptionMask() {
		return 0x0010;
	}

	@Override
	int[] encode() {
		int[] data = new int[sceneIds.size()];
		for (int i = 0; i < data.length; i++) {
			// An id above 255 keeps only its low byte, so 257 is sent as 1.
			data[i] = sceneIds.get(i) & 0xFF;
		}
		return data;
	}

	@Override
	int getOpType() {
		return 0x04;
	}
}
