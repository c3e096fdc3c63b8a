/*
 * Packs login and device-list outcomes into Android Message objects for a Handler. Each message
 * carries a what code naming its family, and its Bundle holds the enum result and a readable
 * detail text. The remote family covers server login and the local family covers fetching the
 * gateway device list. ResultMessageReceiver reads back the same keys and what codes, so the keys
 * and codes here must stay in step with it.
 */
package cc.ralnero.smarthome.message;

import android.os.Bundle;
import android.os.Message;

import cc.ralnero.smarthome.protocol.withserver.SerLoginResult;

public class ResultMessage {

    /**
     * Package-private so that ResultMessageReceiver, in the same package, can read the entries
     * under the same names.
     */
    static final String BUNDLE_KEY_LOGIN_RESULT = "cc.ralnero.smarthome.BUNDLE_KEY_LOGIN_RESULT";
    static final String BUNDLE_KEY_UPDATE_DEVICE_LIST_RESULT = "cc.ralnero.smarthome.BUNDLE_KEY_UPDATE_DEVICE_LIST_RESULT";
    static final String BUNDLE_KEY_DETAIL = "cc.ralnero.smarthome.BUNDLE_KEY_DETAIL";

    /**
     * Receivers dispatch on these two values, so they must stay distinct or local and remote
     * results would be handled by the wrong branch.
     */
    public static final int MSG_WHAT_REMOTE = 10;
    public static final int MSG_WHAT_LOCAL = 11;

    public static class REMOTE {
        private static final int MSG_WHAT = MSG_WHAT_REMOTE;

        public static enum LoginResult {
            SUCCESS("远程登录成功"),
            FAILED("远程登录失败"),
            USER_DO_NOT_EXIST("远程登录失败,用户名不存在"),
            INCORRECT_PASSWORD("远程登录失败，密码不正确"),
            ONLINE_USER_AMOUNT_EXCEED_LIMITATION("远程登录失败,超过最大在线用户数限制"),
            GATEWAY_DISCONNNECTED_FROM_SERVER("远程登录失败,网关与服务器无连接"),
            TIMEOUT("远程登录失败,网络超时"),
            UNKNOWN("远程登录失败,未知错误");

            private final String detail;

            private LoginResult(String detail) {
                this.detail = detail;
            }

            /**
             * Maps each server protocol result onto the message result of the same name. Any value
             * without a matching case becomes UNKNOWN.
             */
            public static LoginResult from(SerLoginResult result) {
                LoginResult loginResult;
                // A null result throws NullPointerException at this switch.
                switch (result) {
                    case SUCCESS:
                        loginResult = SUCCESS;
                        break;
                    case FAILED:
                        loginResult = FAILED;
                        break;
                    case USER_DO_NOT_EXIST:
                        loginResult = USER_DO_NOT_EXIST;
                        break;
                    case INCORRECT_PASSWORD:
                        loginResult = INCORRECT_PASSWORD;
                        break;
                    case ONLINE_USER_AMOUNT_EXCEED_LIMITATION:
                        loginResult = ONLINE_USER_AMOUNT_EXCEED_LIMITATION;
                        break;
                    case GATEWAY_DISCONNNECTED_FROM_SERVER:
                        loginResult = GATEWAY_DISCONNNECTED_FROM_SERVER;
                        break;
                    default:
                        loginResult = UNKNOWN;
                        break;
                }
                return loginResult;
            }

            /**
             * Although private, this is reachable from loginResult because nested classes share
             * private access within their outer class.
             */
            private String getDetail() {
                return detail;
            }
        }

        public static Message loginResult(LoginResult result) {
            // Message.obtain takes a pooled instance when one is free, instead of allocating a new
            // one.
            Message msg = Message.obtain();
            msg.what = MSG_WHAT;
            Bundle bundle = new Bundle();
            // The enum is stored as Serializable so the receiver can cast it back and compare it
            // with the constants. The detail string is stored beside it for direct display.
            bundle.putSerializable(BUNDLE_KEY_LOGIN_RESULT, result);
            bundle.putString(BUNDLE_KEY_DETAIL, result.getDetail());
            msg.setData(bundle);
            return msg;
        }
    }

    public static class LOCAL {
        private static final int MSG_WHAT = MSG_WHAT_LOCAL;

        public static enum UpdateDeivceListResult {
            SUCCESS("获取智能网关设备列表成功"),
            EMPTY_LIST("智能网关设备列表为空，请及时配置"),
            TIMEOUT("获取智能网关设备列表失败，网络超时");

            private final String detail;

            private UpdateDeivceListResult(String detail) {
                this.detail = detail;
            }

            private String getDetail() {
                return detail;
            }
        }

        /**
         * Same layout as loginResult, but under the local what code and the device-list key. A
         * null result fails at getDetail.
         */
        public static Message updateDeviceListResult(UpdateDeivceListResult result) {
            Message msg = Message.obtain();
            msg.what = MSG_WHAT;
            Bundle bundle = new Bundle();
            bundle.putSerializable(BUNDLE_KEY_UPDATE_DEVICE_LIST_RESULT, result);
            bundle.putString(BUNDLE_KEY_DETAIL, result.getDetail());
            msg.setData(bundle);
            return msg;
        }
    }
}
