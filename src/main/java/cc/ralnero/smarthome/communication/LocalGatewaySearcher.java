/*
 * Finds the gateway on the local network by broadcasting a short UDP request. It takes the address
 * of the first reply whose leading bytes match the expected answer. getLocalGatewayIp repeats
 * findLocalGateway with longer receive timeouts and returns the first success; each failure is
 * reported as LocalGatewaySearcherException.
 */
package cc.ralnero.smarthome.communication;

import cc.ralnero.smarthome.preferences.Setting;
import cc.ralnero.smarthome.tool.LogHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class LocalGatewaySearcher
{

	private static final String BROADCAST_ADDR = "255.255.255.255";

	// ###################UDP related###################
	private static final int UDP_SK_INITAL_TIMEOUT = 800, UDP_SK_TIMEOUT_INCREMENT = 500;
	private static final int GATEWAY_ANSWER_PORT = 988;
	private static final byte[] GATE_ANSWER_DATA = "HLK-RM04".getBytes();
	private static final String GATEWAY_ASK = "HLK", GATEWAY_ANSWER = "HLK-RM04";
	private static final String TAG = LocalGatewaySearcher.class.getSimpleName();
	private static final int GATEWAY_ANSWER_LENGTH = 32; // 字节
	// #################################################

	private LocalGatewaySearcher()
	{}

	/**
	 * Attempt i waits 800 + i*500 ms, so times = 3 tries 800, 1300 and 1800 ms before giving up; a
	 * times value of 0 or less throws at once without sending anything.
	 */
	public static String getLocalGatewayIp(int times) throws LocalGatewaySearcherException
	{

		for (int i = 0; i < times; i++)
		{
			try
			{
				return findLocalGateway(UDP_SK_INITAL_TIMEOUT + i * UDP_SK_TIMEOUT_INCREMENT);
			}
			catch (LocalGatewaySearcherException e)
			{
				// 失败后以更长的超时重试
			}
		}
		throw new LocalGatewaySearcherException("超过最大尝试次数");
	}

	public static String findLocalGateway(int timeout) throws LocalGatewaySearcherException
	{
		String localGatewayIp = null;

		DatagramSocket socket;
		try
		{
			socket = new DatagramSocket();
		}
		catch (SocketException e1)
		{
			throw new LocalGatewaySearcherException("SocketException");
		}
		try
		{
			socket.setSoTimeout(timeout);
			DatagramPacket sendPacket = new DatagramPacket(GATEWAY_ASK.getBytes(), GATEWAY_ASK.getBytes().length, InetAddress.getByName(Setting.getGatewayBroadcastAddress(BROADCAST_ADDR)), GATEWAY_ANSWER_PORT);
			DatagramPacket recvPacket = new DatagramPacket(new byte[GATEWAY_ANSWER_LENGTH], GATEWAY_ANSWER_LENGTH);
			socket.send(sendPacket);
			// Blocks until one datagram arrives or the timeout passes; a timeout surfaces as an
			// IOException and ends this attempt.
			socket.receive(recvPacket);
			if (check(recvPacket.getData()))
			{
				localGatewayIp = recvPacket.getAddress().getHostAddress();
				LogHelper.i(TAG, localGatewayIp);
			}
			else
			{
				throw new LocalGatewaySearcherException("wrong checksum");
			}
		}
		catch (UnknownHostException e)
		{
			throw new LocalGatewaySearcherException("UnknownHostException");
		}
		catch (IOException e)
		{
			LogHelper.i(TAG, "-----UDP timeout--");
			throw new LocalGatewaySearcherException("IOException");
		}
		finally
		{
			socket.close();
		}
		return localGatewayIp;
	}

	/**
	 * Compares only the first GATE_ANSWER_DATA.length bytes of the 32-byte buffer, so any extra
	 * reply bytes are ignored.
	 */
	private static boolean check(byte[] data)
	{
		boolean res = true;
		for (int i = 0, length = GATE_ANSWER_DATA.length; i < length; i++)
		{
			if (GATE_ANSWER_DATA[i] != data[i])
			{
				res = false;
				break;
			}
		}
		return res;
	}
}
