/*
 * Opens a plain TCP socket to the gateway module, using the host from Setting and the fixed local
 * server port. The singleton holds no state.
 */
package cc.ralnero.smarthome.communication;

import cc.ralnero.smarthome.preferences.Setting;
import cc.ralnero.smarthome.tool.Constants;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 建立与网关WIFI模块的直接连接(配置向导使用)
 */
public class ConnectionManager
{
	private static final ConnectionManager instance = new ConnectionManager();

	private ConnectionManager()
	{}

	public static ConnectionManager getInstance()
	{
		return instance;
	}

	/**
	 * 连接网关WIFI模块的C2端口, 地址取自{@link Setting#getGatewayModuleHost()}
	 * 
	 * @param connectMs 连接超时(毫秒)
	 * @param soTimeoutMs 读超时(毫秒)
	 * @throws IOException 连接失败时抛出, 此时套接字已关闭
	 */
	public Socket initGatewwaySocket(int connectMs, int soTimeoutMs) throws IOException
	{
		// The timeouts are set before connect, so the read timeout is already in force on the
		// returned socket. On failure the socket is closed before the exception is rethrown, so
		// callers own a socket only on success.
		Socket socket = new Socket();
		try
		{
			socket.setSoTimeout(soTimeoutMs);
			socket.connect(new InetSocketAddress(Setting.getGatewayModuleHost(),
					Constants.DEFAULT_LOCAL_SERVER_PORT), connectMs);
		}
		catch (IOException e)
		{
			socket.close();
			throw e;
		}
		return socket;
	}
}
