/*
 * A light item that also carries a target brightness, a separate current brightness and a fade-in
 * flag. Its identity, names and on/off state come from LightItem.
 */
package cc.ralnero.smarthome.bean;

public class DimmableLightItem extends LightItem {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Both brightness fields start at 0 and are independent; setting one does not change the
	 * other.
	 */
	private int brightness = 0;
	private int currentBrightness;
	private boolean isFadingIn = false;
	
	public DimmableLightItem(int lightId, int areaId) {
		super(lightId, areaId);
	}

	public DimmableLightItem(int lightId, String name, int areaId) {
		super(lightId, name, areaId);
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	public int getBrightness() {
		return brightness;
	}
	
	public void setFadingIn(boolean fadingIn) {
		this.isFadingIn = fadingIn;
	}

	public boolean isFadingIn() {
		return isFadingIn;
	}
	
	public void setCurrentBrightness(int brightness) {
		currentBrightness = brightness;
	}
	
	public int getCurrentBrightness() {
		return currentBrightness;
	}

}
