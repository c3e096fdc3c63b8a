/*
 * Checked exception that holds only a message, so server parsing code must catch or declare it.
 */
package cc.ralnero.smarthome.protocol.withserver;

/**
 * 与服务器通信的协议中出现未定义的字节码
 */
public class SerPtlUndefinedCodeException extends Exception {
    private static final long serialVersionUID = 1L;

    public SerPtlUndefinedCodeException(String detailMessage) {
        super(detailMessage);
    }
}
