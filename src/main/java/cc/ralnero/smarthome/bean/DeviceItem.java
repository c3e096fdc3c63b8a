package cc.ralnero.smarthome.bean;

import cc.ralnero.smarthome.protocol.withgateway.CliPtlActionBit;

import java.io.Serializable;

/**
 * 所有设备对象的 Interface
 */
public interface DeviceItem extends Serializable, DeviceInf {
	/**
	 * @return 获取设备对应的 ID 号码, 不是唯一的
	 */
	int getId();
	
	/**
	 * @return 获取设备对应的 图标 ID
	 */
	int getIcon();

	/**
	 * @return 获取设备的别名
	 */
	String getName();
	
	/**
	 * @param name 设置设备的别名
	 */
	void setName(String name);
	
	/**
	 * @return 获取设备所属的区域名称
	 */
	String getAreaName();
	
	/**
	 * @return 设备是否已经选择
	 */
	boolean isChosen();
	
	/**
	 * @param chosen 设置设备已经选择
	 */
	void setChosen(boolean chosen);
	
	/**
	 * @return 获取设备对应的区域ID
	 */
	int getAreaId();

	/**
	 * @param action 设置当前动作的客户端控制报文位
	 */
	void setAction(CliPtlActionBit action);
	
	/**
	 * @return 获取当前动作的客户端控制报文位
	 */
	CliPtlActionBit getAction();
}
