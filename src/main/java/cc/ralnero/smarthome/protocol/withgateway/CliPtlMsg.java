/*
 * Builds, sends, receives and decodes framed gateway messages, each held as one int per byte in
 * messageBytes. Outgoing messages come from the static create* factories, which take an op-data
 * payload from a nested data factory and hand it to setMessage. setMessage adds the 8-value header
 * (requester id, rolling sequence code, device and op type), the checksum and the tail. Incoming
 * frames are read from a stream by readFrom or fetchFrom, or cut from an int buffer by parse, and
 * are kept only after the header, length, tail and checksum checks pass. Typed getters then slice
 * the values after the header and decode them per op type, and match pairs a reply with its
 * request. The requester id, sequence counter, login mode and name interpreters are static, so
 * every message shares them.
 */
package cc.ralnero.smarthome.protocol.withgateway;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import cc.ralnero.smarthome.AppContext;
import cc.ralnero.smarthome.bean.SwitchItem;
import cc.ralnero.smarthome.model.AreaNameInterpreter;
import cc.ralnero.smarthome.model.SceneNameInterpreter;
import cc.ralnero.smarthome.protocol.base.OverLimitationOfLengthException;
import cc.ralnero.smarthome.protocol.base.ProtocolImpl;
import cc.ralnero.smarthome.tool.LogHelper;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every accessor indexes messageBytes directly, so a message must come from setMessage or from a
 * stream or buffer parse that has already checked its length.
 */
public class CliPtlMsg implements ProtocolImpl {
	/**
	 * Window used by isTimeout, counted from the time stamp that writeTo sets after a successful
	 * flush; 3000 ms becomes 3,000,000,000 ns in that comparison.
	 */
	public static final int DEFAULT_TIMEOUT_IN_MILLS = 3 * 1000;

	//msgSeqCode每次创建消息时递增，取值1-255
	private static int msgSeqCode = 0;
	//请求id
	private static int reqId = 0xff;
	/**
	 * Requester id used instead of the IP-derived one while AppContext reports remote login; it
	 * stays 0 until setRemoteReqId is called.
	 */
	private static int remoteReqId;

	/**
	 * Optional name lookups used only by getDetail; when an interpreter is null or returns null,
	 * the numeric fallback text is used.
	 */
	private static AreaNameInterpreter areaNameInterpreter = null;
	private static SceneNameInterpreter sceneNameInterpreter = null;
	
	/**
	 * Passed to CliPtlOpType.getCliPtltype in setMessage to choose the protocol type value, and
	 * changed only through setMode; it is separate from the AppContext login mode that
	 * getPublicReqId checks.
	 */
	private static CliPtlLoginMode loginMode = CliPtlLoginMode.LOCAL;
	
	public static void setAreaNameInterpreter(AreaNameInterpreter interpreter) {
		areaNameInterpreter = interpreter;
	}

	public static void setSceneNameInterpreter(SceneNameInterpreter interpreter) {
		sceneNameInterpreter = interpreter;
	}

	/**
	 * Returns a Chinese description for the control and state ops listed here, and null for every
	 * other op type. Each branch reads fixed op-data indexes, and an unknown device or action code
	 * throws CliPtlUndefinedCodeException. For OP_CTL_NO_DISTURB the lock action is read from
	 * op-data index 3, which is where ConfigDataFactory.noDisturb places it.
	 */
	public String getDetail() throws CliPtlUndefinedCodeException {
		String s = null;
		int[] opData = getOpData();

		if (getPtlOpType() == CliPtlOpType.OP_CTL_SCENE) {
			int sceneId = opData[CliPtlCode.INDEX_DATA_SCENE_ID];
			String sceneName = getFormatedSceneName(sceneId);
			s = "控制" + sceneName;

		} else if (getPtlOpType() == CliPtlOpType.OP_CTL_DEVICE) {
			String devName = getPtlDevType().toString();
			int areaId = opData[CliPtlCode.INDEX_DATA_AREA_ID];
			String areaName = getFormatedAreaName(areaId);
			int devId = opData[CliPtlCode.INDEX_DATA_DEVICE_ID];
			int actionByte = opData[CliPtlCode.INDEX_DATA_ACTION];
			String action = CliPtlAction.toCliPtlAction(actionByte).toString();
			// The text is action, area name, '#', device number, then device type; with no
			// interpreter, area 2 and device 3 give the action text followed by "#2区域#3" and the
			// type name.
			s = action + areaName + "#" + devId + devName;

		} else if (getPtlOpType() == CliPtlOpType.OP_CTL_ALL_LIGHTS_OFF) {
			s = "关闭所有区域所有灯光";

		} else if (getPtlOpType() == CliPtlOpType.OP_CTL_SINGLE_ROOM_ALL_LIGHTS_OFF) {
			int areaId = opData[CliPtlCode.INDEX_DATA_AREA_ID];
			String areaName = getFormatedAreaName(areaId);
			s = "关闭" + areaName + "所有灯光";

		} else if (getPtlOpType() == CliPtlOpType.OP_STATE_ALL_LIGHTS) {
			s = "获取所有灯光状态";

		} else if (getPtlOpType() == CliPtlOpType.OP_STATE_NO_DISTURB) {
			s = "获取灯光锁定状态";

		} else if (getPtlOpType() == CliPtlOpType.OP_CTL_NO_DISTURB) {
			int areaId = opData[CliPtlCode.INDEX_DATA_AREA_ID];
			String areaName = getFormatedAreaName(areaId);
			int actionByte = opData[3];
			String action = CliPtlLockAction.toCliPtlLockAction(actionByte)
					.toString();
			s = action + areaName;
		}

		return s;
	}

	/**
	 * Starts from "#<id>区域" so that every area gets a name, e.g. id 5 gives "#5区域"; a non-null
	 * interpreter result replaces it unchanged.
	 */
	private static String getFormatedAreaName(int areaId) {
		String areaName = "#" + areaId + "区域";
		if (areaNameInterpreter != null) {
			String name = areaNameInterpreter.interpret(areaId);
			if (name != null) {
				areaName = name;
			}
		}
		return areaName;
	}

	/**
	 * The fallback is "#<id>场景"; an interpreted name is wrapped as 场景[name] rather than used bare.
	 */
	private static String getFormatedSceneName(int sceneId) {
		String sceneName = "#" + sceneId + "场景";
		if (sceneNameInterpreter != null) {
			String name = sceneNameInterpreter.interpret(sceneId);
			if (name != null) {
				sceneName = "场景[" + name + "]";
			}
		}
		return sceneName;
	}

	/**
	 * 向某个线路实体发送本消息，发送失败时关闭输出流
	 * 
	 * @throws IOException
	 */
	public void writeTo(OutputStream outputStream) throws IOException {
		// OutputStream.write(int) writes only the low 8 bits, so each stored value goes out as
		// exactly one byte.
		try {
			for (int i = 0; i < messageBytes.length; i++) {
				outputStream.write(messageBytes[i]);
			}
			outputStream.flush();
			// The time stamp is taken only after the flush succeeds, so isTimeout measures from
			// the actual send; a failed write leaves the old value in place.
			setTimeStamp();
		} catch (Exception e) {
			// A write failure closes the stream and is rethrown to the caller.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
			}
			throw e;
		}
	}

/*--------------------------------------------------------------------------------------*/
//  以下所有函数均为发送消息的构造函数
/*--------------------------------------------------------------------------------------*/

	/**
	 * 构造一个用来获取场景配置的消息
	 * 
	 * @param switchId
	 * @param sceneId
	 * @return
	 * @throws OverLimitationOfLengthException
	 */
	public static CliPtlMsg createStateSceneConfig(CliPtlDevType type,
			int switchId, int sceneId) throws OverLimitationOfLengthException {
		// The op data is just the switch id followed by the scene id, and the caller's type
		// becomes the header device type.
		int[] data = CtlDataFactory.sceneConfig(switchId, sceneId);
		CliPtlMsg pm = new CliPtlMsg(type, CliPtlOpType.OP_STATE_SCENE_CONFIG,
				data);
		return pm;
	}

	/**
	 * 构造一个用来获取所有开关id列表的构造函数
	 * 
	 * @return
	 * @throws OverLimitationOfLengthException
	 */
	public static CliPtlMsg createStateSwitchIdList()
			throws OverLimitationOfLengthException {
		// The reply lists switch ids grouped by device type and is decoded by getSwitchIdList.
		int[] data = CtlDataFactory.switchIdList();
		CliPtlMsg pm = new CliPtlMsg(CliPtlDevType.GATEWAY,
				CliPtlOpType.OP_STATE_SWITCH_ID_LIST, data);
		return pm;
	}

	/**
	 * 构造一个用来获取网关id的构造函数
	 * 
	 * @return
	 * @throws OverLimitationOfLengthException
	 */
	public static CliPtlMsg createStateGatewayId()
			throws OverLimitationOfLengthException {
		// The reply carries the 8-value gateway id, which getGatewayId decodes starting at op-data
		// index 1.
		int[] data = CtlDataFactory.gatewayId();
		CliPtlMsg pm = new CliPtlMsg(CliPtlDevType.GATEWAY,
				CliPtlOpType.OP_STATE_GATEWAY_ID, data);
		return pm;
	}

	/**
	 * 构造一个控制设备的消息
	 * 
	 * @param devType
	 *            设备类型
	 * @param roomId
	 *            所在区域号
	 * @param devId
	 *            设备类型内部的编号
	 * @param lightState
	 *            灯光状态
	 * @return
	 * @throws OverLimitationOfLengthException
	 */
	public static CliPtlMsg createCtlDevice(CliPtlDevType devType, int roomId,
			int devId, CliPtlAction lightState)
			throws OverLimitationOfLengthException {
		// The action is reduced to its byte form here; getDetail maps the same byte back through
		// toCliPtlAction.
		int[] data = CtlDataFactory.device(roomId, devId, lightState.toByte());
		CliPtlMsg pm = new CliPtlMsg(devType, CliPtlOpType.OP_CTL_DEVICE, data);
		return pm;
	}

	/**
	 * 构造关闭全房灯光的消息
	 * @return
	 * @throws OverLimitationOfLengthException
	 */
	public static CliPtlMsg createCtlAllLightsOff()
			throws OverLimitationOfLengthException {
		int[] data = CtlDataFactory.allLightsOff();
		CliPtlMsg pm = new CliPtlMsg(CliPtlDevType.LIGHT,
				CliPtlOpType.OP_CTL_ALL_LIGHTS_OFF, data);
		return pm;
	}

	/**
	 * 构造关闭某个区域所有灯光的消息
	 * @param roomId 区域号
	 * @return
	 * @throws OverLimitationOfLengthException
	 */
	public static CliPtlMsg createCtlSingleRoomAllLightsOff(int roomId)
			throws OverLimitationOfLengthException {
		int[] data = CtlDataFactory.singleRoomAllLightsOff(roomId);
		CliPtlMsg pm = new CliPtlMsg(CliPtlDevType.LIGHT,
				CliPtlOpType.OP_CTL_SINGLE_ROOM_ALL_LIGHTS_OFF, data);
		return pm;
	}

	public static CliPtlMsg createStateAllLights(CliPtlDevType type)
			throws OverLimitationOfLengthException {
		// The type argument sets only the header device type, and the payload is the single
		// default switch id; getAllDeviceState and getStateType decode the reply.
		int[] data = StateDataFactory.allLights();
		CliPtlMsg pm = new CliPtlMsg(type, CliPtlOpType.OP_STATE_ALL_LIGHTS,
				data);
		return pm;
	}

	public static CliPtlMsg createStateNoDisturb()
			throws OverLimitationOfLengthException {
		// The reply is decoded by getNoDisturbState.
		int[] data = StateDataFactory.noDisturb();
		CliPtlMsg pm = new CliPtlMsg(CliPtlDevType.LIGHT,
				CliPtlOpType.OP_STATE_NO_DISTURB, data);
		return pm;
	}
	
	public static CliPtlMsg createStateDeviceCategory()
			throws OverLimitationOfLengthException {
		// The reply is decoded by getDeviceCategory into a set supplied by the caller.
		int[] data = StateDataFactory.deviceCategory();
		CliPtlMsg pm = new CliPtlMsg(CliPtlDevType.GATEWAY,
				CliPtlOpType.OP_STATE_DEVICE_CATEGORY, data);
		return pm;
	}
	
	public static CliPtlMsg createStateDeviceList(CliPtlDevType dev)
			throws OverLimitationOfLengthException {
		// The requested device type travels in the payload while the header names the gateway;
		// getDeviceList can check the reply's type value against the expected one.
		int[] data = StateDataFactory.deviceList(dev);
		CliPtlMsg pm = new CliPtlMsg(CliPtlDevType.GATEWAY,
				CliPtlOpType.OP_STATE_DEVICE_LIST, data);
		return pm;
	}
	
	public static CliPtlMsg createStateWorkingMode()
			throws OverLimitationOfLengthException {
		// The reply is read by getWorkingMode.
		int[] data = StateDataFactory.workingMode();
		CliPtlMsg pm = new CliPtlMsg(CliPtlDevType.GATEWAY,
				CliPtlOpType.OP_STATE_WORKING_MODE, data);
		return pm;
	}
	
	
	public static CliPtlMsg createStateBrightness(int areaId, int devId)
			throws OverLimitationOfLengthException {
		// Asks for one light's brightness; getBrightness reads the reply.
		int[] data = StateDataFactory.brightness(areaId, devId);
		CliPtlMsg pm = new CliPtlMsg(CliPtlDevType.LIGHT,
				CliPtlOpType.OP_STATE_BRIGHTNESS, data);
		return pm;
	}

	public static CliPtlMsg createStateSwitchList(CliPtlDevType type) 
			throws OverLimitationOfLengthException {
		// The reply is decoded by getSwitchList.
		int[] data = StateDataFactory.switchList(type);
		CliPtlMsg pm = new CliPtlMsg(CliPtlDevType.GATEWAY,
				CliPtlOpType.OP_STATE_SWITCH_LIST, data);
		return pm;
	}
	
	public static CliPtlMsg createStateProtocolConverter()
			throws OverLimitationOfLengthException {
		// The payload pairs the default switch id with the protocol converter type code;
		// getProtocolConverterList and getFractionSum read the reply.
		int[] data = StateDataFactory.protocolConverter();
		CliPtlMsg pm = new CliPtlMsg(CliPtlDevType.GATEWAY,
				CliPtlOpType.OP_STATE_PROTOCOL_CONVERTER_LIST, data);
		return pm;
	}
	
