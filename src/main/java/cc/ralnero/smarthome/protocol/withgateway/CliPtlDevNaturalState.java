/*
 * Maps the device natural-state bit to EXIST or NO_EXIST and back.
 */
package cc.ralnero.smarthome.protocol.withgateway;

public enum CliPtlDevNaturalState {
    EXIST(CliPtlCode.DEVICE_STATE_NATURAL_EXIST_BIT),
    NO_EXIST(CliPtlCode.DEVICE_STATE_NATURAL_NO_EXIST_BIT);

    private final int bitCode;

    private CliPtlDevNaturalState(int bitCode) {
        this.bitCode = bitCode;
    }

    int toBit() {
        return bitCode;
    }

    /**
     * Only 1 gives EXIST. Every other value gives NO_EXIST without throwing.
     */
    static CliPtlDevNaturalState toCliPtlDevNaturalState(int bitCode) {
        return (bitCode == CliPtlCode.DEVICE_STATE_NATURAL_EXIST_BIT) ? 
                EXIST : NO_EXIST;
    }
}
