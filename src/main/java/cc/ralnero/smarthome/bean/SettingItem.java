/*
 * Same name and icon pair as GeneralItem, typed for the settings grid.
 */
package cc.ralnero.smarthome.bean;

/**
 * 系统设置页面的一项: 名称和图标资源ID
 */
public class SettingItem extends GeneralItem {

	public SettingItem(String name, int icon) {
		super(name, icon);
	}
}
