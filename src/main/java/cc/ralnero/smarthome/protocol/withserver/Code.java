/*
 * Holds the constants of the server protocol: frame markers, byte positions, operation codes and
 * the result codes that the result and state enums map. The positions describe a frame with header
 * 0x6B at 0, version at 1, type at 2, reserved at 3, a four-byte length from 4, requester ID at 8,
 * sequence code at 9, op type at 10 and data from 11, plus tail byte PTL_TAIL.
 */
package cc.ralnero.smarthome.protocol.withserver;

//关于服务器控制协议的代码
public class Code
{
	/**
	 * The constructor is private, so the class only serves as a holder of constants.
	 */
	private Code()
	{
	}

	public static final int PTL_HEADER = 0x6B;
	static final int INDEX_HEADER = 0;
	static final int INDEX_PROTOCOL_VERSION = 1;
	static final int INDEX_PROTOCOL_TYPE = 2;
	static final int INDEX_RESERVED = 3;
	static final int INDEX_MESSAGE_LENGTH_START = 4;
	static final int INDEX_MESSAGE_LENGTH_LENGTH = 4;
	static final int INDEX_REQUESTER_ID = 8;
	static final int INDEX_MESSAGE_SEQUENCE_CODE = 9;
	static final int INDEX_OP_TYPE = 10;
	static final int INDEX_DATA_START = 11;
	static final int INDEX_BACKWARDS_TAIL = 1;
	static final int INDEX_BACKWARDS_CHECKSUM = 2;
	static final int PTL_RESERVED = 0x00;

	static final int PTL_TYPE_SERVER_TO_GATEWAY = 0x00;
	static final int PTL_TYPE_SERVER_TO_OPERATOR = 0x01;
	static final int PTL_TYPE_SERVER_TO_MOBILE = 0x02;
	static final int PTL_TYPE_HEARTBEAT = 0xFF; // 服务器与网关之间的心跳

	static final int PTL_VERSION = 0x01;

	static final int PTL_MESSAGE_MAX_LENGTH = 0xFF;
	// 上面是公用的，下面是特定的

	static final int DEFAULT_REQUESTER_ID = 0x00;

	// 注册相关
	static final int CLIENT_TYPE_MOBILE = 0x00;
	static final int CLIENT_KEY_NONE = 0x00;

	public static final int PTL_TAIL = 0x6D;
	// 登陆操作相关

	static final int OP_REG_LOGIN = 0x00;
	static final int OP_REG_REGISTER = 0x04;
	static final int OP_REG_PASSWORD_MOD = 0x02;
	static final int OP_REG_REGISTER_MOD = 0x06;
	static final int INDEX_LOGIN_CLIENT_TYPE = 0;
	static final int INDEX_LOGIN_KEY = 1;
	static final int INDEX_LOGIN_USERNAME_LENGTH = 2;
	static final int INDEX_LOGIN_PASSWORD_LENGTH = 4;
	// 注册

	static final int INDEX_REGISTER_CLIENT_TYPE = 0;
	static final int INDEX_REGISTER_KEY = 1;

	/**
	 * The allocated requester ID follows the result byte at data index 0.
	 */
	static final int INDEX_DATA_LOGIN_ALLOCATED_REQ_ID = 1;

	// 获取用户信息
	static final int OP_STATE_GET_USER_INFO = 0x34;
	static final int INDEX_GET_USER_INFO_KEY = 0;
	static final int INDEX_DATA_GET_USER_INFO_RESULT = 0;

	// 响应相关
	static final int OP_RESULT_SUCCESS = 0x00;
	static final int OP_RESULT_FAILED = 0x01; // 通用失败
	static final int OP_RESULT_USER_DO_NOT_EXIST = 0x02;
	static final int OP_RESULT_INCORRECT_PASSWORD = 0x03;
	static final int OP_RESULT_ONLINE_USER_AMOUNT_EXCEED_LIMITATION = 0x04;
	static final int OP_RESULT_INCORRECT_OLD_PASSWORD = 0x06;
	static final int OP_RESULT_INCORRECT_OLD_USERNAME = 0x07;
	static final int OP_RESULT_USERNAME_ALREADY_CHANGED = 0x08;
	static final int OP_RESULT_USERNAME_ALREADY_EXIST = 0X09;
	static final int OP_RESULT_SENDING_EMAIL_FAILED = 0x0A;
	static final int OP_RESULT_DATEBASE_ERROR = 0x0B;
	static final int OP_RESULT_NOT_VERIFIED = 0x0C; // 尚未通过审核，不允许登录
	static final int OP_RESULT_VERIFYING = 0x0D; // 尚未通过审核，不允许登录
	static final int OP_RESULT_GATEWAY_DISCONNNECTED_FROM_SERVER = 0x05;

	static final int INDEX_DATA_LOGIN_RESULT = 0;
	static final int INDEX_DATA_REGISTER_RESULT = 0;
	static final int INDEX_DATA_PASSWORD_MOD_RESULT = 0;
	static final int INDEX_DATA_REGISTER_MOD_RESULT = 0;

	// 网关状态变化
	static final int OP_STATE_GATEWAY_CONNECTION = 0x33;
	static final int OP_DATA_GATEWAY_STATE_ONLINE = 0x00;
	static final int OP_DATA_GATEWAY_STATE_OFFLINE = 0x01;
	static final int INDEX_DATA_GATEWAY_STATE = 1;
	// 心跳包
	static final int OP_HEARTBEAT = 0xFF;
	/**
	 * Only the array reference is final; its three elements start at 0 and stay writable.
	 */
	static final int[] OP_HEARTBEAT_REQ = new int[3]; // 按顺序是 协议版本 OP请求代码 消息序列码
														// 这里Length==3
	static final int PTL_REQUESTER_ID_FOR_BROADCAST = 0x00;
	/**
	 * 13 equals the 11 positions before the data plus the two counted by INDEX_BACKWARDS_TAIL and
	 * INDEX_BACKWARDS_CHECKSUM.
	 */
	static final int INDEX_FIXED_LENGTH = 13;
}
