/*
 * Enumerates the seven protocol types, each bound to its CliPtlCode byte: local and remote
 * control, state and config, plus heartbeat. toByte writes the code and toCliPtlType reads it
 * back.
 */
package cc.ralnero.smarthome.protocol.withgateway;

public enum CliPtlType {
	LOCAL_CTL(CliPtlCode.PTL_TYPE_LOCAL_CTL),
	LOCAL_STATE(CliPtlCode.PTL_TYPE_LOCAL_STATE),
	LOCAL_CONFIG(CliPtlCode.PTL_TYPE_LOCAL_CONFIG),
	REMOTE_CTL(CliPtlCode.PTL_TYPE_REMOTE_CTL),
	REMOTE_STATE(CliPtlCode.PTL_TYPE_REMOTE_STATE),
	REMOTE_CONFIG(CliPtlCode.PTL_TYPE_REMOTE_CONFIG),
	HEARTBEAT(CliPtlCode.PTL_TYPE_HEARTBEAT);
	
	private final int byteCode;
	
    private CliPtlType(int byteCode) {
        this.byteCode = byteCode;
    }
	
	int toByte() {
		return this.byteCode;
	}
	
	/**
	 * Every constant has a case, so parsing toByte's output always returns the same constant. An
	 * unknown byte throws CliPtlUndefinedCodeException instead of returning null.
	 */
	static CliPtlType toCliPtlType(int codeByte) throws CliPtlUndefinedCodeException {
		CliPtlType type;
		switch(codeByte) {
		case CliPtlCode.PTL_TYPE_LOCAL_CTL: type = CliPtlType.LOCAL_CTL; break;
		case CliPtlCode.PTL_TYPE_LOCAL_STATE: type = CliPtlType.LOCAL_STATE; break;
		case CliPtlCode.PTL_TYPE_LOCAL_CONFIG: type = CliPtlType.LOCAL_CONFIG; break;
		case CliPtlCode.PTL_TYPE_REMOTE_CTL: type = CliPtlType.REMOTE_CTL; break;
		case CliPtlCode.PTL_TYPE_REMOTE_STATE: type = CliPtlType.REMOTE_STATE; break;
		case CliPtlCode.PTL_TYPE_REMOTE_CONFIG: type = CliPtlType.REMOTE_CONFIG; break;
		case CliPtlCode.PTL_TYPE_HEARTBEAT: type = CliPtlType.HEARTBEAT; break;
		default:
			throw new CliPtlUndefinedCodeException("不存在对应的协议类型");
		}
		return type;
	}
}
