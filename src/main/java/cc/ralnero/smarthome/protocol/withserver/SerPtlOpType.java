/*
 * Maps the server protocol's operation-type codes to enum constants and back. toByte gives the
 * code for an outgoing message, and fromByteCode decodes an incoming one, throwing
 * SerPtlUndefinedCodeException for any code without a case.
 */
package cc.ralnero.smarthome.protocol.withserver;

public enum SerPtlOpType {
	
	/**
	 * The constant is named OP_LOGIN while its code is Code.OP_REG_LOGIN, and fromByteCode pairs
	 * them the same way.
	 */
	OP_LOGIN(Code.OP_REG_LOGIN), 
	OP_REG_PASSWORD_MOD(Code.OP_REG_PASSWORD_MOD),
	OP_REG_REGISTER(Code.OP_REG_REGISTER),
	OP_REG_REGISTER_MOD(Code.OP_REG_REGISTER_MOD),
	OP_STATE_GET_USER_INFO(Code.OP_STATE_GET_USER_INFO),
	OP_STATE_GATEWAY_CONNECTION(Code.OP_STATE_GATEWAY_CONNECTION),
	OP_HEARTBEAT(Code.OP_HEARTBEAT),
;
	
	private int byteCode;

	private SerPtlOpType(int byteCode) {
		this.byteCode = byteCode;
	}
	
	int toByte() {
		return byteCode;
	}

	/**
	 * Each constant needs a case here too, or its own code fails to decode.
	 */
	static SerPtlOpType fromByteCode(int byteCode) throws SerPtlUndefinedCodeException {
		SerPtlOpType type;
		switch (byteCode) {
		case Code.OP_REG_LOGIN:
			type = OP_LOGIN;
			break;
			
		case Code.OP_REG_PASSWORD_MOD:
			type = OP_REG_PASSWORD_MOD;
			break;

		case Code.OP_REG_REGISTER:
			type = OP_REG_REGISTER;
			break;
			
		case Code.OP_REG_REGISTER_MOD:
			type = OP_REG_REGISTER_MOD;
			break;

		case Code.OP_STATE_GET_USER_INFO:
			type = OP_STATE_GET_USER_INFO;
			break;
			
		case Code.OP_STATE_GATEWAY_CONNECTION:
			type = OP_STATE_GATEWAY_CONNECTION;
			break;
			
		case Code.OP_HEARTBEAT:
			type = OP_HEARTBEAT;
			break;
			
		default:
			throw new SerPtlUndefinedCodeException("");
		}
		
		return type;
	}
	
}
