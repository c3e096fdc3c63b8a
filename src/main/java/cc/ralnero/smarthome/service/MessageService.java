/*
 * An Android service that keeps one background socket connection, either to a gateway on the local
 * network or to a remote server, and turns start intents into protocol messages sent over it.
 * onStartCommand either starts a MessageThread for a login intent, guarded by the shared
 * ConnectionState, or builds a CliPtlMsg or SerPtlMsg from the intent extras and hands it to the
 * running thread. The thread connects, then loops on a NIO selector. send queues messages and
 * switches the key to write interest, write drains the queue and restores read interest, and read
 * feeds bytes to parseData, which splits them into messages confirmed with the message managers.
 * Connection progress and failures are reported by setting ConnectionState.
 */
package cc.ralnero.smarthome.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import cc.ralnero.smarthome.AppContext;
import cc.ralnero.smarthome.communication.ConnectionState;
import cc.ralnero.smarthome.communication.LocalGatewaySearcher;
import cc.ralnero.smarthome.communication.LocalGatewaySearcherException;
import cc.ralnero.smarthome.preferences.Setting;
import cc.ralnero.smarthome.protocol.base.OverLimitationOfLengthException;
import cc.ralnero.smarthome.protocol.base.ProtocolImpl;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlAction;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlDevType;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlLockAction;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlMsg;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlOpType;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlSceneActions;
import cc.ralnero.smarthome.protocol.withgateway.SwitchOptions;
import cc.ralnero.smarthome.protocol.withserver.LoginInfo;
import cc.ralnero.smarthome.protocol.withserver.SerPtlMsg;
import cc.ralnero.smarthome.protocol.withserver.SerPtlOpType;
import cc.ralnero.smarthome.tool.Constants;
import cc.ralnero.smarthome.tool.LogHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

public class MessageService extends Service {
    /**
     * Uses MessageThread's simple name, so log lines from both the service and the thread carry
     * the same tag.
     */
    private static final String TAG = MessageThread.class.getSimpleName();

    /**
     * The single connection thread. It is null until a login intent starts one and again after
     * onDestroy; while it is null, sendMessage drops message intents.
     */
    private MessageThread mThread;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Narrows each int to a byte by keeping its low 8 bits, so 0xFF becomes -1 and 0x1A5 becomes
     * 0xA5 (-91). It turns the int arrays from toArray into bytes for the socket.
     */
    private static byte[] convert(int[] srcArray) {
        int count = srcArray.length;
        byte[] byteArray = new byte[count];
        for (int i = 0; i < count; ++i) {
            byteArray[i] = (byte) srcArray[i];
        }
        return byteArray;
    }

