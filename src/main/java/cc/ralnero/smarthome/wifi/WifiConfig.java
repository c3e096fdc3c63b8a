/*
 * Turns a set of network options into one form-encoded command string and posts it to the gateway
 * module's serial-to-network configuration page. Options are collected on WifiConfigBuilder.
 * build() hands the builder to the private constructor, which calls parse() once to render the
 * string and then copies the Wi-Fi, IP and remote fields into a WifiConfig that is read-only
 * through its getters. Each nested enum maps a choice to its form text, and every one but
 * EncryptType yields a complete key=value fragment. doConfig() later posts the stored string with
 * fixed headers to the host returned by Setting and returns HttpManager's boolean result.
 */
package cc.ralnero.smarthome.wifi;

import android.net.Uri;

import cc.ralnero.smarthome.http.HttpManager;
import cc.ralnero.smarthome.http.RequestProperty;
import cc.ralnero.smarthome.preferences.Setting;
import cc.ralnero.smarthome.tool.LogHelper;

/**
 * {@link WifiConfig} 为WIFI连接的配置类。
 * 参见{@link cc.ralnero.smarthome.wifi.WifiConfig.WifiConfigBuilder}了解如何进行配置。
 */
public class WifiConfig {

    /**
     * Sent as the body type of every POST. The body is key=value pairs joined with '&', and only
     * the SSID and password are percent-encoded with Uri.encode.
     */
    private static final String REQ_CONTENT_TYPE = "application/x-www-form-urlencoded";
    /**
     * Sent unchanged as the Authorization header on every doConfig() request.
     */
    private static final String REQ_AUTH = "Basic BASIC_AUTH_PLACEHOLDER";
    private static final String SPEC_URL_SET_SER_TO_NET =
            "http://%s/goform/ser2netconfigAT";
    /**
     * This and AT_NET_COMMIT are always the last two fields of every body, net_commit=1 then
     * reconn=1, appended after all optional groups.
     */
    private static final String AT_RECONN = "reconn=1";
    private static final String AT_NET_COMMIT = "net_commit=1";
    /**
     * The C2_ keys form a separate group. C2_mode and C2_protocol values come from the C2_Mode and
     * C2_Protocol enums, while C2_remoteip and C2_port take raw builder values.
     */
    private static final String AT_C2_PORT = "C2_port=";
    private static final String AT_C2_REMOTE_IP = "C2_remoteip=";
    private static final String AT_C2_PROTOCOL_TCP = "1";
    private static final String AT_C2_PROTOCOL = "C2_protocol=";
    private static final String AT_C2_MODE_CLIENT = "2";
    private static final String AT_C2_MODE_SERVER = "1";
    private static final String AT_C2_MODE = "C2_mode=";
    private static final String AT_REMOTE_PORT = "remoteport=";
    private static final String AT_REMOTE_IP = "remoteip=";
    private static final String AT_REMOTE_PRO_TCP = "tcp";
    private static final String AT_REMOTE_PRO = "remotepro=";
    private static final String AT_MODE_CLIENT = "client";
    private static final String AT_MODE = "mode=";
    private static final String AT_NET_MODE = "netmode=";
    private static final String AT_NET_DNS = "net_dns=";
    private static final String AT_NET_IP = "net_ip=";
    /**
     * Values for dhcpc=. Through IpType.toAtCommand(), DYNAMIC gives dhcpc=1 and STATIC gives
     * dhcpc=0.
     */
    private static final String AT_DYNAMIC = "1";
    private static final String AT_STATIC = "0";
    private static final String AT_DHCPC = "dhcpc=";
    private static final String AT_DHCPD_DNS = "dhcpd_dns=";
    private static final String AT_DHCPD_IP = "dhcpd_ip=";
    /**
     * Already carries its value, so enableDhcpdServer(true) adds dhcpd=1 and false adds nothing;
     * no dhcpd=0 is ever sent.
     */
    private static final String AT_DHCPD = "dhcpd=1";
    /**
     * wifi_conf= is followed by ssid,cipher,password. The cipher names below fill the middle
     * sub-field and are supplied bare by EncryptType.
     */
    private static final String AT_WIFI_CONF = "wifi_conf=";
    private static final String AT_NONE = "none";
    private static final String AT_WEP = "wep";
    private static final String AT_WPA_TKIP = "wpa_tkip";
    private static final String AT_WPA_AES = "wpa_aes";
    private static final String AT_WPA2_TKIP = "wpa2_tkip";
    private static final String AT_WPA2_AES = "wpa2_aes";
    private static final String AT_WPA_WPA2_TKIP = "wpawpa2_tkip";
    private static final String AT_WPA_WPA2_AES = "wpawpa2_aes";

