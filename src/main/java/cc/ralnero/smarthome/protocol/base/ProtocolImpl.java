package cc.ralnero.smarthome.protocol.base;

/**
 * 协议消息的公共类型, 与网关通信的消息和与服务器通信的消息都实现它
 */
public interface ProtocolImpl {
    /** 整条消息的字节数 */
    int length();
}
