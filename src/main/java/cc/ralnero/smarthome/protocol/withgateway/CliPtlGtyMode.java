/*
 * Holds the gateway connection mode codes and converts each mode to the matching WifiConfig
 * network mode.
 */
package cc.ralnero.smarthome.protocol.withgateway;

import cc.ralnero.smarthome.wifi.WifiConfig;

/**
 * 网关工作模式
 */
public enum CliPtlGtyMode {
    WIREDLESS(CliPtlCode.GATEWAY_MODE_WIREDLESS),
    AP(CliPtlCode.GATEWAY_MODE_AP),
    WIRED(CliPtlCode.GATEWAY_MODE_WIRED);

    private final int byteCode;

    private CliPtlGtyMode(int byteCode) {
        this.byteCode = byteCode;
    }

    int toByte() {
        return byteCode;
    }

    @Deprecated
    public WifiConfig.NetMode toNetMode() {
        // WIREDLESS maps to WIRELESS and WIRED maps to WIRED; the only remaining value, AP, maps
        // to AP.
        return (this == WIREDLESS) ? 
                WifiConfig.NetMode.WIRELESS : 
                ((this == WIRED) ? WifiConfig.NetMode.WIRED : WifiConfig.NetMode.AP);
    }
}
