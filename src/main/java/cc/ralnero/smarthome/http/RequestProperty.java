/*
 * Builds an ordered set of request headers. Each builder method puts one fixed header name, and a
 * repeated call replaces the earlier value. build copies the map, so later builder calls do not
 * change an instance already built.
 */
package cc.ralnero.smarthome.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP请求头的集合, 由{@link RequestPropertyBuiler}构造
 */
public class RequestProperty {
	private final Map<String, String> property;

	private RequestProperty(RequestPropertyBuiler builder) {
		// Copying into a LinkedHashMap keeps the order in which the headers were first set.
		this.property = new LinkedHashMap<String, String>(builder.property);
	}

	/**
	 * @return 请求头名称到值的映射
	 */
	public Map<String, String> getProperty() {
		return property;
	}

	public static class RequestPropertyBuiler {
		private final Map<String, String> property = new LinkedHashMap<String, String>();

		public RequestPropertyBuiler connection(String connection) {
			property.put("Connection", connection);
			return this;
		}

		public RequestPropertyBuiler authorization(String authorization) {
			property.put("Authorization", authorization);
			return this;
		}

		public RequestPropertyBuiler contentType(String contentType) {
			property.put("Content-Type", contentType);
			return this;
		}

		public RequestProperty build() {
			return new RequestProperty(this);
		}
	}
}
