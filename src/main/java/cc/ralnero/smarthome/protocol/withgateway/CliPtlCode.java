/*
 * Holds the numeric constants for the gateway protocol: the header and tail bytes, protocol type
 * numbers, frame field positions, result and state values, operation codes and device type codes.
 * A frame is laid out as header, version, type, length, requester id, sequence, device type and
 * operation, then data, a checksum, and the tail. The enums in this package map their constants to
 * these values, and ProtocolParser compares incoming bytes to PTL_HEADER, the only public field.
 */
package cc.ralnero.smarthome.protocol.withgateway;

/**
 * 与网关通信的协议字节码
 */
public class CliPtlCode {
    /////////////////////////////////////////////////////////
    // 格式设定
    /////////////////////////////////////////////////////////
    /** 消息头 0x5b */
    public static final int PTL_HEADER = 0x5b;

    /** 消息尾 0x5d */
    static final int PTL_TAIL = 0x5d;

    /** 协议版本号 */
    static final int PTL_VERSION = 1;

    /** 协议类型 */
    static final int PTL_TYPE_LOCAL_CTL = 101;
    /**
     * Local types are in the 100s and remote types in the 200s, with matching last digits for
     * control (1), state (2) and config (3); 255 marks a heartbeat.
     */
    static final int PTL_TYPE_LOCAL_STATE = 102;
    static final int PTL_TYPE_LOCAL_CONFIG = 103;
    static final int PTL_TYPE_REMOTE_CTL = 201;
    static final int PTL_TYPE_REMOTE_STATE = 202;
    static final int PTL_TYPE_REMOTE_CONFIG = 203;
    static final int PTL_TYPE_HEARTBEAT = 255;

    /** 状态, 配置结果中的成功状态码 */
    static final int RESULT_SUCCESS = 0x01;

    /** 状态, 配置结果中的失败状态码 */
    static final int RESULT_FAIL = 0;

    /** 状态, 无扰请求, 场景、设备开启或关闭的无扰状态 */
    static final int RESULT_NO_DISTURB = 0x02;

    /** 状态, 设备不存在 */
    static final int RESULT_DEVICE_DO_NOT_EXIST = 3;

    /** 状态, 远程连接, 在线 */
    static final int GATEWAY_SERVER_CONNECTION = 1;

    /** 状态, 远程连接, 不在线 */
    static final int GATEWAY_SERVER_NO_CONNECTION = 0;

    /** 状态, 有无背光 */
    static final int DEVICE_STATE_NATURAL_EXIST_BIT   = 1;
    /**
     * CliPtlDevNaturalState treats only 1 as present; every other value reads as absent.
     */
    static final int DEVICE_STATE_NATURAL_NO_EXIST_BIT  = 0;

    /** 状态, 调光使能情况 */
    static final int DEVICE_STATE_DIMMABLE_ENBALED_BIT = 1;
    /**
     * CliPtlDimmableState treats only 0 as disabled; every other value reads as enabled.
     */
    static final int DEVICE_STATE_DIMMABLE_DISBALED_BIT = 0;

    /** 消息最大长度为255 */
    static final int PTL_MESSAGE_MAX_LENGTH = 255;

    /** 状态, 开关锁状态 */
    static final int SWITCH_LOCK = 0x01;
    /**
     * These are the byte values CliPtlLockAction maps to LOCK and UNLOCK.
     */
    static final int SWITCH_UNLOCK = 0;

    /** 区域免打扰开关 */
    static final int AREA_NO_DISTURB_ON = 1;
    /**
     * Area no-disturb uses 1 for on and 0 for off.
     */
    static final int AREA_NO_DISTURB_OFF = 0;

    /** 场景切换指令的有效位 */
    static final int SWITCH_FLAG_OFF = 2;
    /**
     * CliPtlAction maps these values: 0 to toggle, 1 to on, 2 to off and 3 to stop. The numeric
     * order differs from the declaration order.
     */
    static final int SWITCH_FLAG_ON = 1;
    static final int SWITCH_FLAG_TOGGLE = 0;
    static final int SWITCH_FLAG_PAUSE = 3;

    /** 单灯控制指令的有效位 */
    static final int ACTION_BIT_ON = 1;
    /**
     * The mask 1 covers only the lowest bit, which matches the two bit values 0 and 1.
     */
    static final int ACTION_BIT_OFF = 0;
    static final int ACTION_BIT_MASK = 1;

    /////////////////////////////////////////////////////////
    // 报文各字段的下标
    /////////////////////////////////////////////////////////
    /** 广播时使用的请求者id */
    static final int PTL_REQUESTER_ID_FOR_BROADCAST = 0;

    /** 消息头的下标 */
    static final int INDEX_HEADER = 0;

