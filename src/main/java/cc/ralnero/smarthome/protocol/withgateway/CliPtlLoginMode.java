/*
 * Plain two-value enum with no wire code of its own.
 */
package cc.ralnero.smarthome.protocol.withgateway;

/**
 * 登录方式: 本地直连网关, 或经服务器远程连接
 */
public enum CliPtlLoginMode {
    LOCAL,
    REMOTE
}
