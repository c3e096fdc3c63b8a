/*
 * Maps the gateway state byte 0x00 or 0x01 to ONLINE or OFFLINE and back. decode throws
 * SerPtlUndefinedCodeException for any other byte, and toString prefers the stored description.
 */
package cc.ralnero.smarthome.protocol.withserver;

public enum GatewayState
{
	ONLINE(Code.OP_DATA_GATEWAY_STATE_ONLINE, "网关在线"), OFFLINE(Code.OP_DATA_GATEWAY_STATE_OFFLINE, "网关离线");

	private final int byteCode;

	/**
	 * This constructor leaves desc null, in which case toString returns the constant name.
	 */
	GatewayState(int byteCode)
	{
		this.byteCode = byteCode;
	}

	private String desc;

	GatewayState(int byteCode, String desc)
	{
		this.byteCode = byteCode;
		this.desc = desc;
	}

	int toByte()
	{
		return byteCode;
	}

	static GatewayState decode(int codeByte) throws SerPtlUndefinedCodeException
	{
		GatewayState state;
		switch (codeByte)
		{
			case Code.OP_DATA_GATEWAY_STATE_ONLINE:
				state = ONLINE;
				break;
			case Code.OP_DATA_GATEWAY_STATE_OFFLINE:
				state = OFFLINE;
				break;
			default:
				throw new SerPtlUndefinedCodeException("");
		}
		return state;
	}

	@Override
	public String toString()
	{
		return desc != null ? desc : super.toString();
	}
}