    /**
     * Copies of builder values, exposed through getters. The net mode, DHCP server and C2 settings
     * appear only inside atCommand.
     */
    private String ssid;
    private EncryptType encryptType;
    private String password;

    private IpType ipType;
    private String ipAddr;
    private String netmask;
    private String gateway;
    private String prmDns;
    private String secDns;

    private Mode mode;

    private RemotePro remotePro;
    private String remoteIp;
    private int remotePort;

    /**
     * Full body rendered once at construction, and doConfig() posts exactly this string. Changing
     * the builder afterwards does not alter an already built config.
     */
    private String atCommand;

    /**
     * EncryptType 定义了WIFI安全认证标准。
     */
    public static enum EncryptType {
        NONE(AT_NONE),
        WEP(AT_WEP),
        WPA_TKIP(AT_WPA_TKIP),
        WPA_AES(AT_WPA_AES),
        WPA2_TKIP(AT_WPA2_TKIP),
        WPA2_AES(AT_WPA2_AES),
        WPA_WPA2_TKIP(AT_WPA_WPA2_TKIP),
        WPA_WPA2_AES(AT_WPA_WPA2_AES);

        private final String atCommand;

        EncryptType(String atCommand) {
            this.atCommand = atCommand;
        }

        /**
         * Returns the bare cipher name with no key, because parse() embeds it as the second
         * sub-field of wifi_conf.
         */
        String toAtCommand() {
            return this.atCommand;
        }
    }

    public static enum IpType {
        STATIC(AT_STATIC),
        DYNAMIC(AT_DYNAMIC);

        private final String atCommand;

        IpType(String atCommand) {
            this.atCommand = atCommand;
        }

        /**
         * Adds the dhcpc= key, so STATIC gives dhcpc=0.
         */
        String toAtCommand() {
            return AT_DHCPC + this.atCommand;
        }
    }

    public static enum Mode {
        CLIENT(AT_MODE_CLIENT);

        private final String atCommand;

        Mode(String atCommand) {
            this.atCommand = atCommand;
        }

        /**
         * CLIENT is the only value and renders as mode=client.
         */
        String toAtCommand() {
            return AT_MODE + this.atCommand;
        }
    }

    public static enum C2_Mode {
        SERVER(AT_C2_MODE_SERVER),
        CLIENT(AT_C2_MODE_CLIENT);

        private final String atCommand;

        C2_Mode(String atCommand) {
            this.atCommand = atCommand;
        }

        /**
         * SERVER renders C2_mode=1 and CLIENT renders C2_mode=2.
         */
        String toAtCommand() {
            return AT_C2_MODE + this.atCommand;
        }
    }

    public static enum C2_Protocol {
        TCP(AT_C2_PROTOCOL_TCP);

        private final String atCommand;

        C2_Protocol(String atCommand) {
            this.atCommand = atCommand;
        }

        /**
         * TCP renders C2_protocol=1.
         */
        String toAtCommand() {
            return AT_C2_PROTOCOL + this.atCommand;
        }
    }

    public static enum RemotePro {
        TCP(AT_REMOTE_PRO_TCP);

        private final String atCommand;

        RemotePro(String atCommand) {
            this.atCommand = atCommand;
        }

        /**
         * TCP renders remotepro=tcp.
         */
        String toAtCommand() {
            return AT_REMOTE_PRO + this.atCommand;
        }
    }

