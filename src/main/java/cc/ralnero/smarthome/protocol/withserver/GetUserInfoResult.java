package cc.ralnero.smarthome.protocol.withserver;

/**
 * Result of a get-user-info reply. Codes match OP_RESULT_SUCCESS, FAILED and USER_DO_NOT_EXIST.
 */
public enum GetUserInfoResult
{
	SUCCESS(0x00), FAILED(0x01), USER_DO_NOT_EXIST(0x02);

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

	int toByte()
	{
		return byteCode;
	}

	/**
	 * Codes other than 0x00 to 0x02 throw SerPtlUndefinedCodeException.
	 */
	static GetUserInfoResult fromByteCode(int codeByte) throws SerPtlUndefinedCodeException
	{
		GetUserInfoResult result;

		switch (codeByte)
		{
			case 0x00:
				result = SUCCESS;
				break;
			case 0x01:
				result = FAILED;
				break;
			case 0x02:
				result = USER_DO_NOT_EXIST;
				break;
			default:
				throw new SerPtlUndefinedCodeException("");
		}

		return result;
	}

	/**
	 * Every constant uses the one-argument constructor, so this returns the constant name.
	 */
	@Override
	public String toString()
	{
		return desc != null ? desc : super.toString();
	}
}
