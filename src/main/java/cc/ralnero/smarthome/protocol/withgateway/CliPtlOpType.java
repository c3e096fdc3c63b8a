package cc.ralnero.smarthome.protocol.withgateway;

public enum CliPtlOpType {
	OP_CTL_SCENE(0x00, ""),
	OP_CTL_DEVICE(0x01, ""),
	OP_CTL_ALL_LIGHTS_OFF(0x02, ""),
	OP_CTL_SINGLE_ROOM_ALL_LIGHTS_OFF(0x03, ""),
	OP_CTL_NO_DISTURB(0x04, ""),
	
	OP_STATE_BACKGROUND_LIGHT(0x40, ""),
	OP_STATE_ALL_LIGHTS(0x41, ""),
	OP_STATE_SWITCH_ID(0x42, ""),
	OP_STATE_SWITCH_PORT(0x43, ""),
	OP_STATE_SCENE_CONFIG(0x44, ""),
	OP_STATE_DO_SPEC_SWITCH_EXIST(0x45, ""),
	OP_STATE_NO_DISTURB(0x46, ""),
	OP_STATE_INFRARED(0x47, ""),
	OP_STATE_DEVICE_CATEGORY(0x48, ""),
	OP_STATE_DEVICE_LIST(0x49, ""),
	OP_STATE_SWITCH_ID_LIST(0x4A, ""),
	OP_STATE_SPEC_ROOM_DEVICE_LIST(0x4B, ""),
	OP_STATE_WORKING_MODE(0x4E, ""),
	OP_STATE_GATEWAY_ID(0x4D, ""),
	OP_STATE_BRIGHTNESS(0x54, ""),
	OP_STATE_SWITCH_OPTIONS(0x5A, ""),
	OP_STATE_SWITCH_LIST(0x5d, ""),
	OP_STATE_PROTOCOL_CONVERTER_LIST(0x5f, ""),
	
	OP_CONFIG_GATEWAY( 0x80, ""),
	OP_CONFIG_SWITCH_PORT( 0x81, ""),
	OP_CONFIG_BACKGROUND_LIGHT( 0x82, ""),
	OP_CONFIG_SCENE( 0x83, ""),
	OP_CONFIG_SWITCH_ID( 0x84, ""),
	OP_CONFIG_INFRARED( 0x86, ""),
	OP_CONFIG_BRIGHTNESS( 0x9A, ""),
	OP_CONFIG_SWITCH_OPTIONS( 0x9C, ""),
	
	OP_HEARTBEAT(0xFF, "");
	
	private String name = "";
	private final int byteCode;
	
    private CliPtlOpType(int byteCode) {
        this.byteCode = byteCode;
    }
	
	private CliPtlOpType(int byteCode, String name) {
        this.byteCode = byteCode;
        this.name = name;
	}
	
	int toByte() {
		return this.byteCode;
	}
	
