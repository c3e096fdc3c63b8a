/*
 * Lists every operation the client protocol carries, each tied to its CliPtlCode byte: control,
 * state and config operations plus a heartbeat. toByte and toCliPtlOPType convert between constant
 * and code in both directions. getCliPtltype combines an operation with the login mode to pick the
 * protocol type, so the same operation code travels under a local or a remote type depending on
 * how the client logged in.
 */
package cc.ralnero.smarthome.protocol.withgateway;

public enum CliPtlOpType {
	/**
	 * Control operations; getCliPtltype maps each of these to LOCAL_CTL or REMOTE_CTL.
	 */
	OP_CTL_SCENE(CliPtlCode.OP_CTL_SCENE, ""),
	OP_CTL_DEVICE(CliPtlCode.OP_CTL_DEVICE, ""),
	OP_CTL_ALL_LIGHTS_OFF(CliPtlCode.OP_CTL_ALL_LIGHTS_OFF, ""),
	OP_CTL_SINGLE_ROOM_ALL_LIGHTS_OFF(CliPtlCode.OP_CTL_SINGLE_ROOM_ALL_LIGHTS_OFF, ""),
	OP_CTL_NO_DISTURB(CliPtlCode.OP_CTL_NO_DISTURB, ""),
	
	/**
	 * State queries; getCliPtltype maps each of these to LOCAL_STATE or REMOTE_STATE.
	 */
	OP_STATE_BACKGROUND_LIGHT(CliPtlCode.OP_STATE_BACKGROUND_LIGHT, ""),
	OP_STATE_ALL_LIGHTS(CliPtlCode.OP_STATE_ALL_LIGHTS, ""),
	OP_STATE_SWITCH_ID(CliPtlCode.OP_STATE_SWITCH_ID, ""),
	OP_STATE_SWITCH_PORT(CliPtlCode.OP_STATE_SWITCH_PORT, ""),
	OP_STATE_SCENE_CONFIG(CliPtlCode.OP_STATE_SCENE_CONFIG, ""),
	OP_STATE_DO_SPEC_SWITCH_EXIST(CliPtlCode.OP_STATE_DO_SPEC_SWITCH_EXIST, ""),
	OP_STATE_NO_DISTURB(CliPtlCode.OP_STATE_NO_DISTURB, ""),
	OP_STATE_INFRARED(CliPtlCode.OP_STATE_INFRARED, ""),
	OP_STATE_DEVICE_CATEGORY(CliPtlCode.OP_STATE_DEVICE_CATEGORY, ""),
	OP_STATE_DEVICE_LIST(CliPtlCode.OP_STATE_DEVICE_LIST, ""),
	OP_STATE_SWITCH_ID_LIST(CliPtlCode.OP_STATE_SWITCH_ID_LIST, ""),
	OP_STATE_SPEC_ROOM_DEVICE_LIST(CliPtlCode.OP_STATE_SPEC_ROOM_DEVICE_LIST, ""),
	OP_STATE_WORKING_MODE(CliPtlCode.OP_STATE_WORKING_MODE, ""),
	OP_STATE_GATEWAY_ID(CliPtlCode.OP_STATE_GATEWAY_ID, ""),
	OP_STATE_BRIGHTNESS(CliPtlCode.OP_STATE_BRIGHTNESS, ""),
	OP_STATE_SWITCH_OPTIONS(CliPtlCode.OP_STATE_SWITCH_OPTIONS, ""),
	OP_STATE_SWITCH_LIST(CliPtlCode.OP_STATE_SWITCH_LIST, ""),
	OP_STATE_PROTOCOL_CONVERTER_LIST(CliPtlCode.OP_STATE_PROTOCOL_CONVERTER_LIST, ""),
	
