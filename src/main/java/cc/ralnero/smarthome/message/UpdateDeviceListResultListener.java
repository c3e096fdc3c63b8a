/*
 * Callback with no arguments, through which failures are not reported.
 */
package cc.ralnero.smarthome.message;

/**
 * 设备列表更新成功时回调
 */
public interface UpdateDeviceListResultListener {
    void onUpdateDeviceListSuccessful();
}
