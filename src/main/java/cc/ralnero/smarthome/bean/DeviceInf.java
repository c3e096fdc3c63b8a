/*
 * Lets devices and switches share one list type. The defaults give the non-switch answers (0 or
 * null), so an implementation that is not a switch needs only getId and getName.
 */
package cc.ralnero.smarthome.bean;

import cc.ralnero.smarthome.model.DevCategory;

import java.util.List;

/**
 * 设备列表中各项的公共类型: 受控设备(DeviceItem)和开关(SwitchItem)
 */
public interface DeviceInf {
	/**
	 * @return 设备编号
	 */
	int getId();

	/**
	 * @return 设备名称
	 */
	String getName();

	/**
	 * @return 开关所在的区域ID, 非开关设备返回0
	 */
	default int getRoomId() {
		return 0;
	}

	/**
	 * @return 开关的类型, 非开关设备返回null
	 */
	default DevCategory getSwitchType() {
		return null;
	}

	/**
	 * @return 开关的设备ID, 非开关设备返回null
	 */
	default String getSwitchDeviceId() {
		return null;
	}

	/**
	 * @return 开关的端口列表, 非开关设备返回null
	 */
	default List<PortItem> getPorts() {
		return null;
	}
}
