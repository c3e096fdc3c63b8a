/*
 * Keeps every request sent to the gateway in a locked pool until a matching reply or a timeout
 * removes it, then turns the outcome into local broadcasts, state-object updates or hint strings
 * for registered Messenger listeners. Replies enter through confirmMessage, which pairs them with
 * their sent message and reassembles fragmented replies before distributeMessage acts on them.
 * Timeouts are found by one-shot TimeoutChecker tasks, one scheduled per putMessage, and reported
 * by informMessageTimeout. A gateway-ID reply starts a device refresh: the category reply requests
 * one list per type, each list reply removes its type from the pending set, and the database is
 * rewritten once that set is empty. A separate timer sends a heartbeat every three minutes, and
 * two heartbeat timeouts in a row with no reply between them mark the local connection as failed.
 */
package cc.ralnero.smarthome.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import cc.ralnero.smarthome.AppContext;
import cc.ralnero.smarthome.command.Command;
import cc.ralnero.smarthome.communication.ConnectionState;
import cc.ralnero.smarthome.db.DbHelper;
import cc.ralnero.smarthome.model.AreaState;
import cc.ralnero.smarthome.model.CurtainState;
import cc.ralnero.smarthome.model.DeviceHelper;
import cc.ralnero.smarthome.model.LightState;
import cc.ralnero.smarthome.model.SocketState;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlDevType;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlDimmableState;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlMsg;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlOpResult;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlOpType;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlSceneActions;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlUndefinedCodeException;
import cc.ralnero.smarthome.protocol.withgateway.SwOptProtocolConverter;
import cc.ralnero.smarthome.protocol.withgateway.SwitchOptions;
import cc.ralnero.smarthome.result.Result;
import cc.ralnero.smarthome.tool.Constants;
import cc.ralnero.smarthome.tool.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class LcMsgManager {
	private static final String TAG = LcMsgManager.class.getSimpleName();

	/**
	 * Assigned both by getInstance and by the private constructor, so exactly one instance exists
	 * once getInstance has run.
	 */
	private static LcMsgManager singleton = null;
	
	/**
	 * Messages that were sent and still wait for a reply. Every read and write goes through
	 * mMessageLock, because timer threads and reply handling use it at the same time.
	 */
	private List<CliPtlMsg> mMessagePool = new ArrayList<CliPtlMsg>();
	private final ReentrantLock mMessageLock = new ReentrantLock();
	
	private Timer mTimeoutChecker;
	private Timer localHeartbeater;
	
	/**
	 * 1000 * 60 * 3 = 180000 ms, used both as the delay before the first heartbeat and as the
	 * period between heartbeats.
	 */
	private static final int LOCAL_HEARTBEAT_PEROID = 1000 * 60 * 3;
	
	/** 连续心跳超时次数，收到心跳应答时清零 */
	private int mSuccessiveHeartbeatTimeoutCounter = 0;
	/**
	 * Volatile because it is written both when a reply is handled and from the timeout timer
	 * thread. It is set after one heartbeat timeout and cleared by a heartbeat reply or by
	 * reaching the threshold.
	 */
	private volatile boolean mPreviousHeartbeatTimeout = false;
	/**
	 * Number of heartbeat timeouts in a row that causes LOCAL_HEARTBEAT_FAILED; see
	 * countSuccessiveHeartbeatTimeout for the trace.
	 */
	private static final int SUCCESSIVE_HEARTBEAT_TIMEOUT_THRESHOLD = 2;
	
	/**
	 * Fragments of a multi-part reply, keyed by the timestamp of the sent message they answer, so
	 * each outstanding request collects its own parts.
	 */
	private Map<Long, ArrayList<CliPtlMsg>> fractionMap = Collections.synchronizedMap(new HashMap<Long, ArrayList<CliPtlMsg>>());
	
	/**
	 * Device types whose lists are still pending in the current refresh. It is filled from the
	 * category reply and shrinks as each type's list arrives; when it is empty the database is
	 * updated.
	 */
	private Set<CliPtlDevType> deviceCategory = new HashSet<CliPtlDevType>();
	
	/**
	 * The latest light, curtain and socket lists. Each is replaced as a whole by a new reply
	 * rather than merged, and cleared when a new category reply starts a refresh.
	 */
	private SparseArray<SparseArray<CliPtlDimmableState>> lightList = new SparseArray<SparseArray<CliPtlDimmableState>>();
	private SparseArray<SparseArray<CliPtlDimmableState>> curtainList = new SparseArray<SparseArray<CliPtlDimmableState>>();
	private SparseArray<SparseArray<CliPtlDimmableState>> socketList = new SparseArray<SparseArray<CliPtlDimmableState>>();
	
	/**
	 * The latest lists for the EXISTENCE and LANDING switch types, handled the same way as the
	 * device lists above.
	 */
	private SparseArray<HashSet<Integer>> existenceList = new SparseArray<HashSet<Integer>>();
	private SparseArray<HashSet<Integer>> landingList = new SparseArray<HashSet<Integer>>();

	private List<SwOptProtocolConverter> protocolConverterList = new ArrayList<SwOptProtocolConverter>();

	/** 已注册的消息监听者，用于接收提示信息 */
	private Set<Messenger> msgListeners = Collections.synchronizedSet(new HashSet<Messenger>());
	 
	private LcMsgManager() {
		singleton = this;
	}
	
	/**
	 * Synchronized so that two restarts cannot each leave a running timer. Any old timer is
	 * cancelled first, then a daemon timer sends the first heartbeat after one period and another
	 * every period after that.
	 */
	public synchronized void restartHeartbeat() {
		if(localHeartbeater != null) {
			localHeartbeater.cancel();
			localHeartbeater.purge();
			localHeartbeater = null;
		}
		localHeartbeater = new Timer("LocalHeartbeat", true);
		localHeartbeater.schedule(new TimerTask() {
			@Override
			public void run() {
				Command.localHeartbeat();
			}
		}, LOCAL_HEARTBEAT_PEROID, LOCAL_HEARTBEAT_PEROID);
	}
	
	public void stopHeartbeat() {
		if(localHeartbeater != null) {
			localHeartbeater.cancel();
			localHeartbeater.purge();
			localHeartbeater = null;
		}
	}
	
	/**
	 * Lazy creation under the class lock, so concurrent first callers share one instance.
	 */
	public synchronized static LcMsgManager getInstance() {
		if(singleton == null) {
			singleton = new LcMsgManager();
		}
		return singleton;
	}
	
	/**
	 * 将已发出的消息放入消息池。只有成功置入消息对象后，才会启动超时检查器。
	 */
	public boolean putMessage(CliPtlMsg pm) {
		// The add runs under the lock. Scheduling and the sent broadcast happen after the lock is
		// released, and only when the add reports success.
		boolean isAdded;
		
		mMessageLock.lock();
		try {
			isAdded = mMessagePool.add(pm);
		} finally {
			mMessageLock.unlock();
		}
		
		if(isAdded == true) {
			// Each sent message schedules exactly one check just after its 3000 ms timeout (a check
			// at 3000 ms itself can run before the message counts as timed out). That check removes
			// at most one timed-out message, so the number of checks follows the number of sends
			// rather than the number of timeouts.
			getTimeoutChecker().schedule(new TimeoutChecker(getTimeoutChecker().hashCode()), 3010L);
			informMsgSent(pm);
		}
		
		return isAdded;
	}
	
	/**
	 * 当消息被发出后，依据发出的消息类型发出相应的广播，以便在UI上做相应的响应
	 */
	private void informMsgSent(CliPtlMsg pm) {
		// Only the device-category request and the switch-options configuration announce that they
		// were sent. An op code the protocol cannot map throws CliPtlUndefinedCodeException, and
		// then nothing is broadcast.
		try {
			if(pm != null) {
				switch (pm.getPtlOpType()) {
				case OP_STATE_DEVICE_CATEGORY:
					{
						//开始刷新设备列表
						Intent i = new Intent("cc.ralnero.smarthome.action.ACTION_SWITCH_LIST_SENT");
						LocalBroadcastManager.getInstance(AppContext.getInstace()).sendBroadcast(i);
					}
					break;
				case OP_CONFIG_SWITCH_OPTIONS:
					{
						//开始配置开关选项
						Intent i = new Intent("cc.ralnero.smarthome.action.ACTION_SWITCH_OPTIONS_SENT");
						LocalBroadcastManager.getInstance(AppContext.getInstace()).sendBroadcast(i);
					}
					break;
				default:
					break;
				}
			}
		} catch (CliPtlUndefinedCodeException e) {
		}
	}
	
	/**
	 * Broadcast replies are dispatched with a null sent message. A non-broadcast reply is dropped
	 * when no pooled message matches it, and also while its fragments are still incomplete,
	 * because removeConfirmedMessage returns null in both cases.
	 */
	public void confirmMessage(CliPtlMsg pm) {
		CliPtlMsg sentMsg = null;
		if(pm.isBroadcast() == false) {
			/* 非广播消息需先找到对应的已发消息；广播消息直接分发即可 */
			sentMsg = removeConfirmedMessage(pm);
			if(sentMsg == null) {
				return;
			}
		}
		distributeMessage(pm, sentMsg);
	}
	
	/**
	 * 找到与传入的确认消息对应的已发消息，并从消息池删除
	 */
	private CliPtlMsg removeConfirmedMessage(CliPtlMsg pm) {
		mMessageLock.lock();
		try {
			return removeMatchedMessage(pm);
		} finally {
			mMessageLock.unlock();
		}
	}
	
	/**
	 * 从消息池中删除与确认消息相匹配的消息
	 */
	private CliPtlMsg removeMatchedMessage(CliPtlMsg pm) {
		// Only the first pooled message that matches is considered. If its fragments are
		// incomplete, or reading the op type fails, null is returned and the sent message stays in
		// the pool. Later fragments can then match the same entry, or the timeout checker removes
		// it.
		for(int i = 0; i < mMessagePool.size(); i++) {
			CliPtlMsg sentMsg = mMessagePool.get(i);
			if(sentMsg.match(pm)) {
				try {
					boolean handled = handleFractionMessage(sentMsg, pm);
					if(handled) {
						return mMessagePool.remove(i);
					}
				} catch (CliPtlUndefinedCodeException e) {
					e.printStackTrace();
				}
				return null;
			}
		}
		return null;
	}

	/** 收集分片消息，全部分片到齐时返回true */
	private boolean handleFractionMessage(CliPtlMsg sentMsg, CliPtlMsg pm) throws CliPtlUndefinedCodeException {
		// Only OP_STATE_PROTOCOL_CONVERTER_LIST is fragmented; every other type counts as complete
		// at once. Example: if each fragment carries a fraction sum of 3, the first two calls
		// return false with list sizes 1 and 2, and the third returns true. A repeated fragment
		// also adds to the list size.
		boolean result = true;
		CliPtlOpType type = sentMsg.getPtlOpType();
		switch (type) {
			case OP_STATE_PROTOCOL_CONVERTER_LIST:
				long key = sentMsg.getTimeStamp();
				if(fractionMap.get(key) == null) {
					fractionMap.put(key, new ArrayList<CliPtlMsg>());
				}
				ArrayList<CliPtlMsg> list = fractionMap.get(key);
				list.add(pm);
				int fSum = pm.getFractionSum();
				if(fSum != list.size()) {
					result = false;
				}
				break;
			default:
				break;
		}
		return result;
	}
	
	/** 
	 * 从消息池中移除一条已超时的消息
	 */
	private CliPtlMsg removeTimeoutMessage() {
		mMessageLock.lock();
		try {
			// Removes at most one message per call, the first timed-out one in pool order. Each
			// scheduled check therefore reports a single timeout.
			for(int i = 0; i < mMessagePool.size(); i++) {
				CliPtlMsg pm = mMessagePool.get(i);
				if(pm.isTimeout()) {
					return mMessagePool.remove(i);
				}
			}
		} finally {
			mMessageLock.unlock();
		}
		return null;
	}
	
	private void checkTimeoutMessage() {
		CliPtlMsg msg = removeTimeoutMessage();
		if(msg != null) {
			informMessageTimeout(msg);
		}
	}

	/**
	 * 根据确认消息类型进一步分发消息到不同的逻辑块
	 */
	private void distributeMessage(CliPtlMsg pm, CliPtlMsg sentMsg) {
		try {
			// sentMsg is null only for broadcast replies. The cases that read it for a detail
			// string check for null first, while the protocol-converter and brightness-config
			// cases read it directly.
			switch (pm.getPtlOpType()) {
				case OP_CTL_SCENE:
					{
						if(sentMsg != null) {
							String detail = sentMsg.getDetail();
							if(detail != null) {
								sendMessage(detail + "成功");
							}
						}
					}
					break;
				case OP_CTL_DEVICE:
					{
						if(pm.getPtlDevType() == CliPtlDevType.LIGHT && pm.getResult() == CliPtlOpResult.NO_DISTURB) {
							if(sentMsg != null) {
								String detail = sentMsg.getDetail();
								if(detail != null) {
									sendMessage("未能" + detail + ",灯光已锁定");
								}
							}
						} else if((pm.getPtlDevType() == CliPtlDevType.LIGHT || pm.getPtlDevType() == CliPtlDevType.CURTAIN)
							&& pm.getResult() == CliPtlOpResult.DEVICE_DO_NOT_EXIST) {
							if(sentMsg != null) {
								String detail = sentMsg.getDetail();
								if(detail != null) {
									sendMessage("未能" + detail + ",该设备不存在，请尝试刷新设备列表");											
								}
							}
						}
					}
					break;
				case OP_CTL_NO_DISTURB:
					{
						if(pm.getResult() == CliPtlOpResult.FAIL) {
							if(sentMsg != null) {
								String detail = sentMsg.getDetail();
								if(detail != null) {
									sendMessage(detail + "失败");
								}
							}
						}
					}
					break;
				case OP_STATE_ALL_LIGHTS:
					{
						// The state type chooses which state singleton takes the reply; any other
						// state type is ignored.
						CliPtlDevType type = pm.getStateType();
						if(type == CliPtlDevType.LIGHT) {
							LightState.getInstance().setState(pm);
						}
						else if(type == CliPtlDevType.CURTAIN) {
							CurtainState.getInstance().setState(pm);
						}
						else if(type == CliPtlDevType.SOCKET) {
							SocketState.getInstance().setState(pm);
						}
					}
					break;
				case OP_STATE_SCENE_CONFIG:
					{
						CliPtlSceneActions sceneConfig = pm.getLocalSceneConfig();
						CliPtlDevType type = pm.getPtlDevType();
						int switchId = pm.getLocalSceneSwitchId();
						int sceneId = pm.getLocalSceneSceneId();
						// Forwards the scene configuration as extras so that receivers do not have
						// to parse the protocol message.
						Intent i = new Intent("cc.ralnero.smarthome.action.ACTION_LOCAL_SCENE_CONFIG");
						i.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_TYPE", type);
						i.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_SWITCH_ID", switchId);
						i.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_ID", sceneId);
						i.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_CONFIG", sceneConfig);
						LocalBroadcastManager.getInstance(AppContext.getInstace()).sendBroadcast(i);
						LogHelper.i(TAG, "scene config state");
					}
					break;
				case OP_STATE_DO_SPEC_SWITCH_EXIST:
					{
						boolean ifExist = pm.getSwitchIfExist();
						if(ifExist) {
							sendMessage("开关存在");
						} else {
							sendMessage("开关不存在");
						}
					}
					break;
				case OP_STATE_NO_DISTURB:
					{
						AreaState.getInstance().setState(pm);
					}
					break;
				case OP_STATE_DEVICE_CATEGORY:
					manageDeviceCategory(pm);
					break;
				case OP_STATE_DEVICE_LIST:
				case OP_STATE_SWITCH_LIST:
					manageDeviceList(pm);
					break;
				case OP_STATE_SWITCH_ID_LIST:
					{
						HashMap<CliPtlDevType, ArrayList<Integer>> list = pm.getSwitchIdList();
						LogHelper.i(TAG, "switch id list");
						Intent i = new Intent("cc.ralnero.smarthome.action.ACTION_SWITCH_ID_LIST");
						i.putExtra("cc.ralnero.smarthome.EXTRA_LOCAL_SWITCH_ID_LIST", list);
						LocalBroadcastManager.getInstance(AppContext.getInstace()).sendBroadcast(i);
					}
					break;
				case OP_STATE_GATEWAY_ID:
					{
						// The database for this gateway is initialised and switched to before the
						// connection state changes and the login-OK broadcast goes out, so
						// receivers of that broadcast already use this gateway's database.
						String id = pm.getGatewayId();
						LogHelper.i(TAG, "Gateway ID:" + id);
						DbHelper.init(AppContext.getInstace(), id);
						DbHelper.switchDb();
						AppContext.LoginMode mode = AppContext.getInstace().getLoginMode();
						if(mode == AppContext.LoginMode.LOCAL) {
							ConnectionState.getInstance().setState(ConnectionState.State.LOCAL_CONNECTED);
							//已拿到网关ID，连接正常
							Intent i = new Intent("cc.ralnero.smarthome.action.ACTION_LOCAL_LOGIN_OK");
							LocalBroadcastManager.getInstance(AppContext.getInstace()).sendBroadcast(i);
						} else if(mode == AppContext.LoginMode.REMOTE) {
							AppContext.getInstace().setCurrentGatewayId(id);
							ConnectionState.getInstance().setState(ConnectionState.State.REMOTE_CONNECTED);
							//已拿到网关ID，连接正常
							Intent i = new Intent("cc.ralnero.smarthome.action.ACTION_REMOTE_LOGIN_OK");
							LocalBroadcastManager.getInstance(AppContext.getInstace()).sendBroadcast(i);
						}
						// Requesting the device categories here starts the refresh chain that ends
						// in updateDb. It runs whatever the login mode is.
						Command.stateDeviceCategory();
					}
					break;
				case OP_STATE_BRIGHTNESS:
					{
						HashMap<Integer, HashMap<Integer, Integer>> map = pm.getBrightness();
						Intent i = new Intent("cc.ralnero.smarthome.action.ACTION_BRIGHTNESS");
						i.putExtra("cc.ralnero.smarthome.EXTRA_BRIGHTNESS", map);
						LocalBroadcastManager.getInstance(AppContext.getInstace()).sendBroadcast(i);
						LogHelper.i(TAG, "brightness");
					}
					break;
				case OP_STATE_SWITCH_OPTIONS:
					{
						SwitchOptions options = pm.getSwitchOptions();
						Intent i = new Intent("cc.ralnero.smarthome.action.ACTION_SWITCH_OPTIONS");
						i.putExtra("cc.ralnero.smarthome.EXTRA_SWITCH_OPTIONS", options);
						LocalBroadcastManager.getInstance(AppContext.getInstace()).sendBroadcast(i);
						LogHelper.i(TAG, "OP_STATE_SWITCH_OPTIONS");
					}
					break;
				case OP_STATE_PROTOCOL_CONVERTER_LIST:
					{
						// Joins the converter lists of all collected fragments in the order they
						// arrived. The new list replaces the old one, and the fragment entry is
						// removed so that the map does not keep finished requests.
						List<SwOptProtocolConverter> converterList = new ArrayList<SwOptProtocolConverter>();
						ArrayList<CliPtlMsg> list = fractionMap.get(sentMsg.getTimeStamp());
						if(list != null) {
							for(CliPtlMsg m : list) {
								List<SwOptProtocolConverter> converters = m.getProtocolConverterList();
								converterList.addAll(converters);
							}
						}
						
						protocolConverterList = converterList;
						fractionMap.remove(sentMsg.getTimeStamp());
						// Marks the converter type as received. If it was the last pending type,
						// the refresh finishes here instead of in manageDeviceList.
						deviceCategory.remove(CliPtlDevType.PROTOCOL_CONVERTER);
						if(deviceCategory.isEmpty()) {
							//设备列表全部获取完毕
							updateDb();
						}
					}
					break;
				case OP_CONFIG_SCENE:
					{
						sendMessage("设置场景成功");
						LogHelper.i(TAG, "config local scene");
						Intent i = new Intent("cc.ralnero.smarthome.action.ACTION_CONFIG_LOCAL_SCENE_OK");
						LocalBroadcastManager.getInstance(AppContext.getInstace()).sendBroadcast(i);
					}
					break;
				case OP_CONFIG_BRIGHTNESS:
					{
						// The reply carries no brightness, so a map is built from the sent request
						// in the same shape as a brightness state reply. This lets the same
						// ACTION_BRIGHTNESS receivers update. Example: area 2, device 5,
						// brightness 80 gives {2: {5: 80}}.
						int roomId = sentMsg.getConfigBrightnessAreaId();
						int devId = sentMsg.getConfigBrightnessDevId();
						int brightness = sentMsg.getConfigBrightnessBrightness();
						HashMap<Integer, HashMap<Integer, Integer>> map = new HashMap<Integer, HashMap<Integer,Integer>>();
						map.put(roomId, new HashMap<Integer, Integer>());
						map.get(roomId).put(devId, brightness);
						Intent i = new Intent("cc.ralnero.smarthome.action.ACTION_BRIGHTNESS");
						i.putExtra("cc.ralnero.smarthome.EXTRA_BRIGHTNESS", map);
						LocalBroadcastManager.getInstance(AppContext.getInstace()).sendBroadcast(i);
					}
					break;
				case OP_CONFIG_SWITCH_OPTIONS:
					{
						Intent i = new Intent("cc.ralnero.smarthome.action.ACTION_SWITCH_OPTIONS_RESPONDED");
						LocalBroadcastManager.getInstance(AppContext.getInstace()).sendBroadcast(i);
						LogHelper.i(TAG, "OP_CONFIG_SWITCH_OPTIONS");
					}
					break;
				case OP_HEARTBEAT:
					{
						// Any heartbeat reply ends a run of timeouts, so the next timeout counts
						// from zero again.
						resetHeartbeatCounter();
					}
					break;
				default:
					break;
			}
		} catch (CliPtlUndefinedCodeException e) {
		}
	}
	
	/** 清空已有设备列表，并按设备类别重新请求各类设备列表 */
	private void manageDeviceCategory(CliPtlMsg pm) {
		// Every stored list and the pending set are cleared before the new categories are read in.
		// Lists from an earlier refresh therefore never mix with the new one.
		try {
			lightList.clear();
			curtainList.clear();
			socketList.clear();
			deviceCategory.clear();
			existenceList.clear();
			landingList.clear();
			protocolConverterList.clear();
			pm.getDeviceCategory(deviceCategory);
			if(deviceCategory.isEmpty()) {
				//在该方法中说明更新失败原因
				sendMessage(Result.updateDeviceList.getHint(Result.updateDeviceList.EMPTY_LIST));
			} else {
				Iterator<CliPtlDevType> setIter = deviceCategory.iterator();
				while(setIter.hasNext()) {
					CliPtlDevType devType = setIter.next();
					// Each category is requested with its own command: dimmable-state types use
					// the device-list request, switch types use the switch-list request, and
					// converters use the converter-list request. Other types get no request.
					switch (devType) {
					case LIGHT:
					case CURTAIN:
					case SOCKET:
						Command.stateDeviceList(devType);
						break;
					case EXISTENCE:
					case LANDING:
						Command.stateSwitchList(devType);
						break;
					case PROTOCOL_CONVERTER:
						Command.stateProtocolConverterList();
						break;
					default:
						break;
					}
					LogHelper.i(TAG, "DEV TYPE" + devType);
				}
			}
		} catch (CliPtlUndefinedCodeException e) {
		}
	}
	
	private void manageDeviceList(CliPtlMsg pm) {
		try {
			if(pm.getPtlOpType() == CliPtlOpType.OP_STATE_DEVICE_LIST) {
				// The list is filled into a fresh array and replaces the stored one only for a
				// recognised type. A null type leaves the stored lists and the pending set
				// unchanged.
				SparseArray<SparseArray<CliPtlDimmableState>> list = new SparseArray<SparseArray<CliPtlDimmableState>>();
				CliPtlDevType deviceType = pm.getDeviceList(list);
				if(deviceType != null) {
					if(deviceType == CliPtlDevType.LIGHT) {
						lightList = list;
					}
					else if(deviceType == CliPtlDevType.CURTAIN) {
						curtainList = list;
					}
					else if(deviceType == CliPtlDevType.SOCKET) {
						socketList = list;
					}
					deviceCategory.remove(deviceType);
					
				}
			} else if(pm.getPtlOpType() == CliPtlOpType.OP_STATE_SWITCH_LIST) {
				SparseArray<HashSet<Integer>> list = new SparseArray<HashSet<Integer>>();
				CliPtlDevType deviceType = pm.getSwitchList(list);
				if(deviceType != null) {
					if(deviceType == CliPtlDevType.EXISTENCE) {
						existenceList = list;
					}
					else if(deviceType == CliPtlDevType.LANDING) {
						landingList = list;
					}
					deviceCategory.remove(deviceType);
				}
			}
			// Checked after every list reply, so updateDb also runs for a list reply that arrives
			// after the pending set has already been emptied.
			if(deviceCategory.isEmpty()) {
				//设备列表全部获取完毕
				updateDb();
			}
		} catch (CliPtlUndefinedCodeException e) {
		}
	}
	
	/**
	 * Synchronized so that two completed refreshes cannot interleave their writes. All six lists
	 * are written before the area table, and the update broadcast and success hint follow the
	 * writes.
	 */
	private synchronized void updateDb() {
		DeviceHelper.updateLightDb(lightList);
		DeviceHelper.updateCurtainDb(curtainList);
		DeviceHelper.updateSocketDb(socketList);
		DeviceHelper.updateExistenceDb(existenceList);
		DeviceHelper.updateLandingDb(landingList);
		DeviceHelper.updateProtocolConverterDb(protocolConverterList);
		
		DeviceHelper.updateAreaDb();
		
		AppContext.getInstace().setDeviceListEverUpdated();
		
		//更新成功消息
		Intent intent = new Intent("cc.ralnero.smarthome.action.ACTION_DEVICE_LIST_UPDATED");
		LocalBroadcastManager.getInstance(AppContext.getInstace()).sendBroadcast(intent);
		sendMessage(Result.updateDeviceList.getHint(Result.updateDeviceList.SUCCESS));
	}
	
	/** 记录一次心跳超时，连续超时达到阈值则判定本地心跳失败 */
	private void countSuccessiveHeartbeatTimeout() {
		// The counter advances on the first timeout or when the previous check was also a timeout.
		// Trace: counter 0, timeout → counter 1, flag set. Second timeout → counter 2 reaches the
		// threshold, state becomes LOCAL_HEARTBEAT_FAILED and everything is reset. A heartbeat
		// reply between the two resets the counter to 0.
		if(mSuccessiveHeartbeatTimeoutCounter == 0 || mPreviousHeartbeatTimeout == true) {
			mSuccessiveHeartbeatTimeoutCounter++;
		}
		if(mSuccessiveHeartbeatTimeoutCounter >= SUCCESSIVE_HEARTBEAT_TIMEOUT_THRESHOLD) {
			ConnectionState.getInstance().setState(ConnectionState.State.LOCAL_HEARTBEAT_FAILED);
			resetHeartbeatCounter();
		} else {
			mPreviousHeartbeatTimeout = true;
		}
	}
	/** 清零连续心跳超时次数 */
	private void resetHeartbeatCounter() {
		mPreviousHeartbeatTimeout = false;
		mSuccessiveHeartbeatTimeoutCounter = 0;
	}
	
	private void informMessageTimeout(CliPtlMsg pm) {
		try {
			// The outer try covers this first op-type read, and the inner try covers the switch.
			// In both cases an undefined code only skips the report.
			if(pm.getPtlOpType() == CliPtlOpType.OP_HEARTBEAT) {
				countSuccessiveHeartbeatTimeout();
			} else {
				String hint = null;
				try {
					switch (pm.getPtlOpType()) {
					case OP_CTL_SCENE:
					case OP_CTL_DEVICE:
					case OP_CTL_ALL_LIGHTS_OFF:
					case OP_CTL_SINGLE_ROOM_ALL_LIGHTS_OFF:
					case OP_CTL_NO_DISTURB:
					// Control and basic state requests share one hint built from the sent
					// message's detail text. The other cases send their own hint or broadcast and
					// return before that hint is built.
					case OP_STATE_ALL_LIGHTS:
					case OP_STATE_NO_DISTURB:
						hint = pm.getDetail();
						break;
					case OP_STATE_SCENE_CONFIG:
						sendMessage("询问场景设置失败，网络超时");
						return;
					case OP_STATE_DO_SPEC_SWITCH_EXIST:
						sendMessage("查询开关是否存在失败，网络超时");
						return;
					case OP_STATE_DEVICE_CATEGORY:
						{
							Intent i = new Intent("cc.ralnero.smarthome.action.ACTION_SWITCH_LIST_TIMEOUT");
							LocalBroadcastManager.getInstance(AppContext.getInstace()).sendBroadcast(i);
							sendMessage(Result.updateDeviceList.getHint(Result.updateDeviceList.TIMEOUT));
							return;
						}
					case OP_STATE_DEVICE_LIST:
						{
							Intent i = new Intent("cc.ralnero.smarthome.action.ACTION_SWITCH_LIST_TIMEOUT");
							LocalBroadcastManager.getInstance(AppContext.getInstace()).sendBroadcast(i);
							sendMessage(Result.updateDeviceList.getHint(Result.updateDeviceList.TIMEOUT));
							return;
						}
					case OP_STATE_SWITCH_ID_LIST:
						sendMessage("查询所有开关ID列表失败，网络超时");
						return;
					case OP_STATE_GATEWAY_ID:
						{
							AppContext.LoginMode mode = AppContext.getInstace().getLoginMode();
							if(mode == AppContext.LoginMode.LOCAL) {
								ConnectionState.getInstance().setState(ConnectionState.State.LOCAL_GATEWAY_ID_FAILED);
							} else if(mode == AppContext.LoginMode.REMOTE) {
								ConnectionState.getInstance().setState(ConnectionState.State.REMOTE_GATEWAY_ID_FAILED);
							}
							sendMessage("查询设备出厂ID失败，网络超时");
						}
						return;
					case OP_STATE_BRIGHTNESS:
						sendMessage("查询灯光亮度失败，网络超时");
						return;
					case OP_STATE_SWITCH_OPTIONS:
						sendMessage("查询开关配置失败，网络超时");
						return;
					case OP_STATE_SWITCH_LIST:
						{
							Intent i = new Intent("cc.ralnero.smarthome.action.ACTION_SWITCH_LIST_TIMEOUT");
							LocalBroadcastManager.getInstance(AppContext.getInstace()).sendBroadcast(i);
							sendMessage(Result.updateDeviceList.getHint(Result.updateDeviceList.TIMEOUT));
							return;
						}
					case OP_STATE_PROTOCOL_CONVERTER_LIST:
						{
							// The key now maps to null, so a later fragment for the same timestamp
							// would start a new list in handleFractionMessage.
							fractionMap.put(pm.getTimeStamp(), null);
							Intent i = new Intent("cc.ralnero.smarthome.action.ACTION_SWITCH_LIST_TIMEOUT");
							LocalBroadcastManager.getInstance(AppContext.getInstace()).sendBroadcast(i);
							sendMessage(Result.updateDeviceList.getHint(Result.updateDeviceList.TIMEOUT));
							return;
						}
					case OP_CONFIG_SCENE:
						sendMessage("设置场景失败，网络超时");
						return;
					case OP_CONFIG_BRIGHTNESS:
						sendMessage("设置亮度失败，网络超时");
						return;
					case OP_CONFIG_SWITCH_OPTIONS:
						sendMessage("开关配置失败，网络超时");
						Intent i = new Intent("cc.ralnero.smarthome.action.ACTION_SWITCH_OPTIONS_TIMEOUT");
						LocalBroadcastManager.getInstance(AppContext.getInstace()).sendBroadcast(i);
						return;
					default:
						break;
					}
				} catch (CliPtlUndefinedCodeException e) {
				}
				if(hint != null) {
					hint = "未能" + hint + ",网络超时";
					sendMessage(hint);
				}
			}
		} catch (CliPtlUndefinedCodeException e) {
		}
	}
	
	/**
	 * A duplicate registration has no effect because listeners are kept in a set.
	 */
	public void registListener(Messenger listener) {
		msgListeners.add(listener);
	}
	
	public void unregistListener(Messenger listener) {
		msgListeners.remove(listener);
	}
	
	/**
	 * Each listener gets its own copy of the Message. Iteration must hold the set's own lock
	 * because the set is a synchronizedSet. A listener whose send throws RemoteException stays
	 * registered.
	 */
	private void sendMessage(String hint) {
		// The template message itself is never delivered; each listener receives a copy made from
		// it.
		Message msg = Message.obtain();
		msg.what = Constants.MSG_WHAT_PROTOCOL_MESSAGE_RESULT;
		Bundle bundle = new Bundle();
		bundle.putString("cc.ralnero.smarthome.EXTRA_HINT", hint);
		msg.setData(bundle);
		synchronized (msgListeners) {
			Iterator<Messenger> i = msgListeners.iterator();
			while(i.hasNext()) {
				try {
					i.next().send(Message.obtain(msg));
				} catch (RemoteException e) {
				}
			}
		}
	}
	
	/**
	 * Creates a daemon timer the first time it is needed, so a timer cancelled by
	 * cancelTimeroutTimer is replaced by the next putMessage.
	 */
	private Timer getTimeoutChecker() {
		if(mTimeoutChecker == null) {
			mTimeoutChecker = new Timer("LocalTimeoutChecker", true);
		}
		return mTimeoutChecker;
	}
	
	/**
	 * Cancelling drops all pending checks. Messages already in the pool are only reported once
	 * later sends schedule new checks.
	 */
	public void cancelTimeroutTimer() {
		if(mTimeoutChecker != null) {
			mTimeoutChecker.cancel();
			mTimeoutChecker.purge();
			mTimeoutChecker = null;
		}
	}
	
	/** 只在创建它的定时器仍在使用时才检查超时消息 */
	private class TimeoutChecker extends TimerTask {
		private final int timerHashcode;
		public TimeoutChecker(int timerHashcode) {
			this.timerHashcode = timerHashcode;
		}
		@Override
		public void run() {
			// java.util.Timer keeps Object's identity hash code, so this check lets only tasks
			// from the current checker timer run. A task created for a replaced timer does
			// nothing.
			if(mTimeoutChecker != null && mTimeoutChecker.hashCode() == timerHashcode) {
				checkTimeoutMessage();
			}
		}
	}
}
