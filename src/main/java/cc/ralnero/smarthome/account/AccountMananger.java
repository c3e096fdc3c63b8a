/*
 * Talks to the account server with HTTP form posts. Each public method builds a body and posts it
 * to the base URL from Setting plus a fixed path. It then reads the integer errorCode nested under
 * "result" in the JSON reply. Every request carries the same headers from defaultRequestProperty,
 * including a Basic authorization value computed once when the class loads. A null reply,
 * unparseable JSON or absent keys all become ERRCODE_UNDEFINED, while an IOException from
 * HttpManager.post passes through to the caller. Only fetchUserInfo also parses a user record,
 * returning code and record together in a Result.
 */
package cc.ralnero.smarthome.account;

import android.util.Base64;

import cc.ralnero.smarthome.http.HttpManager;
import cc.ralnero.smarthome.http.RequestProperty;
import cc.ralnero.smarthome.preferences.Setting;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountMananger {

	/**
	 * Connect and read timeouts handed to HttpManager.post in that argument order; every request
	 * in this class uses the same pair.
	 */
	private static final int CONN_TIMEOUT = 3000;
	private static final int READ_TIMEOUT = 2000;
	private static final String CONN_CLOSE = "close";
	private static final String CONTENT_TYPE = "application/x-www-form-urlencoded";
	private static final String AUTH_USERNAME = "YOUR_AUTH_USERNAME";
	private static final String AUTH_PASSWORD = "YOUR_AUTH_PASSWORD";
	private static final String BASE_URL = "http://203.0.113.38:8082/";
	
	/**
	 * Each path is appended directly to the configured base with no separator added, so the base
	 * must end in a slash for the two to join.
	 */
	private static final String RELATIVE_URL_CHANGE_PASSWORD = "ChangePassword/";
	private static final String RELATIVE_URL_RECOVER_PASSWORD = "Recover/";
	private static final String RELATIVE_URL_SIGN_UP = "SignUp/";
	private static final String RELATIVE_URL_SET_USER_INFO = "SetUserInfo/";
	private static final String RELATIVE_URL_GET_USER_INFO = "GetUserInfo/";
	
	/**
	 * Computed once during class initialization from the two constants above and shared by every
	 * request header.
	 */
	private static final String AUTH_BASE64 = encodeAuth(AUTH_USERNAME, AUTH_PASSWORD);
	
	/**
	 * Builds a new header set on each call: Connection close, the shared Basic authorization and a
	 * form-encoded content type that matches the bodies built by toFormData.
	 */
	private static RequestProperty defaultRequestProperty() {
		return new RequestProperty.RequestPropertyBuiler().connection(CONN_CLOSE).authorization(AUTH_BASE64).contentType(CONTENT_TYPE).build();
	}
	
	/**
	 * Pairs a server code with an optional payload; obj is non-null only after a successful
	 * fetchUserInfo, when it holds the parsed UserInfo.
	 */
	public static class Result {
		/**
		 * Local marker for a call that produced no usable errorCode: no reply, unparseable JSON,
		 * missing keys, or a success whose user record could not be parsed.
		 */
		public static final int ERRCODE_UNDEFINED = -1;

		public static final int ERRCODE_SUCCESS = 0;
		public static final int ERRCODE_FAILED = 1;
		public static final int ERRCODE_NONEXISTENT_USERNAME = 2;
		public static final int ERRCODE_INCORRECT_PASSWORD = 3;
		public static final int ERRCODE_EXCESSIVE_USERS = 4;
		public static final int ERRCODE_GATEWAY_NO_CONNECTION = 5;
		public static final int ERRCODE_INCORRECT_OLD_PASSWORD = 6;
		public static final int ERRCODE_NONEXISTENT_OLD_USERNAME = 7;
		public static final int ERRCODE_USERNAME_ALREADY_CHANGED = 8;
		public static final int ERRCODE_USERNAME_ALREADY_EXIST = 9;
		public static final int ERRCODE_SENDING_EMAIL_FAILED = 10;
		public static final int ERRCODE_DATEBASE_FAILED = 11;
		public static final int ERRCODE_NOT_VERIFIED = 12;
		public static final int ERRCODE_VERIFYING = 13;
		public static final int ERRCODE_EMAIL_ALREAY_REGISTERED = 14;
		public static final int ERRCODE_INCORRECT_EMAIL_FORMAT = 15;
		public static final int ERRCODE_NONEXISTENT_GATEWAY = 16;
		
		public final int code;
		public final Object obj;
		
		public Result(final int code, final Object obj) {
			this.code = code;
			this.obj = obj;
		}
		
		public Result(final int code) {
			this.code = code;
			this.obj = null;
		}
		
		/**
		 * Maps a code to a Chinese user-facing message. Every code from 0 to 16 has a case, so
		 * only ERRCODE_UNDEFINED or an unknown value keeps the default failure text set before the
		 * switch.
		 */
		public static String errcodeDetail(final int errcode) {
			String result = "失败，未知错误";
			switch (errcode) {
			case ERRCODE_SUCCESS:
				result = "成功";
				break;
			case ERRCODE_FAILED:
				result = "失败";
				break;
			case ERRCODE_SENDING_EMAIL_FAILED:
				result = "失败，Email发送注册失败";
				break;
			case ERRCODE_DATEBASE_FAILED:
				result = "失败，数据库错误";
				break;
			case ERRCODE_NOT_VERIFIED:
				result = "失败，此账号未能通过审核，详情请咨询代理商";
				break;
			case ERRCODE_VERIFYING:
				result = "失败，此账号还在审核中，请审核通过后再登录";
				break;
			case ERRCODE_EMAIL_ALREAY_REGISTERED:
				result = "失败，Email地址已经被注册";
				break;
			case ERRCODE_INCORRECT_EMAIL_FORMAT:
				result = "失败，Email地址格式不正确";
				break;
			case ERRCODE_NONEXISTENT_GATEWAY:
				result = "失败，智能网关未连接服务器或网关设备ID填写错误";
				break;
			case ERRCODE_NONEXISTENT_USERNAME:
				result = "失败，用户名不存在";
				break;
			case ERRCODE_INCORRECT_PASSWORD:
				result = "失败，密码不正确";
				break;
			case ERRCODE_EXCESSIVE_USERS:
				result = "失败，超过最大在线用户数限制";
				break;
			case ERRCODE_GATEWAY_NO_CONNECTION:
				result = "失败，智能网关与服务器未连接";
				break;
			case ERRCODE_INCORRECT_OLD_PASSWORD:
				result = "失败，旧密码不正确";
				break;
			case ERRCODE_NONEXISTENT_OLD_USERNAME:
				result = "失败，旧用户名不存在";
				break;
			case ERRCODE_USERNAME_ALREADY_CHANGED:
				result = "失败，该设备已经注册过，不能重复注册";
				break;
			case ERRCODE_USERNAME_ALREADY_EXIST:
				result = "失败，用户名已存在";
				break;
			}
			return result;
		}
	}
	
	/**
	 * Returns the server's errorCode unchanged, or -1 when the reply is null or lacks
	 * result.errorCode.
	 */
	public static int changePassword(final ChangePasswordInfo changePasswordInfo) throws IOException {
		RequestProperty requestProperty = defaultRequestProperty();
		String url = Setting.getAccountServerBaseUrl(BASE_URL) + RELATIVE_URL_CHANGE_PASSWORD;
		String result = HttpManager.post(url, requestProperty.getProperty(), changePasswordInfo.toFormData(), CONN_TIMEOUT, READ_TIMEOUT);
		if (result != null) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				// getJSONObject and getInt throw JSONException on a missing key or a wrong type,
				// and the catch then falls through to the -1 return; the other int-returning
				// methods share this pattern.
				return jsonObj.getJSONObject(Constants.JSON_KEY_RESULT).getInt(Constants.JSON_RESULT_KEY_ERRCODE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return Result.ERRCODE_UNDEFINED;
	}
	
	/**
	 * Sends a single email field with no trailing ampersand, unlike the multi-field bodies from
	 * toFormData; the value still goes through AccountInfo.encode.
	 */
	public static int recoverPassword(final String email) throws IOException {
		RequestProperty requestProperty = defaultRequestProperty();
		String url = Setting.getAccountServerBaseUrl(BASE_URL) + RELATIVE_URL_RECOVER_PASSWORD;
		String data = Constants.FIELD_EMAIL + AccountInfo.encode(email);
		String result = HttpManager.post(url, requestProperty.getProperty(), data, CONN_TIMEOUT, READ_TIMEOUT);
		if (result != null) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				return jsonObj.getJSONObject(Constants.JSON_KEY_RESULT).getInt(Constants.JSON_RESULT_KEY_ERRCODE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return Result.ERRCODE_UNDEFINED;
	}
	
	/**
	 * The body comes from RegInfo.toFormData, so the gateway ID sent is the converted form
	 * produced by RegInfo.Builder, not the raw input.
	 */
	public static int register(final RegInfo regInfo) throws IOException {
		RequestProperty requestProperty = defaultRequestProperty();
		String url = Setting.getAccountServerBaseUrl(BASE_URL) + RELATIVE_URL_SIGN_UP;
		String result = HttpManager.post(url, requestProperty.getProperty(), regInfo.toFormData(), CONN_TIMEOUT, READ_TIMEOUT);
		if (result != null) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				return jsonObj.getJSONObject(Constants.JSON_KEY_RESULT).getInt(Constants.JSON_RESULT_KEY_ERRCODE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return Result.ERRCODE_UNDEFINED;
	}
	
	/**
	 * Sends the whole UserInfo form, account and password fields included; reply handling is the
	 * same as in changePassword.
	 */
	public static int changeUserInfo(final UserInfo userInfo) throws IOException {
		RequestProperty requestProperty = defaultRequestProperty();
		String url = Setting.getAccountServerBaseUrl(BASE_URL) + RELATIVE_URL_SET_USER_INFO;
		String data = userInfo.toFormData();
		String result = HttpManager.post(url, requestProperty.getProperty(), data, CONN_TIMEOUT, READ_TIMEOUT);
		if (result != null) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				return jsonObj.getJSONObject(Constants.JSON_KEY_RESULT).getInt(Constants.JSON_RESULT_KEY_ERRCODE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return Result.ERRCODE_UNDEFINED;
	}
	
	/**
	 * Returns a Result instead of an int because a success must also carry the parsed UserInfo.
	 */
	public static Result fetchUserInfo(final AccountInfo accountInfo) throws IOException {
		RequestProperty requestProperty = defaultRequestProperty();
		String url = Setting.getAccountServerBaseUrl(BASE_URL) + RELATIVE_URL_GET_USER_INFO;
		String result = HttpManager.post(url, requestProperty.getProperty(), accountInfo.toFormData(), CONN_TIMEOUT, READ_TIMEOUT);
		if (result != null) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				// parseResult catches its own JSONException and yields -1, so valid JSON without
				// an errorCode ends up as Result(-1) through the else branch.
				int errcode = parseResult(jsonObj);
				if (errcode == Result.ERRCODE_SUCCESS) {
					UserInfo userInfo = parseUserInfo(jsonObj);
					// A success reply whose userInfo block lacks any of the seven keys yields a
					// null record, and the code is then downgraded to -1, so callers never see
					// success without a payload.
					return new Result(userInfo != null ? errcode : Result.ERRCODE_UNDEFINED, userInfo);
				} else {
					return new Result(errcode);
				}
			} catch (JSONException e) {
				// Reached only when the reply is not valid JSON, because the two nested parsers
				// catch their own exceptions.
				e.printStackTrace();
			}
		}
		return new Result(Result.ERRCODE_UNDEFINED);
	}
	
	private static int parseResult(final JSONObject json) {
		int errcode = Result.ERRCODE_UNDEFINED;
		try {
			errcode = json.getJSONObject(Constants.JSON_KEY_RESULT).getInt(Constants.JSON_RESULT_KEY_ERRCODE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return errcode;
	}
	
	/**
	 * All seven fields are read with getString, which throws on a missing key. The empty catch
	 * then leaves userInfo null instead of building a partial record. The reply carries no
	 * credentials, so the two-argument builder leaves username and password null.
	 */
	private static UserInfo parseUserInfo(final JSONObject json) {
		UserInfo userInfo = null;
		try {
			JSONObject jsonUserInfo = json.getJSONObject(Constants.JSON_KEY_USER_INFO);
			String phoneNumber = jsonUserInfo.getString(Constants.JSON_USER_INFO_KEY_PHONE_NUMBER);
			String email = jsonUserInfo.getString(Constants.JSON_USER_INFO_KEY_EMAIL);
			String address = jsonUserInfo.getString(Constants.JSON_USER_INFO_KEY_ADDRESS);
			String extraPhoneNumber1 = jsonUserInfo.getString(Constants.JSON_USER_INFO_KEY_EXTRA_PHONE_NUMBER1);
			String extraPhoneNumber2 = jsonUserInfo.getString(Constants.JSON_USER_INFO_KEY_EXTRA_PHONE_NUMBER2);
			String extraPhoneNumber3 = jsonUserInfo.getString(Constants.JSON_USER_INFO_KEY_EXTRA_PHONE_NUMBER3);
			String extraPhoneNumber4 = jsonUserInfo.getString(Constants.JSON_USER_INFO_KEY_EXTRA_PHONE_NUMBER4);
			final UserInfo.Builder builder = new UserInfo.Builder(phoneNumber, email);
			builder.address(address).extraPhoneNumber1(extraPhoneNumber1).extraPhoneNumber2(extraPhoneNumber2).
					extraPhoneNumber3(extraPhoneNumber3).extraPhoneNumber4(extraPhoneNumber4);
			userInfo = builder.build();
		} catch (JSONException e) {
		}
		return userInfo;
	}
	
	/**
	 * Produces a Basic header value. For username a and password b, "a:b" encodes to YTpi and the
	 * result is "Basic YTpi". NO_WRAP keeps line breaks out of the Base64 text, which would
	 * otherwise break the header.
	 */
	private static String encodeAuth(final String username, final String password) {
		String auth = username + ":" + password;
		String base64Auth = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
		return "Basic " + base64Auth;
	}
}
