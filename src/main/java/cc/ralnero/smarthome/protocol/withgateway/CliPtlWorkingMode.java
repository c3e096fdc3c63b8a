package cc.ralnero.smarthome.protocol.withgateway;

public enum CliPtlWorkingMode {
	SETTING(0x00), AP(0x01), CLIENT(0x02), WAN(0x03);
	
	private final int byteCode;
	
	private CliPtlWorkingMode(int byteCode) {
		this.byteCode = byteCode;
	}
	
	int toByte() {
		return this.byteCode;
	}
	
	static CliPtlWorkingMode toCliPtlWorkingMode(int codeByte) throws CliPtlUndefinedCodeException {
		CliPtlWorkingMode mode;
		switch(codeByte) {
		case 0x00: mode = CliPtlWorkingMode.SETTING; break;
		case 0x01: mode = CliPtlWorkingMode.AP; break;
		case 0x02: mode = CliPtlWorkingMode.CLIENT; break;
		case 0x03: mode = CliPtlWorkingMode.WAN; break;
		default:
			throw new CliPtlUndefinedCodeException("不存在对应的协议类型");
		}
		return mode;
	}
}
