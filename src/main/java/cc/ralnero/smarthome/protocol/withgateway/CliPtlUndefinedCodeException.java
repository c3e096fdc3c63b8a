/*
 * Checked exception that holds only a message, so parsing code must catch or declare it.
 */
package cc.ralnero.smarthome.protocol.withgateway;

/**
 * 与网关通信的协议中出现未定义的字节码
 */
public class CliPtlUndefinedCodeException extends Exception {
    private static final long serialVersionUID = 1L;

    public CliPtlUndefinedCodeException(String detailMessage) {
        super(detailMessage);
    }
}
