/*
 * Maps each device type byte to an enum constant and back, and gives each constant a display
 * label. Unlike the natural-state and dimmable-state lookups, an unknown byte here throws instead
 * of falling back to a default.
 */
package cc.ralnero.smarthome.protocol.withgateway;

/**
 * 设备类型
 */
public enum CliPtlDevType {
    OTHER(CliPtlCode.DEVICE_TYPE_NON_HOUSEHOLD, "其他"),
    SCENE(CliPtlCode.DEVICE_TYPE_SCENE, "场景"),
    LIGHT(CliPtlCode.DEVICE_TYPE_LIGHT, "灯光"),
    CURTAIN(CliPtlCode.DEVICE_TYPE_CURTAIN, "窗帘"),
    SOCKET(CliPtlCode.DEVICE_TYPE_SOCKET, "插座"),
    COMBO_1(CliPtlCode.DEVICE_TYPE_COMBO_1, "4灯光+8场景"),
    COMBO_2(CliPtlCode.DEVICE_TYPE_COMBO_2, "床头4场景"),
    /**
     * GATEWAY shares 0xFF with the heartbeat operation code; the field position tells them apart.
     */
    GATEWAY(CliPtlCode.DEVICE_TYPE_GATEWAY, "网关"),
    DIMMABLE_LIGHT(CliPtlCode.DEVICE_TYPE_DIMMABLE_LIGHT, "调光灯"),
    EXISTENCE(CliPtlCode.DEVICE_TYPE_EXISTENCE, "存在传感器"),
    LANDING(CliPtlCode.DEVICE_TYPE_LAND, "落地"),
    PROTOCOL_CONVERTER(CliPtlCode.DEVICE_TYPE_PROTOCOL_CONVERTER, "协议转换器");

    private final int byteCode;
    private final String name;

    private CliPtlDevType(int byteCode, String name) {
        this.byteCode = byteCode;
        this.name = name;
    }

    /**
     * Returns the wire code, not the ordinal. COMBO_2 is 0x08 while DIMMABLE_LIGHT is 0x06, so
     * declaration order does not match the codes and ordinal() cannot replace this method.
     */
    int toByte() {
        return byteCode;
    }

    /**
     * Each listed byte maps to one constant; for example, 0x06 gives DIMMABLE_LIGHT and 0xA4 gives
     * PROTOCOL_CONVERTER. Any other byte throws CliPtlUndefinedCodeException, which ProtocolParser
     * catches so it can resume scanning.
     */
    static CliPtlDevType toCliPtlDevType(int codeByte) throws CliPtlUndefinedCodeException {
        final CliPtlDevType type;
        switch (codeByte) {
            case CliPtlCode.DEVICE_TYPE_NON_HOUSEHOLD:
                type = OTHER;
                break;
            case CliPtlCode.DEVICE_TYPE_SCENE:
                type = SCENE;
                break;
            case CliPtlCode.DEVICE_TYPE_LIGHT:
                type = LIGHT;
                break;
            case CliPtlCode.DEVICE_TYPE_CURTAIN:
                type = CURTAIN;
                break;
            case CliPtlCode.DEVICE_TYPE_SOCKET:
                type = SOCKET;
                break;
            case CliPtlCode.DEVICE_TYPE_COMBO_1:
                type = COMBO_1;
                break;
            case CliPtlCode.DEVICE_TYPE_COMBO_2:
                type = COMBO_2;
                break;
            case CliPtlCode.DEVICE_TYPE_GATEWAY:
                type = GATEWAY;
                break;
            case CliPtlCode.DEVICE_TYPE_DIMMABLE_LIGHT:
                type = DIMMABLE_LIGHT;
                break;
            case CliPtlCode.DEVICE_TYPE_EXISTENCE:
                type = EXISTENCE;
                break;
            case CliPtlCode.DEVICE_TYPE_LAND:
                type = LANDING;
                break;
            case CliPtlCode.DEVICE_TYPE_PROTOCOL_CONVERTER:
                type = PROTOCOL_CONVERTER;
                break;
            default:
                throw new CliPtlUndefinedCodeException("不存在对应的设备类型");
        }
        return type;
    }

    @Override
    public String toString() {
        // This returns the label, not the constant name; use name() when the identifier is needed.
        return name;
    }
}