	/**
	 * Configuration writes; getCliPtltype maps each of these to LOCAL_CONFIG or REMOTE_CONFIG.
	 */
	OP_CONFIG_GATEWAY(CliPtlCode.OP_CONFIG_GATEWAY, ""),
	OP_CONFIG_SWITCH_PORT(CliPtlCode.OP_CONFIG_SWITCH_PORT, ""),
	OP_CONFIG_BACKGROUND_LIGHT(CliPtlCode.OP_CONFIG_BACKGROUND_LIGHT, ""),
	OP_CONFIG_SCENE(CliPtlCode.OP_CONFIG_SCENE, ""),
	OP_CONFIG_SWITCH_ID(CliPtlCode.OP_CONFIG_SWITCH_ID, ""),
	OP_CONFIG_INFRARED(CliPtlCode.OP_CONFIG_INFRARED, ""),
	OP_CONFIG_BRIGHTNESS(CliPtlCode.OP_CONFIG_BRIGHTNESS, ""),
	OP_CONFIG_SWITCH_OPTIONS(CliPtlCode.OP_CONFIG_SWITCH_OPTIONS, ""),
	
	/**
	 * The only constant with no case in getCliPtltype, so it falls to the default branch and gets
	 * HEARTBEAT whatever the login mode.
	 */
	OP_HEARTBEAT(CliPtlCode.OP_HEARTBEAT, "");
	
	/**
	 * Defaults to empty so that a constant built with the one-argument constructor still returns a
	 * non-null string from toString.
	 */
	private String name = "";
	private final int byteCode;
	
    /**
     * Leaves name at its empty default.
     */
    private CliPtlOpType(int byteCode) {
        this.byteCode = byteCode;
    }
	
	private CliPtlOpType(int byteCode, String name) {
        this.byteCode = byteCode;
        this.name = name;
	}
	
	/**
	 * Returns the CliPtlCode value given at construction. Every constant has a case in
	 * toCliPtlOPType, and switch labels must be distinct, so parsing this value always gives back
	 * the same constant.
	 */
	int toByte() {
		return this.byteCode;
	}
	
