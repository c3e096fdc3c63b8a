/*
 * Records how one port of a switch device is configured: which area it belongs to and which device
 * id it drives, with INVALID marking either as unset. An AreaItem attached through setAreaItem
 * takes priority over the stored room id in getRoomId. Both setDisabled and setNotConfigured first
 * clear the area, device and room. clone makes a shallow copy.
 */
package cc.ralnero.smarthome.bean;

import java.io.Serializable;

public class PortItem implements Serializable, Cloneable {
	/**
	 * Marker for an unset room id or device id.
	 */
	public static final int INVALID = -1;
	
	private static final long serialVersionUID = 1L;

	private int portId;
	private String name;
	private String switchDeviceId;
	
	private int roomId = INVALID;
	private AreaItem areaItem;
	private int deviceId = INVALID;
	private SwitchItem switchItem;
	private boolean disabled = false;  // 端口被占用后为 true
	
	public PortItem(int deviceId, int floorId, int roomId) {
		this.deviceId = deviceId;
		this.roomId = roomId;
	}

	/**
	 * Sets only the port id and owning switch; room and device stay INVALID until they are set.
	 */
	public PortItem(int id, String switchDeviceId) {
		this.portId = id;
		this.switchDeviceId = switchDeviceId;
	}
	
	public PortItem(int id, String switchDeviceId, String name, int roomId, int deviceId) {
		this.portId = id;
		this.switchDeviceId = switchDeviceId;
		this.name = name;
		this.roomId = roomId;
		this.deviceId = deviceId;
	}

	public void setSwitchDeviceId(String switchDeviceId) {
		this.switchDeviceId = switchDeviceId;
	}

	public int getId() {
		return portId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * 获取端口所在的区域ID
	 */
	public int getRoomId() {
		// 优先使用区域对象的ID
		return ( getAreaItem() != null) ? getAreaItem().getId() : roomId;	
	}
	
	public SwitchItem getSwitchItem() {
		return switchItem;
	}

	public int getDeviceId() {
		return deviceId;
	}
	
	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	public Object clone() {
		Object c = null;
		try {
			// The class implements Cloneable, so this does not throw. The copy shares the same
			// AreaItem and SwitchItem objects with the original.
			c = super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return c;
	}
	
	public AreaItem getAreaItem() {
		return areaItem;
	}

	public void setAreaItem(AreaItem areaItem) {
		this.areaItem = areaItem;
	}

	public void setSwitchItem(SwitchItem switchItem) {
		this.switchItem = switchItem;
	}
	
	/**
	 * 设置端口被占用
	 * @param disabled
	 */
	public void setDisabled(boolean disabled) {
		// Clears even when disabled is false, so re-enabling a port also leaves it unconfigured.
		setAllInvalid();   // 清空之前关联的区域和设备
		this.disabled = disabled;
	}
	
	public boolean isDisabled() {
		return disabled;
	}
	
	private void setAllInvalid() {
		setAreaItem(null);  		// 设置区域无效
		setDeviceId(INVALID);  		// 设置绑定的设备无效
		roomId = INVALID;	 
	}
	
	public void setNotConfigured() {
		setAllInvalid();
	}
	
	// 此处没有判断区域是否绑定
	public boolean isInvalidDeviceId() {
		// Only ids 1 to 4 count as valid; 0, -1 (INVALID) and 5 all return true.
		return (deviceId <= 0 || deviceId >= 5) ? true : false;
	}
}