    /**
     * Unlike the other enums, these constants hold the complete netmode=N field, which parse()
     * places first in the body.
     */
    public static enum NetMode {
        AP("netmode=3"),
        WIRELESS("netmode=2"),
        WIRED("netmode=1");

        private final String atCommand;

        NetMode(String atCommand) {
            this.atCommand = atCommand;
        }

        String toAtCommand() {
            return this.atCommand;
        }
    }

    /**
     * parse() runs before the copies and reads the same builder, so the rendered string and the
     * copied fields describe one builder state.
     */
    private WifiConfig(WifiConfigBuilder builder){
        this.atCommand = builder.parse();

        this.ssid = builder.ssid;
        this.encryptType = builder.encryptType;
        this.password = builder.password;

        this.ipType = builder.ipType;
        this.ipAddr = builder.ipAddr;
        this.netmask = builder.netmask;
        this.gateway = builder.gateway;
        this.prmDns = builder.prmDns;
        this.secDns = builder.secDns;

        this.mode = builder.mode;

        this.remotePro = builder.remotePro;
        this.remoteIp = builder.remoteIp;
        this.remotePort = builder.remotePort;
    }

    /**
     * Builds headers with Connection: close, the fixed Authorization value and the form content
     * type, then posts the pre-rendered body. The host is read from Setting on each call, so a
     * changed setting applies without rebuilding the config.
     */
    public static boolean doConfig(WifiConfig config) {
        RequestProperty property =
                new RequestProperty.RequestPropertyBuiler()
                        .connection("close")
                        .authorization(REQ_AUTH)
                        .contentType(REQ_CONTENT_TYPE)
                        .build();

        return HttpManager.postRequest(String.format(SPEC_URL_SET_SER_TO_NET, Setting.getGatewayModuleHost()),
                property.getProperty(), config.toAtCommand());
    }

    private String toAtCommand() {
        return this.atCommand;
    }

    public String getSsid() {
        return this.ssid;
    }

    public EncryptType getEncryptType() {
        return this.encryptType;
    }

    public String getPassword() {
        return this.password;
    }

    public IpType getIpType() {
        return this.ipType;
    }

    public String getIpAddr() {
        return this.ipAddr;
    }

    public String getNetmask() {
        return this.netmask;
    }

    public String getGateway() {
        return this.gateway;
    }

    public String getPrmDns() {
        return this.prmDns;
    }

    public String getSecDns() {
        return this.secDns;
    }

    public Mode getMode() {
        return this.mode;
    }

    public RemotePro getRemotePro() {
        return this.remotePro;
    }

    public String getRemoteIp() {
        return this.remoteIp;
    }

    public int getRemotePort() {
        return this.remotePort;
    }

    /**
     * Unset object fields stay null and unset ports stay -1. parse() treats these as markers
     * meaning "omit this field", so a port of -1 can never be sent.
     */
    public static final class WifiConfigBuilder {
        private String ssid;
        private EncryptType encryptType;
        private String password;

        private IpType ipType;
        private String ipAddr;
        private String netmask;
        private String gateway;
        private String prmDns;
        private String secDns;

        private NetMode netMode;

        /**
         * False by default, so dhcpd=1 appears only after enableDhcpdServer(true).
         */
        private boolean isDhcpdEnabled = false;
        private String dhcpdIpStart;
        private String dhcpdIpEnd;
        private String dhcpdMask;
        private String dhcpdGateway;
        private String dhcpdPrmDns;
        private String dhcpdSecDns;

        private C2_Mode c2Mode;
        private C2_Protocol c2Protocol;
        private String c2RemoteIp;
        /**
         * -1 marks the port as unset, so calling c2Port(-1) has the same effect as never calling
         * it.
         */
        private int c2Port = -1;

        private Mode mode;

        private RemotePro remotePro;
        private String remoteIp;
        /**
         * -1 marks the port as unset. remoteip and remoteport are sent only together, once both
         * remoteIp and this port are set.
         */
        private int remotePort = -1;

