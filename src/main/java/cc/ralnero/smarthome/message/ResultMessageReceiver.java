/*
 * Handler callback that consumes the Messages built by ResultMessage. For every local or remote
 * result it shows the bundled detail text as a toast, then notifies the matching listener only on
 * success. Listeners are set through chained setters and may stay null, in which case only the
 * toast appears.
 */
package cc.ralnero.smarthome.message;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cc.ralnero.smarthome.AppContext;
import cc.ralnero.smarthome.tool.ToastHelper;

public class ResultMessageReceiver implements Handler.Callback {

    private LoginResultListener loginResultListener;
    private UpdateDeviceListResultListener updateDeviceListResultListener;

    @Override
    public boolean handleMessage(Message msg) {
        // Local messages carry device-list results. A result other than SUCCESS, such as
        // EMPTY_LIST or TIMEOUT, still shows its toast but calls no listener.
        if (msg.what == ResultMessage.MSG_WHAT_LOCAL) {
            Bundle bundle = msg.getData();
            String detail = bundle.getString(ResultMessage.BUNDLE_KEY_DETAIL);
            ToastHelper.show(AppContext.getInstace(), detail);
            ResultMessage.LOCAL.UpdateDeivceListResult result = (ResultMessage.LOCAL.UpdateDeivceListResult) bundle.getSerializable(ResultMessage.BUNDLE_KEY_UPDATE_DEVICE_LIST_RESULT);
            if (result == ResultMessage.LOCAL.UpdateDeivceListResult.SUCCESS) {
                if (updateDeviceListResultListener != null)
                    updateDeviceListResultListener.onUpdateDeviceListSuccessful();
            }
        } else if (msg.what == ResultMessage.MSG_WHAT_REMOTE) {
            Bundle bundle = msg.getData();
            String detail = bundle.getString(ResultMessage.BUNDLE_KEY_DETAIL);
            ToastHelper.show(AppContext.getInstace(), detail);
            ResultMessage.REMOTE.LoginResult result = (ResultMessage.REMOTE.LoginResult) bundle.getSerializable(ResultMessage.BUNDLE_KEY_LOGIN_RESULT);
            if (result == ResultMessage.REMOTE.LoginResult.SUCCESS) {
                if (loginResultListener != null)
                    loginResultListener.onLoginSuccessful();
            }
        }
        // Returns true for every message, including what codes it does not recognise, so the
        // Handler's own handleMessage is never reached.
        return true;
    }

    /**
     * Returns this so both listeners can be set in one chained expression.
     */
    public ResultMessageReceiver setLoginResultListener(LoginResultListener listener) {
        loginResultListener = listener;
        return this;
    }

    public ResultMessageReceiver setUpdateDeviceListResultListener(UpdateDeviceListResultListener listener) {
        updateDeviceListResultListener = listener;
        return this;
    }
}
