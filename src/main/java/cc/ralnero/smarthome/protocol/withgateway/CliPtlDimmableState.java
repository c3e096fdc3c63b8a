/*
 * Maps the dimming-enabled bit to ENABLED or DISABLED and back.
 */
package cc.ralnero.smarthome.protocol.withgateway;

public enum CliPtlDimmableState {
    DISABLED(CliPtlCode.DEVICE_STATE_DIMMABLE_DISBALED_BIT),
    ENABLED(CliPtlCode.DEVICE_STATE_DIMMABLE_ENBALED_BIT);

    private final int bitCode;

    private CliPtlDimmableState(int bitCode) {
        this.bitCode = bitCode;
    }

    int toBit() {
        return bitCode;
    }

    /**
     * Only 0 gives DISABLED. Every other value gives ENABLED without throwing.
     */
    static CliPtlDimmableState toCliPtlDimmableState(int bitCode) {
        return (bitCode == CliPtlCode.DEVICE_STATE_DIMMABLE_DISBALED_BIT) ? 
                DISABLED : ENABLED;
    }
}
