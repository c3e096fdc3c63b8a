/*
 * Translates the server's login result codes to enum constants and back, each constant carrying a
 * Chinese message for display. Incoming codes go through fromByteCode, which picks the constant
 * with a switch over the Code values. Outgoing codes come from toByte, and toString shows the
 * message instead of the constant name.
 */
package cc.ralnero.smarthome.protocol.withserver;

/**
 * Login result codes from the server protocol. Each constant's code must also have a case in
 * fromByteCode, or decoding that code throws.
 */
public enum SerLoginResult {
	
	SUCCESS(Code.OP_RESULT_SUCCESS, "远程登录成功"),
	FAILED(Code.OP_RESULT_FAILED, "远程登录失败"),
	/**
	 * USER_DO_NOT_EXIST and INCORRECT_PASSWORD show the same message, so a user cannot tell from
	 * toString which of the two occurred.
	 */
	USER_DO_NOT_EXIST(Code.OP_RESULT_USER_DO_NOT_EXIST, "远程登录失败，用户名不存在或密码不正确"),
	INCORRECT_PASSWORD(Code.OP_RESULT_INCORRECT_PASSWORD, "远程登录失败，用户名不存在或密码不正确"),
	ONLINE_USER_AMOUNT_EXCEED_LIMITATION(Code.OP_RESULT_ONLINE_USER_AMOUNT_EXCEED_LIMITATION, "远程登录失败，超过在线用户数量限制"),
	GATEWAY_DISCONNNECTED_FROM_SERVER(Code.OP_RESULT_GATEWAY_DISCONNNECTED_FROM_SERVER, "远程登录失败，网关与服务器无通讯连接"),
	INCORRECT_OLD_PASSWORD(Code.OP_RESULT_INCORRECT_OLD_PASSWORD, "远程登录失败，旧密码错误"),
	INCORRECT_OLD_USERNAME(Code.OP_RESULT_INCORRECT_OLD_USERNAME, "远程登录失败，旧用户名不存在"),
	USERNAME_ALREADY_CHANGED(Code.OP_RESULT_USERNAME_ALREADY_CHANGED, "远程登录失败，用户名已修改一次，不允许再修改"),
	USERNAME_ALREADY_EXIST(Code.OP_RESULT_USERNAME_ALREADY_EXIST, "远程登录失败，新用户名已存在"),
	SENDING_EMAIL_FAILED(Code.OP_RESULT_SENDING_EMAIL_FAILED, "远程登录失败，发送邮件失败"),
	DATEBASE_ERROR(Code.OP_RESULT_DATEBASE_ERROR, "远程登录失败，数据库错误"),
	NOT_VERIFIED(Code.OP_RESULT_NOT_VERIFIED, "远程登录失败，注册未通过审核"),
	VERIFYING(Code.OP_RESULT_VERIFYING, "远程登录失败，注册请求正等待审核"),;
	
	private final int byteCode;
	/**
	 * Not final: it stays null for constants built with the one-argument constructor, and toString
	 * handles that case.
	 */
	private String desc;

	/**
	 * Leaves desc null, so a constant made this way prints its enum name.
	 */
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
	 * The case labels must be compile-time constants, and two equal Code values would fail to
	 * compile as duplicate labels. An int with no matching case throws
	 * SerPtlUndefinedCodeException rather than returning null.
	 */
	static SerLoginResult fromByteCode(int codeByte) throws SerPtlUndefinedCodeException {
		SerLoginResult result;
		switch (codeByte) {
		case Code.OP_RESULT_SUCCESS:
			result = SUCCESS;
			break;
		case Code.OP_RESULT_FAILED:
			result = FAILED;
			break;
		case Code.OP_RESULT_USER_DO_NOT_EXIST:
			result = USER_DO_NOT_EXIST;
			break;
		case Code.OP_RESULT_INCORRECT_PASSWORD:
			result = INCORRECT_PASSWORD;
			break;
		case Code.OP_RESULT_ONLINE_USER_AMOUNT_EXCEED_LIMITATION:
			result = ONLINE_USER_AMOUNT_EXCEED_LIMITATION;
			break;
		case Code.OP_RESULT_GATEWAY_DISCONNNECTED_FROM_SERVER:
			result = GATEWAY_DISCONNNECTED_FROM_SERVER;
			break;
		case Code.OP_RESULT_INCORRECT_OLD_PASSWORD:
			result = INCORRECT_OLD_PASSWORD;
			break;
		case Code.OP_RESULT_INCORRECT_OLD_USERNAME:
			result = INCORRECT_OLD_USERNAME;
			break;
		case Code.OP_RESULT_USERNAME_ALREADY_CHANGED:
			result = USERNAME_ALREADY_CHANGED;
			break;
		case Code.OP_RESULT_USERNAME_ALREADY_EXIST:
			result = USERNAME_ALREADY_EXIST;
			break;
		case Code.OP_RESULT_SENDING_EMAIL_FAILED:
			result = SENDING_EMAIL_FAILED;
			break;
		case Code.OP_RESULT_DATEBASE_ERROR:
			result = DATEBASE_ERROR;
			break;
		case Code.OP_RESULT_NOT_VERIFIED:
			result = NOT_VERIFIED;
			break;
		case Code.OP_RESULT_VERIFYING:
			result = VERIFYING;
			break;
		default:
			throw new SerPtlUndefinedCodeException("");
		}
		
		return result;
	}

	@Override
	public String toString() {
		// Falls back to Enum.toString, the constant's name, when no message was given.
		return desc != null ? desc : super.toString();
	}
	
}
