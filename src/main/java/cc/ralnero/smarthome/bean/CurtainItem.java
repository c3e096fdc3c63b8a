/*
 * Describes one curtain by its id and area id, which together identify it; equals and hashCode use
 * only that pair. The names of the curtain and its area are read from the database on first
 * request and cached, with fixed fallbacks when none is stored. The control bit, state and chosen
 * flag are plain values that callers set.
 */
package cc.ralnero.smarthome.bean;

import cc.ralnero.smarthome.db.CurtainDb;
import cc.ralnero.smarthome.model.Area;
import cc.ralnero.smarthome.model.DevCategory;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlAction;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlActionBit;

/**
 * 用于保存设备信息的结构体
 *
 * 根据:ID 和 区域ID 唯一識別一個窗簾
 */
public class CurtainItem implements DeviceItem {
	public static final String NAME = "智能窗帘";
	public static final String UNIT = "幅";

	private static final long serialVersionUID = 1L;
	
	/**
	 * Every curtain gets the same icon, taken from the device category.
	 */
	private final int icon = DevCategory.CURTAIN.getIconId();
	private int imageId;
	/**
	 * Control bit for this curtain; it stays ON until setAction changes it.
	 */
	private CliPtlActionBit action = CliPtlActionBit.ON; // default ON
	
    private int id;
	private int areaId;
	private String name;
	private String areaName;
	private boolean chosen;
	/**
	 * Last known state as a protocol action; it stays null until setState is called.
	 */
	private CliPtlAction state;
	
	public CurtainItem(int id, int areaId) {
		this.id = id;
        this.areaId = areaId;
	}
	
	public CurtainItem(int curtainId, String name, int areaId) {
		this.id = curtainId;
        this.areaId = areaId;
		this.name = name;
	}

	@Override
	public int getIcon() {
		return icon;
	}
	
	public int getImageId() {
		return imageId;
	}
	
	public void setImageId(int imageId) {
		this.imageId = imageId;
	}
	
	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		// Read from CurtainDb on first use and then cached, so a later database rename is not seen
		// here. If there is no stored name, the name falls back to "窗帘-" plus id, e.g. "窗帘-3".
		if (name == null) {
			name = CurtainDb.queryCurtainName(areaId, id);
			if (name == null) {
				name = "窗帘-" + id;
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
		// Synchronized, so two threads asking at once run a single query. The result, or "未命名区域"
		// when the area has no name, is kept for later calls.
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
		if( o instanceof CurtainItem){
			CurtainItem obj = (CurtainItem)o;
			// Name, state and flags play no part, so two items for the same curtain are equal even
			// if their names differ.
			if( (id == obj.id) && (areaId == obj.areaId)){
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		// For id 3 in area 2: 17*31+3 = 530, then 530*31+2 = 16432. Items that are equal always
		// give the same hash, matching equals.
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
	
	public CliPtlAction getState() {
		return state;
	}
	
	public void setState(CliPtlAction state) {
		this.state = state;
	}
	
}
