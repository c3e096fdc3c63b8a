/*
 * Maps result byte 0x00, 0x01 or 0x02 to a constant and back, throwing
 * SerPtlUndefinedCodeException for any other byte. All three constants use the one-argument
 * constructor, so desc stays null and toString returns the constant name, such as SUCCESS.
 */
package cc.ralnero.smarthome.protocol.withserver;

public enum GetUserInfoResult
{
	SUCCESS(Code.OP_RESULT_SUCCESS), FAILED(Code.OP_RESULT_FAILED), USER_DO_NOT_EXIST(Code.OP_RESULT_USER_DO_NOT_EXIST);

	private String desc;

	private final int byteCode;

	GetUserInfoResult(int byteCode)
	{
		this.byteCode = byteCode;
	}

	GetUserInfoResult(int byteCode, String desc)
	{
		this.byteCode = byteCode;
	}

	/**
	 * This returns the code fromByteCode accepts, so fromByteCode(x.toByte()) gives x back.
	 */
	int toByte()
	{
		return byteCode;
	}

	static GetUserInfoResult fromByteCode(int codeByte) throws SerPtlUndefinedCodeException
	{
		GetUserInfoResult result;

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
