/*
 * Converts server login outcomes into integer result codes and turns login or device-list codes
 * back into hint strings for display. Login.codeFrom and Login.getHint round-trip codes 1 to 6
 * through the SerLoginResult constants of the same names. Any other outcome becomes TIMEOUT, which
 * has its own fixed hint.
 */
package cc.ralnero.smarthome.result;

import cc.ralnero.smarthome.protocol.withserver.SerLoginResult;

public class Result
{
	public static final String	ACTION_REMOTE_LOGIN_RESULT	= "cc.ralnero.smarthome.action.ACTION_LOGIN_RESULT";
	public static final String	EXTRA_CODE					= "cc.ralnero.smarthome.EXTRA_RESULT_CODE";
	final static String			MSG_WHAT_LOGIN_RESULT		= "";

	public static class Login
	{
		public final static int SUCCESS									= 1;
		public final static int FAILED									= 2;
		public static final int USER_DO_NOT_EXIST						= 3;
		public static final int INCORRECT_PASSWORD						= 4;
		public static final int ONLINE_USER_AMOUNT_EXCEED_LIMITATION	= 5;
		public static final int GATEWAY_DISCONNNECTED_FROM_SERVER		= 6;
		public static final int TIMEOUT									= 7;

		/**
		 * Any SerLoginResult constant not named below falls to default and maps to TIMEOUT (7), so
		 * a new enum constant is reported as a timeout until a case is added. A null result throws
		 * NullPointerException at the switch.
		 */
		public static int codeFrom(SerLoginResult result)
		{
			int code;
			switch (result)
			{
			case SUCCESS:
				code = SUCCESS;
				break;
			case FAILED:
				code = FAILED;
				break;
			case USER_DO_NOT_EXIST:
				code = USER_DO_NOT_EXIST;
				break;
			case INCORRECT_PASSWORD:
				code = INCORRECT_PASSWORD;
				break;
			case ONLINE_USER_AMOUNT_EXCEED_LIMITATION:
				code = ONLINE_USER_AMOUNT_EXCEED_LIMITATION;
				break;
			case GATEWAY_DISCONNNECTED_FROM_SERVER:
				code = GATEWAY_DISCONNNECTED_FROM_SERVER;
				break;
			default:
				code = TIMEOUT;
				break;
			}
			return code;
		}

		/**
		 * For codes 1 to 6 the text comes from SerLoginResult's toString, so changing that enum's
		 * text changes these hints. Code 7 and any unknown code, such as 0 or 8, get fixed strings
		 * instead.
		 */
		public static String getHint(int code)
		{
			String hint;
			switch (code)
			{
			case SUCCESS:
				hint = SerLoginResult.SUCCESS.toString();
				break;
			case FAILED:
				hint = SerLoginResult.FAILED.toString();
				break;
			case USER_DO_NOT_EXIST:
				hint = SerLoginResult.USER_DO_NOT_EXIST.toString();
				break;
			case INCORRECT_PASSWORD:
				hint = SerLoginResult.INCORRECT_PASSWORD.toString();
				break;
			case ONLINE_USER_AMOUNT_EXCEED_LIMITATION:
				hint = SerLoginResult.ONLINE_USER_AMOUNT_EXCEED_LIMITATION.toString();
				break;
			case GATEWAY_DISCONNNECTED_FROM_SERVER:
				hint = SerLoginResult.GATEWAY_DISCONNNECTED_FROM_SERVER.toString();
				break;
			case TIMEOUT:
				hint = "远程登录失败,网络超时";
				break;
			default:
				hint = "远程登录失败";
				break;
			}
			return hint;
		}

	}

	/**
	 * These codes start at 0, while Login codes start at 1, so the same int means different
	 * outcomes in the two classes.
	 */
	public static class updateDeviceList
	{
		public static final int	SUCCESS		= 0;
		public static final int	EMPTY_LIST	= 1;
		public static final int	TIMEOUT		= 2;

		/**
		 * Any code outside 0 to 2 gets the generic failure hint.
		 */
		public static String getHint(int code)
		{
			String hint;
			switch (code)
			{
			case SUCCESS:
				hint = "获取智能网关设备列表成功";
				break;
			case EMPTY_LIST:
				hint = "智能网关设备列表为空，请及时配置";
				break;
			case TIMEOUT:
				hint = "获取智能网关设备列表失败,网络超时";
				break;
			default:
				hint = "获取智能网关设备列表失败";
				break;
			}
			return hint;
		}
	}

}
