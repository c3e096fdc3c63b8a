/*
 * Turns app-level requests into Intents for MessageService and starts that service with them, so
 * the sending itself happens in the service. Each public method first checks the shared connection
 * state. It then builds an Intent marked as local or remote traffic, adds an operate type and that
 * operation's parameters as extras, and calls startService. When the state is not a connected one,
 * the request is dropped with no error or return value, so callers cannot tell whether anything
 * was sent. The application Context is captured once, when the class is first loaded.
 */
package cc.ralnero.smarthome.command;

import android.content.Context;
import android.content.Intent;

import cc.ralnero.smarthome.AppContext;
import cc.ralnero.smarthome.communication.ConnectionState;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlAction;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlDevType;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlLockAction;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlOpType;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlSceneActions;
import cc.ralnero.smarthome.protocol.withgateway.SwitchOptions;
import cc.ralnero.smarthome.protocol.withserver.PasswordModInfo;
import cc.ralnero.smarthome.protocol.withserver.RegModInfo;
import cc.ralnero.smarthome.protocol.withserver.SerPtlOpType;
import cc.ralnero.smarthome.service.MessageService;
import cc.ralnero.smarthome.tool.Constants;

public class Command
{
    /**
     * Read during class initialization, so AppContext must already be usable before any method
     * here is first called; every Intent and startService call uses this Context.
     */
    private static Context context = AppContext.getInstace().getApplicationContext();
    
    /**
     * Every local command starts from this Intent, which sets only the local message type; the
     * caller then adds the operate type and parameters under the LOCAL extra keys.
     */
    private static Intent newLocalIntent()
    {
        Intent intent = new Intent(context, MessageService.class);
        intent.putExtra("cc.ralnero.smarthome.EXTRA_MESSAGE_TYPE", Constants.MESSAGE_TYPE_LOCAL);
        return intent;
    }
    
    /**
     * Same as newLocalIntent except for the remote message type; callers put their operation under
     * the REMOTE operate-type key instead.
     */
    private static Intent newRemoteIntent()
    {
        Intent intent = new Intent(context, MessageService.class);
        intent.putExtra("cc.ralnero.smarthome.EXTRA_MESSAGE_TYPE", Constants.MESSAGE_TYPE_REMOTE);
        return intent;
    }
    
    /**
     * Both connected states and both socket-connected states count as connected, whether local or
     * remote.
     */
    private static boolean isConnected()
    {
        ConnectionState.State state = ConnectionState.getInstance().getState();
        boolean connected = false;
        switch (state)
        {
            case LOCAL_CONNECTED:
            case REMOTE_CONNECTED:
            case LOCAL_SOCKET_CONNECTED:
            case REMOTE_SOCKET_CONNECTED:
                connected = true;
                break;
            // Every other state reads as disconnected, which makes every public method here a
            // silent no-op.
            default:
                connected = false;
                break;
        }
        return connected;
    }
    
