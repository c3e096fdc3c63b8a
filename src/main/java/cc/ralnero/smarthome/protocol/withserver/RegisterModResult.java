/*
 * Maps the result byte of a registration-info change, 0x00, 0x01 or 0x02, to a constant and back,
 * throwing SerPtlUndefinedCodeException for anything else. toString returns each constant's
 * description.
 */
package cc.ralnero.smarthome.protocol.withserver;

public enum RegisterModResult
{
	SUCCESS(Code.OP_RESULT_SUCCESS,"修改注册信息成功"), FAILED(Code.OP_RESULT_FAILED,"修改注册信息失败"), USER_DO_NOT_EXIST(Code.OP_RESULT_USER_DO_NOT_EXIST,"修改注册信息失败 ，不存在该用户");

	private final int byteCode;

	private String desc;

	RegisterModResult(int byteCode)
	{
		this.byteCode = byteCode;
	}

	RegisterModResult(int byteCode, String desc)
	{
		this.byteCode = byteCode;
		this.desc = desc;
	}




	int toByte()
	{
		return byteCode;
	}

	/**
	 * The codes 0x00 to 0x02 are shared with the other result enums, so the same byte decodes to
	 * different constants depending on which enum reads it.
	 */
	static RegisterModResult fromByteCode(int codeByte) throws SerPtlUndefinedCodeException
	{
		RegisterModResult result;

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
