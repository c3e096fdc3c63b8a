/*
 * Immutable pair of name and drawable resource id, which SettingItem reuses unchanged.
 */
package cc.ralnero.smarthome.bean;

/**
 * 功能页面网格中的一项: 名称和图标资源ID
 */
public class GeneralItem {
	private final String name;
	private final int icon;

	public GeneralItem(String name, int icon) {
		this.name = name;
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public int getIcon() {
		return icon;
	}
}