/*--------------------------------------------------------------------------------------*/
//  场景
/*--------------------------------------------------------------------------------------*/
	public static CliPtlMsg createCtlCustomScene(int sceneId,
			CliPtlSceneActions list) throws OverLimitationOfLengthException {
		// Runs a scene built on the fly under CtlDataFactory's default switch id, using the same
		// byte layout as local scene configuration.
		int[] data = CtlDataFactory.customScene(CtlDataFactory.SWITCH_ID,
				sceneId, list);
		CliPtlMsg pm = new CliPtlMsg(CliPtlDevType.SCENE, CliPtlOpType.OP_CTL_SCENE,
				data);
		return pm;
	}

	public static CliPtlMsg createConfigLocalScene(CliPtlDevType type,
			int switchId, int sceneId, CliPtlSceneActions list)
			throws OverLimitationOfLengthException {
		// setMessage applies a tighter limit to OP_CONFIG_SCENE: a payload longer than 62 values
		// is rejected, while other ops allow up to 80.
		int[] data = CtlDataFactory.customScene(switchId, sceneId, list);
		CliPtlMsg pm = new CliPtlMsg(type, CliPtlOpType.OP_CONFIG_SCENE,
				data);
		return pm;
	}

	public static CliPtlMsg createConfigGatewayState(CliPtlGtyMode gwMode,
			CliPtlGtyServer gwServer) throws OverLimitationOfLengthException {
		int[] data = ConfigDataFactory.state(gwMode, gwServer);
		CliPtlMsg pm = new CliPtlMsg(CliPtlDevType.GATEWAY,
				CliPtlOpType.OP_CONFIG_GATEWAY, data);
		return pm;
	}
	
	public static CliPtlMsg createConfigBrightness(int areaId, int devId, int brightness)
			throws OverLimitationOfLengthException {
		// The payload is default switch id, area, device and brightness; getConfigBrightness* read
		// indexes 1 to 3 back from a reply.
		int[] data = ConfigDataFactory.brightness(areaId, devId, brightness);
		CliPtlMsg pm = new CliPtlMsg(CliPtlDevType.LIGHT,
				CliPtlOpType.OP_CONFIG_BRIGHTNESS, data);
		return pm;
	}
	
	public static CliPtlMsg createConfigSwitchOptions(SwitchOptions switchOptions) 
			throws OverLimitationOfLengthException {
		// The header device type comes from the switch item's own type, so switchOptions must
		// carry a SwitchItem; the payload is whatever SwitchOptions.encode returns.
		SwitchItem switchItem = switchOptions.getSwitchItem();
		int[] data = ConfigDataFactory.switchOptions(switchOptions);
		CliPtlMsg pm = new CliPtlMsg(switchItem.getSwitchType().toCliPtlDevType(),
				CliPtlOpType.OP_CONFIG_SWITCH_OPTIONS, data);
		return pm;
	}
	
	public static CliPtlMsg createStateSwitchOptions(int switchId, CliPtlDevType type) 
			throws OverLimitationOfLengthException {
		// Uses the given switch id rather than the default; getSwitchOptions decodes the reply.
		int[] data = StateDataFactory.switchOptions(switchId, type);
		CliPtlMsg pm = new CliPtlMsg(type, 
				CliPtlOpType.OP_STATE_SWITCH_OPTIONS, data);
		return pm;
	}
	
	/**
	 * 查询某个开关是否存在
	 * @param switchId 开关号
	 * @param type     开关类型
	 * @return
	 * @throws OverLimitationOfLengthException
	 */
	public static CliPtlMsg createStateSwitchIfExist(int switchId, CliPtlDevType type) 
			throws OverLimitationOfLengthException {
		// The payload holds only the switch id; getSwitchIfExist reads the answer at op-data index
		// 1.
		int[] data = StateDataFactory.switchIfExist(switchId);
		CliPtlMsg pm = new CliPtlMsg(type, CliPtlOpType.OP_STATE_DO_SPEC_SWITCH_EXIST, data);
		return pm;
	}
	
	public static CliPtlMsg createCtlNoDisturb(int areaId, CliPtlLockAction action) 
			throws OverLimitationOfLengthException {
		// Although this is a control op, its payload comes from ConfigDataFactory: gateway code,
		// an unset index 1, area, then lock action.
		int[] data = ConfigDataFactory.noDisturb(areaId, action);
		CliPtlMsg pm = new CliPtlMsg(CliPtlDevType.LIGHT, CliPtlOpType.OP_CTL_NO_DISTURB, data);
		return pm;
	}
	
	public static CliPtlMsg createHeartBeat()
			throws OverLimitationOfLengthException {
		int[] data = HbDataFactory.heartBeat();
		CliPtlMsg pm = new CliPtlMsg(CliPtlDevType.GATEWAY, CliPtlOpType.OP_HEARTBEAT, data);
		return pm;
	}
	
	/**
	 * Parses the string two characters at a time into 8 values, e.g. "0a0b0c0d0e0f1011" gives 10,
	 * 11 … 17, which makes it the inverse of decodeGatewayId. A string shorter than 16 characters
	 * makes substring throw StringIndexOutOfBoundsException, and a non-hex pair makes parseInt
	 * throw NumberFormatException; characters after the 16th are ignored.
	 */
	static int[] encodeGatewayId(String id){
		int[] data = new int[8];
		for (int i = 0; i < 8; i++) {
			int n = Integer.parseInt(id.substring(2 * i, 2 * i + 2), 16);
			data[i] = n;
		}
		return data;
	}
	
