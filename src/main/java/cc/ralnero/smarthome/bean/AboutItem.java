/*
 * Holds one row with a fixed title and right-hand text, plus a flag that callers set once a
 * version check is done.
 */
package cc.ralnero.smarthome.bean;

/**
 * "关于"页面的一行: 类型(1为版本检查行, 0为普通行), 标题和右侧文字
 */
public class AboutItem {
	private final String title;
	private final String rightText;
	/**
	 * Starts false, so a row shows no new-version state until setNewVersionAvailable(true) is
	 * called.
	 */
	private boolean newVersionAvailable = false;

	public AboutItem(int kind, String title, String rightText) {
		this.title = title;
		this.rightText = rightText;
	}

	public String getTitle() {
		return title;
	}

	public String getRightText() {
		return rightText;
	}

	public boolean isNewVersionAvailable() {
		return newVersionAvailable;
	}

	public void setNewVersionAvailable(boolean newVersionAvailable) {
		this.newVersionAvailable = newVersionAvailable;
	}
}