    /**
     * Inverse of convert: masking each signed byte with 0xFF puts every value in 0..255, so byte
     * -1 gives 255. The parsers work on these unsigned ints.
     */
    private static int[] byteArrayToIntArray(byte[] byteArray) {
        int leng = byteArray.length;
        int[] res = new int[leng];
        for (int i = 0; i < leng; i++) {
            res[i] = byteArray[i] & 0xFF;
        }
        return res;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only asks the thread to stop. The thread closes the socket and selector itself on its
        // next loop pass, so onDestroy does not wait for it.
        if (mThread != null) {
            mThread.quit();
            mThread = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The login-mode extra picks the branch. LOCAL or REMOTE starts a connection; any
            // other value, including a missing extra, treats the intent as a message to send.
            AppContext.LoginMode loginMode = (AppContext.LoginMode) bundle.get("cc.ralnero.smarthome.EXTRA_SERVICE_LOGIN_MODE");
            if (loginMode == AppContext.LoginMode.LOCAL || loginMode == AppContext.LoginMode.REMOTE) {
                ConnectionState.State state = ConnectionState.getInstance().getState();
                // A login request is ignored while a connection is starting, socket-connected or
                // logged in, in either mode, which keeps a second thread from being created. Any
                // other state allows a fresh start, which is marked STARTING before the thread
                // runs.
                if (state == ConnectionState.State.STARTING ||
                        state == ConnectionState.State.LOCAL_SOCKET_CONNECTED || state == ConnectionState.State.LOCAL_CONNECTED ||
                        state == ConnectionState.State.REMOTE_SOCKET_CONNECTED || state == ConnectionState.State.REMOTE_CONNECTED) {
                    return START_NOT_STICKY;
                } else {
                    ConnectionState.getInstance().setState(ConnectionState.State.STARTING);
                }
            }
            if (loginMode == AppContext.LoginMode.LOCAL) {
                mThread = new MessageThread(MessageService.this);
                mThread.start();
            } else if (loginMode == AppContext.LoginMode.REMOTE) {
                // The remote thread needs the account info to build its login message, so nothing
                // is started without it.
                LoginInfo loginInfo = (LoginInfo) bundle.get("cc.ralnero.smarthome.EXTRA_REMOTE_LOGIN_ACCOUNT_INFO");
                if (loginInfo != null) {
                    mThread = new MessageThread(MessageService.this, loginInfo);
                    mThread.start();
                }
            } else {
                // When the extra is missing, the type defaults to MESSAGE_TYPE_NONE; pi then stays
                // null and nothing is sent.
                int msgType = bundle.getInt("cc.ralnero.smarthome.EXTRA_MESSAGE_TYPE", Constants.MESSAGE_TYPE_NONE);
                ProtocolImpl pi = null;
                if (msgType == Constants.MESSAGE_TYPE_LOCAL) {
                    try {
                        // An over-length message is only logged; pi stays null, so nothing is
                        // sent.
                        pi = createLocalMseeage(bundle);
                    } catch (OverLimitationOfLengthException e) {
                        e.printStackTrace();
                    }
                } else if (msgType == Constants.MESSAGE_TYPE_REMOTE) {
                    pi = createRemoteMessage(bundle);
                }
                if (pi != null) {
                    sendMessage(pi);
                }
            }

        }
        return START_NOT_STICKY;
    }

    /**
     * Queues pi on the running thread. If the key is missing or cancelled, send throws IOException
     * and the thread is torn down through onConnectionFailed, which reports a broken connection.
     * With no thread, the message is dropped.
     */
    private void sendMessage(ProtocolImpl pi) {
        if (mThread != null) {
            try {
                mThread.send(pi);
            } catch (IOException e) {
                mThread.onConnectionFailed(e);
            }
        }
    }

