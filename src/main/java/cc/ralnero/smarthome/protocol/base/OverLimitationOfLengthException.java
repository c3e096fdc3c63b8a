/*
 * Checked exception that holds only a message, so code building protocol messages must catch or
 * declare it.
 */
package cc.ralnero.smarthome.protocol.base;

/**
 * 消息长度超出协议允许的最大长度
 */
public class OverLimitationOfLengthException extends Exception {
    private static final long serialVersionUID = 1L;

    public OverLimitationOfLengthException(String detailMessage) {
        super(detailMessage);
    }
}
