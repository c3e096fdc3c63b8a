/*
 * Holds the app-wide constants: broadcast action names, intent extra and bundle keys, default
 * server ports, and small integer codes for message types and network errors. Each is a
 * compile-time constant, so javac copies its value into every class that reads it; a changed value
 * only reaches those classes when they are recompiled. Action names are built by concatenating
 * ACTION_PREFIX with a suffix. Extra and bundle keys are written out as full literals. The private
 * constructor means the class is used only through its static fields.
 */
package cc.ralnero.smarthome.tool;

public class Constants {

    /**
     * User-facing toast text, kept here so every screen shows the same wording.
     */
    public static final String TOAST_HINT_NOT_SUPPORTED = "暂不支持此功能";

    /**
     * The remote default (8080) and local default (8081) differ, so both servers can listen on one
     * host without a port clash.
     */
    public static final int DEFAULT_REMOTE_SERVER_PORT = 8080;
    public static final int DEFAULT_LOCAL_SERVER_PORT = 8081;
    /**
     * Default remote host, kept as a dotted IPv4 string rather than a resolved address.
     */
    public static final String DEFAULT_REMOTE_SERVER_IP = "203.0.113.10";

    /**
     * The trailing dot makes each concatenation a dotted name. For example, ACTION_PREFIX +
     * "ACTION_LOGOUT" gives "cc.ralnero.smarthome.action.ACTION_LOGOUT". Receivers match actions
     * by exact string, so each suffix below must differ from the others.
     */
    public static final String ACTION_PREFIX = "cc.ralnero.smarthome.action.";
    /**
     * The "ACTION_" part of the constant name is repeated inside the string value. The full value
     * is "cc.ralnero.smarthome.action.ACTION_SWITCH_OPTIONS_SENT".
     */
    public static final String ACTION_SWITCH_OPTIONS_SENT = ACTION_PREFIX +  "ACTION_SWITCH_OPTIONS_SENT";
    public static final String ACTION_SWITCH_OPTIONS_RESPONDED = ACTION_PREFIX + "ACTION_SWITCH_OPTIONS_RESPONDED";
    public static final String ACTION_SWITCH_OPTIONS_TIMEOUT = ACTION_PREFIX + "ACTION_SWITCH_OPTIONS_TIMEOUT";
    public static final String ACTION_SWITCH_LIST_SENT = ACTION_PREFIX + "ACTION_SWITCH_LIST_SENT";
    public static final String ACTION_SWITCH_ID_LIST = ACTION_PREFIX + "ACTION_SWITCH_ID_LIST";
    public static final String ACTION_SWITCH_LIST_TIMEOUT = ACTION_PREFIX + "ACTION_SWITCH_LIST_TIMEOUT";

    public static final String ACTION_LOGOUT = ACTION_PREFIX + "ACTION_LOGOUT";

    public static final String ACTION_LOGIN_RESULT = ACTION_PREFIX + "ACTION_LOGIN_RESULT";

    public static final String ACTION_BRIGHTNESS = ACTION_PREFIX + "ACTION_BRIGHTNESS";

    public static final String ACTION_MSG_SERVICE_READY = ACTION_PREFIX + "ACTION_MSG_SERVICE_READY";

    /**
     * This shares its suffix with EXTRA_SWITCH_OPTIONS, but the strings still differ. This one
     * contains ".action." and the extra key does not. In any case, actions and extras are matched
     * in separate places on an Intent.
     */
    public static final String ACTION_SWITCH_OPTIONS = ACTION_PREFIX + "ACTION_SWITCH_OPTIONS";

    public static final String ACTION_SCENE_CREATE = ACTION_PREFIX + "ACTION_SCENE_CREATE";

    public static final String ACTION_SCENE_MODIFY = ACTION_PREFIX + "ACTION_SCENE_MODIFY";

    public static final String ACTION_LOCAL_LOGIN_OK = ACTION_PREFIX + "ACTION_LOCAL_LOGIN_OK";

    public static final String ACTION_CAM_DEVICE_DB_CHANGED = ACTION_PREFIX + "ACTION_CAM_DEVICE_DB_CHANGED";

    public static final String ACTION_LOCAL_SCENE_CONFIG = ACTION_PREFIX + "ACTION_LOCAL_SCENE_CONFIG";

    public static final String ACTION_CAM_CHANNEL_DB_CHANGED = ACTION_PREFIX + "ACTION_CAM_CHANNEL_DB_CHANGED";

