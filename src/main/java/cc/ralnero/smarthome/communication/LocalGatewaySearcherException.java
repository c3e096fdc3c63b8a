/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package cc.ralnero.smarthome.communication;

/**
 * 在局域网中查找网关失败
 */
public class LocalGatewaySearcherException extends Exception {
    private static final long serialVersionUID = 1L;

    public LocalGatewaySearcherException(String detailMessage) {
        super(detailMessage);
    }
}
