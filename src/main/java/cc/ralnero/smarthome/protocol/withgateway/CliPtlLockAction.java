/*
 * Maps each switch lock control byte to LOCK or UNLOCK and back, and gives each a display label.
 */
package cc.ralnero.smarthome.protocol.withgateway;

/**
 * 开关的锁定动作, 控制字
 */
public enum CliPtlLockAction {
    LOCK(CliPtlCode.SWITCH_LOCK, "锁定"),
    UNLOCK(CliPtlCode.SWITCH_UNLOCK, "解锁");

    private final int byteCode;
    private final String name;

    private CliPtlLockAction(int byteCode, String name) {
        this.byteCode = byteCode;
        this.name = name;
    }

    /**
     * Returns the control byte written into a frame for this lock action.
     */
    int toByte() {
        return byteCode;
    }

    /**
     * Only 1 gives LOCK and 0 gives UNLOCK. Any other byte throws CliPtlUndefinedCodeException.
     */
    static CliPtlLockAction toCliPtlLockAction(int codeByte) throws CliPtlUndefinedCodeException {
        final CliPtlLockAction action;
        switch (codeByte) {
            case CliPtlCode.SWITCH_LOCK:
                action = LOCK;
                break;
            case CliPtlCode.SWITCH_UNLOCK:
                action = UNLOCK;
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