	/**
	 * Parses a received operation byte. Any code without a case here throws
	 * CliPtlUndefinedCodeException with an empty message, so a constant added to the enum also
	 * needs a case in this switch.
	 */
	static CliPtlOpType toCliPtlOPType(int codeByte) throws CliPtlUndefinedCodeException {
		CliPtlOpType type;
		switch(codeByte) {
		case CliPtlCode.OP_CTL_SCENE: type = CliPtlOpType.OP_CTL_SCENE; break;
		case CliPtlCode.OP_CTL_DEVICE: type = CliPtlOpType.OP_CTL_DEVICE; break;
		case CliPtlCode.OP_CTL_ALL_LIGHTS_OFF: type = CliPtlOpType.OP_CTL_ALL_LIGHTS_OFF; break;
		case CliPtlCode.OP_CTL_SINGLE_ROOM_ALL_LIGHTS_OFF: type = CliPtlOpType.OP_CTL_SINGLE_ROOM_ALL_LIGHTS_OFF; break;
		case CliPtlCode.OP_CTL_NO_DISTURB: type = CliPtlOpType.OP_CTL_NO_DISTURB; break;
		
		case CliPtlCode.OP_STATE_BACKGROUND_LIGHT: type = CliPtlOpType.OP_STATE_BACKGROUND_LIGHT; break;
		case CliPtlCode.OP_STATE_ALL_LIGHTS: type = CliPtlOpType.OP_STATE_ALL_LIGHTS; break;
		case CliPtlCode.OP_STATE_SWITCH_ID: type = CliPtlOpType.OP_STATE_SWITCH_ID; break;
		case CliPtlCode.OP_STATE_SWITCH_PORT: type = CliPtlOpType.OP_STATE_SWITCH_PORT; break;
		case CliPtlCode.OP_STATE_SCENE_CONFIG: type = CliPtlOpType.OP_STATE_SCENE_CONFIG; break;
		case CliPtlCode.OP_STATE_DO_SPEC_SWITCH_EXIST: type = CliPtlOpType.OP_STATE_DO_SPEC_SWITCH_EXIST; break;
		case CliPtlCode.OP_STATE_NO_DISTURB: type = CliPtlOpType.OP_STATE_NO_DISTURB; break;
		case CliPtlCode.OP_STATE_INFRARED: type = CliPtlOpType.OP_STATE_INFRARED; break;
		case CliPtlCode.OP_STATE_DEVICE_CATEGORY: type = CliPtlOpType.OP_STATE_DEVICE_CATEGORY; break;
		case CliPtlCode.OP_STATE_DEVICE_LIST: type = CliPtlOpType.OP_STATE_DEVICE_LIST; break;
		case CliPtlCode.OP_STATE_SWITCH_ID_LIST: type = CliPtlOpType.OP_STATE_SWITCH_ID_LIST; break;
		case CliPtlCode.OP_STATE_SPEC_ROOM_DEVICE_LIST: type = CliPtlOpType.OP_STATE_SPEC_ROOM_DEVICE_LIST; break;
		case CliPtlCode.OP_STATE_GATEWAY_ID: type = CliPtlOpType.OP_STATE_GATEWAY_ID; break;
		case CliPtlCode.OP_STATE_WORKING_MODE: type = CliPtlOpType.OP_STATE_WORKING_MODE; break;
		case CliPtlCode.OP_STATE_BRIGHTNESS: type = CliPtlOpType.OP_STATE_BRIGHTNESS; break;
		case CliPtlCode.OP_STATE_SWITCH_OPTIONS: type = CliPtlOpType.OP_STATE_SWITCH_OPTIONS; break;
		case CliPtlCode.OP_STATE_SWITCH_LIST: type = CliPtlOpType.OP_STATE_SWITCH_LIST; break;
		case CliPtlCode.OP_STATE_PROTOCOL_CONVERTER_LIST: type = CliPtlOpType.OP_STATE_PROTOCOL_CONVERTER_LIST; break;
		
		case CliPtlCode.OP_CONFIG_GATEWAY: type = CliPtlOpType.OP_CONFIG_GATEWAY; break;
		case CliPtlCode.OP_CONFIG_SWITCH_PORT: type = CliPtlOpType.OP_CONFIG_SWITCH_PORT; break;
		case CliPtlCode.OP_CONFIG_BACKGROUND_LIGHT: type = CliPtlOpType.OP_CONFIG_BACKGROUND_LIGHT; break;
		case CliPtlCode.OP_CONFIG_SCENE: type = CliPtlOpType.OP_CONFIG_SCENE; break;
		case CliPtlCode.OP_CONFIG_SWITCH_ID: type = CliPtlOpType.OP_CONFIG_SWITCH_ID; break;
		case CliPtlCode.OP_CONFIG_INFRARED: type = CliPtlOpType.OP_CONFIG_INFRARED; break;
		case CliPtlCode.OP_CONFIG_BRIGHTNESS: type = CliPtlOpType.OP_CONFIG_BRIGHTNESS; break;
		case CliPtlCode.OP_CONFIG_SWITCH_OPTIONS: type = CliPtlOpType.OP_CONFIG_SWITCH_OPTIONS; break;
		case CliPtlCode.OP_HEARTBEAT: type = CliPtlOpType.OP_HEARTBEAT; break;
		
		default:
			throw new CliPtlUndefinedCodeException("");
		}
		return type;
	}
	
	/**
	 * Returns the name field, which is empty for every constant, so it does not give the
	 * constant's identifier; name() does.
	 */
	@Override
	public String toString() {
		return this.name;
	}
	
	/**
	 * Chooses the protocol type in two steps: the operation's group picks control, state or
	 * config, and loginMode picks the local or remote variant. Any mode other than
	 * CliPtlLoginMode.LOCAL, including null, yields the remote variant because the test is a plain
	 * equality check. Example: OP_STATE_BRIGHTNESS with LOCAL gives LOCAL_STATE, and with any
	 * other mode it gives REMOTE_STATE.
	 */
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
		// Reached only by OP_HEARTBEAT, since every other constant has a case above. A constant
		// added later without a case here would also land on this branch and come out as
		// HEARTBEAT.
		default:
			type = CliPtlType.HEARTBEAT; break;
		}
		return type;
	}
	
}
