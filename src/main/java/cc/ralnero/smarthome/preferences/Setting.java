/*
 * Reads and writes the app's settings in one private SharedPreferences file, which it gets from
 * AppContext on every call. Each setter opens an editor, writes its value, and commits
 * synchronously, returning whether the commit succeeded. Each getter reads with either a fixed
 * default or one the caller supplies. Per-user values are stored under keys made by appending the
 * username to a prefix, so the set of remembered usernames is rebuilt by scanning every key for
 * that prefix. The new-version check compares the stored version code with the running app's
 * version code.
 */
package cc.ralnero.smarthome.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import cc.ralnero.smarthome.AppContext;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 用于获取保存在SharedPreferences中的配置项的值
 * 
 */
public class Setting {
    /**
     * Every key below lives in this single file, so the key constants must stay distinct from one
     * another.
     */
    private static final String PREFS_NAME = "cc.ralnero.smarthome.PREFS_FILE_NAME";

    private static final String PREFS_KEY_LAST_VERSION_CHECK_TIME = "PREFS_KEY_LAST_VERSION_CHECK_TIME";

    private static final String PREFS_KEY_NEW_VERSION_CODE = "PREFS_KEY_NEW_VERSION_CODE";

    private static final String PREFS_KEY_REMOTE_SERVER_IP = "PREFS_KEY_REMOTE_SERVER_IP";

    private static final String PREFS_KEY_REMOTE_SERVER_PORT = "PREFS_KEY_REMOTE_SERVER_PORT";

    /**
     * The full key is this prefix followed by the username, giving one boolean per user.
     */
    private static final String PREFS_KEY_AUTO_REMOTE_LOGIN_PREIFX = "PREFS_KEY_AUTO_REMOTE_LOGIN_PREIFX";

    /**
     * The boolean under prefix plus username marks the username as remembered and also records
     * whether its password should be kept; getRememberedUserNameSet finds users by this prefix
     * alone.
     */
    private static final String PREFS_KEY_REMEMBERED_USERNAME_PREFIX = "PREFS_KEY_REMEMBERED_USERNAME_PREFIX";

    /**
     * This prefix does not begin with the username prefix, so password keys are never picked up by
     * the username scan.
     */
    private static final String PREFS_KEY_REMEMBERED_PASSWORD_PREFIX = "PREFS_KEY_REMEMBERED_PASSWORD_PREFIX";

    private static final String PREFS_KEY_LAST_USERNAME = "PREFS_KEY_LAST_USERNAME";

    private static final String PREFS_KEY_USERNAME_WHICH_NEED_REMEMBER_PASSWORD = "PREFS_KEY_USERNAME_WHICH_NEED_REMEMBER_PASSWORD";

    private static final String PREFS_KEY_REMOTE_GATEWAY_ID = "PREFS_KEY_REMOTE_GATEWAY_ID";

    private static final String PREFS_KEY_GATEWAY_MODULE_HOST = "PREFS_KEY_GATEWAY_MODULE_HOST";

    private static final String PREFS_KEY_GATEWAY_BROADCAST_ADDRESS = "PREFS_KEY_GATEWAY_BROADCAST_ADDRESS";

    private static final String PREFS_KEY_ACCOUNT_SERVER_BASE_URL = "PREFS_KEY_ACCOUNT_SERVER_BASE_URL";

    private static final String PREFS_KEY_VERSION_INFO_URL = "PREFS_KEY_VERSION_INFO_URL";


    /**
     * 获取该项目SharedPreferences实例
     * 
     * @return
     * 
     */
    public static SharedPreferences getSharedPreferences() {
        // No instance is cached here; each getter and setter calls this again. MODE_PRIVATE limits
        // access to the file to this app.
        return AppContext.getInstace().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 设置远程服务器ip地址
     * 
     * @param ip
     * 
     */
    public static boolean setRemoteServerIpAddress(String ip) {
        final SharedPreferences settings = getSharedPreferences();
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_KEY_REMOTE_SERVER_IP, ip);
        // commit writes to disk before returning and yields false if the write failed; every
        // setter returns that result.
        return editor.commit();
    }

    /**
     * 返回远程服务器ip地址
     * 
     * @return
     * 
     */
    public static String getRemoteServerIpAddress() {
        // Returns an empty string rather than null when no address has been stored.
        return getSharedPreferences().getString(PREFS_KEY_REMOTE_SERVER_IP, "");
    }

    /**
     * 返回远程服务器端口号, 如果没有设置, 则返回-1
     * 
     * @return
     * 
     */
    public static int getRemoteServerPort() {
        // -1 is the "not set" value, so callers must check for it before using the port.
        return getSharedPreferences().getInt(PREFS_KEY_REMOTE_SERVER_PORT, -1);
    }

