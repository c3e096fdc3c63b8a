/*
 * Maps each operation result code of the protocol to an enum constant and back. toByte gives the
 * wire code, toCliPtlOpResult parses one, and toString yields the display name, which is empty for
 * every constant except DEVICE_DO_NOT_EXIST.
 */
package cc.ralnero.smarthome.protocol.withgateway;

public enum CliPtlOpResult {
	FAIL(CliPtlCode.RESULT_FAIL, ""),
	NO_DISTURB(CliPtlCode.RESULT_NO_DISTURB, ""),
	SUCCESS(CliPtlCode.RESULT_SUCCESS, ""),
	DEVICE_DO_NOT_EXIST(CliPtlCode.RESULT_DEVICE_DO_NOT_EXIST, "该设备不存在");

	private final int byteCode;
	private final String name;
	
	private CliPtlOpResult(int byteCode, String name) {
        this.byteCode = byteCode;
        this.name = name;
	}
	
	int toByte() {
		return this.byteCode;
	}
	
	/**
	 * Any code outside the four result constants throws CliPtlUndefinedCodeException rather than
	 * returning null, so callers must handle unknown bytes.
	 */
	static CliPtlOpResult toCliPtlOpResult(int codeByte) throws CliPtlUndefinedCodeException {
		CliPtlOpResult result;
		switch(codeByte) {
		case CliPtlCode.RESULT_FAIL:
			result = CliPtlOpResult.FAIL; break;
		case CliPtlCode.RESULT_SUCCESS:
			result = CliPtlOpResult.SUCCESS; break;
		case CliPtlCode.RESULT_NO_DISTURB:
			result = CliPtlOpResult.NO_DISTURB; break;
		case CliPtlCode.RESULT_DEVICE_DO_NOT_EXIST:
			result = CliPtlOpResult.DEVICE_DO_NOT_EXIST; break;
		default:
			throw new CliPtlUndefinedCodeException("");
		}
		return result;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
}
