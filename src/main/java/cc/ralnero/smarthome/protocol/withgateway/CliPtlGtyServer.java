/*
 * Maps each connection state to its byte code from CliPtlCode. toByte is package-private, so only
 * protocol code reads it.
 */
package cc.ralnero.smarthome.protocol.withgateway;

/**
 * 网关是否连接远程服务器
 */
public enum CliPtlGtyServer {
    CONNECTION(CliPtlCode.GATEWAY_SERVER_CONNECTION),
    NO_CONNECTION(CliPtlCode.GATEWAY_SERVER_NO_CONNECTION);

    private final int byteCode;

    private CliPtlGtyServer(int byteCode) {
        this.byteCode = byteCode;
    }

    int toByte() {
        return byteCode;
    }
}