    /** 表示协议版本号的下标 */
    static final int INDEX_PROTOCOL_VERSION = 1;

    /** 消息长度字段所占字节数 */
    static final int INDEX_MESSAGE_LENGTH_LENGTH = 1;

    /** 表示协议类型的下标, 长度为一个字节 */
    static final int INDEX_PROTOCOL_TYPE = 2;

    /** 表示消息长度的下标 */
    static final int INDEX_MESSAGE_LENGTH_START = 3;

    /** 表示消息长度的下标 */
    static final int INDEX_MESSAGE_LENGTH = 3;

    /** 固定长度(不包括数据长度) */
    static final int INDEX_FIXED_LENGTH = 10;

    /** 表示请求者id的下标 */
    static final int INDEX_REQUESTER_ID = 4;

    /** 表示消息id的下标 */
    static final int INDEX_MESSAGE_SEQUENCE_CODE = 5;

    /** 表示设备类型的下标 */
    static final int INDEX_DEVICE_TYPE = 6;

    /** 表示指令类型的下标 */
    static final int INDEX_OP_TYPE = 7;

    /** 表示数据起始的下标 */
    static final int INDEX_DATA_START = 8;

    /** 从末尾倒数, 消息尾的位置 */
    static final int INDEX_BACKWARDS_TAIL = 1;

    /** 从末尾倒数, 校验和的位置 */
    static final int INDEX_BACKWARDS_CHECKSUM = 2;

    /** 表示结果的下标 */
    static final int INDEX_DATA_RESULT = 1;

    /** 场景编号的下标 */
    static final int INDEX_DATA_SCENE_ID = 1;

    /** 工作模式的下标 */
    static final int INDEX_DATA_WORKING_MODE = 1;

    /** 设备列表中设备类型的下标 */
    static final int INDEX_DATA_DEVICE_LIST_DEVICE_TYPE = 1;

    /** 数据区域编号 */
    static final int INDEX_DATA_AREA_ID = 2;

    /** 设备编号 */
    static final int INDEX_DATA_DEVICE_ID = 3;

    /** 控制动作的下标 */
    static final int INDEX_DATA_ACTION = 4;

    ////////////////////////////////////////////////////////////////////////////////
    // 状态值
    ////////////////////////////////////////////////////////////////////////////////
    /** 工作模式的无线设置模式 */
    static final int WORKING_MODE_SETTING = 0;

    /** 工作模式的 AP 模式 */
    static final int WORKING_MODE_AP = 1;

    /** 工作模式的 无线客户端 模式 */
    static final int WORKING_MODE_CLIENT = 2;

    /** 工作模式的 有线wan 模式 */
    static final int WORKING_MODE_WAN = 3;

    /** 连接模式-AP模式 */
    static final int GATEWAY_MODE_AP = 1;

    /** 连接模式-无线模式 */
    static final int GATEWAY_MODE_WIREDLESS = 0;

    /** 连接模式-Wan模式 */
    static final int GATEWAY_MODE_WIRED = 2;

    /////////////////////////////////////////////////////////
    // 常用FLAG
    /////////////////////////////////////////////////////////
    /** 控制指令 */
    static final int OP_CTL_SCENE = 0;
    /**
     * Control operations use 0 to 4; state queries start at 0x40 and config at 0x80, so the three
     * groups never share a code.
     */
    static final int OP_CTL_DEVICE = 1;
    static final int OP_CTL_ALL_LIGHTS_OFF = 2;
    static final int OP_CTL_SINGLE_ROOM_ALL_LIGHTS_OFF = 3;
    static final int OP_CTL_NO_DISTURB = 4;

    /** 状态查询指令 */
    static final int OP_STATE_BACKGROUND_LIGHT = 0x40;
    /**
     * State query codes are not declared in numeric order; 0x42 and 0x43 are swapped relative to
     * their lines.
     */
    static final int OP_STATE_SWITCH_PORT = 0x43;
    static final int OP_STATE_SWITCH_ID = 0x42;
    static final int OP_STATE_ALL_LIGHTS = 0x41;
    static final int OP_STATE_SCENE_CONFIG = 0x44;

    /** 查询网关中是否有指定的开关 */
    static final int OP_STATE_DO_SPEC_SWITCH_EXIST = 0x45;
    static final int OP_STATE_NO_DISTURB = 0x46;
    static final int OP_STATE_INFRARED = 0x47;
    static final int OP_STATE_DEVICE_CATEGORY = 0x48;
    static final int OP_STATE_DEVICE_LIST = 0x49;
    static final int OP_STATE_SWITCH_ID_LIST = 0x4A;
    static final int OP_STATE_SPEC_ROOM_DEVICE_LIST = 0x4B;
    static final int OP_STATE_CALL = 0x4C;
    static final int OP_STATE_GATEWAY_ID = 0x4D;
    static final int OP_STATE_WORKING_MODE = 0x4E;



