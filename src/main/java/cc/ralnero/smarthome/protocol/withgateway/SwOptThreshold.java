/*
 * Bundles one threshold's values for display and editing. Only the brightness can change after
 * construction. The port list is stored as passed, so changes through getCurrentAction also reach
 * the caller's list. Because equality and hashing use only the id, a threshold whose brightness is
 * edited still finds its entry in a HashMap or HashSet.
 */
package cc.ralnero.smarthome.protocol.withgateway;

import cc.ralnero.smarthome.protocol.withgateway.SwOptExistenceSensorAction.SupportedPort;

import java.util.List;

/**
 * One threshold of a sensor as the configuration rows show it: its brightness, the ports switched
 * at it and its intro and outro scene ids. It is not sent by itself; the brightness travels in
 * SwOptLightSensor and the ports in SwOptExistenceSensorAction. Two thresholds are equal when
 * their ids are, so a threshold stays the same map key while it is edited.
 */
public class SwOptThreshold {
	private final int id;
	private int brightnessThreshold;
	/**
	 * The same list instance the caller passed in, also returned by getCurrentAction.
	 */
	private final List<SupportedPort> currentAction;
	private final int introSceneId;
	private final int outroSceneId;

	public SwOptThreshold(int id, int brightnessThreshold, List<SupportedPort> currentAction,
			int introSceneId, int outroSceneId) {
		this.id = id;
		this.brightnessThreshold = brightnessThreshold;
		this.currentAction = currentAction;
		this.introSceneId = introSceneId;
		this.outroSceneId = outroSceneId;
	}

	public int getId() {
		return id;
	}

	public int getBrightnessThreshold() {
		return brightnessThreshold;
	}

	public void setBrightnessThreshold(int brightnessThreshold) {
		this.brightnessThreshold = brightnessThreshold;
	}

	public List<SupportedPort> getCurrentAction() {
		return currentAction;
	}

	public int getIntroSceneId() {
		return introSceneId;
	}

	public int getOutroSceneId() {
		return outroSceneId;
	}

	@Override
	public boolean equals(Object o) {
		// Compares ids only, so two thresholds with the same id but different brightness are
		// equal. hashCode returns the id to match.
		return (o instanceof SwOptThreshold) && ((SwOptThreshold) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