        /**
         * Sets only the net mode. Every other field starts null, false or -1.
         */
        public WifiConfigBuilder(NetMode netMode) {
            this.netMode = netMode;
        }

        /**
         * Leaves netMode null, so netMode() must be called before build(), because parse() starts
         * from netMode.toAtCommand().
         */
        public WifiConfigBuilder(String ssid) {
            this.ssid = ssid;
        }

        public WifiConfigBuilder ssid(String ssid) {
            this.ssid = ssid;
            return this;
        }

        public WifiConfigBuilder encryptType(EncryptType encryptType) {
            this.encryptType = encryptType;
            return this;
        }

        public WifiConfigBuilder password(String pwd) {
            this.password = pwd;
            return this;
        }

        public WifiConfigBuilder ipType(IpType ipType) {
            this.ipType = ipType;
            return this;
        }

        public WifiConfigBuilder ipAddr(String ipAddr) {
            this.ipAddr = ipAddr;
            return this;
        }

        public WifiConfigBuilder netmask(String netmask) {
            this.netmask = netmask;
            return this;
        }

        public WifiConfigBuilder gateway(String gateway) {
            this.gateway = gateway;
            return this;
        }

        public WifiConfigBuilder prmDns(String dns) {
            this.prmDns = dns;
            return this;
        }

        public WifiConfigBuilder secDns(String dns) {
            this.secDns = dns;
            return this;
        }

        public WifiConfigBuilder netMode(NetMode mode) {
            this.netMode = mode;
            return this;
        }

        public WifiConfigBuilder enableDhcpdServer(boolean enabled) {
            this.isDhcpdEnabled = enabled;
            return this;
        }

        public WifiConfigBuilder c2Mode(C2_Mode c2Mode) {
            this.c2Mode = c2Mode;
            return this;
        }

        public WifiConfigBuilder c2Protocol(C2_Protocol c2Protocol) {
            this.c2Protocol = c2Protocol;
            return this;
        }

        public WifiConfigBuilder c2Port(int c2Port) {
            this.c2Port = c2Port;
            return this;
        }

        public WifiConfigBuilder c2RemoteIp(String ip) {
            this.c2RemoteIp = ip;
            return this;
        }

        /**
         * All four values must be non-null for dhcpd_ip to be sent. They are joined as
         * start,end,mask,gateway with no encoding.
         */
        public WifiConfigBuilder dhcpdIp(String start,
                                         String end,
                                         String mask,
                                         String gateway) {
            this.dhcpdIpStart = start;
            this.dhcpdIpEnd = end;
            this.dhcpdMask = mask;
            this.dhcpdGateway = gateway;
            return this;
        }

        /**
         * secDns may be null, which sends an empty second sub-field, so a primary p alone gives
         * dhcpd_dns=p,. If prmDns is null the whole field is dropped, even when secDns is set.
         */
        public WifiConfigBuilder dhcpdDns(String prmDns, String secDns) {
            this.dhcpdPrmDns = prmDns;
            this.dhcpdSecDns = secDns;
            return this;
        }

        public WifiConfigBuilder mode(Mode mode) {
            this.mode = mode;
            return this;
        }

        public WifiConfigBuilder remotePro(RemotePro remotePro) {
            this.remotePro = remotePro;
            return this;
        }

        public WifiConfigBuilder remoteIp(String remoteIp) {
            this.remoteIp = remoteIp;
            return this;
        }

        public WifiConfigBuilder remotePort(int remotePort) {
            this.remotePort = remotePort;
            return this;
        }

        /**
         * Each call renders a fresh string from the current builder state, so the builder can be
         * changed and built again.
         */
        public WifiConfig build() {
            return new WifiConfig(this);
        }

