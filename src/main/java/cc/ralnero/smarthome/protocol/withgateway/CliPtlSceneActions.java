/*
 * Serializable holder of a scene's actions: action bits keyed by device type and two integer
 * levels, and brightness values keyed by two integer levels.
 */
package cc.ralnero.smarthome.protocol.withgateway;

import java.io.Serializable;
import java.util.HashMap;

public class CliPtlSceneActions implements Serializable {

	private static final long serialVersionUID = 1L;

	public HashMap<CliPtlDevType, HashMap<Integer, HashMap<Integer, CliPtlActionBit>>> commonList;
	public HashMap<Integer, HashMap<Integer, CliPtlBrightness>> dimmableList;
	
	/**
	 * A null map counts the same as an empty one, so a fresh instance reports true.
	 */
	public boolean isAllUnavaliable() {
		return (commonList == null || commonList.isEmpty() ) && (dimmableList == null || dimmableList.isEmpty());
	}
}