    /**
     * Maps the local operate-type extra to one CliPtlMsg factory call and reads only the extras
     * that type needs. A missing int extra reads as 0 and a missing serializable extra as null.
     * Unhandled types return null. The operate-type extra must be present, because switching on a
     * null enum throws NullPointerException.
     */
    private CliPtlMsg createLocalMseeage(Bundle bundle) throws OverLimitationOfLengthException {
        CliPtlMsg pm;
        CliPtlOpType ptlType = (CliPtlOpType) bundle.get("cc.ralnero.smarthome.EXTRA_LOCAL_OPERATE_TYPE");
        switch (ptlType) {
            case OP_CTL_SCENE: {
                int sId = bundle.getInt("cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_ID");
                CliPtlSceneActions sceneActions = (CliPtlSceneActions) bundle.getSerializable("cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_DEVICE_ACTION_LIST");
                // Scene control carries the scene id plus the list of device actions for that
                // scene.
                pm = CliPtlMsg.createCtlCustomScene(sId, sceneActions);
                break;
            }
            case OP_CTL_DEVICE: {
                CliPtlDevType type = (CliPtlDevType) bundle.getSerializable("cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_TYPE");
                int areaId = bundle.getInt("cc.ralnero.smarthome.EXTRA_LOCAL_AREA_ID");
                int deviceId = bundle.getInt("cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_ID");
                CliPtlAction action = (CliPtlAction) bundle.getSerializable("cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_ACTION");
                // A single device is addressed by its type, area id and device id, together with
                // the action to apply.
                pm = CliPtlMsg.createCtlDevice(type, areaId, deviceId, action);
                break;
            }
            case OP_CTL_ALL_LIGHTS_OFF: {
                pm = CliPtlMsg.createCtlAllLightsOff();
                break;
            }
            case OP_CTL_SINGLE_ROOM_ALL_LIGHTS_OFF: {
                int area = bundle.getInt("cc.ralnero.smarthome.EXTRA_LOCAL_AREA_ID");
                pm = CliPtlMsg.createCtlSingleRoomAllLightsOff(area);
                break;
            }
            case OP_CTL_NO_DISTURB: {
                int area = bundle.getInt("cc.ralnero.smarthome.EXTRA_LOCAL_AREA_ID");
                CliPtlLockAction action = (CliPtlLockAction) bundle.getSerializable("cc.ralnero.smarthome.EXTRA_LOCAL_LOCK_ACTION");
                pm = CliPtlMsg.createCtlNoDisturb(area, action);
                break;
            }
            case OP_STATE_ALL_LIGHTS: {
                CliPtlDevType deviceType = (CliPtlDevType) bundle.getSerializable("cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_TYPE");
                pm = CliPtlMsg.createStateAllLights(deviceType);
                break;
            }
            case OP_STATE_SCENE_CONFIG: {
                CliPtlDevType deviceType = (CliPtlDevType) bundle.getSerializable("cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_TYPE");
                int switchId = bundle.getInt("cc.ralnero.smarthome.EXTRA_LOCAL_SWITCH_ID");
                int sceneId = bundle.getInt("cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_ID");
                pm = CliPtlMsg.createStateSceneConfig(deviceType, switchId, sceneId);
                break;
            }
            case OP_STATE_DO_SPEC_SWITCH_EXIST: {
                CliPtlDevType type = (CliPtlDevType) bundle.getSerializable("cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_TYPE");
                int switchId = bundle.getInt("cc.ralnero.smarthome.EXTRA_LOCAL_SWITCH_ID");
                // The argument order here is switch id, then type, which is the reverse of
                // createStateSceneConfig's type-first order.
                pm = CliPtlMsg.createStateSwitchIfExist(switchId,type);
                break;
            }
            case OP_STATE_NO_DISTURB: {
                pm = CliPtlMsg.createStateNoDisturb();
                break;
            }
            case OP_STATE_DEVICE_CATEGORY: {
                pm = CliPtlMsg.createStateDeviceCategory();
                break;
            }
            case OP_STATE_DEVICE_LIST: {
                // The device-list and switch-list queries read the device type from
                // EXTRA_LOCAL_DEVICE_LIST_DEVICE_TYPE, not from the EXTRA_LOCAL_DEVICE_TYPE key
                // the other cases use.
                CliPtlDevType deviceType = (CliPtlDevType) bundle.getSerializable("cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_LIST_DEVICE_TYPE");
                pm = CliPtlMsg.createStateDeviceList(deviceType);
                break;
            }
            case OP_STATE_SWITCH_ID_LIST: {
                pm = CliPtlMsg.createStateSwitchIdList();
                break;
            }
            case OP_STATE_GATEWAY_ID: {
                pm = CliPtlMsg.createStateGatewayId();
                break;
            }
            case OP_STATE_BRIGHTNESS: {
                int areaId = bundle.getInt("cc.ralnero.smarthome.EXTRA_LOCAL_AREA_ID");
                int deviceId = bundle.getInt("cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_ID");
                pm = CliPtlMsg.createStateBrightness(areaId,deviceId);
                break;
            }
            case OP_STATE_SWITCH_OPTIONS: {
                CliPtlDevType type = (CliPtlDevType) bundle.getSerializable("cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_TYPE");
                int switchId = bundle.getInt("cc.ralnero.smarthome.EXTRA_LOCAL_SWITCH_ID");
                pm = CliPtlMsg.createStateSwitchOptions(switchId, type);
                break;
            }
            case OP_STATE_SWITCH_LIST:{
                CliPtlDevType deviceType = (CliPtlDevType) bundle.getSerializable("cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_LIST_DEVICE_TYPE");
                pm = CliPtlMsg.createStateSwitchList(deviceType);
                break;
            }
            case OP_STATE_PROTOCOL_CONVERTER_LIST:{
                pm = CliPtlMsg.createStateProtocolConverter();
                break;
            }
            case OP_CONFIG_SCENE: {
                CliPtlDevType type = (CliPtlDevType) bundle.getSerializable("cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_TYPE");
                int switchId = bundle.getInt("cc.ralnero.smarthome.EXTRA_LOCAL_SWITCH_ID");
                int sceneId = bundle.getInt("cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_ID");
                CliPtlSceneActions sceneActions = (CliPtlSceneActions) bundle.getSerializable("cc.ralnero.smarthome.EXTRA_LOCAL_SCENE_DEVICE_ACTION_LIST");
                // Scene configuration combines a switch id and scene id with the action list that
                // the switch should trigger.
                pm = CliPtlMsg.createConfigLocalScene(type, switchId, sceneId, sceneActions);
                break;
            }
            case OP_CONFIG_BRIGHTNESS: {
                int areaId = bundle.getInt("cc.ralnero.smarthome.EXTRA_LOCAL_AREA_ID");
                int deviceId = bundle.getInt("cc.ralnero.smarthome.EXTRA_LOCAL_DEVICE_ID");
                int brightness = bundle.getInt("cc.ralnero.smarthome.EXTRA_LOCAL_BRIGHTNESS");
                pm = CliPtlMsg.createConfigBrightness(areaId, deviceId, brightness);
                break;
            }
            case OP_CONFIG_SWITCH_OPTIONS: {
                SwitchOptions switchOptions = (SwitchOptions) bundle.getSerializable("cc.ralnero.smarthome.EXTRA_SWITCH_OPTIONS");
                pm = CliPtlMsg.createConfigSwitchOptions(switchOptions);
                break;
            }
            case OP_HEARTBEAT: {
                pm = CliPtlMsg.createHeartBeat();
                break;
            }
            default: {
                pm = null;
            }
        }
        return pm;
    }

