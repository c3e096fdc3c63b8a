/*
 * Maps a result byte to one of nine constants and back, and gives each constant a description that
 * toString returns. fromByteCode accepts 0x00, 0x01, 0x04 and 0x08 to 0x0D. It throws
 * SerPtlUndefinedCodeException for other bytes, among them 0x02, 0x03, 0x05, 0x06 and 0x07, which
 * Code also defines.
 */
package cc.ralnero.smarthome.protocol.withserver;

public enum RegisterResult
{
	SUCCESS(Code.OP_RESULT_SUCCESS,"登录成功"), FAILED(Code.OP_RESULT_FAILED,"登录失败"), ONLINE_USER_AMOUNT_EXCEED_LIMITATION(Code.OP_RESULT_ONLINE_USER_AMOUNT_EXCEED_LIMITATION,"登录失败，超过最大用户数限制"), USERNAME_ALREADY_CHANGED(
			Code.OP_RESULT_USERNAME_ALREADY_CHANGED,"登录失败，产品已经被登录"), USERNAME_ALREADY_EXIST(Code.OP_RESULT_USERNAME_ALREADY_EXIST,"登录失败，该用户名已存在"), SENDING_EMAIL_FAILED(Code.OP_RESULT_SENDING_EMAIL_FAILED,"登录失败，邮件发送失败"), DATEBASE_ERROR(
					Code.OP_RESULT_DATEBASE_ERROR,"登录失败，数据库错误"), NOT_VERIFIED(Code.OP_RESULT_NOT_VERIFIED,"登录失败，注册未通过审核"), VERIFYING(Code.OP_RESULT_VERIFYING,"登录失败，注册请求等待审核中");// 尚未通过审核，不允许登录

	private final int byteCode;

	private String desc;

	RegisterResult(int byteCode)
	{
		this.byteCode = byteCode;
	}

	RegisterResult(int byteCode, String desc)
	{
		this.byteCode = byteCode;
		this.desc = desc;
	}

	/**
	 * This returns the code fromByteCode takes, so fromByteCode(r.toByte()) gives r back for every
	 * constant.
	 */
	int toByte()
	{
		return byteCode;
	}

	/**
	 * Each case value equals the OP_RESULT_ constant of the same name.
	 */
	static RegisterResult fromByteCode(int codeByte) throws SerPtlUndefinedCodeException
	{
		RegisterResult result;

		// Example: 0x09 gives USERNAME_ALREADY_EXIST, whose description is 登录失败，该用户名已存在.
		switch (codeByte)
		{
			case Code.OP_RESULT_SUCCESS:
				result = SUCCESS;
				break;
			case Code.OP_RESULT_FAILED:
				result = FAILED;
				break;
			case Code.OP_RESULT_ONLINE_USER_AMOUNT_EXCEED_LIMITATION:
				result = ONLINE_USER_AMOUNT_EXCEED_LIMITATION;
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
	public String toString()
	{
		return desc != null ? desc : super.toString();
	}
}
