package cc.ralnero.smarthome.protocol.withserver;

/**
 * Codes are not contiguous: 0x01, 0x03 and 0x05 are unused. A new constant needs a matching case
 * in fromByteCode.
 */
public enum SerPtlOpType {
	
	OP_LOGIN(0x00), 
	OP_REG_PASSWORD_MOD(0x02),
	OP_REG_REGISTER(0x04),
	OP_REG_REGISTER_MOD(0x06),
	OP_STATE_GET_USER_INFO(0x34),
	OP_STATE_GATEWAY_CONNECTION(0x33),
	OP_HEARTBEAT(0xff),
;
	
	private int byteCode;

	private SerPtlOpType(int byteCode) {
		this.byteCode = byteCode;
	}
	
	int toByte() {
		return byteCode;
	}

	static SerPtlOpType fromByteCode(int byteCode) throws SerPtlUndefinedCodeException {
		SerPtlOpType type;
		switch (byteCode) {
		case 0x00:
			type = OP_LOGIN;
			break;
			
		case 0x02:
			type = OP_REG_PASSWORD_MOD;
			break;

		case 0x04:
			type = OP_REG_REGISTER;
			break;
			
		case 0x06:
			type = OP_REG_REGISTER_MOD;
			break;

		case 0x34:
			type = OP_STATE_GET_USER_INFO;
			break;
			
		case 0x33:
			type = OP_STATE_GATEWAY_CONNECTION;
			break;
			
		// The heartbeat code must arrive as the unsigned value 255. A sign-extended byte (-1)
		// falls to the default case and throws.
		case 0xff:
			type = OP_HEARTBEAT;
			break;
			
		default:
			throw new SerPtlUndefinedCodeException("");
		}
		
		return type;
	}
	
}
