/*
 * Immutable record that pairs the database row id with the message text and its time in
 * milliseconds.
 */
package cc.ralnero.smarthome.bean;

/**
 * 一条消息记录: 数据库中的id, 内容和时间(毫秒)
 */
public class InfoItem {
	private final int id;
	private final String content;
	private final long time;

	public InfoItem(int id, String content, long time) {
		this.id = id;
		this.content = content;
		this.time = time;
	}

	public int getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public long getTime() {
		return time;
	}
}
