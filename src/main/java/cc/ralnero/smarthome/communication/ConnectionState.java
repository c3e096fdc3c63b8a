/*
 * Tracks one shared connection state for the local gateway link and the remote server link, and
 * reacts to each change. Callers push a new State through setState, which first notifies
 * java.util.Observer listeners and then runs onRefreshed. onRefreshed drives heartbeats, the JPush
 * service and alias, message-service shutdown, automatic reconnects and a local hint broadcast
 * from the new state. Per-link flags and counters limit reconnects; a successful connection resets
 * them, and reset clears them all.
 */
package cc.ralnero.smarthome.communication;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cc.ralnero.smarthome.AppContext;
import cc.ralnero.smarthome.preferences.Setting;
import cc.ralnero.smarthome.protocol.withserver.LoginInfo;
import cc.ralnero.smarthome.service.LcMsgManager;
import cc.ralnero.smarthome.service.RmMsgManager;
import cc.ralnero.smarthome.tool.IntentHelper;
import cc.ralnero.smarthome.tool.LogHelper;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class ConnectionState extends Observable
{
	private static final String TAG = ConnectionState.class.getSimpleName();
	
	/**
	 * Caps reconnect attempts per link between successful connections: the counter goes 0 to 1 to
	 * 2, and any further attempt is refused.
	 */
	private static final int MAX_RECONNECT_TIMES = 2;

	/**
	 * Codes 16 to 22 are local-link states and 32 to 41 are remote-link states; only states built
	 * with a description trigger the hint broadcast.
	 */
	public enum State
	{

		UNKNOWN(0),
		LOCAL_CONNECTED(16),
		LOCAL_GATEWAY_NOT_FOUND(17, "本地登录失败，未发现智能网关"),
		LOCAL_CONNECTION_FAILED(18, "本地连接失败"),
		LOCAL_HEARTBEAT_FAILED(19),
		LOCAL_CONNECTION_BROKEN(20, "本地连接异常断开"),
		LOCAL_SOCKET_CONNECTED(21),
		LOCAL_GATEWAY_ID_FAILED(22),

		REMOTE_CONNECTED(32 + 0),
		REMOTE_CONNECTION_BROKEN(32 + 1, "远程连接异常断开"),
		REMOTE_CONNECTION_FAILED(32 + 3, "无法连接远程服务器"),
		REMOTE_HEARTBEAT_FAILED(32 + 4),
		REMOTE_LOGIN_TIMEOUT(32 + 5),
		REMOTE_SOCKET_CONNECTED(32 + 6),
		REMOTE_GATEWAY_OFFLINE(32 + 7),
		REMOTE_GATEWAY_ID_FAILED(32 + 8),
		REMOTE_LOGIN_FAILED(32 + 9),

		STARTING(48),
		END_BY_USER(64);

		private final int errCode;
		private final String desc;

		private State(int errCode)
		{
			this.desc = null;
			this.errCode = errCode;
		}

		private State(int errCode, String desc)
		{
			this.desc = desc;
			this.errCode = errCode;
		}

		public int getErrorCodeInHex()
		{
			return errCode;
		}

		public String getDesc()
		{
			return desc;
		}

	}

	private static ConnectionState singleton = null;
	/**
	 * Becomes true only when a link reaches its CONNECTED state; autoReconnect does nothing for a
	 * link that has never connected.
	 */
	private volatile boolean				localEverConnected		= false;
	private volatile boolean				remoteEverConnected		= false;
	private int				localReconnectCounter	= 0;
	private int				remoteReconnectCounter	= 0;
	private State			state					= State.UNKNOWN;

	private ConnectionState()
	{
	}

	public static synchronized ConnectionState getInstance()
	{
		if (singleton == null)
		{
			singleton = new ConnectionState();
		}
		return singleton;
	}

	/**
	 * Observers see the new state before onRefreshed runs its side effects. The previous state is
	 * captured first so that a connected-to-broken transition can be detected.
	 */
	public synchronized void setState(State state)
	{
		LogHelper.i(TAG, "previous:" + this.state.toString() + "|current:" + state.toString());
		State previous = this.state;
		this.state = state;
		
		setChangedAndNotify(this.state);

		//在状态刷新后
		onRefreshed(previous, this.state);
	}

	/**
	 * The checks below are independent, so one state can trigger several of them; REMOTE_CONNECTED
	 * followed by REMOTE_CONNECTION_BROKEN stops heartbeats, stops the message service, cancels
	 * timers, reconnects and broadcasts a hint.
	 */
	private void onRefreshed(State previous, State current)
	{
		// 本地连接成功后，停止JPush，重启心跳
		if(current == State.LOCAL_CONNECTED)
		{
			stopJPush();
			LcMsgManager.getInstance().restartHeartbeat();
		}
		else if (current == State.REMOTE_CONNECTED)
		{
			//更改网关Id
			String currentGatewayId = AppContext.getInstace().getCurrentGatewayId();
			if (currentGatewayId != null)
			{
				String previousGatewayId = Setting.getRemoteGatewayId();
				// Notifications are cleared only when the gateway differs from the stored one.
				if (!currentGatewayId.equals(previousGatewayId))
				{
					//删除通知中心的消息
					JPushInterface.clearAllNotifications(AppContext.getInstace());
				}

				// 保存当前网关Id
				Setting.setRemoteGatewayId(currentGatewayId);
			}
			setAlias();

			RmMsgManager.getInstance().restartHeartbeat();

		}
		else
		{
			// Every state other than the two connected ones stops both heartbeats, including
			// STARTING and the socket-connected states.
			RmMsgManager.getInstance().stopHeartbeat();
			LcMsgManager.getInstance().stopHeartbeat();
		}

		// 记录曾经连接成功，重置重连计数
		if ((current == State.LOCAL_CONNECTED || current == State.REMOTE_CONNECTED))
		{
			if (current == State.LOCAL_CONNECTED)
			{
				localEverConnected = true;
				localReconnectCounter = 0;
			}
			else
			{
				remoteEverConnected = true;
				remoteReconnectCounter = 0;
			}
		}

		//连接失败时停止消息服务
		if (current == State.LOCAL_GATEWAY_NOT_FOUND || current == State.LOCAL_CONNECTION_FAILED || current == State.LOCAL_GATEWAY_ID_FAILED
				|| current == State.LOCAL_HEARTBEAT_FAILED || current == State.LOCAL_CONNECTION_BROKEN
				|| current == State.REMOTE_CONNECTION_FAILED || current == State.REMOTE_LOGIN_FAILED
				|| current == State.REMOTE_LOGIN_TIMEOUT || current == State.REMOTE_GATEWAY_ID_FAILED
				|| current == State.REMOTE_HEARTBEAT_FAILED || current == State.REMOTE_CONNECTION_BROKEN
				|| current == State.REMOTE_GATEWAY_OFFLINE)
		{
			// Runs for each failure or broken state of either link, but not for UNKNOWN, STARTING,
			// END_BY_USER or the socket-connected states.
			IntentHelper.stopMsgService();

			LcMsgManager.getInstance().cancelTimeroutTimer();
			RmMsgManager.getInstance().cancelTimeroutTimer();
		}

		//只有上一状态是在线并且当前状态是断线则自动重连
		if((previous == State.LOCAL_CONNECTED || previous == State.REMOTE_CONNECTED) && (current == State.LOCAL_CONNECTION_BROKEN || current == State.REMOTE_CONNECTION_BROKEN ))
		{
			// Reconnects only follow a drop from a live link, so failures during an initial login
			// are never retried here.
			autoReconnect();
		}

		if(current != null && current.getDesc() != null)
		{
			Intent i = new Intent("cc.ralnero.smarthome.action.ACTION_CONNECTION_STATE_HINT");
			i.putExtra("cc.ralnero.smarthome.EXTRA_CONNECTION_STATE_HINT", current.getDesc());
			LocalBroadcastManager.getInstance(AppContext.getInstace()).sendBroadcast(i);
		}
	}

	/**
	 * Sets the logged-in username as the JPush alias with no tags and resumes push, which
	 * stopJPush halted; without a username nothing happens.
	 */
	private void setAlias()
	{
		LoginInfo acc = AppContext.getInstace().getCurrentLoginInfo();
		if (acc != null && acc.getUsername() != null)
		{
			JPushInterface.setAliasAndTags(AppContext.getInstace(), acc.getUsername(), null, new TagAliasCallback()
			{
				@Override
				public void gotResult(int code, String alias, Set<String> tags)
				{
					switch (code)
					{
					case 0:
						LogHelper.i(TAG, "");
						break;
					case 6002:
						LogHelper.i(TAG, "");
						break;
					default:
						LogHelper.i(TAG, "");
						break;
					}
				}
			});
			JPushInterface.resumePush(AppContext.getInstace());
		}
	}

	// 本地连接时停止JPush并清除通知
	private void stopJPush()
	{
		JPushInterface.stopPush(AppContext.getInstace());
		JPushInterface.clearAllNotifications(AppContext.getInstace());
	}

	/**
	 * The link is picked from the current login mode, not from the state that broke. Example:
	 * after LOCAL_CONNECTED, two breaks each reconnect, and a third is refused until the next
	 * connect.
	 */
	public void autoReconnect()
	{
		AppContext.LoginMode mode = AppContext.getInstace().getLoginMode();
		if (mode == AppContext.LoginMode.LOCAL)
		{
			if (localEverConnected && localReconnectCounter < MAX_RECONNECT_TIMES)
			{
				localReconnectCounter++;
				autoReConnectLocal();
			}
		}
		else if (mode == AppContext.LoginMode.REMOTE)
		{
			if (remoteEverConnected && remoteReconnectCounter < MAX_RECONNECT_TIMES)
			{
				remoteReconnectCounter++;
				autoReConnectRemote();
			}
		}
	}

	public void resetReconnectCounter()
	{
		AppContext.LoginMode mode = AppContext.getInstace().getLoginMode();
		if (mode == AppContext.LoginMode.LOCAL)
		{
			localReconnectCounter = 0;
		}
		else if (mode == AppContext.LoginMode.REMOTE)
		{
			remoteReconnectCounter = 0;
		}
	}

	/**
	 * Clears both counters and both flags, so no automatic reconnect happens until a link connects
	 * again.
	 */
	public void reset()
	{
		localReconnectCounter = 0;
		remoteReconnectCounter = 0;
		localEverConnected = false;
		remoteEverConnected = false;
	}

	private void autoReConnectRemote()
	{
		// Skipped without network or login info, even though the counter was already raised.
		if (AppContext.getInstace().isOnline())
		{
			LoginInfo info = AppContext.getInstace().getCurrentLoginInfo();
			if (info != null)
			{
				LogHelper.i(TAG, "autoReConnectRemote");
				IntentHelper.startRemoteService(info);
			}
		}
	}

	private void autoReConnectLocal()
	{
		if (AppContext.getInstace().isWifiConnected())
		{
			LogHelper.i(TAG, "autoReConnectLocal");
			IntentHelper.startLocalService();
		}
	}

	private void setChangedAndNotify(State state)
	{
		setChanged();
		notifyObservers(state);
	}

	/**
	 * A new observer gets the current state at once; notifyObservers also sends it again to every
	 * existing observer.
	 */
	@Override
	public void addObserver(Observer observer)
	{
		super.addObserver(observer);
		setChanged();
		notifyObservers(this.state);
	}

	public State getState()
	{
		return this.state;
	}
}
