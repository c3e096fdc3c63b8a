/*
 * Application singleton that holds process-wide state (login mode, login info, current gateway id,
 * whether the device list was ever updated) and watches Wi-Fi and connectivity broadcasts.
 * onCreate stores the instance for getInstace, registers one receiver, hands the scene and area
 * name providers to CliPtlMsg, caches the ConnectivityManager and starts JPush. The receiver
 * retries joining the gateway Wi-Fi when Wi-Fi turns on while trying is set. It also sets
 * specWifiConnected from the current SSID on network changes, and restarts reconnection through
 * ConnectionState whenever connectivity reports the device online. setLoginMode copies the chosen
 * mode into CliPtlMsg.
 */
package cc.ralnero.smarthome;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cc.ralnero.smarthome.communication.ConnectionState;
import cc.ralnero.smarthome.model.AreaNameProvider;
import cc.ralnero.smarthome.model.SceneNameProvider;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlLoginMode;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlMsg;
import cc.ralnero.smarthome.protocol.withserver.LoginInfo;
import cc.ralnero.smarthome.tool.LogHelper;

import cn.jpush.android.api.JPushInterface;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

@SuppressWarnings("deprecation")
public class AppContext extends Application {

    public static final boolean DEBUG = false;

    /**
     * Assigned in onCreate, so getInstace returns null until the Application has been created.
     */
    private static AppContext singleton;
    private static final String TAG = AppContext.class.getSimpleName();

    private static final String DEFAULT_GATEWAY_SSID = "iNod";
    /**
     * Both forms are listed because WifiInfo.getSSID returns the name wrapped in double quotes on
     * newer platforms and bare on older ones.
     */
    private static final String[] DEFAULT_GATEWAY_SSID_LIST = new String[]{"iNod", "\"iNod\""};
    private static final String DEFAULT_GATEWAY_PASSWORD = "12345678";

    private ConnectivityManager connMgr;

    private String currentGatewayId;

    /**
     * Static and volatile because the receiver writes it on the main thread while other threads
     * may poll isSpecWifiConnected.
     */
    private static volatile boolean specWifiConnected = false;

    /**
     * When true, a WIFI_STATE_ENABLED broadcast triggers connectToSpecWifi, so a join requested
     * while Wi-Fi was off goes ahead once the radio is up.
     */
    private static volatile boolean trying = false;

    public static enum LoginMode {
        LOCAL, REMOTE
    }

    private LoginMode loginMode;

    private LoginInfo currentLoginInfo;