        /**
         * Builds the form body posted to the device. The net mode always comes first, followed by
         * each optional group that is fully set, then the two closing fields. The SSID and password
         * are URL-encoded; other values are inserted as given, so none may contain ',' or '&', which
         * separate sub-fields and fields. Example:
         * WIRELESS, ssid "home", WPA2_AES, password "secret" and DYNAMIC give
         * "netmode=2&wifi_conf=home,wpa2_aes,secret&dhcpc=1&net_commit=1&reconn=1".
         */
        private String parse() {
            StringBuilder sbuilder = new StringBuilder(this.netMode.toAtCommand());
            String temp;

            // wifi_conf needs both an SSID and a cipher. A null password still sends the trailing
            // comma, so SSID office with NONE gives wifi_conf=office,none,.
            if (this.ssid != null && this.encryptType != null) {
                temp = AT_WIFI_CONF + Uri.encode(this.ssid);
                temp += "," + this.encryptType.toAtCommand();
                if (this.password != null)
                    temp += "," + Uri.encode(this.password);
                else
                    temp += ",";
                sbuilder.append("&" + temp);
            }

            if (this.isDhcpdEnabled)
                sbuilder.append("&" + AT_DHCPD);

            if (this.dhcpdIpStart != null && this.dhcpdIpEnd != null
                    && this.dhcpdMask != null && this.dhcpdGateway != null) {
                temp = AT_DHCPD_IP + this.dhcpdIpStart + "," + this.dhcpdIpEnd
                        + "," + this.dhcpdMask + "," + this.dhcpdGateway;
                sbuilder.append("&" + temp);
            }

            if (this.dhcpdPrmDns != null) {
                temp = AT_DHCPD_DNS + this.dhcpdPrmDns;
                if (this.dhcpdSecDns != null)
                    temp += "," + this.dhcpdSecDns;
                else
                    temp += ",";
                sbuilder.append("&" + temp);
            }

            // dhcpc is sent for either type, but net_ip and net_dns only for STATIC. With DYNAMIC,
            // any address, mask, gateway or DNS set on the builder is ignored.
            if (this.ipType != null) {
                sbuilder.append("&" + this.ipType.toAtCommand());
                if (this.ipType == IpType.STATIC) {
                    // net_ip needs all three parts. If any part is null, net_ip is dropped while
                    // dhcpc=0 and net_dns can still be sent.
                    if (this.ipAddr != null && this.netmask != null
                            && this.gateway != null) {
                        temp = AT_NET_IP + this.ipAddr
                                + "," + this.netmask
                                + "," + this.gateway;
                        sbuilder.append("&" + temp);
                    }
                    if (this.prmDns != null) {
                        temp = AT_NET_DNS + this.prmDns;
                        if (this.secDns != null)
                            temp += "," + this.secDns;
                        else
                            temp += ",";
                        sbuilder.append("&" + temp);
                    }
                }
            }

            if (this.mode != null)
                sbuilder.append("&" + this.mode.toAtCommand());

            if (this.remotePro != null)
                sbuilder.append("&" + this.remotePro.toAtCommand());

            if (this.remoteIp != null && this.remotePort != -1) {
                sbuilder.append("&" + AT_REMOTE_IP + this.remoteIp);
                sbuilder.append("&" + AT_REMOTE_PORT + this.remotePort);
            }

            // The C2 fields are independent: each is appended when set, with no check that the
            // group is complete.
            if (this.c2Mode != null)
                sbuilder.append("&" + this.c2Mode.toAtCommand());

            if (this.c2Protocol != null)
                sbuilder.append("&" + this.c2Protocol.toAtCommand());

            if (this.c2RemoteIp != null)
                sbuilder.append("&" + AT_C2_REMOTE_IP + this.c2RemoteIp);

            if (this.c2Port != -1)
                sbuilder.append("&" + AT_C2_PORT + this.c2Port);

            // Always closes the body, even when only the net mode was set. For example, AP alone
            // gives netmode=3&net_commit=1&reconn=1.
            sbuilder.append("&" + AT_NET_COMMIT);
            sbuilder.append("&" + AT_RECONN);
            String command = sbuilder.toString();
            // keep the wifi password out of the log
            LogHelper.i("HTTP POST", this.password != null && !this.password.isEmpty()
                    ? command.replace(Uri.encode(this.password), "******") : command);

            return command;
        }
    }
}
