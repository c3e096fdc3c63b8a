/*
 * Builds the form body for a password change. It places the account, old password and new password
 * in that fixed order, encodes each value with AccountInfo.encode and joins the fields with "&".
 */
package cc.ralnero.smarthome.account;

import cc.ralnero.smarthome.protocol.withserver.PasswordModInfo;

/**
 * 修改密码所需的信息, 以表单形式提交给账号服务器
 */
public class ChangePasswordInfo extends PasswordModInfo {

	private static final long serialVersionUID = 1L;

	public ChangePasswordInfo(String username, String oldPassword, String newPassword) {
		super(username, oldPassword, newPassword);
	}

	public String toFormData() {
		return Constants.FIELD_ACCOUNT + AccountInfo.encode(getUsername()) + "&"
				+ Constants.FIELD_OLD_PASSWORD + AccountInfo.encode(getOldPassword()) + "&"
				+ Constants.FIELD_NEW_PASSWORD + AccountInfo.encode(getNewPassword());
	}
}
