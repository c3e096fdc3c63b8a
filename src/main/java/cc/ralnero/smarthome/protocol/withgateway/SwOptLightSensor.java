/*
 * Switch option carrying a light sensor's current brightness and a list of thresholds. Each value
 * is a 16-bit number sent as a most-significant element followed by a least-significant element.
 * decode reads this layout from an int array and encode writes it back, so the two round-trip for
 * values from 0 to 0xFFFF.
 */
package cc.ralnero.smarthome.protocol.withgateway;

import java.util.ArrayList;
import java.util.Iterator;

public class SwOptLightSensor extends SwitchOptionBase{

	private static final long serialVersionUID = 1L;

	private int currentBrightness;
	private ArrayList<Integer> thresholds = new ArrayList<>();

	@Override
	int getOptionMask() {
		return 0x40;
	}

	SwOptLightSensor() {}

	/**
	 * The array holds no count, so thresholdNum must come from the caller. data needs at least 2 +
	 * 2*thresholdNum elements or an ArrayIndexOutOfBoundsException follows. Example: {0x01, 0x2C,
	 * 0x00, 0x64} with thresholdNum 1 gives brightness 300 and threshold 100.
	 */
	static SwOptLightSensor decode(int[] data, int thresholdNum) {
		int pos = 0;
		int cMSB = data[pos++];
		int cLSB = data[pos++];
		SwOptLightSensor swOptLightSensor = new SwOptLightSensor();
		swOptLightSensor.currentBrightness = SwOptLightSensor.decodeBrightness(cMSB, cLSB);

		for(int i = 0; i < thresholdNum; i++) {
			int msb = data[pos++];
			int lsb = data[pos++];
			int threshold = SwOptLightSensor.decodeBrightness(msb, lsb);
			swOptLightSensor.getThresholds().add(threshold);
		}
		
		return swOptLightSensor;
	}

	public int getCurrentBrightness() {
		return currentBrightness;
	}
	
	public ArrayList<Integer> getThresholds() {
		return this.thresholds;
	}

	/**
	 * Assumes lsb is within 0..255; a larger value would overlap the bits shifted in from msb.
	 */
	private static int decodeBrightness(int msb, int lsb) {
		return ((msb << 8) | lsb);
	}

	@Override
	int[] encode() {
		int len = 2 + this.thresholds.size() * 2;
		int[] data = new int[len];
		int pos = 0;
		data[pos++] = this.currentBrightness >> 8;
		data[pos++] = this.currentBrightness & 0xFF;
		Iterator<Integer> iter = this.thresholds.iterator();
		while (iter.hasNext()) {
			int brightness = iter.next().intValue();
			data[pos++] = brightness >> 8;
			data[pos++] = brightness & 0xFF; 
		}
		return data;
	}

	@Override
	int getOpType() {
		return 0x06;
	}

}
