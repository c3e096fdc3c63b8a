/*
 * Describes one smart socket by its id and area id, which together identify it, plus its on/off
 * state and chosen flag. Socket and area names are read from the database on first request and
 * then cached, with fixed fallbacks. equals and hashCode compare only id and area id.
 */
package cc.ralnero.smarthome.bean;

import cc.ralnero.smarthome.db.SocketDb;
import cc.ralnero.smarthome.model.Area;
import cc.ralnero.smarthome.model.DevCategory;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlActionBit;

/**
 * 用于保存设备信息的结构体
 *
 * 根据:区域ID和socket_id唯一识别一个插座
 */
public class SocketItem implements DeviceItem {
	public static final String NAME = "智能插座";
	
	private static final long serialVersionUID = 1L;
	
	private final int icon = DevCategory.SOCKET.getIconId();
	
	private int id;  
    private String name; 
    private int areaId; 

	/**
	 * On/off state that the socket list shows on its toggle; callers set it through setTurnOn.
	 */
	private boolean turnOn;
	private String areaName;
	private boolean chosen;
	private CliPtlActionBit action = CliPtlActionBit.ON; // default ON
	
	public SocketItem(int id, int areaId) {
		this.id = id;
        this.areaId = areaId;
	}
	
	public SocketItem(int id, String name, int areaId) {
		this.id = id;
        this.areaId = areaId;
		this.name = name;
	}

	@Override
	public int getIcon() {
		return icon;
	}
	
	@Override
	public int getId() {
		return id;
	}	
	
	public boolean isTurnOn() {
		return turnOn;
	}
	
	public void setTurnOn(boolean turnOn) {
		this.turnOn = turnOn;
	}

	@Override
	public String getName() {
		if (name == null) {
			// Queried once from SocketDb; with no stored name it becomes "插座-" plus the id, e.g.
			// "插座-2". Later renames in the database are not seen by this object.
			name = SocketDb.querySocketName(areaId, id);
			if (name == null) {
				name = "插座-" + id;
			}
		}
		return name;
	}
	
	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public synchronized String getAreaName() {
		// Synchronized lazy lookup that falls back to "未命名区域"; the value is cached for the
		// object's life.
		if( areaName == null){
		    areaName = Area.queryAreaName(areaId);
			if (areaName == null) {
				areaName = "未命名区域";
			}
		}
		return areaName;
	}

	@Override
	public boolean isChosen() {
		return chosen;
	}
	
	public void setChosen(boolean chosen) {
		this.chosen = chosen;
	}

	@Override
	public int getAreaId() {
		return areaId;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if( o instanceof SocketItem){
			SocketItem obj = (SocketItem)o;
			// Names and state are ignored, so two objects for the same socket compare equal.
			if( (id == obj.id) && (areaId == obj.areaId)){
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		// For id 2 in area 1: (17*31+2)*31+1 = 16400.
		int result = 17;
		result = 31 * result + id;
		result = 31 * result + areaId;
		return result;
	}

	@Override
	public void setAction(CliPtlActionBit action) {
		this.action = action;
	}
	
	@Override
	public CliPtlActionBit getAction() {
		return action;
	}
}
