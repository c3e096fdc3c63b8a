/*
 * Immutable username and password pair, stored as given with no checks. Serializable lets it
 * travel as one object.
 */
package cc.ralnero.smarthome.protocol.withserver;

import java.io.Serializable;

/**
 * 远程登录使用的账号和密码
 */
public class LoginInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String username;
    private final String password;

    public LoginInfo(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