    /**
     * Asks for the state of one scene button on the given switch; btnIndex travels under the
     * scene-id key, the same key that ctlScene and configLocalScene use.
     */
    public static void stateSceneConfig(CliPtlDevType switchType, int id, int btnIndex)
    {
        if (isConnected())
        {
            Intent intent = newLocalIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_OPERATE_TYPE", CliPtlOpType.OP_STATE_SCENE_CONFIG);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_TYPE", switchType);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_SWITCH_ID", id);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_ID", btnIndex);
            context.startService(intent);
        }
    }
    
    /**
     * Carries no parameters, only the operate type.
     */
    public static void stateSwitchIdList()
    {
        if (isConnected())
        {
            Intent intent = newLocalIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_OPERATE_TYPE", CliPtlOpType.OP_STATE_SWITCH_ID_LIST);
            context.startService(intent);
        }
    }
    
    public static void stateGatewayId()
    {
        if (isConnected())
        {
            Intent intent = newLocalIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_OPERATE_TYPE", CliPtlOpType.OP_STATE_GATEWAY_ID);
            context.startService(intent);
        }
    }
    
    /**
     * The area id and lock action are sent as two separate extras alongside the operate type.
     */
    public static void ctlNoDisturb(int areaId, CliPtlLockAction action)
    {
        if (isConnected())
        {
            Intent intent = newLocalIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_OPERATE_TYPE", CliPtlOpType.OP_CTL_NO_DISTURB);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_AREA_ID", areaId);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_LOCK_ACTION", action);
            context.startService(intent);
        }
    }
    
    /**
     * The target device is addressed by three extras (type, area and id), and the action is added
     * as a fourth.
     */
    public static void ctlDevice(CliPtlDevType devType, int devId, int areaId, CliPtlAction action)
    {
        if (isConnected())
        {
            Intent intent = newLocalIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_OPERATE_TYPE", CliPtlOpType.OP_CTL_DEVICE);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_TYPE", devType);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_AREA_ID", areaId);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_ID", devId);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_ACTION", action);
            context.startService(intent);
        }
    }
    
    /**
     * Carries no area or device extras, so it is not limited to one room, unlike
     * ctlSpecRoomAllLightsOff.
     */
    public static void ctlAllLightsOff()
    {
        if (isConnected())
        {
            Intent intent = newLocalIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_OPERATE_TYPE", CliPtlOpType.OP_CTL_ALL_LIGHTS_OFF);
            context.startService(intent);
        }
    }
    
    /**
     * Same as ctlAllLightsOff plus the area id extra that limits it to one room.
     */
    public static void ctlSpecRoomAllLightsOff(int areaId)
    {
        if (isConnected())
        {
            Intent intent = newLocalIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_OPERATE_TYPE", CliPtlOpType.OP_CTL_SINGLE_ROOM_ALL_LIGHTS_OFF);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_AREA_ID", areaId);
            context.startService(intent);
        }
    }
    
    /**
     * Triggers scene button btnIndex with the given actions; unlike configLocalScene it sends no
     * switch type or switch id.
     */
    public static void ctlScene(int btnIndex, CliPtlSceneActions operate)
    {
        if (isConnected())
        {
            Intent intent = newLocalIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_OPERATE_TYPE", CliPtlOpType.OP_CTL_SCENE);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_ID", btnIndex);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_DEVICE_ACTION_LIST", operate);
            context.startService(intent);
        }
    }
    
    /**
     * Uses the same switch type, switch id and scene-id keys as stateSceneConfig, plus the action
     * list, so reading and writing a scene address it identically.
     */
    public static void configLocalScene(CliPtlDevType switchType, int id, int btnIndex, CliPtlSceneActions operate)
    {
        if (isConnected())
        {
            Intent intent = newLocalIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_OPERATE_TYPE", CliPtlOpType.OP_CONFIG_SCENE);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_TYPE", switchType);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_SWITCH_ID", id);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_ID", btnIndex);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_DEVICE_ACTION_LIST", operate);
            context.startService(intent);
        }
    }

    /**
     * The brightness value is passed through unchanged; no range is checked here.
     */
    public static void configBrightness(int areaId, int devId, int brightness)
    {
        if (isConnected())
        {
            Intent intent = newLocalIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_OPERATE_TYPE", CliPtlOpType.OP_CONFIG_BRIGHTNESS);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_AREA_ID", areaId);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_ID", devId);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_BRIGHTNESS", brightness);
            context.startService(intent);
        }
    }
    
    /**
     * The whole SwitchOptions object goes under one extra instead of separate fields.
     */
    public static void configSwitchOptions(SwitchOptions command)
    {
        if (isConnected())
        {
            Intent intent = newLocalIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_OPERATE_TYPE", CliPtlOpType.OP_CONFIG_SWITCH_OPTIONS);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_SWITCH_OPTIONS", command);
            context.startService(intent);
        }
    }
    
    /**
     * The operate type sent is always OP_STATE_ALL_LIGHTS, whatever devType is; devType is only
     * added as the device-type extra.
     */
    public static void stateDevice(CliPtlDevType devType)
    {
        if (isConnected())
        {
            Intent intent = newLocalIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_OPERATE_TYPE", CliPtlOpType.OP_STATE_ALL_LIGHTS);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_TYPE", devType);
            context.startService(intent);
        }
    }
    
    /**
     * Carries no parameters, only the operate type.
     */
    public static void stateNoDisturb()
    {
        if (isConnected())
        {
            Intent intent = newLocalIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_OPERATE_TYPE", CliPtlOpType.OP_STATE_NO_DISTURB);
            context.startService(intent);
        }
    }
    
    /**
     * Carries no parameters, only the operate type.
     */
    public static void stateDeviceCategory() {
        if (isConnected()) {
            Intent intent = newLocalIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_OPERATE_TYPE", CliPtlOpType.OP_STATE_DEVICE_CATEGORY);
            context.startService(intent);
        }
    }
    
    /**
     * The type goes under the device-list key, not the plain device-type key; stateSwitchList uses
     * the same key and differs only in operate type.
     */
    public static void stateDeviceList(CliPtlDevType deviceType)
    {
        if (isConnected())
        {
            Intent intent = newLocalIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_OPERATE_TYPE", CliPtlOpType.OP_STATE_DEVICE_LIST);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_LIST_DEVICE_TYPE", deviceType);
            context.startService(intent);
        }
    }
    
    /**
     * Same layout as stateDeviceList with a different operate type.
     */
    public static void stateSwitchList(CliPtlDevType deviceType)
    {
        if (isConnected())
        {
            Intent intent = newLocalIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_OPERATE_TYPE", CliPtlOpType.OP_STATE_SWITCH_LIST);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_LIST_DEVICE_TYPE", deviceType);
            context.startService(intent);
        }
    }
    
    /**
     * Carries no parameters, only the operate type.
     */
    public static void stateProtocolConverterList()
    {
        if (isConnected())
        {
            Intent intent = newLocalIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_OPERATE_TYPE", CliPtlOpType.OP_STATE_PROTOCOL_CONVERTER_LIST);
            context.startService(intent);
        }
    }
    
    /**
     * Uses the same area and device keys that configBrightness writes to.
     */
    public static void stateBrightness(int areaId, int devId)
    {
        if (isConnected())
        {
            Intent intent = newLocalIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_OPERATE_TYPE", CliPtlOpType.OP_STATE_BRIGHTNESS);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_AREA_ID", areaId);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_ID", devId);
            context.startService(intent);
        }
    }
    
    /**
     * Takes the switch id first and the type second, the reverse of stateSceneConfig's parameter
     * order; the extra keys are the same.
     */
    public static void stateSwitchOptions(int switchId, CliPtlDevType switchType)
    {
        if (isConnected())
        {
            Intent intent = newLocalIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_OPERATE_TYPE", CliPtlOpType.OP_STATE_SWITCH_OPTIONS);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_SWITCH_ID", switchId);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_TYPE", switchType);
            context.startService(intent);
        }
    }
    
    /**
     * Same extras as stateSwitchOptions; only the operate type differs.
     */
    public static void stateSwitchIfExist(int switchId, CliPtlDevType switchType)
    {
        if (isConnected())
        {
            Intent intent = newLocalIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_OPERATE_TYPE", CliPtlOpType.OP_STATE_DO_SPEC_SWITCH_EXIST);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_SWITCH_ID", switchId);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_TYPE", switchType);
            context.startService(intent);
        }
    }

    /**
     * Sends only the heartbeat operate type, and like every method here it does nothing when
     * disconnected.
     */
    public static void localHeartbeat()
    {
        if (isConnected())
        {
            Intent intent = newLocalIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_OPERATE_TYPE", CliPtlOpType.OP_HEARTBEAT);
            context.startService(intent);
        }
    }
    
    // 远程控制
    public static void regModRegisterInfo(RegModInfo command)
    {
        // Remote commands are gated by the same check, which also accepts the two local states.
        // Both the operate type and the payload go under REMOTE keys.
        if (isConnected())
        {
            Intent intent = newRemoteIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_REMOTE_OPERATE_TYPE", SerPtlOpType.OP_REG_REGISTER_MOD);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_REMOTE_REGISTER_MOD_INFO", command);
            context.startService(intent);
        }
    }
    
    /**
     * The whole PasswordModInfo object goes under one extra.
     */
    public static void regChangePassword(PasswordModInfo command)
    {
        if (isConnected())
        {
            Intent intent = newRemoteIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_REMOTE_OPERATE_TYPE", SerPtlOpType.OP_REG_PASSWORD_MOD);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_REMOTE_PASSWORD_MOD_INFO", command);
            context.startService(intent);
        }
    }
    
    /**
     * Sends the same operate type as the other overload, but as three separate string extras
     * rather than one object. The service therefore receives a different extras layout for the
     * same operation.
     */
    @Deprecated
    public static void regChangePassword(String username, String oldPwd, String newPwd)
    {
        if (isConnected())
        {
            Intent intent = newRemoteIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_REMOTE_OPERATE_TYPE", SerPtlOpType.OP_REG_PASSWORD_MOD);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_REMOTE_REGISTER_USERNAME", username);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_REMOTE_REGISTER_OLD_PASSWORD", oldPwd);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_REMOTE_REGISTER_NEW_PASSWORD", newPwd);
            context.startService(intent);
        }
    }
    
    /**
     * Reuses the username key that the older password overload also writes.
     */
    public static void stateGetUserInfo(String userName) {
        if (isConnected()) {
            Intent intent = newRemoteIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_REMOTE_OPERATE_TYPE", SerPtlOpType.OP_STATE_GET_USER_INFO);
            intent.putExtra("cc.ralnero.smarthome.EXTRA_REMOTE_REGISTER_USERNAME", userName);
            context.startService(intent);
        }
    }
    
    /**
     * Carries only the remote heartbeat operate type.
     */
    public static void remoteHeartbeat()
    {
        if (isConnected())
        {
            Intent intent = newRemoteIntent();
            intent.putExtra("cc.ralnero.smarthome.EXTRA_REMOTE_OPERATE_TYPE", SerPtlOpType.OP_HEARTBEAT);
            context.startService(intent);
        }
    }
}
