package cc.ralnero.smarthome.protocol.withserver;

/**
 * Result of a register request. Codes 0x02, 0x03, 0x05, 0x06 and 0x07 are not defined here.
 */
public enum RegisterResult
{
	SUCCESS(0x00,"登录成功"), FAILED(0x01,"登录失败"), ONLINE_USER_AMOUNT_EXCEED_LIMITATION(0x04,"登录失败，超过最大用户数限制"), USERNAME_ALREADY_CHANGED(
			0x08,"登录失败，产品已经被登录"), USERNAME_ALREADY_EXIST(0X09,"登录失败，该用户名已存在"), SENDING_EMAIL_FAILED(0x0A,"登录失败，邮件发送失败"), DATEBASE_ERROR(
					0x0B,"登录失败，数据库错误"), NOT_VERIFIED(0x0C,"登录失败，注册未通过审核"), VERIFYING(0x0D,"登录失败，注册请求等待审核中");// 尚未通过审核，不允许登录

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

	int toByte()
	{
		return byteCode;
	}

	/**
	 * Each case value equals the OP_RESULT_ constant of the same name. 0X09 and 0x09 are the same
	 * number.
	 */
	static RegisterResult fromByteCode(int codeByte) throws SerPtlUndefinedCodeException
	{
		RegisterResult result;

		switch (codeByte)
		{
			case 0x00:
				result = SUCCESS;
				break;
			case 0x01:
				result = FAILED;
				break;
			case 0x04:
				result = ONLINE_USER_AMOUNT_EXCEED_LIMITATION;
				break;
			case 0x08:
				result = USERNAME_ALREADY_CHANGED;
				break;
			case 0x09:
				result = USERNAME_ALREADY_EXIST;
				break;
			case 0x0A:
				result = SENDING_EMAIL_FAILED;
				break;
			case 0x0B:
				result = DATEBASE_ERROR;
				break;
			case 0x0C:
				result = NOT_VERIFIED;
				break;
			case 0x0D:
				result = VERIFYING;
				break;
			default:
				// Codes outside the listed set, 0x02 and 0x05 included, end up here and throw
				// SerPtlUndefinedCodeException.
				throw new SerPtlUndefinedCodeException("");
		}

		return result;
	}

	/**
	 * Returns the description if one was given, else the constant name.
	 */
	@Override
	public String toString()
	{
		return desc != null ? desc : super.toString();
	}
}
