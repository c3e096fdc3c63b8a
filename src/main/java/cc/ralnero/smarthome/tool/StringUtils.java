/*
 * Appends the string in a loop to one StringBuilder, so the cost grows with the length of the
 * result.
 */
package cc.ralnero.smarthome.tool;

public class StringUtils {

	private StringUtils() {
	}

	/**
	 * 将str重复times次拼接, times不大于0时返回空串
	 */
	public static String repeat(String str, int times) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < times; i++) {
			sb.append(str);
		}
		return sb.toString();
	}
}
