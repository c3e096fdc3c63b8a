/*
 * Builds the URL-encoded form body that sends a username and password to the account server from
 * the inherited getters. Its encode helper is package-visible so that ChangePasswordInfo can reuse
 * it.
 */
package cc.ralnero.smarthome.account;

import cc.ralnero.smarthome.protocol.withserver.LoginInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 账号和密码, 用于向账号服务器验证身份
 */
public class AccountInfo extends LoginInfo {

	private static final long serialVersionUID = 1L;

	public AccountInfo(String username, String password) {
		super(username, password);
	}

	public String toFormData() {
		return Constants.FIELD_ACCOUNT + encode(getUsername()) + "&"
				+ Constants.FIELD_PASSWORD + encode(getPassword());
	}

	/**
	 * A null value becomes an empty string. If UTF-8 were reported as unsupported, the raw text is
	 * returned as it stands.
	 */
	static String encode(final String src) {
		try {
			return src == null ? "" : URLEncoder.encode(src, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return src;
		}
	}
}