    /**
     * Extra keys spell out "cc.ralnero.smarthome." as a literal. That text equals APP_PCKG_PREFIX,
     * not ACTION_PREFIX, and editing either constant leaves these keys unchanged.
     */
    public static final String EXTRA_LOCAL_SWITCH_ID = "cc.ralnero.smarthome.EXTRA_LOCAL_SWITCH_ID";
    public static final String EXTRA_LOCAL_LOCK_ACTION = "cc.ralnero.smarthome.EXTRA_LOCAL_LOCK_ACTION";
    public static final String EXTRA_MESSAGE_TYPE = "cc.ralnero.smarthome.EXTRA_MESSAGE_TYPE";
    public static final String EXTRA_SWITCH_OPTIONS = "cc.ralnero.smarthome.EXTRA_SWITCH_OPTIONS";
    public static final String EXTRA_SERVER_IP = "cc.ralnero.smarthome.EXTRA_SERVER_IP";
    public static final String EXTRA_SERVER_PORT = "cc.ralnero.smarthome.EXTRA_SERVER_PORT";

    public static final String EXTRA_IF_CONNECT_TO_SERVER = "cc.ralnero.smarthome.EXTRA_IF_CONNECT_TO_SERVER";
    public static final String EXTRA_CONNECTION_STATE_HINT = "cc.ralnero.smarthome.EXTRA_CONNECTION_STATE_HINT";
    public static final String EXTRA_HINT = "cc.ralnero.smarthome.EXTRA_HINT";

    public static final String EXTRA_LOCAL_DEVICE_TYPE = "cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_TYPE";

    public static final String EXTRA_TYPE = "cc.ralnero.smarthome.EXTRA_TYPE";
    public static final String EXTRA_RESULT_CODE = "cc.ralnero.smarthome.EXTRA_RESULT_CODE";

    public static final String EXTRA_LOCAL_SCENE_SWITCH_ID = "cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_SWITCH_ID";
    public static final String EXTRA_LOCAL_SCENE_TYPE = "cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_TYPE";
    public static final String EXTRA_MESSENGER = "cc.ralnero.smarthome.EXTRA_MESSENGER";
    public static final String EXTRA_URL = "cc.ralnero.smarthome.EXTRA_URL";

    public static final String EXTRA_LOCAL_SWITCH_ID_LIST = "cc.ralnero.smarthome.EXTRA_LOCAL_SWITCH_ID_LIST";
    public static final String EXTRA_CONTEXT = "cc.ralnero.smarthome.EXTRA_CONTEXT";

    public static final String EXTRA_ACCOUNT_INFO = "cc.ralnero.smarthome.EXTRA_ACCOUNT_INFO";
    public static final String EXTRA_USER_INFO = "cc.ralnero.smarthome.EXTRA_USER_INFO";
    public static final String EXTRA_REMOTE_REGISTER_INFO = "cc.ralnero.smarthome.EXTRA_REMOTE_REGISTER_INFO";
    public static final String EXTRA_REMOTE_REGISTER_MOD_INFO = "cc.ralnero.smarthome.EXTRA_REMOTE_REGISTER_MOD_INFO";
    public static final String EXTRA_REMOTE_PASSWORD_MOD_INFO = "cc.ralnero.smarthome.EXTRA_REMOTE_PASSWORD_MOD_INFO";

    public static final String EXTRA_REMOTE_OPERATE_TYPE = "cc.ralnero.smarthome.EXTRA_REMOTE_OPERATE_TYPE";
    public static final String EXTRA_REMOTE_REGISTER_USERNAME = "cc.ralnero.smarthome.EXTRA_REMOTE_REGISTER_USERNAME";
    public static final String EXTRA_REMOTE_REGISTER_OLD_PASSWORD = "cc.ralnero.smarthome.EXTRA_REMOTE_REGISTER_OLD_PASSWORD";
    public static final String EXTRA_REMOTE_REGISTER_NEW_PASSWORD = "cc.ralnero.smarthome.EXTRA_REMOTE_REGISTER_NEW_PASSWORD";
    public static final String EXTRA_REMOTE_LOGIN_RESULT = "cc.ralnero.smarthome.EXTRA_REMOTE_LOGIN_RESULT";
    public static final String EXTRA_REMOTE_LOGIN_ACCOUNT_INFO = "cc.ralnero.smarthome.EXTRA_REMOTE_LOGIN_ACCOUNT_INFO";

    public static final String EXTRA_WHICH_FRAGMENT = "cc.ralnero.smarthome.EXTRA_WHICH_FRAGMENT";
    public static final String EXTRA_BRIGHTNESS = "cc.ralnero.smarthome.EXTRA_BRIGHTNESS";
    public static final String EXTRA_AREA_NAME = "cc.ralnero.smarthome.EXTRA_AREA_NAME";

