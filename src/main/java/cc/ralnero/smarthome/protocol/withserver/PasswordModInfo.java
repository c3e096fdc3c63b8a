/*
 * Immutable request data, stored as given, with no check that the passwords differ or are
 * non-null.
 */
package cc.ralnero.smarthome.protocol.withserver;

import java.io.Serializable;

/**
 * 修改密码所需的用户名, 旧密码和新密码
 */
public class PasswordModInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String username;
    private final String oldPassword;
    private final String newPassword;

    public PasswordModInfo(String username, String oldPassword, String newPassword) {
        this.username = username;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    public String getUsername() {
        return username;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }
}