//==================================================================
//以下所有函数均为接收/解析消息的构造函数
//==================================================================

	private int[] messageBytes;
	
	/**
	 * 时间戳：
	 * 发送该消息时刻的系统时间，精确到纳秒
	 */
	private long timeStamp;

	/**
	 * 从流中读取
	 * 
	 * @param inputSteam
	 * @throws CliPtlUndefinedCodeException
	 * @throws IOException
	 */
	private CliPtlMsg(InputStream inputSteam) throws CliPtlUndefinedCodeException,
			IOException {
		// A failed check in readFrom throws before messageBytes is assigned, so a message built
		// this way always holds a complete, verified frame.
		messageBytes = readFrom(inputSteam);
	}

	/**
	 * 从流中读取
	 * 
	 * @param inputSteam
	 * @param isHeaderParsed
	 *            是否已经解析到头
	 */
	private CliPtlMsg(InputStream inputSteam, boolean isHeaderParsed)
			throws CliPtlUndefinedCodeException, IOException {
		// When isHeaderParsed is true, the caller has already consumed the header byte and reading
		// starts at the version byte.
		messageBytes = fetchFrom(inputSteam, isHeaderParsed);
	}

	/**
	 * Keeps the array without copying it; parse passes in a fresh copy.
	 */
	private CliPtlMsg(int[] data) {
		messageBytes = data;
	}

	/**
	 * Keeps reading until a frame passes every check. A frame with a bad version, type, length,
	 * tail or checksum is dropped, and the scan for the next header resumes after the bytes
	 * already consumed. Only IOException, including EOFException at end of stream, ends the loop.
	 * Unlike the isHeaderParsed variants, this does not set the receiving time stamp.
	 */
	public static CliPtlMsg parseFrom(InputStream inputSteam)
			throws IOException {
		while (true) {
			try {
				return new CliPtlMsg(inputSteam);
			} catch (CliPtlUndefinedCodeException e) {
				// 跳过无法解析的消息，继续读取
			}
		}
	}

	/**
	 * 读取头部第一个[通过函数参数来表明
	 * @param inputSteam
	 * @param isHeaderParsed
	 * @return
	 * @throws IOException
	 */
	@Deprecated
	public static CliPtlMsg parseFrom(InputStream inputSteam,
			boolean isHeaderParsed) throws IOException {
		// Same skip-and-retry loop as parseFrom(InputStream), and every attempt uses the same
		// isHeaderParsed flag; the returned message has its receiving time stamp set.
		while (true) {
			try {
				CliPtlMsg ptlMessage = new CliPtlMsg(inputSteam, isHeaderParsed);
				ptlMessage.setReceivingTimeStamp();
				return ptlMessage;
			} catch (CliPtlUndefinedCodeException e) {
				// 跳过无法解析的消息，继续读取
			}
		}
	}
	/**
	 * 读取头部第一个[通过函数参数来表明<br>
	 * <p>若遇到数据尾字节无法对应数据头字节，就会<br>
	 * 抛异常<br>
	 * 
	 */
	public static CliPtlMsg parseFromForOneTime(InputStream inputSteam,
			boolean isHeaderParsed) throws IOException,
			CliPtlUndefinedCodeException {
		// Makes a single attempt: a frame that fails a check is reported through
		// CliPtlUndefinedCodeException instead of being skipped, so the caller must resynchronise.
		CliPtlMsg ptlMessage = new CliPtlMsg(inputSteam, isHeaderParsed);
		ptlMessage.setReceivingTimeStamp();
		return ptlMessage;
	}

	/**
	 * Validates a frame that starts at sPos inside a larger buffer and returns a copied message.
	 * It returns null if the header, version, type, length, tail or checksum is wrong, or if fewer
	 * than msgLength values follow sPos. For example, with sPos 2 and a length of 12, the tail
	 * must be at data[13], the checksum at data[12], and the sum covers data[3] to data[11]. No
	 * time stamp is set.
	 */
	public static CliPtlMsg parse(int[] data, int sPos){
		CliPtlMsg msg = null;
		
		int datalen = data.length-sPos;
		// Requiring at least 4 values first makes the reads of the type and length at sPos+2 and
		// sPos+3 stay in range.
		if (datalen >= 4 && data[sPos+0] == CliPtlCode.PTL_HEADER 
				&& data[sPos+1] == CliPtlCode.PTL_VERSION) {
			int ptlType = data[sPos+2];
			try {
				// Called only for its exception: an unknown type code makes the frame invalid.
				CliPtlType.toCliPtlType(ptlType);
			} catch (CliPtlUndefinedCodeException e) {
				return msg;
			}
			int msgLength = data[sPos+3];
			// A length below 10 cannot hold the 8-value header plus checksum and tail. The
			// checksum covers the msgLength-3 values after the header byte, the same range
			// calcChecksum(int[]) sums.
			if(msgLength >= 8 + 2 && datalen >= msgLength && data[sPos+msgLength-1] == CliPtlCode.PTL_TAIL
					&& verifyChecksum(data[sPos+msgLength-2], data, sPos+1, msgLength - 3)){
				int[] dest = new int[msgLength];
				System.arraycopy(data, sPos+0, dest, 0, dest.length);
				 msg = new CliPtlMsg(dest);
			}
		}
		return msg;
	}
	
	/**
	 * Same checks as parse(data, sPos) with the frame at index 0; values after the frame are
	 * ignored.
	 */
	public static CliPtlMsg parse(int[] data){
		CliPtlMsg msg = null;
		
		int datalen = data.length;
		if (datalen >= 4 && data[0] == CliPtlCode.PTL_HEADER 
				&& data[1] == CliPtlCode.PTL_VERSION) {
			int ptlType = data[2];
			try {
				CliPtlType.toCliPtlType(ptlType);
			} catch (CliPtlUndefinedCodeException e) {
				return msg;
			}
			int msgLength = data[3];
			if(msgLength >= 8 + 2 && datalen >= msgLength && data[msgLength-1] == CliPtlCode.PTL_TAIL
					&& verifyChecksum(data[msgLength - 2], data, 1, msgLength - 3)){
				int[] dest = new int[msgLength];
				System.arraycopy(data, 0, dest, 0, dest.length);
				 msg = new CliPtlMsg(dest);
			}
		}
		return msg;
	}
	
	@Override
	public String toString() {
		// Gives Object's identity-based text, not the message contents.
		return super.toString();
	}
	
	/**
	 * 用于判断两条消息是否为同一次请求的请求和响应。
	 * <br>请求来源id，消息序列码，设备类型，操作类型一致
	 * @param pm 待比较的消息
	 * @return 是否匹配
	 */
	public boolean match(CliPtlMsg pm){
		// A reply matches when its version, protocol type, requester id, sequence code, device
		// type and op type all equal pm's. Because the sequence code cycles through 1 to 255, it
		// repeats every 255 built messages.
		return getPtlVersion()==pm.getPtlVersion()
		&& getPtlTypeCode()==pm.getPtlTypeCode()
		&& getRequesterId()==pm.getRequesterId()
		&& getSquenceNumber() == pm.getSquenceNumber()
		&& getPtlDevTypeCode()==pm.getPtlDevTypeCode()
		&& getPtlOpTypeCode()==pm.getPtlOpTypeCode();
	}
	
	/**
	 * 获得协议版本（索引1）
	 * @return
	 */
	private int getPtlVersion() {
		return messageBytes[CliPtlCode.INDEX_PROTOCOL_VERSION];
	}

	public CliPtlType getPtlType() throws CliPtlUndefinedCodeException {
		// Throws for a type code that CliPtlType does not define; parsed messages have already
		// passed this check.
		return CliPtlType.toCliPtlType(getPtlTypeCode());
	}

	/**
	 * 获得0x02
	 * 
	 * @return
	 */
	private int getPtlTypeCode() {
		return messageBytes[CliPtlCode.INDEX_PROTOCOL_TYPE];
	}

	/**
	 * 获得操作类型（索引7）
	 * 
	 * @return
	 */
	public CliPtlOpType getPtlOpType() throws CliPtlUndefinedCodeException {
		// Throws for an op code that CliPtlOpType does not define; getDetail, getStateType,
		// getFractionSum and getWorkingMode-style callers depend on this mapping.
		return CliPtlOpType.toCliPtlOPType(getPtlOpTypeCode());
	}

	/**
	 * 获得0x06<br>
	 * 调用该函数前请使用getPtlOpType()预先判断好命令字
	 * 
	 * @return
	 */
	public CliPtlDevType getPtlDevType() throws CliPtlUndefinedCodeException {
		return CliPtlDevType.toCliPtlDevType(getPtlDevTypeCode());

	}

	/**
	 * 获得操作数据中索引1处的设备类型<br>
	 * 适用于OP_STATE_ALL_LIGHTS命令
	 */
	public CliPtlDevType getStateType() throws CliPtlUndefinedCodeException {
		// Only the all-lights state op carries a device type at op-data index 1; any other op
		// throws, and so does op data shorter than 2 values.
		if (getPtlOpType() != CliPtlOpType.OP_STATE_ALL_LIGHTS) {
			throw new CliPtlUndefinedCodeException("");
		}

		return CliPtlDevType.toCliPtlDevType(byteAt(getOpData(), 1));
	}

	private int getPtlDevTypeCode() {
		return messageBytes[CliPtlCode.INDEX_DEVICE_TYPE];
	}

	/**
	 * 获得0x07
	 * 
	 * @return
	 */
	private int getPtlOpTypeCode() {
		return messageBytes[CliPtlCode.INDEX_OP_TYPE];
	}

	/**
	 * 获取从索引为8起，去掉最后两位，剩下的数据
	 * 
	 * @return
	 */
	private int[] getOpData() {
		// The op data is everything between the 8-value header and the checksum and tail, copied
		// afresh on each call so callers may keep or change it; e.g. a 14-value frame gives 4
		// values, and a 10-value frame gives an empty array.
		int[] opData = new int[messageBytes.length - 8 - 2];
		System.arraycopy(messageBytes, CliPtlCode.INDEX_DATA_START, opData, 0, opData.length);
		return opData;
	}

	/**
	 * 读取数据中指定索引处的字节，越界时视为无法解析的消息
	 */
	private static int byteAt(int[] data, int index) throws CliPtlUndefinedCodeException {
		// Turns an out-of-range index into CliPtlUndefinedCodeException, so decoders reject short
		// payloads the same way they reject unknown codes.
		if (index < 0 || index >= data.length) {
			throw new CliPtlUndefinedCodeException("数据长度不足");
		}
		return data[index];
	}

	
	/**
	 * 获取从索引为9，也即操作条目数后面的一个字节
	 * @return
	 */
	private int getPtlResultCode() {
		// The result value sits at INDEX_DATA_RESULT of the op data; getResult maps it to
		// CliPtlOpResult, which throws for an unknown code.
		return getOpData()[CliPtlCode.INDEX_DATA_RESULT];
	}
	
	public CliPtlOpResult getResult() throws CliPtlUndefinedCodeException{
		return CliPtlOpResult.toCliPtlOpResult(getPtlResultCode());
	}
	
	/**
	 * 获取数据内容，返回给网关
	 * 的网关ID
	 * 
	 * @return
	 * @throws CliPtlUndefinedCodeException 
	 */
	public String getGatewayId() throws CliPtlUndefinedCodeException {
		// The 8 id values follow op-data index 0, so at least 9 op-data values are needed or
		// decodeGatewayId throws.
		int[] idArray = getOpData();
		return decodeGatewayId(idArray, 1);
	}

	private String decodeGatewayId(int[] data, int start) throws CliPtlUndefinedCodeException {
		// Needs 8 values from start onward. Each is printed as lowercase hex padded to two digits,
		// e.g. 10 becomes "0a" and 255 becomes "ff", giving a 16-character string that
		// encodeGatewayId can parse back.
		if (start < 0 || data.length < start + 8) {
			throw new CliPtlUndefinedCodeException("");
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			String s = Integer.toHexString(data[i + start]);
			// 每两个hex字符处理一个数，前面不够时补0
			if (s.length() == 1) {
				s = "0" + s;
			}
			builder.append(s);
		}
		return builder.toString();
	}
	
	/**
	 * 判断一条消息是否为网关主动推送的消息
	 * @return
	 */
	public boolean isBroadcast() {
		// Compares the requester id with the reserved broadcast id; getSwitchOptions passes this
		// flag on to the port decoder.
		return messageBytes[CliPtlCode.INDEX_REQUESTER_ID] == CliPtlCode.PTL_REQUESTER_ID_FOR_BROADCAST;
	}
	
	public long getTimeStamp() {
		return timeStamp;
    }
	
	public long setTimeStamp(){
		// System.nanoTime has no fixed origin, so the stored value is meaningful only in
		// differences such as the one in isTimeout.
		timeStamp = System.nanoTime();
		return timeStamp;
	}
	
	public boolean isTimeout() {
		// Compares the nanoseconds since writeTo's flush with the 3-second window, converting
		// milliseconds in long arithmetic; a timeout is logged in milliseconds before true is
		// returned.
		final long elapse = System.nanoTime() - getTimeStamp();
		if(elapse > (long)DEFAULT_TIMEOUT_IN_MILLS * 1000 * 1000){
			LogHelper.i("---------------Timeout(ms)", "t:"+elapse/(1000*1000)
					+ "@" + System.nanoTime()/(1000*1000)+"---------------");
			return true;
		}
		return false;
	}
	
	/**
	 * Set only by the two stream parsers that take isHeaderParsed.
	 */
	private long receivingTimeStamp;

	public long getReceivingTimeStamp() {
		return receivingTimeStamp;
	}
	
	private long setReceivingTimeStamp(){
    	receivingTimeStamp = System.nanoTime();
		return receivingTimeStamp;
	}
	
