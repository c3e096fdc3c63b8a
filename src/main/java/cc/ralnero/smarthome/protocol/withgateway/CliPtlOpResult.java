package cc.ralnero.smarthome.protocol.withgateway;

public enum CliPtlOpResult {
	FAIL(0x00, ""),
	NO_DISTURB(0x02, ""),
	SUCCESS(0x01, ""),
	DEVICE_DO_NOT_EXIST(0x03, "该设备不存在");

	private final int byteCode;
	private final String name;
	
	private CliPtlOpResult(int byteCode, String name) {
        this.byteCode = byteCode;
        this.name = name;
	}
	
	int toByte() {
		return this.byteCode;
	}
	
	static CliPtlOpResult toCliPtlOpResult(int codeByte) throws CliPtlUndefinedCodeException {
		CliPtlOpResult result;
		switch(codeByte) {
		case 0x00:
			result = CliPtlOpResult.FAIL; break;
		case 0x01:
			result = CliPtlOpResult.SUCCESS; break;
		case 0x02:
			result = CliPtlOpResult.NO_DISTURB; break;
		case 0x03:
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
