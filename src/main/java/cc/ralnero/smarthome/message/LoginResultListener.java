/*
 * Callback with no arguments, through which only success is reported.
 */
package cc.ralnero.smarthome.message;

/**
 * 远程登录成功时回调
 */
public interface LoginResultListener {
    void onLoginSuccessful();
}
