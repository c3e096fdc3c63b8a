/*
 * Holds requests sent to the remote server in a pool until a reply matches them or they time out,
 * and reports outcomes to registered Messenger listeners as hint strings. putMessage stores a
 * request and schedules one timeout check on a shared daemon timer. confirmMessage removes the
 * matching request and hands both messages to distributeMessage, which updates login data,
 * ConnectionState or the heartbeat counter by operation type. Timed-out requests either produce a
 * hint or count toward the heartbeat limit, where two successive heartbeat timeouts stop the
 * message service. restartHeartbeat drives the periodic heartbeat.
 */
package cc.ralnero.smarthome.service;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import cc.ralnero.smarthome.AppContext;
import cc.ralnero.smarthome.command.Command;
import cc.ralnero.smarthome.communication.ConnectionState;
import cc.ralnero.smarthome.preferences.Setting;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlMsg;
import cc.ralnero.smarthome.protocol.withserver.GatewayState;
import cc.ralnero.smarthome.protocol.withserver.LoginInfo;
import cc.ralnero.smarthome.protocol.withserver.SerLoginResult;
import cc.ralnero.smarthome.protocol.withserver.SerPtlMsg;
import cc.ralnero.smarthome.protocol.withserver.SerPtlOpType;
import cc.ralnero.smarthome.protocol.withserver.SerPtlUndefinedCodeException;
import cc.ralnero.smarthome.tool.Constants;
import cc.ralnero.smarthome.tool.IntentHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class RmMsgManager
{
	private static final String TAG                                 = RmMsgManager.class.getSimpleName();
	private static RmMsgManager singleton;

	/**
	 * 1000 * 60 * 5 = 300000 ms, which is five minutes; the first heartbeat also waits one full
	 * period.
	 */
	private static final int    REMOTE_HEARTBEAT_PEROID             = 1000 * 60 * 5;
	private static final int    SUCCESSIVE_HEARTBEAT_TIMEOUT_THRESHOLD = 2;

	/**
	 * Pending sent requests in insertion order; every read or write goes through mMessageLock.
	 */
	private List<SerPtlMsg>     mMessagePool                        = new ArrayList<SerPtlMsg>();
	private final ReentrantLock mMessageLock                        = new ReentrantLock();
	private Timer               remoteHeartbeater;
	private int                 mSuccessiveHeartbeatTimeoutCounter  = 0;
	private volatile boolean    mPreviousHeartbeatTimeout           = false;

	private Timer               mTimeoutChecker;
	private Set<Messenger>      msgListeners                        = Collections.synchronizedSet(new HashSet<Messenger>());

	private RmMsgManager()
	{
		singleton = this;
	}

	/**
	 * Cancels any running heartbeat timer first so at most one periodic heartbeat runs through
	 * this method. The timer is a daemon and does not keep the process alive.
	 */
	public synchronized void restartHeartbeat()
	{
		if (remoteHeartbeater != null)
		{
			remoteHeartbeater.cancel();
			remoteHeartbeater.purge();
			remoteHeartbeater = null;
		}
		remoteHeartbeater = new Timer("RemoteHeartbeat", true);
		remoteHeartbeater.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				Command.remoteHeartbeat();
			}
		}, REMOTE_HEARTBEAT_PEROID, REMOTE_HEARTBEAT_PEROID);
	}

	public void stopHeartbeat()
	{
		if (remoteHeartbeater != null)
		{
			remoteHeartbeater.cancel();
			remoteHeartbeater.purge();
			remoteHeartbeater = null;
		}
	}

	/**
	 * Synchronized, so concurrent first calls still create exactly one instance.
	 */
	public synchronized static RmMsgManager getInstance()
	{
		if (singleton == null)
			singleton = new RmMsgManager();
		return singleton;
	}

	public boolean putMessage(SerPtlMsg pm)
	{
		boolean isAdded = false;
		mMessageLock.lock();
		try
		{
			isAdded = mMessagePool.add(pm);
		}
		finally
		{
			mMessageLock.unlock();
		}
		if (isAdded)
		{
			// Every added message gets one check just after its 3000 ms timeout (a check at 3000 ms
			// itself can run before the message counts as timed out), tagged with the current
			// checker's hash. Whether the message counts as timed out is decided by isTimeout.
			getTimeoutChecker().schedule(new TimeoutCheckerTask(getTimeoutChecker().hashCode()), 3010L);
		}
		return isAdded;
	}

	/**
	 * A non-broadcast reply with no pending request, for example one arriving after its request
	 * timed out and was removed, is dropped. Broadcast replies skip matching and are distributed
	 * with a null sent message.
	 */
	public void confirmMessage(SerPtlMsg pm)
	{
		SerPtlMsg sentMsg = null;
		if (!pm.isBroadcast())
		{
			sentMsg = removeConfirmedMessage(pm);
			if (sentMsg == null)
			{
				return;
			}
		}
		distributeMessage(pm, sentMsg);
	}

	private SerPtlMsg removeConfirmedMessage(SerPtlMsg pm)
	{
		mMessageLock.lock();
		try
		{
			return removeMacthedMessage(pm);
		}
		finally
		{
			mMessageLock.unlock();
		}
	}

	/**
	 * The caller must hold mMessageLock. Only the first matching request in insertion order is
	 * removed.
	 */
	private SerPtlMsg removeMacthedMessage(SerPtlMsg receivedMsg)
	{
		SerPtlMsg sentMsg = null;
		for (int i = 0; i < mMessagePool.size(); i++)
		{
			sentMsg = mMessagePool.get(i);
			if (sentMsg.match(receivedMsg))
			{
				return mMessagePool.remove(i);
			}
		}
		return null;
	}

	/**
	 * Removes at most one timed-out request per call. This pairs with putMessage scheduling one
	 * check per added request.
	 */
	private SerPtlMsg removeTimeoutMessage()
	{
		mMessageLock.lock();
		try
		{
			for (int i = 0; i < mMessagePool.size(); i++)
			{
				SerPtlMsg pm = mMessagePool.get(i);
				if (pm.isTimeout())
				{
					return mMessagePool.remove(i);
				}
			}
		}
		finally
		{
			mMessageLock.unlock();
		}
		return null;
	}

	private void checkMessageTimeout()
	{
		SerPtlMsg msg = removeTimeoutMessage();
		if (msg != null)
		{
			informMessageTimeout(msg);
		}
	}

	/**
	 * A SerPtlUndefinedCodeException from reading the reply ends handling silently. For a login
	 * reply, listeners get the result text before any state change.
	 */
	private void distributeMessage(SerPtlMsg receivedMsg, SerPtlMsg sentMsg)
	{
		try
		{
			switch (receivedMsg.getPtlOpType())
			{
			case OP_LOGIN:
				SerLoginResult result = receivedMsg.getLoginResult();
				sendMessage(result.toString());
				if (result == SerLoginResult.SUCCESS)
				{
					onRemoteLoginSuccessful(sentMsg, receivedMsg);
				}
				else
				{
					ConnectionState.getInstance().setState(ConnectionState.State.REMOTE_LOGIN_FAILED);
				}
				break;

			case OP_STATE_GATEWAY_CONNECTION:
				GatewayState state = receivedMsg.getGatewayState();
				if (state == GatewayState.OFFLINE)
				{
					ConnectionState.getInstance().setState(ConnectionState.State.REMOTE_GATEWAY_OFFLINE);
				}
				break;

			case OP_HEARTBEAT:
				resetHeartbeatCounter();
				break;

			default:
				break;
			}
		}
		catch (SerPtlUndefinedCodeException e)
		{
			return;
		}
	}

	/**
	 * Stores the password only for the user marked as needing it remembered, then clears that
	 * mark. Other users are remembered without a password. The reply's request id is set on both
	 * client and server message classes before the gateway id is requested.
	 */
	private void onRemoteLoginSuccessful(SerPtlMsg sentMsg, SerPtlMsg receivedMsg)
	{
		AppContext.getInstace().setLoginMode(AppContext.LoginMode.REMOTE);
		LoginInfo info = sentMsg.getLoginInfo();
		if (info != null)
		{
			AppContext.getInstace().setCurrentLoginInfo(info);
			String username = info.getUsername();
			if (username.equals(Setting.getUsernameWhichNeedRememberPassword()))
			{
				Setting.addRememberedUserName(username, true);
				String password = info.getPassword();
				Setting.setRememberedPassword(username, password);
				Setting.setUsernameWhichNeedRememberPassword(null);
			}
			else
			{
				Setting.addRememberedUserName(username, false);
			}

		}
		int remoteReqId = receivedMsg.getRemoteReqId();
		CliPtlMsg.setRemoteReqId(remoteReqId);
		SerPtlMsg.setRemoteReqId(remoteReqId);
		Command.stateGatewayId();
	}

	/**
	 * Example: the first timeout raises the counter from 0 to 1 and sets the flag. A second
	 * timeout with no heartbeat reply between raises it to 2, which meets the threshold. That
	 * stops the service, sets REMOTE_HEARTBEAT_FAILED and resets. A heartbeat reply in between
	 * calls resetHeartbeatCounter, so counting restarts at 0.
	 */
	private void countSuccessiveHeartbeatTimeout()
	{
		if (mSuccessiveHeartbeatTimeoutCounter == 0 || mPreviousHeartbeatTimeout == true)
		{
			mSuccessiveHeartbeatTimeoutCounter++;
		}

		if (mSuccessiveHeartbeatTimeoutCounter >= SUCCESSIVE_HEARTBEAT_TIMEOUT_THRESHOLD)
		{
			IntentHelper.stopMsgService();
			ConnectionState.getInstance().setState(ConnectionState.State.REMOTE_HEARTBEAT_FAILED);
			resetHeartbeatCounter();
		}
		else
			mPreviousHeartbeatTimeout = true;
	}

	private void resetHeartbeatCounter()
	{
		mPreviousHeartbeatTimeout = false;
		mSuccessiveHeartbeatTimeoutCounter = 0;
	}

	/**
	 * Only these five operation types react to a timeout. Timed-out requests of any other type are
	 * discarded with no notice.
	 */
	private void informMessageTimeout(SerPtlMsg pm)
	{
		try
		{
			if (pm.getPtlOpType() == SerPtlOpType.OP_HEARTBEAT)
			{
				countSuccessiveHeartbeatTimeout();
			}
			else if (pm.getPtlOpType() == SerPtlOpType.OP_REG_PASSWORD_MOD)
			{
				sendMessage("修改密码失败，操作超时");
			}
			else if (pm.getPtlOpType() == SerPtlOpType.OP_REG_REGISTER_MOD)
			{
				sendMessage("修改注册信息失败，操作超时");
			}
			else if (pm.getPtlOpType() == SerPtlOpType.OP_STATE_GET_USER_INFO)
			{
				sendMessage("获取注册信息失败，操作超时");
			}
			else if (pm.getPtlOpType() == SerPtlOpType.OP_LOGIN)
			{
				sendMessage("远程登录失败，操作超时");
				ConnectionState.getInstance().setState(ConnectionState.State.REMOTE_LOGIN_TIMEOUT);
			}
		}
		catch (SerPtlUndefinedCodeException e)
		{
			return;
		}
	}

	public void registListener(Messenger listener)
	{
		msgListeners.add(listener);
	}

	public void unregistListener(Messenger listener)
	{
		msgListeners.remove(listener);
	}

	/**
	 * Iterating a synchronizedSet needs a lock on the set itself. Each listener gets its own copy
	 * through Message.obtain(msg). A listener that throws RemoteException is skipped but stays
	 * registered.
	 */
	public void sendMessage(String hint)
	{
		Message msg = Message.obtain();
		msg.what = Constants.MSG_WHAT_PROTOCOL_MESSAGE_RESULT;
		Bundle bundle = new Bundle();
		bundle.putString("cc.ralnero.smarthome.EXTRA_HINT", hint);
		msg.setData(bundle);
		synchronized (msgListeners)
		{
			Iterator<Messenger> i = msgListeners.iterator();
			while (i.hasNext())
			{
				try
				{
					i.next().send(Message.obtain(msg));
				}
				catch (RemoteException e)
				{
				}
			}
		}
	}

	/**
	 * Created lazily, so the first putMessage after cancelTimeroutTimer gets a new timer.
	 */
	private Timer getTimeoutChecker()
	{
		if (mTimeoutChecker == null)
		{
			mTimeoutChecker = new Timer("RemoteTimeoutChecker", true);
		}
		return mTimeoutChecker;
	}

	/**
	 * Cancelling drops all pending checks; requests still in the pool are then only checked when a
	 * later putMessage schedules a check.
	 */
	public void cancelTimeroutTimer()
	{
		if (mTimeoutChecker != null)
		{
			mTimeoutChecker.cancel();
			mTimeoutChecker.purge();
			mTimeoutChecker = null;
		}
	}

	/**
	 * Records the hash of the timer that scheduled it, so a task that runs after its timer was
	 * replaced does nothing.
	 */
	private class TimeoutCheckerTask extends TimerTask
	{
		private final int timerHashcode;

		public TimeoutCheckerTask(int timerHashcode)
		{
			this.timerHashcode = timerHashcode;
		}

		@Override
		public void run()
		{
			// only the timer that scheduled this task may trigger the check
			if (mTimeoutChecker == null)
				return;
			if (mTimeoutChecker.hashCode() == timerHashcode)
			{
				checkMessageTimeout();
			}
		}
	}
}