	static CliPtlOpType toCliPtlOPType(int codeByte) throws CliPtlUndefinedCodeException {
		CliPtlOpType type;
		switch(codeByte) {
		case 0x00: type = CliPtlOpType.OP_CTL_SCENE; break;
		case 0x01: type = CliPtlOpType.OP_CTL_DEVICE; break;
		case 0x02: type = CliPtlOpType.OP_CTL_ALL_LIGHTS_OFF; break;
		case 0x03: type = CliPtlOpType.OP_CTL_SINGLE_ROOM_ALL_LIGHTS_OFF; break;
		case 0x04: type = CliPtlOpType.OP_CTL_NO_DISTURB; break;
		
		case 0x40: type = CliPtlOpType.OP_STATE_BACKGROUND_LIGHT; break;
		case 0x41: type = CliPtlOpType.OP_STATE_ALL_LIGHTS; break;
		case 0x42: type = CliPtlOpType.OP_STATE_SWITCH_ID; break;
		case 0x43: type = CliPtlOpType.OP_STATE_SWITCH_PORT; break;
		case 0x44: type = CliPtlOpType.OP_STATE_SCENE_CONFIG; break;
		case 0x45: type = CliPtlOpType.OP_STATE_DO_SPEC_SWITCH_EXIST; break;
		case 0x46: type = CliPtlOpType.OP_STATE_NO_DISTURB; break;
		case 0x47: type = CliPtlOpType.OP_STATE_INFRARED; break;
		case 0x48: type = CliPtlOpType.OP_STATE_DEVICE_CATEGORY; break;
		case 0x49: type = CliPtlOpType.OP_STATE_DEVICE_LIST; break;
		case 0x4A: type = CliPtlOpType.OP_STATE_SWITCH_ID_LIST; break;
		case 0x4B: type = CliPtlOpType.OP_STATE_SPEC_ROOM_DEVICE_LIST; break;
		case 0x4D: type = CliPtlOpType.OP_STATE_GATEWAY_ID; break;
		case 0x4E: type = CliPtlOpType.OP_STATE_WORKING_MODE; break;
		case 0x54: type = CliPtlOpType.OP_STATE_BRIGHTNESS; break;
		case 0x5A: type = CliPtlOpType.OP_STATE_SWITCH_OPTIONS; break;
		case 0x5d: type = CliPtlOpType.OP_STATE_SWITCH_LIST; break;
		case 0x5f: type = CliPtlOpType.OP_STATE_PROTOCOL_CONVERTER_LIST; break;
		
		case 0x80: type = CliPtlOpType.OP_CONFIG_GATEWAY; break;
		case 0x81: type = CliPtlOpType.OP_CONFIG_SWITCH_PORT; break;
		case 0x82: type = CliPtlOpType.OP_CONFIG_BACKGROUND_LIGHT; break;
		case 0x83: type = CliPtlOpType.OP_CONFIG_SCENE; break;
		case 0x84: type = CliPtlOpType.OP_CONFIG_SWITCH_ID; break;
		case 0x86: type = CliPtlOpType.OP_CONFIG_INFRARED; break;
		case 0x9A: type = CliPtlOpType.OP_CONFIG_BRIGHTNESS; break;
		case 0x9C: type = CliPtlOpType.OP_CONFIG_SWITCH_OPTIONS; break;
		case 0xFF: type = CliPtlOpType.OP_HEARTBEAT; break;
		
		default:
			throw new CliPtlUndefinedCodeException("");
		}
		return type;
	}
	
	@Override
	public String toString() {
		return this.name;
	}
	
	CliPtlType getCliPtltype(CliPtlLoginMode loginMode) {
		CliPtlType type;
		switch(this) {
		case OP_CTL_SCENE:
		case OP_CTL_DEVICE:
		case OP_CTL_ALL_LIGHTS_OFF:
		case OP_CTL_SINGLE_ROOM_ALL_LIGHTS_OFF:
		case OP_CTL_NO_DISTURB:
			type = loginMode == CliPtlLoginMode.LOCAL ? CliPtlType.LOCAL_CTL : CliPtlType.REMOTE_CTL; break;
		case OP_STATE_BACKGROUND_LIGHT:
		case OP_STATE_ALL_LIGHTS:
		case OP_STATE_SWITCH_ID:
		case OP_STATE_SWITCH_PORT:
		case OP_STATE_SCENE_CONFIG:
		case OP_STATE_DO_SPEC_SWITCH_EXIST:
		case OP_STATE_NO_DISTURB:
		case OP_STATE_INFRARED:
		case OP_STATE_DEVICE_CATEGORY:
		case OP_STATE_DEVICE_LIST:
		case OP_STATE_SWITCH_ID_LIST:
		case OP_STATE_SPEC_ROOM_DEVICE_LIST:
		case OP_STATE_WORKING_MODE:
		case OP_STATE_GATEWAY_ID:
		case OP_STATE_BRIGHTNESS:
		case OP_STATE_SWITCH_OPTIONS:
		case OP_STATE_SWITCH_LIST:
		case OP_STATE_PROTOCOL_CONVERTER_LIST:
			type = loginMode == CliPtlLoginMode.LOCAL ? CliPtlType.LOCAL_STATE : CliPtlType.REMOTE_STATE; break;
		case OP_CONFIG_GATEWAY:
		case OP_CONFIG_SWITCH_PORT:
		case OP_CONFIG_BACKGROUND_LIGHT:
		case OP_CONFIG_SCENE:
		case OP_CONFIG_SWITCH_ID:
		case OP_CONFIG_INFRARED:
		case OP_CONFIG_BRIGHTNESS:
		case OP_CONFIG_SWITCH_OPTIONS:
			type = loginMode == CliPtlLoginMode.LOCAL ? CliPtlType.LOCAL_CONFIG : CliPtlType.REMOTE_CONFIG; break;
		default:
			type = CliPtlType.HEARTBEAT; break;
		}
		return type;
	}
	
}