/*------------------------------------------数据拼装--------------------------------------*/

	/**
	 * 本类构造消息时使用
	 * 
	 * @return 1-255
	 */
	private int createMsgSeqCode() {
		// The counter is shared by all messages and starts at 0, so the first message gets 1;
		// after 255 it wraps to 1 and never produces 0.
		if (msgSeqCode == 0xff) {
			msgSeqCode = 0x01;
		} else {
			msgSeqCode++;
		}
		return msgSeqCode;
	}

	/**
	 * 私有化构造函数防止对象直接构造不合法的数据 若data是合法的操作数据,本函数将加上数据锁定头部
	 * 
	 * @param cliPtlDeviceType
	 * @param cliPtlOpType
	 * @param data
	 * @throws OverLimitationOfLengthException
	 *             数据长度超限
	 */
	private CliPtlMsg(CliPtlDevType cliPtlDeviceType, CliPtlOpType cliPtlOpType,
			int[] data) throws OverLimitationOfLengthException {
		// Every outgoing message is built here through setMessage, which throws before assigning
		// messageBytes if the payload is too long.
		setMessage(cliPtlDeviceType, cliPtlOpType, data);
	}
	
	/**
	 * Records whether reqId already holds the last field of the local IP. It is volatile so that a
	 * reset from setReqIdInvalid on another thread is seen by the next getPublicReqId.
	 */
	private static volatile boolean isValidReqId = false;
	
	/**
	 * Makes the next local-mode message read the IP address again.
	 */
	public static void setReqIdInvalid(){
		isValidReqId = false;
	}

	/*
	 * 远程登录时返回远程请求id，否则返回本机的ip地址的最后一个字节
	 */
	private static int getPublicReqId() {
		// In remote mode, remoteReqId is returned as set. In local mode, the last dot-separated
		// field of the local address is parsed once and cached, e.g. an address ending in .37
		// gives 37. When there is no address, 0xFF is returned and nothing is cached, so the
		// lookup repeats for the next message.
		int publicReqId = 0;
		if (AppContext.getInstace().getLoginMode() == AppContext.LoginMode.REMOTE) {
			publicReqId = remoteReqId;
		} else {
			if (isValidReqId) {
				publicReqId = reqId;
			} else {
				String ip = AppContext.getInstace().getLocalIpAddress();
				if (ip == null) {
					return 0xFF;
				}
				// split takes a regex, hence the escaped dot; an address with fewer than four
				// fields throws ArrayIndexOutOfBoundsException.
				reqId = Integer.parseInt(ip.split("\\.")[3]);
				isValidReqId = true;
				publicReqId =  reqId;
			}
		}
		return publicReqId;
	}

	/**
	 * 远程登录的时候设定
	 * @param id
	 */
	public static void setRemoteReqId(int id) {
		// Read only while AppContext reports remote login; no code resets it, so the last value
		// set stays in use.
		remoteReqId = id;
	}

	/**
	 * 获得请求来源码
	 * 
	 * @return
	 */
	private int getRequesterId() {
		return messageBytes[CliPtlCode.INDEX_REQUESTER_ID];
	}

	private int getSquenceNumber(){
		return messageBytes[CliPtlCode.INDEX_MESSAGE_SEQUENCE_CODE];
	}
	
	/**
	 * 在调用该方法之前请用getPtlOpType调用判断是否能执行该方法
	 * @return
	 * @throws CliPtlUndefinedCodeException
	 */
	public int getFractionSum()
			throws CliPtlUndefinedCodeException {
		// Only the protocol converter list reply defines this value, which is read from op-data
		// index 1; every other op throws.
		CliPtlOpType type = getPtlOpType();
		switch (type) {

		case OP_STATE_PROTOCOL_CONVERTER_LIST:{
			return getOpData()[1];
		}

		default:
			throw new CliPtlUndefinedCodeException("");
		}
	}

	public CliPtlWorkingMode getWorkingMode() throws CliPtlUndefinedCodeException{
		// Goes through byteAt, so short op data throws CliPtlUndefinedCodeException rather than an
		// array exception.
		int mode = byteAt(getWorkingModeData(), CliPtlCode.INDEX_DATA_WORKING_MODE);
		return CliPtlWorkingMode.toCliPtlWorkingMode(mode);
	}

	
	/**
	 * These per-op accessors all return the same op-data copy; they only name the layout the
	 * caller expects.
	 */
	private int[] getWorkingModeData(){
		return getOpData();
	}
	private int[] getLightStateData() {
		return getOpData();
	}

	private int[] getNoDisturbStateData() {
		return getOpData();
	}
	
	private int[] getDeviceCategoryData() {
		return getOpData();
	}
	
	private int[] getDeviceListData() {
		return getOpData();
	}
	
	private int[] getSwitchIdListData() {
		return getOpData();
	}
	
	private int[] getLocalSceneConfigData() {
		return getOpData();
	}
	
	private int[] getBrightnessData() {
		return getOpData();
	}
	
	private int[] getSwitchOptionsData() {
		return getOpData();
	}
	
	private int[] getSwitchListData() {
		return getOpData();
	}
	
	private int[] getProtocolConverterListData() {
		return getOpData();
	}
	
	private int[] getSwitchIfExistData() {
		return getOpData();
	}
	
	private int[] getConfigBrightnessData() {
		return getOpData();
	}
	
	public CliPtlDevType getDeviceTypeOfDeviceList() 
			throws CliPtlUndefinedCodeException {
		// Reads the type value directly, without the op-type check that getDeviceList makes.
		int devType = getDeviceListData()[CliPtlCode.INDEX_DATA_DEVICE_LIST_DEVICE_TYPE];
		return CliPtlDevType.toCliPtlDevType(devType);
	}
	
	public HashMap<CliPtlDevType, ArrayList<Integer>> getSwitchIdList() 
			throws CliPtlUndefinedCodeException {
		HashMap<CliPtlDevType, ArrayList<Integer>> list 
			= new HashMap<CliPtlDevType, ArrayList<Integer>>();
		
		// Layout: a leading value, a type count, then for each type its code, a switch count and
		// the switch ids. For example, 0, 1, T, 2, 5, 6 maps type T to [5, 6]. A repeated type
		// code replaces the earlier list, and an unknown code throws.
		int[] data = getSwitchIdListData();
		int cur = 0;
		final int version = byteAt(data, cur++);
		int devTypeCnt = byteAt(data, cur);
		while (devTypeCnt-- > 0) {
			final int devTypeCode = byteAt(data, ++cur);
			CliPtlDevType devType = CliPtlDevType.toCliPtlDevType(devTypeCode);
			
			int switchCnt = byteAt(data, ++cur);
			ArrayList<Integer> switchIdSet = new ArrayList<Integer>();
			while (switchCnt-- > 0) {
				int switchId = byteAt(data, ++cur);
				switchIdSet.add(switchId);
			}
			list.put(devType, switchIdSet);
		}
		return list;
	}
	
	/**
	 * Returns an empty list for op data shorter than 5 values. Otherwise 4 leading values are
	 * skipped and the fifth is the count. Each converter then takes 10 values: id, area, then
	 * type, brand and model as high-byte-first pairs, and 2 values that are read but not used.
	 */
	public List<SwOptProtocolConverter> getProtocolConverterList() {
		List<SwOptProtocolConverter> list = new ArrayList<SwOptProtocolConverter>();
		
		int[] data = getProtocolConverterListData();
		int pos = 0;
		if (data.length < 5) {
			return list;
		}
		int headerA = data[pos++];
		int headerB = data[pos++];
		int headerC = data[pos++];
		final int headerD = data[pos++];
		int count = data[pos++];
		// 每个协议转换器占10个字节
		count = Math.min(count, (data.length - pos) / 10);
		for (int i = 0; i < count; i++) {
			int id = data[pos++];
			int areaId = data[pos++];
			int typeMSB = data[pos++];
			int typeLSB = data[pos++];
			// Joins a high and a low value, e.g. 0x01 and 0x2C give 0x012C (300).
			int type = (typeMSB << 8) | typeLSB;
			int brandMSB = data[pos++];
			int brandLSB = data[pos++];
			int brand = (brandMSB << 8) | brandLSB;
			int modelMSB = data[pos++];
			int modelLSB = data[pos++];
			int model = (modelMSB << 8) | modelLSB;
			int reservedA = data[pos++];
			int reservedB = data[pos++];
			SwOptProtocolConverter protocolConverter = 
					new SwOptProtocolConverter(id, areaId, type, brand, model);
			list.add(protocolConverter);
		}
		return list;
	}
	
	/**
	 * @return {房间号,{灯具号,状态}}
	 * @throws CliPtlUndefinedCodeException
	 */
	public SparseArray<SparseArray<CliPtlAction>> getAllDeviceState()
			throws CliPtlUndefinedCodeException {
		SparseArray<SparseArray<CliPtlAction>> allRoomsState = new SparseArray<SparseArray<CliPtlAction>>();
		// Compares the raw op code, so an unknown code is rejected as a wrong type rather than as
		// undefined.
		if (getPtlOpTypeCode() != CliPtlCode.OP_STATE_ALL_LIGHTS) {
			throw new CliPtlUndefinedCodeException("协议类型错误");
		}

		int[] stateData = getLightStateData();
		int cur = 0;
		int stateHeaderA = byteAt(stateData, cur++);
		int stateHeaderB = byteAt(stateData, cur++);
		// Layout: two leading values, a room count, then a room id and a state bitmap for each
		// room.
		int roomCnt = byteAt(stateData, cur);

		while (roomCnt-- > 0) {
			final int whichRoom = byteAt(stateData, ++cur);
			final int lightStateBitMap = byteAt(stateData, ++cur);

			SparseArray<CliPtlAction> singleRoomState = new SparseArray<CliPtlAction>();
			// Only the low 4 bits are used, for devices 1 to 4; bitmap 0x05 gives 1 ON, 2 OFF, 3
			// ON, 4 OFF. A repeated room id replaces the earlier entry.
			for (int i = 0; i < 4; i++) {
				int j = (lightStateBitMap >>> i) & 1;
				if (j == 0) {
					singleRoomState.put(i + 1, CliPtlAction.OFF);
				} else {
					singleRoomState.put(i + 1, CliPtlAction.ON);
				}
			}

			allRoomsState.put(whichRoom, singleRoomState);
		}

		return allRoomsState;
	}

	/**
	 * @return {区域号,是否在锁定}
	 * @throws CliPtlUndefinedCodeException
	 */
	public SparseBooleanArray getNoDisturbState()
			throws CliPtlUndefinedCodeException {
		SparseBooleanArray noDisturbState = new SparseBooleanArray();
		if (getPtlOpTypeCode() != CliPtlCode.OP_STATE_NO_DISTURB) {
			throw new CliPtlUndefinedCodeException("协议类型错误");
		}

		int[] stateData = getNoDisturbStateData();
		int cur = 0;
		// Layout: one leading value, a floor count, then for each floor its id, a room count and
		// one flag per room; a flag that is neither code throws.
		int stateHeader = byteAt(stateData, cur++);

		int floorCnt = byteAt(stateData, cur);
		while (floorCnt -- > 0) {
			int floorId = byteAt(stateData, ++cur);
			int roomCnt = byteAt(stateData, ++cur);
			for (int i = 0; i < roomCnt; i++) {
				boolean noDisturb;
				int flag = byteAt(stateData, ++cur);
				if (flag == CliPtlCode.AREA_NO_DISTURB_ON) {
					noDisturb = true;
				} else if (flag == CliPtlCode.AREA_NO_DISTURB_OFF){
					noDisturb = false;
				} else {
					throw new CliPtlUndefinedCodeException("未知的锁定状态");
				}

				// Room keys restart at 1 within each floor and the floor id is not part of the
				// key, so with two floors the second floor's flags replace the first floor's at
				// the same positions.
				final int roomId = i + 1;
				noDisturbState.put(roomId, noDisturb);
			}
		}

		return noDisturbState;
	}
	
	/**
	 * @param target 设备类型集合，用于填充
	 * @throws CliPtlUndefinedCodeException
	 */
	public void getDeviceCategory(Set<CliPtlDevType> target)
			throws CliPtlUndefinedCodeException {
		// Only adds to target and never clears it; an unknown category code is skipped, but a
		// count larger than the data throws through byteAt.
		if (getPtlOpTypeCode() != CliPtlCode.OP_STATE_DEVICE_CATEGORY) {
			throw new CliPtlUndefinedCodeException("协议类型错误");
		}

		int[] stateData = getDeviceCategoryData();
		int cur = 0;
		int stateHeader = byteAt(stateData, cur++);

		int catCnt = byteAt(stateData, cur);
		while (catCnt -- > 0) {
			int typeCode = byteAt(stateData, ++cur);
			try {
				CliPtlDevType type = CliPtlDevType.toCliPtlDevType(typeCode);
				target.add(type);
			} catch(CliPtlUndefinedCodeException e) {
				// 设备未知就无视它
			}
		}
	}
	
	/**
	 * @param targetDevType 期待的设备类型
	 * @param allRoom 分房间的设备集合，用于填充
	 * @throws CliPtlUndefinedCodeException
	 */
	public void getDeviceList(CliPtlDevType targetDevType, SparseArray<SparseArray<CliPtlDimmableState>> allRoom)
			throws CliPtlUndefinedCodeException {
		int[] stateData = getDeviceListData();
		// The first two values are read without byteAt, so the length is checked beforehand.
		if (stateData.length < 2) {
			throw new CliPtlUndefinedCodeException("数据长度不足");
		}
		int cur = 0;
		
		// The type is read before the op check, but allRoom is not touched until both the op and
		// the device type have passed.
		int stateHeader = stateData[cur++];
		int typeCode = stateData[cur];
		if (getPtlOpTypeCode() != CliPtlCode.OP_STATE_DEVICE_LIST) {
			throw new CliPtlUndefinedCodeException("协议类型错误");
		}
		CliPtlDevType devType = CliPtlDevType.toCliPtlDevType(typeCode);
		if (devType != targetDevType) {
			throw new CliPtlUndefinedCodeException("设备类型不匹配");
		}
		
		// Each room takes three values: room id, existence bitmap and running-state bitmap; rooms
		// decoded before a short-data exception remain in allRoom.
		int roomCnt = byteAt(stateData, ++cur);
		while (roomCnt -- > 0) {
			final int whichRoom = byteAt(stateData, ++cur);
			final int naturalStateBitmap = byteAt(stateData, ++cur);
			final int runningStateBitmap = byteAt(stateData, ++cur);
			
			SparseArray<CliPtlDimmableState> singleRoom = getRoomDeviceList(
					naturalStateBitmap, runningStateBitmap);
			allRoom.put(whichRoom, singleRoom);
		}
	}
	
	/**
	 * @param allRoom 分房间的设备集合，用于填充
	 * @throws CliPtlUndefinedCodeException
	 */
	public CliPtlDevType getDeviceList(SparseArray<SparseArray<CliPtlDimmableState>> allRoom)
			throws CliPtlUndefinedCodeException {
		// Same decoding as the other overload, but it accepts any known device type and returns it
		// so the caller learns which list the reply holds.
		int[] stateData = getDeviceListData();
		if (stateData.length < 2) {
			throw new CliPtlUndefinedCodeException("数据长度不足");
		}
		int cur = 0;
		
		int stateHeader = stateData[cur++];
		int typeCode = stateData[cur];
		if (getPtlOpTypeCode() != CliPtlCode.OP_STATE_DEVICE_LIST) {
			throw new CliPtlUndefinedCodeException("协议类型错误");
		}
		
		CliPtlDevType devType = CliPtlDevType.toCliPtlDevType(typeCode);
		int roomCnt = byteAt(stateData, ++cur);
		while (roomCnt -- > 0) {
			final int whichRoom = byteAt(stateData, ++cur);
			final int naturalStateBitmap = byteAt(stateData, ++cur);
			final int dimmableStateBitmap = byteAt(stateData, ++cur);
			
			SparseArray<CliPtlDimmableState> singleRoom = getRoomDeviceList(
					naturalStateBitmap, dimmableStateBitmap);
			allRoom.put(whichRoom, singleRoom);
		}
		
		return devType;
	}
	
	/**
	 * @param existenceList 设备编号集合的集合，内部map为区域号-设备编号集合，用于填充
	 * @return 设备类型
	 * @throws CliPtlUndefinedCodeException 
	 */
	public CliPtlDevType getSwitchList(SparseArray<HashSet<Integer>> existenceList)
			throws CliPtlUndefinedCodeException {
		// Layout: a leading value, a type code, a pair count, then an id and a room for each pair.
		// Ids are grouped into one set per room, so duplicates collapse; e.g. count 2 with pairs
		// (3, 1) and (4, 1) gives room 1 -> {3, 4}.
		int[] data = getSwitchListData();
		int cur = 0;
		int switchListHeader = byteAt(data, cur++);
		int typeCode = byteAt(data, cur++);
		CliPtlDevType devType = CliPtlDevType.toCliPtlDevType(typeCode);
		int sum = byteAt(data, cur++);
		while (sum -- > 0) {
			int id = byteAt(data, cur++);
			int roomId = byteAt(data, cur++);
			if (existenceList.get(roomId) == null) {
				existenceList.put(roomId, new HashSet<Integer>());
			}
			existenceList.get(roomId).add(id);
		}
		
		return devType;
	}
	
	public int getLocalSceneSwitchId()
			throws CliPtlUndefinedCodeException {
		// Indexes 0 and 1 hold the switch id and scene id, the same positions
		// CtlDataFactory.customScene writes.
		return getLocalSceneConfigData()[0];
	}
	
	public int getLocalSceneSceneId() 
			throws CliPtlUndefinedCodeException {
		return getLocalSceneConfigData()[1];
	}
	
	public CliPtlSceneActions getLocalSceneConfig() throws CliPtlUndefinedCodeException {
		// Parses the layout CtlDataFactory.customScene builds: switch id, scene id, a count at
		// index 2, a marker, the device type count, then one block per type. A count of 0 means an
		// empty scene, which matches the 3-value form customScene sends when there are no actions.
		int[] data = getLocalSceneConfigData();
		HashMap<CliPtlDevType, HashMap<Integer, HashMap<Integer, CliPtlActionBit>>>
						list = new HashMap<CliPtlDevType, HashMap<Integer,HashMap<Integer, CliPtlActionBit>>>();
		HashMap<Integer, HashMap<Integer, CliPtlBrightness>>
						dimmableList = new HashMap<Integer, HashMap<Integer, CliPtlBrightness>>();
		int cur = 0;
		int sceneHeaderA = byteAt(data, cur++);
		int sceneHeaderB = byteAt(data, cur++);
		int msgCnt = byteAt(data, cur);
		
		if (msgCnt == 0) {
			return new CliPtlSceneActions();
		}
		// The marker and the type count at indexes 3 and 4 are read directly, so their presence is
		// checked first.
		if (data.length < cur + 3) {
			throw new CliPtlUndefinedCodeException("数据长度不足");
		}
		
		int sceneHeaderC = data[++cur];
		int devTypeCnt = data[++cur];
		
		while (devTypeCnt-- > 0) {
			int devTypeCode = byteAt(data, ++cur);
			// Type code 0x00 opens a special block made of a sub-code, a length and that many
			// values. Sub-code 0x01 is read as dimmable lights: a count, then room, device and
			// encoded brightness for each light. Any other sub-code is skipped by its length.
			// Because the builder writes a length of 1 + 3 × count, both paths leave cur on the
			// block's last value.
			if (devTypeCode == 0x00) {
				// 特殊设备类型：code为0x01时是调光灯，其余按长度跳过
				int code = byteAt(data, ++cur);
				int len = byteAt(data, ++cur);
				if (code == 0x01) {
					int dimmableLightSum = byteAt(data, ++cur);
					while (dimmableLightSum -- > 0) {
						int roomId = byteAt(data, ++cur);
						int devId = byteAt(data, ++cur);
						int byteBrightness = byteAt(data, ++cur);
						CliPtlBrightness brightness = CliPtlBrightness.decode(byteBrightness);
						if (dimmableList.get(roomId) == null) {
							dimmableList.put(roomId, new HashMap<Integer, CliPtlBrightness>());
						}
						dimmableList.get(roomId).put(devId, brightness);
					}
				} else {
					cur += len;
				}
				
				continue;
			}
			// A normal block has a type code, an area count, then area id, device bitmap and
			// action bitmap for each area; an unknown type code throws.
			CliPtlDevType devType = CliPtlDevType.toCliPtlDevType(devTypeCode);
			int areaCnt = byteAt(data, ++cur);
			HashMap<Integer, HashMap<Integer,CliPtlActionBit>> devList = new HashMap<Integer, HashMap<Integer,CliPtlActionBit>>();
			while (areaCnt -- > 0) {
				int areaId = byteAt(data, ++cur);
				final int whichRoom = areaId;
				int devBitmap = byteAt(data, ++cur);
				int actionBitmap = byteAt(data, ++cur);
				HashMap<Integer, CliPtlActionBit> areaList = new HashMap<Integer, CliPtlActionBit>();
				
				// Bit n of the device bitmap marks device n+1, whose action is the action bitmap
				// shifted right by n and masked with ACTION_BIT_MASK. For example, device bitmap
				// 0x05 yields devices 1 and 3, with actions taken from shifts of 0 and 2.
				for (int n = 0; n < 8; n++) {
					boolean flag = (devBitmap & (1 << n)) != 0;
					if (flag) {
						int devId = n + 1;
						int actionCode = (actionBitmap >> n) & CliPtlCode.ACTION_BIT_MASK;
						CliPtlActionBit action = CliPtlActionBit.toCliPtlActionBit(actionCode);
						areaList.put(devId, action);
					}
				}
				
				// Areas and types with no device bits set are left out, so an empty block leaves
				// no key behind.
				if (!areaList.isEmpty()) {
					devList.put(whichRoom, areaList);
				}
			}
			
			if (!devList.isEmpty()) {
				list.put(devType, devList);
			}
		}
		
		CliPtlSceneActions cliPtlSceneActions = new CliPtlSceneActions();
		cliPtlSceneActions.commonList = list;
		cliPtlSceneActions.dimmableList = dimmableList;
		
		return cliPtlSceneActions;
	}
	
	@Deprecated
	public HashMap<CliPtlDevType, LinkedHashMap<Integer, LinkedHashMap<Integer, CliPtlActionBit>>> 
					_getLocalSceneConfig() throws CliPtlUndefinedCodeException {
		// Variant that keeps insertion order and gives the 0x00 type no special handling. Each
		// area value is split: the high nibble is dropped and the low nibble becomes the room,
		// e.g. 0x23 gives room 3.
		int[] data = getLocalSceneConfigData();
		HashMap<CliPtlDevType, LinkedHashMap<Integer, LinkedHashMap<Integer, CliPtlActionBit>>> 
						list = new HashMap<CliPtlDevType, LinkedHashMap<Integer,LinkedHashMap<Integer, CliPtlActionBit>>>();
		int cur = 0;
		int sceneHeaderA = byteAt(data, cur++);
		int sceneHeaderB = byteAt(data, cur++);
		int msgCnt = byteAt(data, cur);
		
		if (msgCnt == 0) {
			return list;
		}
		
		int sceneHeaderC = byteAt(data, ++cur);
		int devTypeCnt = byteAt(data, ++cur);
		while (devTypeCnt-- > 0) {
			int devTypeCode = byteAt(data, ++cur);
			CliPtlDevType devType = CliPtlDevType.toCliPtlDevType(devTypeCode);
			int areaCnt = byteAt(data, ++cur);
			LinkedHashMap<Integer, LinkedHashMap<Integer,CliPtlActionBit>> devList = new LinkedHashMap<Integer, LinkedHashMap<Integer,CliPtlActionBit>>();
			while (areaCnt -- > 0) {
				int areaId = byteAt(data, ++cur);
				final int floorBits = areaId & 0xf0;
				final int whichRoom = areaId & 0x0f;
				int devBitmap = byteAt(data, ++cur);
				int actionBitmap = byteAt(data, ++cur);
				LinkedHashMap<Integer, CliPtlActionBit> areaList = new LinkedHashMap<Integer, CliPtlActionBit>();
				
				for (int n = 0; n < 8; n++) {
					boolean flag = (devBitmap & (1 << n)) != 0;
					if (flag) {
						int devId = n + 1;
						int actionCode = (actionBitmap >> n) & CliPtlCode.ACTION_BIT_MASK;
						CliPtlActionBit action = CliPtlActionBit.toCliPtlActionBit(actionCode);
						areaList.put(devId, action);
					}
				}
				
				if (!areaList.isEmpty()) {
					devList.put(whichRoom, areaList);
				}
			}
			
			if (!devList.isEmpty()) {
				list.put(devType, devList);
			}
		}
		
		return list;
	}
	
	private SparseArray<CliPtlDimmableState> getRoomDeviceList
				(int naturalStateBitmap, int dimmableStateBitmap) {
		SparseArray<CliPtlDimmableState> list = new SparseArray<CliPtlDimmableState>();
		// Checks all 8 bit positions; a device marked present in the existence bitmap gets key i+1
		// (1 to 8) and the state read from the same bit of the other bitmap.
		for (int i = 0; i < 8; i++) {
			if (getDeviceNaturalState(naturalStateBitmap, i) == CliPtlDevNaturalState.EXIST) {
				CliPtlDimmableState rState = getDimmableState(dimmableStateBitmap, i);
				list.put(i + 1, rState);  // 0x01-0x08
			}
		}
		
		return list;
	}
	
	private CliPtlDevNaturalState getDeviceNaturalState
				(int naturalStateBitmap, int bit) {
		// Shifts the wanted bit to position 0 and masks it before mapping it to an enum;
		// getDimmableState does the same with its own mask.
		int existBit = (naturalStateBitmap >>> bit) & CliPtlCode.DEVICE_STATE_NATURAL_MASK_BIT;
		return CliPtlDevNaturalState.toCliPtlDevNaturalState(existBit);
	}
	
	private CliPtlDimmableState getDimmableState
				(int dimmableStateBitmap, int bit) {
		int existBit = (dimmableStateBitmap >>> bit) & CliPtlCode.DEVICE_STATE_DIMMABEL_MASK_BIT;
		return CliPtlDimmableState.toCliPtlDimmableState(existBit);
	}
	
	public HashMap<Integer, HashMap<Integer, Integer>> getBrightness() {
		// Reads room, device and brightness from op-data indexes 1 to 3, skipping index 0; the
		// result always holds one room with one device.
		int[] data = getBrightnessData();
		HashMap<Integer, HashMap<Integer, Integer>> map 
				= new HashMap<Integer, HashMap<Integer,Integer>>();
		final int roomId = data[1];
		final int devId = data[2];
		final int brightness = data[3];
		map.put(roomId, new HashMap<Integer, Integer>());
		map.get(roomId).put(devId, brightness);
		return map;
	}
	
	/**
	 * The three config getters read the indexes ConfigDataFactory.brightness fills: area at 1,
	 * device at 2, brightness at 3.
	 */
	public int getConfigBrightnessAreaId() {
		return getConfigBrightnessData()[1];
	}
	
	public int getConfigBrightnessDevId() {
		return getConfigBrightnessData()[2];
	}
	
	public int getConfigBrightnessBrightness() {
		return getConfigBrightnessData()[3];
	}
	
	public SwitchOptions getSwitchOptions() 
			throws CliPtlUndefinedCodeException {
		// Pushed switch options are flagged as new, and the flag is passed to SwOptPort.decode.
		boolean isNew = isBroadcast();
		int[] data = getSwitchOptionsData();
		int pos = 0;
		// Fixed part: switch id at index 0, the 8-value device id at 1 to 8, the type at 9, then a
		// 16-bit option mask at 10 and 11 with the high byte first.
		final int switchId = byteAt(data, pos++);
		String switchDeviceId = decodeGatewayId(data, 1);
		// decodeGatewayId does not move pos, so the 8 id values are skipped here.
		pos += 8;
		final int typeInt = byteAt(data, pos++);
		CliPtlDevType type = CliPtlDevType.toCliPtlDevType(typeInt);
		int optBitsMSB = byteAt(data, pos++);
		int optBitsLSB = byteAt(data, pos++);
		int optBits = (optBitsMSB << 8) | optBitsLSB;
		int optCnt = 0;
		// The number of options equals the number of set bits in the mask; e.g. 0x0209 has bits 0,
		// 3 and 9 set, so 3 options follow. Which bits are set is not used any further.
		for (int i = 0; i < 16; i++) {
			if (((optBits >> i) & 0x01) != 0) {
				optCnt++;
			}
		}
		
		ArrayList<SwitchOptionBase> list = new ArrayList<SwitchOptionBase>(); 
		for (int i = 0; i < optCnt; i++) {
			// Each option is a type, a length and that many values. A length running past the
			// remaining data throws, and the payload is copied so each decoder sees only its own
			// values.
			int bOptType = byteAt(data, pos++);
			final int bOptLen = byteAt(data, pos++);
			if (bOptLen < 0 || bOptLen > data.length - pos) {
				throw new CliPtlUndefinedCodeException("数据长度不足");
			}
			final int[] optArray = new int[bOptLen];
			System.arraycopy(data, pos, optArray, 0, bOptLen);
			pos+=bOptLen;
			SwitchOptionBase switchOptionBase = null;
			// Each known type goes to its decoder. Unknown types are skipped after their payload
			// is consumed, so later options stay aligned.
			switch (bOptType) {
			case 0x09:
				// 每个端口占3个字节
				final int portNum = bOptLen/3;
				switchOptionBase = SwOptPort.decode(optArray, portNum, switchId, type, switchDeviceId, isNew);
				break;
			case 0x00:
				switchOptionBase = SwOptAreaId.decode(optArray);
				break;
			case 0x08:
				switchOptionBase = SwOptExistenceSensorDelay.decode(optArray);
				break;
			case 0x0A:
				// One payload value is left out of the threshold count, e.g. a length of 4 gives 3
				// thresholds.
				final int thresholdNum = bOptLen-1;
				switchOptionBase = SwOptExistenceSensorAction.decode(optArray, thresholdNum);
				break;
			case 0x04:
				switchOptionBase = SwOptScenario.decode(optArray);
				break;
			case 0x06:
				// For example, a length of 6 gives 2 sensors; 2 values of the payload are not
				// counted.
				final int lightSensorNum = (bOptLen-2)/2;
				switchOptionBase = SwOptLightSensor.decode(optArray, lightSensorNum);
				break;
			case 0x0b:
				switchOptionBase = SwOptProtocolConverter.decode(optArray);
				break;
				default:
					break;
			}
			if (switchOptionBase != null) {
				list.add(switchOptionBase);
			}
		}
		
		return new SwitchOptions(switchId, switchDeviceId, type, list);
	}
	
	public boolean getSwitchIfExist() {
		// The answer is at index 1 and counts as true only when it equals 1.
		int[] data = getSwitchIfExistData();
		// 结果为0或者1
		return (data[1] == 1);
	}
	
	/**
	 * 
	 * @param cliPtlDeviceType
	 * @param cliPtlOpType
	 * @param data
	 * @throws OverLimitationOfLengthException 数据长度超限
	 */
	private void setMessage(CliPtlDevType cliPtlDeviceType, CliPtlOpType cliPtlOpType,
			int[] data) throws OverLimitationOfLengthException {
		//数据头部8位，尾部2位
		final int wholeLength = 8 + data.length + 2;
		// For example, 20 payload values give a 30-value frame. More than 80 payload values are
		// rejected, or more than 62 for OP_CONFIG_SCENE.
		if(wholeLength > 90){
			throw new OverLimitationOfLengthException("");
		}
		if (cliPtlOpType == CliPtlOpType.OP_CONFIG_SCENE && wholeLength > 72) {
			throw new OverLimitationOfLengthException("");
		}
		
		messageBytes = new int[wholeLength];
		messageBytes[CliPtlCode.INDEX_HEADER] = CliPtlCode.PTL_HEADER;
		messageBytes[CliPtlCode.INDEX_PROTOCOL_VERSION] = CliPtlCode.PTL_VERSION;
		// The type value depends on both the op and the static loginMode set through setMode.
		messageBytes[CliPtlCode.INDEX_PROTOCOL_TYPE] = cliPtlOpType.getCliPtltype(loginMode).toByte();
		messageBytes[CliPtlCode.INDEX_MESSAGE_LENGTH] = wholeLength;
		// The requester id and sequence code are drawn here, so every construction advances the
		// shared counter even if the message is never sent.
		messageBytes[CliPtlCode.INDEX_REQUESTER_ID] = getPublicReqId();
		messageBytes[CliPtlCode.INDEX_MESSAGE_SEQUENCE_CODE] = createMsgSeqCode();
		messageBytes[CliPtlCode.INDEX_DEVICE_TYPE] = cliPtlDeviceType.toByte();
		messageBytes[CliPtlCode.INDEX_OP_TYPE] = cliPtlOpType.toByte();

		for (int i = 0; i < data.length; i++) {
			messageBytes[i + CliPtlCode.INDEX_DATA_START] = data[i];
		}
		// calcChecksum sums indexes 1 to length-3, covering header and payload but not the
		// checksum and tail slots, so the data must be copied in before this line.
		messageBytes[wholeLength - CliPtlCode.INDEX_BACKWARDS_CHECKSUM] = calcChecksum(messageBytes);
		messageBytes[wholeLength - CliPtlCode.INDEX_BACKWARDS_TAIL] = CliPtlCode.PTL_TAIL;
	}

	/**
	 * 获得消息长度
	 * 
	 * @return
	 */
	private int getMsgLength() {
		return messageBytes[CliPtlCode.INDEX_MESSAGE_LENGTH];
	}

	/**
	 * 求校验和,将返回字节[1, lengthOfMsg-3]区间的数相加 后的和对256取余
	 * 
	 * @param ptlData
	 *            面向协议的数据
	 * @return
	 */
	private static int calcChecksum(int[] ptlData) {
		// The header value at index 0 is left out; e.g. values summing to 300 give 44.
		int sum = 0;
		int protocolLength = ptlData.length;
		for (int i = 1; i <= protocolLength - 3; i++) {
			sum += ptlData[i];
		}
		return sum % 256;
	}

	private static boolean verifyChecksum(int[] ptlData) {
		// Recomputes the sum over the whole frame and compares it with the value at length-2.
		final int ck = calcChecksum(ptlData);
		final int ckIndex = ptlData.length - 2;
		if (ck != ptlData[ckIndex]) {
			return false;
		}
		return true;
	}
	
	/**
	 * Buffer variant for frames that do not start at index 0; the caller passes the stored
	 * checksum and the range to sum.
	 */
	private static boolean verifyChecksum(int ck, int[] data, int sPos, int length) {
		int expected = calcChecksum(data, sPos, length);
		return ck == expected;
	}
	
	/**
	 * 求校验和，将int数组的[sPos, sPos+length）区间的数相加 
	 * @param data
	 * @param sPos
	 * @param length
	 * @return
	 */
	private static int calcChecksum(int[] data, int sPos, int length) {
		// Sums length values starting at sPos; a length of 0 gives 0.
		int sum = 0;
		while (length-- > 0) {
			sum += data[sPos++];
		}
		return sum % 256;
	}

	/**
	 * 从输入流中读取一条消息，读取出错时关闭输入流
	 * 
	 * @param inputSteam
	 * @return
	 * @throws CliPtlUndefinedCodeException
	 * @throws IOException
	 */
	private static int[] readFrom(InputStream inputSteam)
			throws CliPtlUndefinedCodeException, IOException {
		int readByteInt;
		// 获取整个数据字段
		int[] dataBuffer = new int[CliPtlCode.PTL_MESSAGE_MAX_LENGTH];
		int msgLength;
		try {
			//跳过中途到达的,不符合规格的数据
			do {
				// Bytes are discarded until a 0x5b start byte appears, which lets the reader pick
				// up again in the middle of a stream. The end of the stream ends the search.
				readByteInt = inputSteam.read();
				if (readByteInt == -1) {
					throw new EOFException();
				}
			} while (readByteInt != CliPtlCode.PTL_HEADER);
			
			dataBuffer[0] = readByteInt;
			// 解析协议版本
			readByteInt = inputSteam.read();
			if (readByteInt != CliPtlCode.PTL_VERSION) {
				// A wrong version ends this attempt with CliPtlUndefinedCodeException and leaves
				// the stream open, so the retrying parsers resume scanning at the next byte.
				throw new CliPtlUndefinedCodeException("协议版本号不匹配");
			}
			dataBuffer[1] = readByteInt;
			// 解析msg类型
			readByteInt = inputSteam.read();
			//此函数一旦抛出异常，则会使后面的dataBuffer[2],dataBuffer[3]无法赋值
			CliPtlType.toCliPtlType(readByteInt);
			dataBuffer[2] = readByteInt;
			// 消息长度
			readByteInt = inputSteam.read();
			dataBuffer[3] = readByteInt;
			msgLength = readByteInt;
			// 消息至少包含头部8位和尾部2位
			if (msgLength < 8 + 2) {
				throw new CliPtlUndefinedCodeException("消息长度错误");
			}
			// Reads msgLength-4 more values into indexes 4 to msgLength-1, e.g. 8 more for a
			// 12-value frame.
			for (int i = 0; i < msgLength - 3 - 1; i++) {// 前4个字节已读取
				readByteInt = inputSteam.read();
				dataBuffer[i + 4] = readByteInt;
			}
		} catch (IOException e) {
			// Only IOException closes the stream before being rethrown; protocol errors leave it
			// open for the next read.
			if (inputSteam != null) {
				try {
					inputSteam.close();
				} catch (IOException e1) {
				}
			}
			throw e;
		}

		// 截取本消息的数据
		int[] cutData = new int[msgLength];
		System.arraycopy(dataBuffer, 0, cutData, 0, msgLength);

		// 协议尾不正确
		if (cutData[msgLength - 1] != CliPtlCode.PTL_TAIL) {
			throw new CliPtlUndefinedCodeException("协议尾不匹配");
		}

		// 计算校验和
		if (!verifyChecksum(cutData)) {
			throw new CliPtlUndefinedCodeException("校验和错误");
		}
		return cutData;
	}

	/**
	 * 从输入流中读取数据给应用程序，读取出错时关闭输入流
	 * 
	 * @param inputSteam
	 * @param isHeaderParsed
	 *            是否已经解析到头
	 * @return
	 * @throws CliPtlUndefinedCodeException
	 * @throws IOException
	 */
	private static int[] fetchFrom(InputStream inputSteam, boolean isHeaderParsed)
			throws CliPtlUndefinedCodeException, IOException {
		int readByteInt;
		// 获取整个数据字段
		int[] dataBuffer = new int[CliPtlCode.PTL_MESSAGE_MAX_LENGTH];
		int msgLength;
		try {
			// With isHeaderParsed true, the header value is filled in without a read, so the next
			// read is the version byte.
			if (isHeaderParsed) {
				dataBuffer[0] = CliPtlCode.PTL_HEADER;
			} else {
				//跳过中途到达的,不符合规格的数据
				do {
					readByteInt = inputSteam.read();
					if (readByteInt == -1) {
						throw new EOFException();
					}
				} while (readByteInt != CliPtlCode.PTL_HEADER);
				dataBuffer[0] = readByteInt;
			}

			// 解析协议版本
			readByteInt = inputSteam.read();
			if (readByteInt != CliPtlCode.PTL_VERSION) {
				throw new CliPtlUndefinedCodeException("协议版本号不匹配");
			}
			dataBuffer[1] = readByteInt;
			// 解析msg类型
			readByteInt = inputSteam.read();
			CliPtlType.toCliPtlType(readByteInt);
			dataBuffer[2] = readByteInt;
			// 消息长度
			readByteInt = inputSteam.read();
			dataBuffer[3] = readByteInt;
			msgLength = readByteInt;
			// 消息至少包含头部8位和尾部2位
			if (msgLength < 8 + 2) {
				throw new CliPtlUndefinedCodeException("消息长度错误");
			}
			for (int i = 0; i < msgLength - 3 - 1; i++) {// 前4个字节已读取
				readByteInt = inputSteam.read();
				dataBuffer[i + 4] = readByteInt;
			}
		} catch (IOException e) {
			if (inputSteam != null) {
				try {
					inputSteam.close();
				} catch (IOException e1) {
				}
			}
			throw e;
		}
		
		// 截取本消息的数据
		int[] cutData = new int[msgLength];
		System.arraycopy(dataBuffer, 0, cutData, 0, msgLength);

		// 协议尾不正确
		if (cutData[msgLength - 1] != CliPtlCode.PTL_TAIL) {
			throw new CliPtlUndefinedCodeException("协议尾不匹配");
		}

		// 计算校验和
		if (!verifyChecksum(cutData)) {
			throw new CliPtlUndefinedCodeException("校验和错误");
		}

		return cutData;
	}

	@Deprecated
	public int[] toArray() {
		// Returns the internal array itself, so any change by the caller alters this message.
		return messageBytes;
	}
	
	@Override
	public int length() {
		// Returns 0 for a message whose bytes were never set.
		return (messageBytes != null) ? messageBytes.length : 0;
	}

	/**
	 * Builds op-data payloads for control and scene messages; GATEWAY_CODE or SWITCH_ID fills the
	 * first value.
	 */
	private static class CtlDataFactory {
		/**
		 * 默认网关id
		 */
		private static final int GATEWAY_CODE = 0xff;
		/**
		 * 默认区域值
		 */
		private static final int floorId = 0;
		/**
		 * 默认开关id
		 */
		private static final int SWITCH_ID = 0xff;

		public static int[] sceneConfig(int switchId, int sceneId) {
			int[] data = new int[2];
			data[0] = switchId;
			data[1] = sceneId;
			return data;
		}

		public static int[] switchIdList() {
			return new int[] { GATEWAY_CODE, GATEWAY_CODE };
		}

		public static int[] gatewayId() {
			int[] data = new int[1];
			data[0] = GATEWAY_CODE;
			return data;

		}

		/**
		 * 将设备操作转换成op_data
		 * 
		 * @param roomId
		 * @param devId
		 * @param flag
		 * @return
		 */
		public static int[] device(int roomId, int devId, int flag) {
			// Index 1 is never assigned and stays 0, the int array default; room, device and
			// action follow at indexes 2 to 4.
			int[] data = new int[5];
			data[0] = GATEWAY_CODE;
			data[2] = roomId;
			data[3] = devId;
			data[4] = flag;
			return data;
		}

		/**
		 * 关闭全房灯光的消息
		 * @return
		 */
		public static int[] allLightsOff() {
			int[] data = new int[1];
			data[0] = GATEWAY_CODE;
			return data;
		}
		
		public static int[] singleRoomAllLightsOff(int roomId) {
			// Index 1 stays 0 here as well, with the room at index 2.
			int[] data = new int[3];
			data[0] = GATEWAY_CODE;
			data[2] = roomId;
			return data;
		}
		
		/**
		 * A null CliPtlSceneActions is treated like one that has no actions.
		 */
		public static int[] customScene(int switchId, int sceneId,
				CliPtlSceneActions cliPtlSceneActions) {
			if (cliPtlSceneActions == null) {
				return customScene(switchId, sceneId, null, null);
			}
			
			return customScene(switchId, sceneId,
						cliPtlSceneActions.commonList, cliPtlSceneActions.dimmableList);
		}
	
		private static int[] customScene(int switchId,
				int sceneId,
				HashMap<CliPtlDevType, HashMap<Integer, HashMap<Integer, CliPtlActionBit>>> list,
				HashMap<Integer, HashMap<Integer, CliPtlBrightness>> dimmableList) {
			int[] data;
			// With no common and no dimmable actions, the payload is switch id, scene id and a
			// zero count, which getLocalSceneConfig reads back as an empty scene.
			if (list == null || list.isEmpty()) {
				if (dimmableList == null || dimmableList.isEmpty()) {
					data = new int[3];
					data[0] = switchId;
					data[1] = sceneId;
					return data;
				}
			}
			
			// All dimmable lights share one special block, so together they add only 1 to the type
			// count. For example, lights in 2 rooms plus one dimmable light give a count of 2. The
			// normal part is then 2 + 2 × 3 = 8 values, the special part 1 + 3 + 3 = 7, and the
			// payload 5 + 8 + 7 = 20.
			int commonDevTypeCnt = (list == null || list.isEmpty())
					? 0 : list.keySet().size();
			int dimmableDevTypeCnt = (dimmableList == null || dimmableList.isEmpty())
					? 0 : 1;
			int devTypeCnt = commonDevTypeCnt + dimmableDevTypeCnt;
			
			int[] normal = normal(list);
			int[] special = special(dimmableList);
			int preLen = 5;
			data = new int[preLen + normal.length + special.length];
			data[0] = switchId;
			data[1] = sceneId;
			// Indexes 2 and 3 are fixed at 0x01; getLocalSceneConfig reads index 2 as a count in
			// which 0 means empty.
			data[2] = 0x01;
			data[3] = 0x01;
			data[4] = devTypeCnt;
			System.arraycopy(normal, 0, data, preLen, normal.length);
			System.arraycopy(special, 0, data, preLen + normal.length, special.length);
			
			return data;
		}
		
		/**
		 * 调光灯
		 * @param dimmableList
		 * @return
		 */
		private static int[] special(HashMap<Integer, HashMap<Integer, CliPtlBrightness>> dimmableList) {
			// Prefixes the dimmable block with the 0x00 type code that getLocalSceneConfig looks
			// for; empty input gives an empty array.
			int[] ret;
			if (dimmableList == null || dimmableList.isEmpty()) {
				ret = new int[0];
			} else {
				int[] dimmableLight = getDimmableLightPiece(dimmableList);
				ret = new int[1+dimmableLight.length];
				// 特殊设备类型00
				ret[0] = 0x00;
				System.arraycopy(dimmableLight, 0, ret, 1, dimmableLight.length);
			}
			
			return ret;
		}
		
		/**
		 * 普通设备类型（非调光灯）
		 * @param list
		 * @return
		 */
		private static int[] normal(HashMap<CliPtlDevType, HashMap<Integer, HashMap<Integer, CliPtlActionBit>>> list) {
			// Concatenates one piece per device type in HashMap iteration order, so the order of
			// types in the payload is not fixed.
			int[] data;
			if (list == null || list.isEmpty()) {
				data = new int[0];
			} else {
				Iterator<Map.Entry<CliPtlDevType, HashMap<Integer, HashMap<Integer, CliPtlActionBit>>>>
								iter = list.entrySet().iterator();
				int typeSum = list.size();
				int[][] postData = new int[typeSum][];
				int m = 0;
				int postLen = 0;
				while (iter.hasNext()) {
					Map.Entry<CliPtlDevType, HashMap<Integer, HashMap<Integer, CliPtlActionBit>>>
										entry = iter.next();
					CliPtlDevType devType = entry.getKey();
					HashMap<Integer, HashMap<Integer, CliPtlActionBit>> roomList = entry.getValue();
					postData[m] = customScenePiece(devType, roomList);
					postLen += postData[m].length;
					
					m++;
				}
				
				data = new int[postLen];
				copyTwoDimArrayToOneDimArray(postData, data);
			}
			
			return data;
		}
		
		/**
		 * Block layout: sub-code 0x01, a length covering the count plus the triples, the light
		 * count, then the triples. For two lights the triples take 6 values, so the block is 0x01,
		 * 7, 2 and then those 6 values.
		 */
		private static int[] getDimmableLightPiece(HashMap<Integer, HashMap<Integer, CliPtlBrightness>> list) {
			int[] data = getDimmableLightPieceForAllRoom(list);
			int[] ret = new int[3+data.length];
			// 调光灯01 数据长度n+1 设备数量n/3
			ret[0] = 0x01;
			ret[1] = 1+data.length;
			ret[2] = data.length/3;
			System.arraycopy(data, 0, ret, 3, data.length);
			
			return ret;
		}
		
		/**
		 * 调光灯
		 * @param list 区域号，设备编号，亮度
		 * @return
		 */
		private static int[] getDimmableLightPieceForAllRoom
			(HashMap<Integer, HashMap<Integer, CliPtlBrightness>> list) {
			// Rooms are added in HashMap iteration order, each as the triples of its lights.
			int[][] data = new int[list.size()][];
			Iterator<Map.Entry<Integer, HashMap<Integer, CliPtlBrightness>>>
						roomIter = list.entrySet().iterator();
			int i = 0;
			int len = 0;
			while (roomIter.hasNext()) {
				Map.Entry<Integer, HashMap<Integer, CliPtlBrightness>> roomEntry
						= roomIter.next();
				final int roomId = roomEntry.getKey();
				HashMap<Integer, CliPtlBrightness> devList = roomEntry.getValue();
				data[i] = getDimmableLightPieceForOneRoom(roomId, devList);
				len += data[i].length;
				
				i++;
			}
			
			int[] ret = new int[len];
			copyTwoDimArrayToOneDimArray(data, ret);
			return ret;
		}
		
		/**
		 * 调光灯
		 * @param devList 一个区域的调光等列表。 设备编号，亮度
		 * @return
		 */
		private static int[] getDimmableLightPieceForOneRoom
				(final int roomId, HashMap<Integer, CliPtlBrightness> devList) {
			int[][] data = new int[devList.size()][];
			
			int i = 0;
			int len = 0;
			Iterator<Map.Entry<Integer, CliPtlBrightness>>
						devIter = devList.entrySet().iterator();
			while (devIter.hasNext()) {
				Map.Entry<Integer, CliPtlBrightness> devEntry = devIter.next();
				final int devId = devEntry.getKey();
				CliPtlBrightness brightness = devEntry.getValue();
				
				data[i] = getDimmableLightPieceForOneLight(roomId, devId, brightness);
				len += data[i].length;
				
				i++;
			}
			
			int[] ret = new int[len];
			copyTwoDimArrayToOneDimArray(data, ret);
			return ret;
		}
		
		private static int[] getDimmableLightPieceForOneLight
			(int roomId, int devId, CliPtlBrightness brightness) {
			int[] data = new int[3];
			data[0] = roomId;
			data[1] = devId;
			// Brightness is packed by CliPtlBrightness.encode, the counterpart of the decode used
			// in getLocalSceneConfig.
			data[2] = brightness.encode();
			return data;
		}
		
		/**
		 * The target must be at least as long as all rows together; callers size it from the
		 * summed row lengths.
		 */
		private static void copyTwoDimArrayToOneDimArray(int[][] twoDimArray, int[] oneDimarray) {
			int n = 0;
			for (int i = 0; i < twoDimArray.length; i++) {
				for (int j = 0; j < twoDimArray[i].length; j++) {
					oneDimarray[n++] = twoDimArray[i][j];
				}
			}
		}
		
		/**
		 * Counts the types in the set that isNormalType accepts; getSpecialTypeSum does the same
		 * with isSpecialType.
		 */
		private static int getNormalTypeSum(Set<CliPtlDevType> typeSet) {
			int n = 0;
			Iterator<CliPtlDevType> typeSetIter = typeSet.iterator();
			while (typeSetIter.hasNext()) {
				CliPtlDevType type = typeSetIter.next();
				if (isNormalType(type)) {
					n++;
				}
			}
			
			return n;
		}
		
		private static int getSpecialTypeSum(Set<CliPtlDevType> typeSet) {
			int n = 0;
			Iterator<CliPtlDevType> typeSetIter = typeSet.iterator();
			while (typeSetIter.hasNext()) {
				CliPtlDevType type = typeSetIter.next();
				if (isSpecialType(type)) {
					n++;
				}
			}
			
			return n;
		}
		
		/**
		 * LIGHT, CURTAIN and SOCKET count as normal here, and DIMMABLE_LIGHT is the only type
		 * isSpecialType accepts.
		 */
		private static boolean isNormalType(CliPtlDevType type) {
			switch (type) {
			case LIGHT:
			case CURTAIN:
			case SOCKET:
				return true;
			default:
				return false;
			}
		}
		
		private static boolean isSpecialType(CliPtlDevType type) {
			switch (type) {
			case DIMMABLE_LIGHT:
				return true;
			default:
				return false;
			}
		}
	
		/**
		 * 
		 * @param devType
		 * @param roomList 区域内设备列表，区域号-列表
		 * @return
		 */
		private static int[] customScenePiece(CliPtlDevType devType, HashMap<Integer, HashMap<Integer, CliPtlActionBit>> roomList) {
			// Piece layout: type code, room count, then the 3-value room entries from allRoom.
			int[] data = allRoom(roomList);
			int[] ret = new int[2+data.length];
			// 设备类型 + 区域个数
			ret[0] = devType.toByte();
			ret[1] = roomList.size();
			// 将区域数据拷贝过来
			System.arraycopy(data, 0, ret, 2, data.length);
			
			return ret;
		}
		
		/**
		 * 
		 * @param roomList 区域内设备列表，区域号-列表
		 * @return 每一项都包含：区域号，设备位图，动作位图，共3个字节
		 */
		private static int[] allRoom(HashMap<Integer, HashMap<Integer, CliPtlActionBit>> roomList) {
			// Rooms follow HashMap iteration order, and each contributes exactly 3 values, so
			// dataLen ends as 3 × the room count.
			int roomCnt = roomList.size();
			int[][] data = new int[roomCnt][];
			int dataLen = 0;
			
			Iterator<Map.Entry<Integer, HashMap<Integer, CliPtlActionBit>>>
						iter = roomList.entrySet().iterator();
			int i = 0;
			while (iter.hasNext()) {
				Map.Entry<Integer, HashMap<Integer, CliPtlActionBit>> entry =
						iter.next();
				final int whichRoom = entry.getKey();
				HashMap<Integer, CliPtlActionBit> devList = entry.getValue();
				data[i] = specRoom(whichRoom, devList);
				dataLen += data[i].length;
				i++;
			}
			
			return twoDimArrayToOneDimArray(data, dataLen);
		}
		
		private static int[] twoDimArrayToOneDimArray(int[][] src, final int srcLength) {
			int[] dest = new int[srcLength];
			int n = 0;
			
			for (int i = 0; i < src.length; i++) {
				for (int j = 0; j < src[i].length; j++) {
					dest[n++] = src[i][j];
				}
			}
			
			return dest;
		}
		
		/**
		 * 
		 * @param whichRoom
		 * @param devList 设备编号 - 设备状态
		 * @return
		 */
		private static int[] specRoom(int whichRoom, HashMap<Integer, CliPtlActionBit> devList) {
			// Device n sets bit n-1 in the device bitmap and ORs its toBit value into the same
			// position of the action bitmap; e.g. devices 1 and 3 with bits 1 and 0 give 0x05 and
			// 0x01. getLocalSceneConfig decodes only bits 0 to 7, so only devices 1 to 8 come
			// back.
			int devBitmap = 0x00000000;
			int actBitmap = 0x00000000;
			
			Iterator<Map.Entry<Integer, CliPtlActionBit>>
				iter = devList.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Integer, CliPtlActionBit> entry =
						iter.next();
				final int whichDev = entry.getKey();
				final CliPtlActionBit actBit = entry.getValue();
				devBitmap |= (0x01 << (whichDev-1));
				actBitmap |= (actBit.toBit() << (whichDev-1));
			}
			
			final int[] ret = new int[] {
					whichRoom,
					devBitmap,
					actBitmap
			};
			
			return ret;
		}
	} // end class CtlDataFactory
	
	/**
	 * Payloads for state queries; most are only the default switch id, with a device type code or
	 * ids added where the query needs them.
	 */
	private static class StateDataFactory {
		/**
		 * 获取背景灯颜色,调光灯夜灯属性的数据
		 * 
		 * @return
		 */
		public static int[] backgroundLight() {
			return new int[] { switchID };
		}

		private static final int floorID = 0;
		/**
		 * 默认开关id
		 */
		private static final int switchID = 0xff;

		public static int[] allLights() {
			return new int[] { switchID };
		}
		
		public static int[] switchId() {
			return new int[] {switchID};
		}

		public static int[] switchPort() {
			return new int[] { switchID, switchID };
		}

		public static int[] sceneConfig(int sceneId) {
			int[] data = new int[2];
			data[0] = switchID;
			data[1] = sceneId;
			return data;
		}
		
		public static int[] noDisturb() {
			return new int[] {switchID};
		}
		
		public static int[] infrared() {
			return new int[] { switchID };
		}
		
		public static int[] deviceCategory() {
			return new int[] { switchID, switchID };
		}
		
		public static int[] deviceList(CliPtlDevType dev) {
			// The device type code follows the switch id; getDeviceList compares it with the
			// reply's type at index 1.
			int[] data = new int[] { switchID, dev.toByte() };
			return data;
		}
		
		public static int[] workingMode() {
			return new int[] { switchID };
		}
		
		public static int[] brightness(int areaId, int devId) {
			return new int[] {switchID, areaId, devId};
		}
		
		public static int[] switchOptions(int switchId, CliPtlDevType dev) {
			int[] data = new int[] { switchId, dev.toByte() };
			return data;
		}
		
		public static int[] switchIfExist(int switchId) {
			int[] data = new int[1];
			data[0] = switchId;
			return data;
		}
		
		public static int[] switchList(CliPtlDevType type) {
			int[] data = new int[] {switchID, type.toByte()};
			return data;
		}
		
		public static int[] protocolConverter() {
			return new int[] {switchID, CliPtlDevType.PROTOCOL_CONVERTER.toByte()};
		}
	} // end class StateDataFactory
	
	/**
	 * Payloads for configuration messages, plus the no-disturb control payload.
	 */
	private static class ConfigDataFactory {
		/**
		 * 默认开关id
		 */
		private static final int switchID = 0xff;
		private static final int GATEWAY_CODE = 0xff;
		
		/**
		 * 默认区域值
		 */
		private static final int floorID = 0;
		
		public static int[] state(CliPtlGtyMode gwMode, CliPtlGtyServer gwServer) {
			int[] data = new int[3];
			data[0] = GATEWAY_CODE;
            data[1] = gwMode.toByte();
			data[2] = gwServer.toByte();
			return data;
		}
		
		/**
		 * Index 1 stays 0; getDetail reads the lock action from index 3, where this payload places
		 * it.
		 */
		public static int[] noDisturb(int areaId, CliPtlLockAction action) {
			int[] data = new int[4];
			data[0] = GATEWAY_CODE;
			data[2] = areaId;
			data[3] = action.toByte();
			return data;
		}
		
		public static int[] brightness(int areaId, int devId, int brightness) {
            return new int[] {switchID, areaId, devId, brightness};
        }

		public static int[] switchOptions(SwitchOptions switchOptions) {
			// The whole payload comes from SwitchOptions.encode, and its length counts toward
			// setMessage's limit.
			return switchOptions.encode();
		}
	} // end class ConfigDataFactory
	
	private static class HbDataFactory{
		/**
		 * Returns the shared CliPtlCode.OP_HEARTBEAT_REQ array; setMessage copies its values into
		 * the new frame and never writes into it.
		 */
		public static int[] heartBeat(){
			return CliPtlCode.OP_HEARTBEAT_REQ;
		}
	} // end class HbDataFactory
	
	/**
	 * Affects only the protocol type value of messages built afterwards; the requester id follows
	 * AppContext's login mode instead.
	 */
	public static void setMode(CliPtlLoginMode mode){
		loginMode = mode;
	}
}
