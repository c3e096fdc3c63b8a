/*
 * Checks form input for usernames, passwords, phone numbers, addresses, emails, device names,
 * Wi-Fi passwords and gateway ids. Each public isValid method takes a Context only to show a
 * ToastHelper message stating the rule when the check fails, and then returns the boolean, so
 * callers can chain checks and stop at the first false. convertGatewayId rewrites an id that
 * isValidGatewayId has already accepted.
 */
package cc.ralnero.smarthome.tool;

import android.content.Context;
import android.util.Patterns;

import java.util.Locale;
import java.util.regex.Pattern;

public class UserInputChecker {

	/**
	 * Length limits used by the checks below; the toast texts quote these constants, so changing
	 * one also changes its message.
	 */
	public static final int MAX_LENGTH_USERNAME = 20;
	public static final int MAX_LENGTH_PASSWORD = 20;
	
	public static final int LENGTH_MOBILE_PHONE_NUMBER = 11;
	public static final int LENGTH_GATEWAY_ID = 16;
	public static final int MAX_LENGTH_ADDRESS = 40;
	public static final int MAX_LENGTH_EMAIL = 100;
	public static final int MAX_LENGTH_DEVICE_NAME = 5; 
	
	public static boolean isValidUsername(Context context, String username){
		
		if (!isValidUsernameCharset(username) || username.length() > MAX_LENGTH_USERNAME){
			ToastHelper.show(context, "用户名格式不正确，用户名由数字，字母及下划线组成，不超过" + MAX_LENGTH_USERNAME + "个字符");
			return false;
		}else{
			return true;
		}		
	}
	
	public static boolean isValidPassword(Context context, String password){
		if (!isValidPasswordCharset(password) || password.length() > MAX_LENGTH_PASSWORD){
			ToastHelper.show(context, "密码格式不正确，密码由数字，字母及下划线组成，不超过" + MAX_LENGTH_PASSWORD + "个字符");
			return false;
		}else{
			return true;
		}		
	}
	
	public static boolean isIdenticalPasswords(Context context, String pw1, String pw2){
		boolean ret = pw1.equals(pw2);
		if (!ret){
			ToastHelper.show(context, "两次密码输入不一致");
		}
		return ret;
	}
	
	public static boolean isValidGatewayId(Context context,String text){
		// Valid means 16 hex characters whose last 8 also parse as a decimal int, so an id ending
		// in 0000000A fails at parseInt; convertGatewayId relies on exactly this form.
		boolean isValid = (text.length() == LENGTH_GATEWAY_ID) && isValidGatewayIdCharset(text);
		if(isValid){

			String macIndex = text.substring(8,LENGTH_GATEWAY_ID);
			
			try
			{
			   Integer.parseInt(macIndex);				   					
			}
			catch(NumberFormatException nfe)
			{
				isValid = false;
			}					
		}		
		
		if (!isValid){			
			ToastHelper.show(context, "网关ID格式不正确");
			return false;
		}else{
			return true;
		}		
	}

	public static boolean isValidGatewayIdCharset(String text){
		boolean isValid = true;
		
		for(int i = 0; i < text.length(); ++i){
			char ch = text.charAt(i);
			if ((ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F') || (ch >= '0' && ch <= '9')){
				//do nothing
			}else{
				isValid = false;
				break;
			}
		}
		return isValid;
	}
	
	public static String convertGatewayId(String gatewayId){
		// Keeps the first 8 characters, turns the decimal last 8 into 8 hex digits and uppercases
		// the result: "abcdef0100000255" becomes "ABCDEF01" + "000000ff", giving
		// "ABCDEF01000000FF". Eight decimal digits are at most 99999999, which is seven hex
		// digits, so the padding count is never negative.
		String rcuauth = gatewayId.substring(0,8);
		
		String macIndex = gatewayId.substring(8,LENGTH_GATEWAY_ID);
		
		String macIndexHexString = Integer.toHexString(Integer.parseInt(macIndex));
		int len = macIndexHexString.length();
		macIndex = StringUtils.repeat("0", 8 - len) + macIndexHexString;		

		rcuauth += macIndex;
		rcuauth = rcuauth.toUpperCase(Locale.ENGLISH);
		
		return rcuauth;

	}
	
	public static boolean isValidPhoneNumber(Context context, String mobilePhoneNumber){
		// Digits only and exactly 11 long; an empty string fails on the length test.
		boolean ret = isValidMobilePhoneCharset(mobilePhoneNumber) && (mobilePhoneNumber.length() == LENGTH_MOBILE_PHONE_NUMBER);
		if (!ret){
			ToastHelper.show(context, "手机号码格式不正确，请输入" + LENGTH_MOBILE_PHONE_NUMBER + "位手机号");
		}
		return ret;
	}
	
	public static boolean isValidAddress(Context context, String address){
		boolean ret = (address.length() <= MAX_LENGTH_ADDRESS);
		if (!ret){
			ToastHelper.show(context, "地址输入不要超过" + MAX_LENGTH_ADDRESS + "个字符");
		}
		return ret;
	}
	
	public static boolean isValidEmail(Context context, String email){
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		boolean ret = emailPattern.matcher(email).matches() && (email.length() <= MAX_LENGTH_EMAIL);
		if (!ret){
			ToastHelper.show(context, "Email格式不正确");
		}
		return ret;
		
	}
	
	private static boolean isValidMobilePhoneCharset(String s){
		boolean isValid = true;
		int len = s.length();
		for(int i = 0; i < len; ++i){
			char ch = s.charAt(i);
			if (ch >= '0' && ch <= '9'){
				//do nothing
			} else{
				isValid = false;
				break;
			}
		}
		return isValid;
	}
	
	
	private static boolean isValidUsernameCharset(String s){
		boolean isValid = true;
		
		int len = s.length();
		// Empty strings fail here, so usernames and passwords need 1 to 20 letters, digits or
		// underscores.
		if (len > 0){
			for(int i = 0; i < s.length(); ++i){
				char ch = s.charAt(i);
				if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || 
						(ch >= '0' && ch <= '9') || (ch == '_')){
					//do nothing
				}else{
					isValid = false;
					break;
				}
			}
		}else{
			isValid = false;
		}
		return isValid;
		
	}
	
	private static boolean isValidPasswordCharset(String s){
		//同用户名
		return isValidUsernameCharset(s);
	}

	public static boolean isValidDeviceName(Context context, String deviceName) {
		int length = deviceName.length();		
		// Accepts 1 to 5 characters of any kind; no charset check is applied.
		boolean ret = (length != 0) && (length <= MAX_LENGTH_DEVICE_NAME);
		if (!ret){
			ToastHelper.show(context, "设备名称不能超过" + MAX_LENGTH_DEVICE_NAME + "个字符");
		}
		return ret;
	}
	
	public static boolean isValidWpaPassword(Context context, String s){
		// WPA passphrases need at least 8 characters; there is no upper bound or charset check
		// here.
		boolean ret = s.length() >= 8;
		if (!ret){
            ToastHelper.show(context, "密码长度必须多于7个字符");
		}
		return ret;		
	}


	
	
}
