/*
 * Maps the gateway's four working modes to their CliPtlCode bytes in both directions. toByte is
 * used for writing and toCliPtlWorkingMode for parsing.
 */
package cc.ralnero.smarthome.protocol.withgateway;

public enum CliPtlWorkingMode {
	SETTING(CliPtlCode.WORKING_MODE_SETTING), AP(CliPtlCode.WORKING_MODE_AP), CLIENT(CliPtlCode.WORKING_MODE_CLIENT), WAN(CliPtlCode.WORKING_MODE_WAN);
	
	private final int byteCode;
	
	private CliPtlWorkingMode(int byteCode) {
		this.byteCode = byteCode;
	}
	
	int toByte() {
		return this.byteCode;
	}
	
	/**
	 * Each constant has a case, so parsing toByte's output returns the same constant. Any other
	 * byte throws CliPtlUndefinedCodeException.
	 */
	static CliPtlWorkingMode toCliPtlWorkingMode(int codeByte) throws CliPtlUndefinedCodeException {
		CliPtlWorkingMode mode;
		switch(codeByte) {
		case CliPtlCode.WORKING_MODE_SETTING: mode = CliPtlWorkingMode.SETTING; break;
		case CliPtlCode.WORKING_MODE_AP: mode = CliPtlWorkingMode.AP; break;
		case CliPtlCode.WORKING_MODE_CLIENT: mode = CliPtlWorkingMode.CLIENT; break;
		case CliPtlCode.WORKING_MODE_WAN: mode = CliPtlWorkingMode.WAN; break;
		default:
			throw new CliPtlUndefinedCodeException("不存在对应的协议类型");
		}
		return mode;
	}
}