    /**
     * A one-way flag: setDeviceListEverUpdated only ever sets it to true, and nothing in this
     * class resets it.
     */
    private volatile boolean deviceListEverUpdated = false;

    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.i(TAG, "onCreate");
        singleton = this;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent
                        .getAction())) {
                    int wifiState = intent.getIntExtra(
                            WifiManager.EXTRA_WIFI_STATE, 0);

                    switch (wifiState) {
                        case WifiManager.WIFI_STATE_DISABLING:
                            LogHelper.i("WIFI_RECEIVER", "WIFI_STATE_DISABLING");
                            break;
                        case WifiManager.WIFI_STATE_DISABLED:
                            LogHelper.i("WIFI_RECEIVER", "WIFI_STATE_DISABLED");
                            break;
                        case WifiManager.WIFI_STATE_ENABLING:
                            LogHelper.i("WIFI_RECEIVER", "WIFI_STATE_ENABLING");
                            break;
                        case WifiManager.WIFI_STATE_ENABLED:
                            LogHelper.i("WIFI_RECEIVER", "WIFI_STATE_ENABLED");
                            if (trying) {
                                LogHelper.i("trying", "trying");
                                connectToSpecWifi();
                            }
                            break;
                        case WifiManager.WIFI_STATE_UNKNOWN:
                            LogHelper.i("WIFI_RECEIVER", "WIFI_STATE_UNKNOWN");
                            break;

                        default:
                            break;
                    }
                }

                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent
                        .getAction())) {
                    LogHelper.i("WIFI_RECEIVER", "NETWORK_STATE_CHANGED_ACTION");
                    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                    // A null SSID fails the equals checks in isSSIDMatched, so it counts as not
                    // connected to the gateway network.
                    if (wifiInfo != null
                            && isSSIDMatched(wifiInfo.getSSID())) {
                        setSpecWifiConnected(true);
                    } else
                        setSpecWifiConnected(false);
                }

                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    // The counter is reset before autoReconnect so that a restored network starts
                    // a fresh series of reconnect attempts.
                    if (getInstace().isOnline()) {
                        ConnectionState.getInstance().resetReconnectCounter();
                        ConnectionState.getInstance().autoReconnect();
                    }
                }
            }
        };

        // Registered on the Application itself, so the receiver keeps getting broadcasts for the
        // application's lifetime rather than for one screen's.
        registerReceiver(wifiReceiver, filter);

        // Installed at startup so CliPtlMsg can resolve scene and area names before any message is
        // handled.
        CliPtlMsg.setSceneNameInterpreter(SceneNameProvider.getInstance());
        CliPtlMsg.setAreaNameInterpreter(AreaNameProvider.getInstance());

        // isWifiConnected, isMobileConnected and isOnline dereference connMgr, so they must not be
        // called before onCreate.
        connMgr = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        initJPush();
    }

    private void initJPush() {
        JPushInterface.setDebugMode(AppContext.DEBUG);
        JPushInterface.init(this);
    }

    private boolean isSSIDMatched(String ssid) {
        for (int i = 0; i < DEFAULT_GATEWAY_SSID_LIST.length; i++) {
            if (DEFAULT_GATEWAY_SSID_LIST[i].equals(ssid)) {
                return true;
            }
        }

        return false;
    }

    public static AppContext getInstace() {
        return singleton;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        LogHelper.i(TAG, "onTerminate");
    }

    public String getLocalIpAddress() {

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {

        }
        return null;
    }

    public boolean isWifiEnabled() {
        WifiManager wifi = (WifiManager) this
                .getSystemService(Context.WIFI_SERVICE);
        return wifi.isWifiEnabled();
    }

    /**
     * Enabling is asynchronous, so the state returned right after the request is often
     * WIFI_STATE_ENABLING rather than WIFI_STATE_ENABLED.
     */
    public int setWifiEnabled() {
        WifiManager wifi = (WifiManager) this
                .getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        return wifi.getWifiState();
    }

    /**
     * Adds a WPA-PSK configuration for the gateway SSID, then looks up a saved configuration with
     * the same quoted SSID. It disconnects, enables only that network (the true argument disables
     * the others) and reconnects. The result is true only when both enableNetwork and reconnect
     * succeed; that means the request was accepted, not that the link is up, which
     * specWifiConnected later reports via broadcast.
     */
    public boolean connectToSpecWifi() {
        boolean connected = false;

        String networkSSID = DEFAULT_GATEWAY_SSID;
        String networkPass = DEFAULT_GATEWAY_PASSWORD;

        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + networkSSID + "\"";

        conf.preSharedKey = "\"" + networkPass + "\"";

        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        conf.status = WifiConfiguration.Status.ENABLED;

        WifiManager wifiManager = (WifiManager) this
                .getSystemService(Context.WIFI_SERVICE);
        // The network id returned here is ignored; the loop below locates the entry by its quoted
        // SSID instead.
        wifiManager.addNetwork(conf);
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();

        // When the configured list cannot be read, the method returns false without touching the
        // current connection.
        if (list == null) {
            return connected;
        }

        for (WifiConfiguration i : list) {
            if (i.SSID != null && i.SSID.equals("\"" + networkSSID + "\"")) {

                wifiManager.disconnect();

                boolean enableState = wifiManager.enableNetwork(i.networkId,
                        true);
                boolean reconnectState = wifiManager.reconnect();

                if (enableState && reconnectState) {
                    connected = true;
                }

                break;
            }
        }

        return connected;
    }

    public boolean isSpecWifiConnected() {
        return specWifiConnected;
    }

    private void setSpecWifiConnected(boolean specWifiConnected) {
        AppContext.specWifiConnected = specWifiConnected;
        LogHelper.i("WIFI_RECEIVER", "specWifiConnected:" + AppContext.specWifiConnected);
    }

    public String getVersionName() {
        // "unknown" is returned if the package lookup fails.
        String versionName = "unknown";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return versionName;
    }

    public int getVersionCode() {
        // 0 is returned if the package lookup fails.
        int versionCode = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return versionCode;
    }

    public void setLoginMode(LoginMode mode) {
        loginMode = mode;
        onLoginModeUpdated(loginMode);
    }

    /**
     * A null mode matches neither branch, so CliPtlMsg keeps its previous mode.
     */
    private void onLoginModeUpdated(LoginMode mode) {
        if (mode == LoginMode.LOCAL) {
            CliPtlMsg.setMode(CliPtlLoginMode.LOCAL);
        } else if (mode == LoginMode.REMOTE) {
            CliPtlMsg.setMode(CliPtlLoginMode.REMOTE);
        }
    }

    public LoginMode getLoginMode() {
        return loginMode;
    }

    public LoginInfo getCurrentLoginInfo() {
        return currentLoginInfo;
    }

    public void setCurrentLoginInfo(LoginInfo currentLoginInfo) {
        this.currentLoginInfo = currentLoginInfo;
    }

    public boolean isWifiConnected() {
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (networkInfo != null && networkInfo.isConnected());
    }

    public boolean isMobileConnected() {
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Checks the active network of any type, so mobile data alone also counts as online.
     */
    public boolean isOnline() {
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    public boolean isDeviceListEverUpdated() {
        return deviceListEverUpdated;
    }

    public void setDeviceListEverUpdated() {
        deviceListEverUpdated = true;
    }

    public void setCurrentGatewayId(String currentGatewayId) {
        this.currentGatewayId = currentGatewayId;
    }

    public String getCurrentGatewayId() {
        return currentGatewayId;
    }
}
