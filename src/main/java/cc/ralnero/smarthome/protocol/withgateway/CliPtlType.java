package cc.ralnero.smarthome.protocol.withgateway;

public enum CliPtlType {
	LOCAL_CTL(0x65),
	LOCAL_STATE(0x66),
	LOCAL_CONFIG(0x67),
	REMOTE_CTL(0xc9),
	REMOTE_STATE(0xca),
	REMOTE_CONFIG(0xcb),
	HEARTBEAT(0xff);
	
	private final int byteCode;
	
    private CliPtlType(int byteCode) {
        this.byteCode = byteCode;
    }
	
	int toByte() {
		return this.byteCode;
	}
	
	static CliPtlType toCliPtlType(int codeByte) throws CliPtlUndefinedCodeException {
		CliPtlType type;
		switch(codeByte) {
		case 0x65: type = CliPtlType.LOCAL_CTL; break;
		case 0x66: type = CliPtlType.LOCAL_STATE; break;
		case 0x67: type = CliPtlType.LOCAL_CONFIG; break;
		case 0xc9: type = CliPtlType.REMOTE_CTL; break;
		case 0xca: type = CliPtlType.REMOTE_STATE; break;
		case 0xcb: type = CliPtlType.REMOTE_CONFIG; break;
		case 0xff: type = CliPtlType.HEARTBEAT; break;
		default:
			throw new CliPtlUndefinedCodeException("不存在对应的协议类型");
		}
		return type;
	}
}