    /**
     * 设置远程服务端口号
     * 
     */
    public static boolean setRemoteServerPort(int port) {
        final SharedPreferences settings = getSharedPreferences();
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PREFS_KEY_REMOTE_SERVER_PORT, port);
        return editor.commit();
    }

    /**
     * 根据用户名设置远程登录时是否自动登录
     * 
     * @param username
     * @param enabled
     * 
     */
    public static boolean setAutoRemoteLoginEnabled(String username, boolean enabled) {
        final SharedPreferences settings = getSharedPreferences();
        final SharedPreferences.Editor editor = settings.edit();
        // The key is built by string concatenation, so a null username becomes the suffix "null"
        // rather than throwing.
        editor.putBoolean(PREFS_KEY_AUTO_REMOTE_LOGIN_PREIFX + username, enabled);
        return editor.commit();
    }

    /**
     * 根据用户名返回远程登录时是否自动登录
     * 
     * @param username
     * 
     */
    public static boolean isAutoRemoteLoginEnabled(String username) {
        // Usernames that were never stored read as false.
        return getSharedPreferences().getBoolean(PREFS_KEY_AUTO_REMOTE_LOGIN_PREIFX + username, false);
    }

    /**
     * 获取最新版本版本号
     * 
     * @return
     * 
     */
    public static int getNewVersionCode() {
        // With nothing stored this returns 0, so isNewVersionAvaiable reports false for any
        // installed version code of 0 or more.
        return getSharedPreferences().getInt(PREFS_KEY_NEW_VERSION_CODE, 0);
    }

    /**
     * 设置最新版本版本号
     * 
     * @return
     * 
     */
    public static boolean setNewVersionCode(int code) {
        final SharedPreferences settings = getSharedPreferences();
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PREFS_KEY_NEW_VERSION_CODE, code);
        return editor.commit();
    }

    /**
     * 是否有新版本
     * 
     * @return
     * 
     */
    public static boolean isNewVersionAvaiable() {
        // The comparison is strict: a stored code of 12 against an installed 12 gives false, and
        // 13 gives true.
        return getNewVersionCode() > AppContext.getInstace().getVersionCode();
    }

    /**
     * 设置上次版本检查时间
     * 
     * @param time
     * 
     */
    public static boolean setLastVersionCheckTime(long time) {
        final SharedPreferences settings = getSharedPreferences();
        final SharedPreferences.Editor editor = settings.edit();
        editor.putLong(PREFS_KEY_LAST_VERSION_CHECK_TIME, time);
        return editor.commit();
    }

    /**
     * 返回上次版本检查时间
     * 
     * @return
     * 
     */
    public static long getLastVersionCheckTime() {
        // Returns 0 when no check has been recorded. The unit is whatever the caller passed to
        // setLastVersionCheckTime.
        return getSharedPreferences().getLong(PREFS_KEY_LAST_VERSION_CHECK_TIME, 0);
    }

    /**
     * 返回所有记住的用户名集合
     * 
     * @return
     * 
     */
    public static Set<String> getRememberedUserNameSet() {
        final Set<String> usernameSet = new HashSet<String>();
        // getAll returns every entry in the file, so this scan visits all settings, not just
        // usernames.
        final Map<String, ?> map = getSharedPreferences().getAll();
        final Set<String> keySet = map.keySet();
        final Iterator<String> iter = keySet.iterator();
        while (iter.hasNext()) {
            final String key = iter.next();
            // For example, the prefix followed by "alice" yields "alice". Because the result is a
            // set, each username appears once.
            if (key.startsWith(PREFS_KEY_REMEMBERED_USERNAME_PREFIX)) {
                // A key equal to the bare prefix carries no username and is skipped.
                if (key.length() != PREFS_KEY_REMEMBERED_USERNAME_PREFIX.length()) {
                    final String username = key.substring(PREFS_KEY_REMEMBERED_USERNAME_PREFIX.length());
                    usernameSet.add(username);
                }
            }
        }
        return usernameSet;
    }

    /**
     * 添加一条记住的用户名
     * 
     * @param username
     * @param rememberPassword
     * 
     */
    public static boolean addRememberedUserName(String username, boolean rememberPassword) {
        final SharedPreferences settings = getSharedPreferences();
        final SharedPreferences.Editor editor = settings.edit();
        // The flag written here is the value isPasswordShouldBeRemembered reads back. Writing the
        // same username again overwrites its flag.
        editor.putBoolean(PREFS_KEY_REMEMBERED_USERNAME_PREFIX + username, rememberPassword);
        // The username is written in the same commit as its flag, so both are saved or neither is.
        // It also becomes the value getLastUserName returns.
        editor.putString(PREFS_KEY_LAST_USERNAME, username);
        return editor.commit();
    }

    /**
     * 用户是否选择过需要记住密码
     * 
     * @param username
     * @return
     * 
     */
    public static boolean isPasswordShouldBeRemembered(String username) {
        // Returns false for a username that addRememberedUserName never stored.
        return getSharedPreferences().getBoolean(PREFS_KEY_REMEMBERED_USERNAME_PREFIX + username, false);
    }

    /**
     * 设置某一用户名的登录密码
     * 
     * @param username
     * @param password
     * 
     */
    public static boolean setRememberedPassword(String username, String password) {
        final SharedPreferences settings = getSharedPreferences();
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_KEY_REMEMBERED_PASSWORD_PREFIX + username, password);
        return editor.commit();
    }

    /**
     * 获取用户名对应的密码
     * 
     * @param username
     * 
     */
    public static String getRememberedPassword(String username) {
        // Returns null when no password is stored, unlike getRemoteServerIpAddress, which returns
        // an empty string.
        return getSharedPreferences().getString(PREFS_KEY_REMEMBERED_PASSWORD_PREFIX + username, null);
    }

    /**
     * 获取上次登陆的用户名
     * 
     * @return
     * 
     */
    public static String getLastUserName() {
        // Stays null until addRememberedUserName has been called at least once.
        return getSharedPreferences().getString(PREFS_KEY_LAST_USERNAME, null);
    }


    /**
     * 设置需要记住密码的用户名
     * 
     * @param username
     * @return
     * 
     */
    public static boolean setUsernameWhichNeedRememberPassword(String username) {
        final SharedPreferences settings = getSharedPreferences();
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_KEY_USERNAME_WHICH_NEED_REMEMBER_PASSWORD, username);
        return editor.commit();
    }

    /**
     * 从本地获取需要记住密码的用户名
     * 
     * @return
     * 
     */
    public static String getUsernameWhichNeedRememberPassword() {
        // Returns null until setUsernameWhichNeedRememberPassword has stored a value.
        return getSharedPreferences().getString(PREFS_KEY_USERNAME_WHICH_NEED_REMEMBER_PASSWORD, null);
    }

    /**
     * 设置远程网关id
     * 
     * @param gatewayId
     * 
     */
    public static boolean setRemoteGatewayId(String gatewayId) {
        final SharedPreferences settings = getSharedPreferences();
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_KEY_REMOTE_GATEWAY_ID, gatewayId);
        return editor.commit();
    }


    /**
     * 获取远程网关id
     * 
     * @return
     * 
     */
    public static String getRemoteGatewayId() {
        // Returns null when no gateway id has been saved.
        return getSharedPreferences().getString(PREFS_KEY_REMOTE_GATEWAY_ID, null);
    }

    /**
     * 设置网关WIFI模块的地址(配置向导连接的网关)
     * 
     * @param host
     * 
     */
    public static boolean setGatewayModuleHost(String host) {
        final SharedPreferences settings = getSharedPreferences();
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_KEY_GATEWAY_MODULE_HOST, host);
        return editor.commit();
    }

    /**
     * 返回网关WIFI模块的地址
     * 
     * @return
     * 
     */
    public static String getGatewayModuleHost() {
        // When nothing has been saved, the built-in default host is returned.
        return getSharedPreferences().getString(PREFS_KEY_GATEWAY_MODULE_HOST, "192.168.16.254");
    }

    /**
     * 设置局域网内查找网关时使用的广播地址
     * 
     * @param address
     * 
     */
    public static boolean setGatewayBroadcastAddress(String address) {
        final SharedPreferences settings = getSharedPreferences();
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_KEY_GATEWAY_BROADCAST_ADDRESS, address);
        return editor.commit();
    }

    /**
     * 返回局域网内查找网关时使用的广播地址
     * 
     * @return
     * 
     */
    public static String getGatewayBroadcastAddress(String defaultAddress) {
        // The caller's default is returned unchanged when no address has been stored.
        return getSharedPreferences().getString(PREFS_KEY_GATEWAY_BROADCAST_ADDRESS, defaultAddress);
    }

    /**
     * 设置账号服务器的基础地址, 以"/"结尾
     * 
     * @param url
     * 
     */
    public static boolean setAccountServerBaseUrl(String url) {
        final SharedPreferences settings = getSharedPreferences();
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_KEY_ACCOUNT_SERVER_BASE_URL, url);
        return editor.commit();
    }

    /**
     * 返回账号服务器的基础地址
     * 
     * @return
     * 
     */
    public static String getAccountServerBaseUrl(String defaultUrl) {
        // The URL is stored and returned as given, so callers supply the trailing "/" described in
        // the setter's doc themselves.
        return getSharedPreferences().getString(PREFS_KEY_ACCOUNT_SERVER_BASE_URL, defaultUrl);
    }

    /**
     * 设置版本信息文件的地址
     * 
     * @param url
     * 
     */
    public static boolean setVersionInfoUrl(String url) {
        final SharedPreferences settings = getSharedPreferences();
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_KEY_VERSION_INFO_URL, url);
        return editor.commit();
    }

    /**
     * 返回版本信息文件的地址
     * 
     * @return
     * 
     */
    public static String getVersionInfoUrl(String defaultUrl) {
        // The caller's default is returned when no URL has been stored.
        return getSharedPreferences().getString(PREFS_KEY_VERSION_INFO_URL, defaultUrl);
    }

}
