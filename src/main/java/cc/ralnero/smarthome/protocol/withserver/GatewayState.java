package cc.ralnero.smarthome.protocol.withserver;

/**
 * Gateway connection state. Codes match OP_DATA_GATEWAY_STATE_ONLINE and OFFLINE.
 */
public enum GatewayState
{
	ONLINE(0x00, "网关在线"), OFFLINE(0x01, "网关离线");

	private final int byteCode;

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

	/**
	 * Any code other than 0x00 or 0x01 throws SerPtlUndefinedCodeException.
	 */
	static GatewayState decode(int codeByte) throws SerPtlUndefinedCodeException
	{
		GatewayState state;
		switch (codeByte)
		{
			case 0x00:
				state = ONLINE;
				break;
			case 0x01:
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
