/*
 * Describes one light by its id and area id, which together identify it; the id alone repeats
 * across areas. Light and area names are read from the database on first request, then cached,
 * with fixed fallbacks. Equality checks instanceof LightItem, so a DimmableLightItem with the same
 * pair equals a plain LightItem.
 */
package cc.ralnero.smarthome.bean;

import cc.ralnero.smarthome.db.LightDb;
import cc.ralnero.smarthome.model.Area;
import cc.ralnero.smarthome.model.DevCategory;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlActionBit;

/**
 * 用于保存设备信息的结构体
 *
 * 根据:区域ID和灯ID唯一识别一个灯
 */
public class LightItem implements DeviceItem {
	public static final String NAME = "智能灯";
	
	public static final String UNIT = "盏";
	
	private static final long serialVersionUID = 1L;
	
	private final int icon = DevCategory.LIGHT.getIconId();
	
    private int id; // 灯 ID(非唯一)
    private String name;
	private int areaId; // (灯所处区域的ID)
	private boolean turnOn;
	private String areaName;
	private boolean chosen;
	/**
	 * Control bit for this light; it stays ON until setAction changes it.
	 */
	private CliPtlActionBit action = CliPtlActionBit.ON; // default ON
	
	public LightItem(int id, int areaId) {
		this.id = id;
        this.areaId = areaId;
	}
	
	public LightItem(int id, String name, int areaId) {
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

	public void setTurnOn( boolean turnOn) {
		this.turnOn = turnOn;
	}

	@Override
	public String getName() {
		// Queried once from LightDb; with no stored name it becomes "灯-" plus the id, e.g. "灯-5".
		// Later database changes are not picked up by this object.
		if (name == null) {
			name = LightDb.queryLightName(areaId, id);
			if (name == null) {
				name = "灯-" + id;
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
		// Synchronized lazy lookup that falls back to "未命名区域" when no area name exists; either
		// value is cached.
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
		if( o instanceof LightItem){
			LightItem obj = (LightItem)o;
			if( (id == obj.id) && (areaId == obj.areaId)){
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		// Mixes the same two fields that equals compares: id 1 in area 4 gives (17*31+1)*31+4 =
		// 16372.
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
