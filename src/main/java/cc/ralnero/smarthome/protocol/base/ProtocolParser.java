/*
 * Reads one protocol message from a blocking stream. It skips bytes until it finds the header byte
 * of either the gateway protocol or the server protocol, then hands the rest of the frame to the
 * matching message class. A frame with an undefined code is dropped and scanning starts again, so
 * the method returns only a parsed message or throws an IOException.
 */
package cc.ralnero.smarthome.protocol.base;

import cc.ralnero.smarthome.protocol.withgateway.CliPtlCode;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlMsg;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlUndefinedCodeException;
import cc.ralnero.smarthome.protocol.withserver.Code;
import cc.ralnero.smarthome.protocol.withserver.SerPtlMsg;
import cc.ralnero.smarthome.protocol.withserver.SerPtlUndefinedCodeException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 报文解析器, 从输入流中解析出协议对象
 * 
 */
public class ProtocolParser {
    /**
     * 从输入流中一次性解析协议对象, 阻塞连接
     * 
     * @param inputSteam
     * @return
     * @throws IOException
     * 
     */
    public static ProtocolImpl parseFrom(InputStream inputSteam) throws IOException {
        int oneByte;
        // The loop repeats only after an undefined-code exception. Any other IOException,
        // including EOFException, leaves the method.
        while(true) {
            try {
                // 跳过字节直到遇到某一协议的消息头
                while((oneByte = inputSteam.read()) != CliPtlCode.PTL_HEADER &&
                        oneByte != Code.PTL_HEADER) {
                    // read returns -1 at end of stream, which matches neither header, so the
                    // stream end is turned into an EOFException here instead of looping forever.
                    if(oneByte == -1) {
                        throw new EOFException();
                    }
                }
                // The byte that ended the skip loop decides which protocol's parser reads the rest
                // of the frame.
                if(oneByte == Code.PTL_HEADER) {
                    return SerPtlMsg.parseFromForOneTime(inputSteam, true);
                } else {
                    return CliPtlMsg.parseFromForOneTime(inputSteam, true);
                }
            } catch (CliPtlUndefinedCodeException e) {
            } catch (SerPtlUndefinedCodeException e) {
            }
        }
    }
}
