/*
 * Maps the single-lamp control bit to ON or OFF and back.
 */
package cc.ralnero.smarthome.protocol.withgateway;

/**
 * 灯光或窗帘的控制, 控制位
 */
public enum CliPtlActionBit {
    ON(CliPtlCode.ACTION_BIT_ON),
    OFF(CliPtlCode.ACTION_BIT_OFF);

    private final int bitCode;

    private CliPtlActionBit(int bitCode) {
        this.bitCode = bitCode;
    }

    int toBit() {
        return bitCode;
    }

    /**
     * Only 1 gives ON and 0 gives OFF. Any other value throws instead of being masked down to one
     * bit.
     */
    static CliPtlActionBit toCliPtlActionBit(int codeByte) throws CliPtlUndefinedCodeException {
        final CliPtlActionBit bit;
        switch (codeByte) {
            case CliPtlCode.ACTION_BIT_ON:
                bit = ON;
                break;
            case CliPtlCode.ACTION_BIT_OFF:
                bit = OFF;
                break;
            default:
                throw new CliPtlUndefinedCodeException("不存在对应的协议类型");
        }
        return bit;
    }
}