    /**
     * Only a heartbeat is built for the remote server; every other SerPtlOpType returns null, so
     * nothing is sent. As with local messages, the operate-type extra must not be null.
     */
    private SerPtlMsg createRemoteMessage(Bundle bundle) {
        SerPtlMsg pm;
        SerPtlOpType ptlType = (SerPtlOpType) bundle.get("cc.ralnero.smarthome.EXTRA_REMOTE_OPERATE_TYPE");
        switch (ptlType) {
            case OP_HEARTBEAT: {
                pm = SerPtlMsg.HB.createHeartbeat();
                break;
            }
            default: {
                pm = null;
            }
        }
        return pm;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Owns the socket, the selector and the queue of outgoing messages. All socket I/O happens on
     * this thread, while send and quit may be called from the service's thread.
     */
    private class MessageThread extends Thread {
        /**
         * One read takes at most 1024 bytes, and the reassembly buffer holds at most 1024 bytes
         * that do not yet form a complete message.
         */
        private static final int DATA_BUFFER_SIZE = 1024;
        private static final int READ_BUFFER_SIZE = 1024;
        private final AppContext.LoginMode loginMode;
        private LoginInfo info;
        private ByteBuffer readBuffer = ByteBuffer.allocate(READ_BUFFER_SIZE);
        /**
         * Shared between callers of send and the selector loop in write; every access synchronizes
         * on the list itself.
         */
        private List<ProtocolImpl> pendingData = new ArrayList<>();
        private Selector selector;
        /**
         * Both flags are volatile because quit is set from another thread and both are polled by
         * the loop in run.
         */
        private volatile boolean quit = false;
        private volatile boolean readErr = false;
        /**
         * Count of bytes at the start of pDataBuffer that have not yet been consumed as a complete
         * message.
         */
        private int ePos = 0;
        private byte[] pDataBuffer = new byte[DATA_BUFFER_SIZE];
        private SocketChannel socketChannel;

        private SelectionKey clientKey;

        private Timer localHeartbeater;


        /**
         * Local mode needs no account info, because the gateway address is discovered in run.
         */
        public MessageThread(Service service) {
            loginMode = AppContext.LoginMode.LOCAL;
        }

        public MessageThread(Service service, LoginInfo info) {
            loginMode = AppContext.LoginMode.REMOTE;
            this.info = info;
        }

        /**
         * Works in three phases: resolve the address, connect and register for reads, then run the
         * selector loop. Each exit path calls cleanUp and sets a final ConnectionState: gateway
         * not found, connection failed, ended by user, or broken.
         */
        @Override
        public void run() {
            LogHelper.i(MessageService.TAG, "RUN");
            InetSocketAddress address;
            try {
                address = fetchServerAddress();
            } catch (LocalGatewaySearcherException e) {
                cleanUp();
                ConnectionState.getInstance().setState(ConnectionState.State.LOCAL_GATEWAY_NOT_FOUND);
                return;
            }
            try {
                selector = Selector.open();
                socketChannel = SocketChannel.open();
                // Connects through socket() with a 3000 ms timeout. That call needs blocking mode,
                // so the channel is made non-blocking only afterwards, as register with a selector
                // requires.
                socketChannel.socket().connect(address, 3000);
                socketChannel.configureBlocking(false);
                if (selector != null && selector.isOpen()) {
                    clientKey = socketChannel.register(selector, SelectionKey.OP_READ);
                } else {
                    throw new IOException("");
                }
            } catch (IOException e) {
                cleanUp();
                if (loginMode == AppContext.LoginMode.LOCAL) {
                    ConnectionState.getInstance().setState(ConnectionState.State.LOCAL_CONNECTION_FAILED);
                } else if (loginMode == AppContext.LoginMode.REMOTE) {
                    ConnectionState.getInstance().setState(ConnectionState.State.REMOTE_CONNECTION_FAILED);
                }
                return;
            }
            try {
                // Queues the first message (a gateway-id query or a login), which sets write
                // interest, so the first select reports the key as writable.
                onSocketChannelReady();
                while (!readErr) {
                    if (quit) {
                        cleanUp();
                        ConnectionState.getInstance().setState(ConnectionState.State.END_BY_USER);
                        return;
                    } else {
                        // Blocks until a key is ready or until send or quit calls wakeup. The quit
                        // flag is checked on each pass, so a quit takes effect right after its
                        // wakeup.
                        selector.select();
                        Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
                        while (iter.hasNext()) {
                            SelectionKey key = iter.next();
                            // The key must be removed from the selected set, because the selector
                            // never clears that set itself and a stale entry would be handled
                            // again.
                            iter.remove();
                            if (key.isValid()) {
                                // Writing runs before reading. write puts the interest back to
                                // OP_READ, so a reply is picked up on a later select.
                                if (key.isWritable()) {
                                    write(key);
                                }
                                if (key.isReadable()) {
                                    read(key);
                                }
                            }
                        }
                    }
                }
                // The loop ends only on end-of-stream. That case becomes an IOException, so it is
                // reported as a broken connection like any other I/O error.
                throw new IOException("readErr");
            } catch (IOException e) {
                onConnectionFailed(e);
            }
        }

        /**
         * Called from run on this thread and from sendMessage on the service's thread; either way,
         * it closes everything and reports the mode's broken state.
         */
        private void onConnectionFailed(IOException e) {
            cleanUp();
            if (loginMode == AppContext.LoginMode.LOCAL) {
                ConnectionState.getInstance().setState(ConnectionState.State.LOCAL_CONNECTION_BROKEN);
            } else if (loginMode == AppContext.LoginMode.REMOTE) {
                ConnectionState.getInstance().setState(ConnectionState.State.REMOTE_CONNECTION_BROKEN);
            }
        }

        /**
         * REMOTE takes host and port from Setting. LOCAL asks LocalGatewaySearcher for the gateway
         * IP and pairs it with the default local port, and a failed search throws.
         */
        private InetSocketAddress fetchServerAddress() throws LocalGatewaySearcherException {
            InetSocketAddress address = null;
            if (loginMode == AppContext.LoginMode.REMOTE) {
                String ip = Setting.getRemoteServerIpAddress();
                int port = Setting.getRemoteServerPort();
                address = new InetSocketAddress(ip, port);
            } else if (loginMode == AppContext.LoginMode.LOCAL) {
                String ip = LocalGatewaySearcher.getLocalGatewayIp(3);
                address = new InetSocketAddress(ip, Constants.DEFAULT_LOCAL_SERVER_PORT);
            }
            return address;
        }

        /**
         * Adds the message to the queue, switches interest to OP_WRITE alone, and wakes the
         * selector so its blocked select sees the change. If clientKey is still null or cancelled,
         * the message stays queued but IOException is thrown to the caller.
         */
        public void send(ProtocolImpl ptl) throws IOException {
            synchronized (pendingData) {
                pendingData.add(ptl);
            }
            try {
                if (clientKey == null) {
                    throw new IOException("key is cancelled");
                }
                clientKey.interestOps(SelectionKey.OP_WRITE);
            } catch (CancelledKeyException e) {
                throw new IOException("key is cancelled");
            }
            selector.wakeup();
        }


        /**
         * Holds the queue lock for the whole drain, so send cannot add messages during iteration.
         * Each message is written in queue order, logged, time-stamped and handed to LcMsgManager
         * or RmMsgManager according to its class, so parseData can later confirm its reply.
         */
        private void write(SelectionKey key) throws IOException {
            SocketChannel socketChannel = (SocketChannel) key.channel();
            synchronized (pendingData) {
                //自行判断消息是哪个消息入队
                Iterator<ProtocolImpl> iter = pendingData.iterator();
                while (iter.hasNext()) {
                    ProtocolImpl ptl = iter.next();
                    if (ptl instanceof CliPtlMsg) {
                        CliPtlMsg pm = (CliPtlMsg) ptl;
                        int[] intArray = pm.toArray();
                        byte[] byteArray = convert(intArray);
                        ByteBuffer buffer = ByteBuffer.wrap(byteArray);
                        // A write on a non-blocking channel can be partial, so the loop repeats
                        // until the buffer is empty.
                        while (buffer.remaining() > 0) {
                            socketChannel.write(buffer);
                        }
                        LogHelper.i(TAG, "LS:" + pm.toString());
                        pm.setTimeStamp();
                        LcMsgManager.getInstance().putMessage(pm);
                    } else if (ptl instanceof SerPtlMsg) {
                        SerPtlMsg pm = (SerPtlMsg) ptl;
                        int[] intArray = pm.toArray();
                        byte[] byteArray = convert(intArray);
                        ByteBuffer buffer = ByteBuffer.wrap(byteArray);
                        while (buffer.remaining() > 0) {
                            socketChannel.write(buffer);
                        }
                        LogHelper.i(TAG, "RS:" + pm.toString());
                        pm.setTimeStamp();
                        RmMsgManager.getInstance().putMessage(pm);
                    }
                }
                // The queue is cleared only after every entry has been written; an entry that is
                // neither message class is discarded without being sent.
                pendingData.clear();
                try {
                    // Read interest alone is restored, so the key does not keep firing as writable
                    // while the queue is empty.
                    key.interestOps(SelectionKey.OP_READ);
                } catch (CancelledKeyException e) {
                    throw new IOException("key is cancelled");
                }
            }
        }

        /**
         * Reads at most 1024 bytes per ready event. A result of -1 means the peer closed the
         * stream, which sets readErr and ends the loop. A read of 0 still calls parseData, which
         * rescans the leftover bytes.
         */
        private void read(SelectionKey key) throws IOException {
            SocketChannel socketChannel = (SocketChannel) key.channel();
            readBuffer.clear();
            int numRead = socketChannel.read(readBuffer);
            if (numRead == -1) {
                readErr = true;
            } else {
                parseData(readBuffer.array(), numRead);
            }
        }

        /**
         * Appends the new bytes after any leftovers and scans from offset 0. At each offset it
         * tries CliPtlMsg, then SerPtlMsg, moving past the whole message on success or one byte
         * otherwise. p marks the end of the last parsed message, and bytes from p onward are moved
         * to the front to wait for more data. Example: 5 leftover bytes plus 10 new ones give ePos
         * 15; if a 12-byte message parses at 0 and nothing else does, p is 12 and 3 bytes are
         * kept.
         */
        private void parseData(byte[] data, int count) {

            // When appending would pass 1024, the leftovers are dropped and ePos restarts at 0.
            // For example, ePos 100 plus count 1000 gives 1100, so the buffer starts fresh. Since
            // count never exceeds 1024, the copy always fits.
            if (ePos + count > DATA_BUFFER_SIZE) {
                ePos = 0;
            }

            System.arraycopy(data, 0, pDataBuffer, ePos, count);
            ePos += count;

            // Copies only the valid bytes, so the parsers see exactly ePos values.
            byte[] bTemp = new byte[ePos];
            System.arraycopy(pDataBuffer, 0, bTemp, 0, ePos);

            int[] intTemp = byteArrayToIntArray(bTemp);


            int p = 0;
            int cur = 0;
            while (cur < ePos) {
                CliPtlMsg c = CliPtlMsg.parse(intTemp, cur);
                if (c != null) {
                    LogHelper.i(TAG, "LR:" + c.toString());
                    LcMsgManager.getInstance().confirmMessage(c);
                    int len = c.length();
                    cur += len;
                    p = cur;
                } else {
                    SerPtlMsg s = SerPtlMsg.parse(intTemp, cur);
                    if (s != null) {
                        LogHelper.i(TAG, "RR:" + s.toString());
                        RmMsgManager.getInstance().confirmMessage(s);
                        int len = s.length();
                        cur += len;
                        p = cur;
                    } else {
                        // A byte that starts no message is skipped. If a later message parses, the
                        // skipped bytes are discarded along with it; bytes after the last parsed
                        // message are kept, including skipped ones.
                        cur++;
                    }
                }

            }
            int len = ePos - p;
            // Source and target overlap in the same array, which System.arraycopy handles as
            // though it copied through a temporary array.
            System.arraycopy(pDataBuffer, p, pDataBuffer, 0, len);
            ePos = len;
        }


        /**
         * Reports the socket-connected state for the thread's mode and queues that mode's first
         * message.
         */
        private void onSocketChannelReady() throws IOException {
            if (loginMode == AppContext.LoginMode.REMOTE) {
                onRemoteSocketConnected();
            } else if (loginMode == AppContext.LoginMode.LOCAL) {
                onLocalSocketConnected();
            }
        }

        /**
         * After marking the socket connected, the local session begins by asking the gateway for
         * its id. An over-length failure is only logged, and no first message is then queued.
         */
        private void onLocalSocketConnected() throws IOException {
            ConnectionState.getInstance().setState(ConnectionState.State.LOCAL_SOCKET_CONNECTED);
            try {
                CliPtlMsg msg = CliPtlMsg.createStateGatewayId();
                send(msg);
            } catch (OverLimitationOfLengthException e) {
                e.printStackTrace();
            }

        }

        /**
         * The remote session begins with a login message built from the account info passed to the
         * constructor.
         */
        private void onRemoteSocketConnected() throws IOException {
            ConnectionState.getInstance().setState(ConnectionState.State.REMOTE_SOCKET_CONNECTED);
            //发送登录信息给服务器
            SerPtlMsg msg = SerPtlMsg.REG.createLogin(info);
            send(msg);
        }

        /**
         * Sets the flag and wakes the selector. Before the selector exists, run only sees the flag
         * after connecting, at the top of its loop.
         */
        private void quit() {
            quit = true;
            if (selector != null) {
                selector.wakeup();
            }
        }

        /**
         * Closes the channel and the selector and ignores errors on close. Closing the channel
         * cancels its key, so a later send gets CancelledKeyException, which becomes IOException.
         */
        private void cleanUp() {
            if (localHeartbeater != null) {
                localHeartbeater.cancel();
                localHeartbeater.purge();
            }
            if (socketChannel != null) {
                try {
                    socketChannel.close();
                } catch (IOException e) {
                }
            }
            if (selector != null) {
                try {
                    selector.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            LogHelper.i(TAG, "MessageThread over");
        }
    }
}
