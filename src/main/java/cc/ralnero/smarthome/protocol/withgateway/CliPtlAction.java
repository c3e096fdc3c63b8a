/*
 * Maps each light or curtain control byte to an enum constant and back, and gives each constant a
 * display label.
 */
package cc.ralnero.smarthome.protocol.withgateway;

/**
 * 灯光或窗帘的控制, 控制字
 */
public enum CliPtlAction {
    ON(CliPtlCode.SWITCH_FLAG_ON, "打开"),
    OFF(CliPtlCode.SWITCH_FLAG_OFF, "关闭"),
    TOGGLE(CliPtlCode.SWITCH_FLAG_TOGGLE, "翻转"),
    STOP(CliPtlCode.SWITCH_FLAG_PAUSE, "停止");

    private final int byteCode;
    private final String name;

    private CliPtlAction(int byteCode, String name) {
        this.byteCode = byteCode;
        this.name = name;
    }

    /**
     * Returns the control byte that is written into a frame for this action.
     */
    int toByte() {
        return byteCode;
    }

    /**
     * Reverse lookup: 0 gives TOGGLE, 1 ON, 2 OFF and 3 STOP. Any other byte throws
     * CliPtlUndefinedCodeException, which ProtocolParser catches so it can resume scanning.
     */
    static CliPtlAction toCliPtlAction(int codeByte) throws CliPtlUndefinedCodeException {
        final CliPtlAction action;
        switch (codeByte) {
            case CliPtlCode.SWITCH_FLAG_ON:
                action = ON;
                break;
            case CliPtlCode.SWITCH_FLAG_OFF:
                action = OFF;
                break;
            case CliPtlCode.SWITCH_FLAG_TOGGLE:
                action = TOGGLE;
                break;
            case CliPtlCode.SWITCH_FLAG_PAUSE:
                action = STOP;
                break;
            default:
                throw new CliPtlUndefinedCodeException("不存在对应的协议类型");
        }
        return action;
    }

    @Override
    public String toString() {
        // This returns the label, not the constant name; use name() when the identifier is needed.
        return name;
    }
}