    /**
     * More state query codes sit in 0x54 and the 0x5A to 0x5F range.
     */
    static final int OP_STATE_SWITCH_OPTIONS = 0x5A;
    static final int OP_STATE_SWITCH_LIST = 0x5D;
    static final int OP_STATE_PROTOCOL_CONVERTER_LIST = 0x5F;
    static final int OP_STATE_BRIGHTNESS = 0x54;


    /** 配置指令 */
    static final int OP_CONFIG_GATEWAY = 0x80;
    /**
     * Config codes run from 0x80 upward, with 0x9A and 0x9C further up.
     */
    static final int OP_CONFIG_SWITCH_PORT = 0x81;
    static final int OP_CONFIG_SWITCH_ID = 0x84;
    static final int OP_CONFIG_SCENE = 0x83;

    static final int OP_CONFIG_BACKGROUND_LIGHT = 0x82;
    static final int OP_CONFIG_INFRARED = 0x86;
    static final int OP_CONFIG_BRIGHTNESS = 0x9A;
    
    static final int OP_CONFIG_SWITCH_OPTIONS = 0x9C;

    /** 心跳包指令 */
    static final int OP_HEARTBEAT = 0xFF;
    /**
     * The heartbeat request payload is three zero bytes, because a new int array is filled with 0.
     * The response is three ones.
     */
    static final int[] OP_HEARTBEAT_REQ = new int[3];
    static final int[] OP_HEARTBEAT_RSP = {1, 1, 1};

    /////////////////////////////////////////////////////////
    // 设备信息查询
    /////////////////////////////////////////////////////////
    /** 设备类型<br>
     * 表示其他类型、无效设备<br> */
    static final int DEVICE_TYPE_NON_HOUSEHOLD = 0x00;
    /** 设备类型<br>
     * 表示场景类型设备<br> */
    static final int DEVICE_TYPE_SCENE = 0x01;
    /** 设备类型<br>
     * 表示灯光设备<br> */
    static final int DEVICE_TYPE_LIGHT = 0x02;
    /** 设备类型<br>
     * 表示窗帘设备<br> */
    static final int DEVICE_TYPE_CURTAIN = 0x03;
    /** 设备类型<br>
     * 表示插座设备<br> */
    static final int DEVICE_TYPE_SOCKET = 0x04;
    /** 设备类型<br>
     * 表示组合设备类型1<br> */
    static final int DEVICE_TYPE_COMBO_1 = 0x05;
    /** 设备类型<br>
     * 表示组合设备类型2<br> */
    static final int DEVICE_TYPE_COMBO_2 = 0x08;
    /** 设备类型<br>
     * 表示可调节灯光类型设备<br> */
    static final int DEVICE_TYPE_DIMMABLE_LIGHT = 0x06;

    /**
     * 0xFF is also GATEWAY_CODE and OP_HEARTBEAT; which one a byte means depends on its position
     * in the frame.
     */
    static final int DEVICE_TYPE_GATEWAY = 0xFF;

    /**
     * The sensor and converter types use codes in the 0xA0 range, apart from the low household
     * types.
     */
    static final int DEVICE_TYPE_EXISTENCE = 0xA1;
    static final int DEVICE_TYPE_LAND = 0xA2;
    static final int DEVICE_TYPE_PROTOCOL_CONVERTER = 0xA4;

    /** 网关代码 */
    static final int GATEWAY_CODE = 0xFF;
    
    /** 表示设备自然状态的bit位的掩码 */
    static final int DEVICE_STATE_NATURAL_MASK_BIT = 1;
    /**
     * Both state masks are 1, so each state is a single bit.
     */
    static final int DEVICE_STATE_DIMMABEL_MASK_BIT = 1;

    /** 设备最大id */
    static final int DEVICE_MAX_ID = 0x08;

    /** 开关id 掩码 */
    static final int SWITCH_ID = 0xFF;
    /**
     * A switch id byte holds the id in its low nibble and the floor in its high nibble. For
     * example, 0x23 masks to 0x03 for the id and 0x20 for the floor.
     */
    static final int SWITCH_ID_ID_MASK = 0x0F;
    /**
     * The defaults for id and port are 0xFF; the floor default is 0.
     */
    static final int SWITCH_ID_DEFAULT = 0xFF;
    static final int SWITCH_ID_FLOOR_MASK = 0xF0;
    static final int SWITCH_ID_FLOOR_ID_DEFAULT = 0x00;
    static final int SWITCH_ID_PORT_DEFUALT = 0xFF;

    /**
     * The private constructor blocks instances, so the constants are used only through the class.
     */
    private CliPtlCode() {}
}
