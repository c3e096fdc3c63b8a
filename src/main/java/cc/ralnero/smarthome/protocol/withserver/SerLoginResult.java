package cc.ralnero.smarthome.protocol.withserver;

/**
 * Login result codes from the server protocol. Each constant's code must also have a case in
 * fromByteCode, or decoding that code throws.
 */
public enum SerLoginResult {
	
	SUCCESS(0, "远程登录成功"),
	FAILED(1, "远程登录失败"),
	/**
	 * Codes 2 and 3 share one message, so toString cannot tell a missing user from a wrong
	 * password.
	 */
	USER_DO_NOT_EXIST(2, "远程登录失败，用户名不存在或密码不正确"),
	INCORRECT_PASSWORD(3, "远程登录失败，用户名不存在或密码不正确"),
	ONLINE_USER_AMOUNT_EXCEED_LIMITATION(4, "远程登录失败，超过在线用户数量限制"),
	GATEWAY_DISCONNNECTED_FROM_SERVER(5, "远程登录失败，网关与服务器无通讯连接"),
	INCORRECT_OLD_PASSWORD(6, "远程登录失败，旧密码错误"),
	INCORRECT_OLD_USERNAME(7, "远程登录失败，旧用户名不存在"),
	USERNAME_ALREADY_CHANGED(8, "远程登录失败，用户名已修改一次，不允许再修改"),
	USERNAME_ALREADY_EXIST(9, "远程登录失败，新用户名已存在"),
	SENDING_EMAIL_FAILED(10, "远程登录失败，发送邮件失败"),
	DATEBASE_ERROR(11, "远程登录失败，数据库错误"),
	NOT_VERIFIED(12, "远程登录失败，注册未通过审核"),
	VERIFYING(13, "远程登录失败，注册请求正等待审核"),;
	
	private final int byteCode;
	private String desc;

	SerLoginResult(int byteCode) {
		this.byteCode = byteCode;
	}
	
	SerLoginResult(int byteCode, String desc) {
		this.byteCode = byteCode;
		this.desc = desc;
	}
	
	int toByte() {
		return byteCode;
	}
	
	/**
	 * Accepts only 0x00 to 0x0d. Any other value throws SerPtlUndefinedCodeException with an empty
	 * message.
	 */
	static SerLoginResult fromByteCode(int codeByte) throws SerPtlUndefinedCodeException {
		SerLoginResult result;
		switch (codeByte) {
		case 0x00:
			result = SUCCESS;
			break;
		case 0x01:
			result = FAILED;
			break;
		case 0x02:
			result = USER_DO_NOT_EXIST;
			break;
		case 0x03:
			result = INCORRECT_PASSWORD;
			break;
		case 0x04:
			result = ONLINE_USER_AMOUNT_EXCEED_LIMITATION;
			break;
		case 0x05:
			result = GATEWAY_DISCONNNECTED_FROM_SERVER;
			break;
		case 0x06:
			result = INCORRECT_OLD_PASSWORD;
			break;
		case 0x07:
			result = INCORRECT_OLD_USERNAME;
			break;
		case 0x08:
			result = USERNAME_ALREADY_CHANGED;
			break;
		case 0x09:
			result = USERNAME_ALREADY_EXIST;
			break;
		case 0x0a:
			result = SENDING_EMAIL_FAILED;
			break;
		case 0x0b:
			result = DATEBASE_ERROR;
			break;
		case 0x0c:
			result = NOT_VERIFIED;
			break;
		case 0x0d:
			result = VERIFYING;
			break;
		default:
			throw new SerPtlUndefinedCodeException("");
		}
		
		return result;
	}

	@Override
	public String toString() {
		// desc is null only for constants built with the one-argument constructor. Those print
		// their enum name instead.
		return desc != null ? desc : super.toString();
	}
	
}
