/*
 * Maps the result byte of a password change, 0x00, 0x01, 0x02 or 0x06, to a constant and back. Any
 * other byte, including 0x03, throws SerPtlUndefinedCodeException. Each constant carries a
 * description that toString returns.
 */
package cc.ralnero.smarthome.protocol.withserver;

public enum PasswordModResult
{
	SUCCESS(Code.OP_RESULT_SUCCESS,"修改密码成功"), FAILED(Code.OP_RESULT_FAILED,"修改密码失败"), USER_DO_NOT_EXIST(Code.OP_RESULT_USER_DO_NOT_EXIST,"修改密码失败，用户名不存在"), INCORRECT_OLD_PASSWORD(
			Code.OP_RESULT_INCORRECT_OLD_PASSWORD,"修改密码失败，原密码不正确");

	private final int byteCode;

	PasswordModResult(int byteCode)
	{
		this.byteCode = byteCode;
	}


	PasswordModResult(int byteCode, String desc)
	{
		this.byteCode = byteCode;
		this.desc = desc;
	}
	private String desc;

	int toByte()
	{
		return byteCode;
	}

	/**
	 * Example: 0x06 gives INCORRECT_OLD_PASSWORD, whose toByte returns 0x06 again.
	 */
	static PasswordModResult fromByteCode(int codeByte) throws SerPtlUndefinedCodeException
	{
		PasswordModResult result;

		switch (codeByte)
		{
			case Code.OP_RESULT_SUCCESS:
				result = SUCCESS;
				break;
			case Code.OP_RESULT_FAILED:
				result = FAILED;
				break;
			case Code.OP_RESULT_USER_DO_NOT_EXIST:
				result = USER_DO_NOT_EXIST;
				break;
			case Code.OP_RESULT_INCORRECT_OLD_PASSWORD:
				result = INCORRECT_OLD_PASSWORD;
				break;
			default:
				throw new SerPtlUndefinedCodeException("");
		}

		return result;
	}


	@Override
	public String toString()
	{
		// This falls back to the constant name only when desc is null, which happens when the
		// one-argument constructor is used.
		return desc != null ? desc : super.toString();
	}


}
