package cc.ralnero.smarthome.bean;

/**
 * 系统设置页面的一项: 名称和图标资源ID
 */
public class SettingItem {
	private final String name;
	private final int icon;

	public SettingItem(String name, int icon) {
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