    public static final String EXTRA_LOCAL_DEVICE_ID = "cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_ID";
    public static final String EXTRA_LOCAL_AREA_ID = "cc.ralnero.smarthome.EXTRA_LOCAL_AREA_ID";
    public static final String EXTRA_LOCAL_SCENE_ID = "cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_ID";
    public static final String EXTRA_LOCAL_OPERATE_TYPE = "cc.ralnero.smarthome.EXTRA_LOCAL_OPERATE_TYPE";
    public static final String EXTRA_LOCAL_DEVICE_ACTION = "cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_ACTION";
    public static final String EXTRA_LOCAL_BRIGHTNESS = "cc.ralnero.smarthome.EXTRA_LOCAL_BRIGHTNESS";
    public static final String EXTRA_LOCAL_SCENE_STATE = "cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_STATE";
    public static final String EXTRA_LOCAL_DEVICE_LIST_DEVICE_TYPE = "cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_LIST_DEVICE_TYPE";

    public static final String EXTRA_LOCAL_SCENE_CONFIG = "cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_CONFIG";
    public static final String EXTRA_LOCAL_SCENE_DEVICE_ACTION_LIST = "cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_DEVICE_ACTION_LIST";

    /**
     * Further actions follow the same concatenation rule as those above, even though they are
     * declared after the extra keys.
     */
    public static final String ACTION_CONNECTION_STATE_HINT = ACTION_PREFIX + "ACTION_CONNECTION_STATE_HINT";
    public static final String ACTION_DEVICE_LIST_UPDATED = ACTION_PREFIX + "ACTION_DEVICE_LIST_UPDATED";

    public static final String ACTION_CONFIG_LOCAL_SCENE_OK = ACTION_PREFIX + "ACTION_CONFIG_LOCAL_SCENE_OK";

    public static final String ACTION_REMOTE_LOGIN_OK = ACTION_PREFIX + "ACTION_REMOTE_LOGIN_OK";

    /**
     * Unlike the EXTRA_ keys, these are bare strings with no package prefix. They could match a
     * same-named key written elsewhere.
     */
    public static final String AREA_ID = "AREA_ID";
    public static final String AREA_NAME = "AREA_NAME";

    /**
     * A Java int field left unset holds 0, which reads as MESSAGE_TYPE_NONE. Local is 1 and remote
     * is 2.
     */
    public static final int MESSAGE_TYPE_NONE = 0;
    public static final int MESSAGE_TYPE_LOCAL = 1;
    public static final int MESSAGE_TYPE_REMOTE = 2;

    /**
     * Bundle keys use the same package-prefix style as the extra keys.
     */
    public static final String BUNDLE_KEY_LOGIN_RESULT = "cc.ralnero.smarthome.BUNDLE_KEY_LOGIN_RESULT";
    public static final String BUNDLE_KEY_UPDATE_DEVICE_LIST_RESULT = "cc.ralnero.smarthome.BUNDLE_KEY_UPDATE_DEVICE_LIST_RESULT";
    public static final String BUNDLE_KEY_DETAIL = "cc.ralnero.smarthome.BUNDLE_KEY_DETAIL";

    /**
     * These values come from different groups from MESSAGE_TYPE_*. For example, 1 is both
     * MSG_WHAT_PROTOCOL_MESSAGE_RESULT and MESSAGE_TYPE_LOCAL, so compare a value only against
     * constants from its own group.
     */
    public static final int MSG_WHAT_PROTOCOL_MESSAGE_RESULT = 1;
    public static final int MSG_TYPE_USER_REGISTERATION_INFO = 0;

    /**
     * Textually this is ACTION_PREFIX without its "action." segment. ACTION_PREFIX is not computed
     * from it, though, so changing one leaves the other unchanged.
     */
    public static final String APP_PCKG_PREFIX = "cc.ralnero.smarthome.";

    /**
     * Because this is a long, int * MILL_TO_NANO is done in long arithmetic. For example, 3000 ms
     * * 1000000 = 3,000,000,000 ns. That exceeds Integer.MAX_VALUE (2,147,483,647) but fits in a
     * long.
     */
    public static final long MILL_TO_NANO = 1000000;

    public static final String EXTRA_SCENE_CONFIG_MODE = "cc.ralnero.smarthome.EXTRA_SCENE_CONFIG_MODE";
    /**
     * Scene numbering begins at 1, not 0.
     */
    public static final int SCENE_INIT_ID = 1;

    /**
     * A default count of four lights per area.
     */
    public static final int LIGHT_PER_AREA_DEFAULT_COUNTS = 4;

    public static final String EXTRA_SERVICE_LOGIN_MODE = "cc.ralnero.smarthome.EXTRA_SERVICE_LOGIN_MODE";

    /**
     * Network error codes run from 1 to 3. None of them uses 0.
     */
    public static final int NETWORK_ERROR_CODE_HOST_NOT_FOUND = 1;
    public static final int NETWORK_ERROR_CODE_SOCKET_DISCONNECTED = 2;
    public static final int NETWORK_ERROR_CODE_HEARTBEAT_TIMEOUT = 3;

    public static final String EXTRA_ISWIRELESS = "cc.ralnero.smarthome.EXTRA_ISWIRELESS";

    /**
     * A private constructor stops anyone from creating an instance.
     */
    private Constants(){}
}
