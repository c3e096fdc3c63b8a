/*
 * Validates network settings typed as text, using Android's IP_ADDRESS pattern for IP and DNS
 * addresses and hand parsing for netmasks and ports.
 */
package cc.ralnero.smarthome.tool;

import android.util.Patterns;

public class PatternsUtils {
	
	private PatternsUtils(){
		throw new AssertionError();
	}

	public static boolean matchIpAddr(String ipAddr){
		return Patterns.IP_ADDRESS.matcher(ipAddr).matches();
	}
	
	public static boolean matchDnsAddr(String ipAddr){
		if (ipAddr.equals("0.0.0.0")){//允许dns0.0.0.0
			return true;
		} else {
			return Patterns.IP_ADDRESS.matcher(ipAddr).matches();
		}
	}
	
	
	public static boolean matchNetmask(String str){
		
		try{
			String[] strs = str.split("\\.");
			int[] ints = new int[4];
			for(int i = 0; i < 4; ++i){
				ints[i] = Integer.parseInt(strs[i]);
			}
			boolean isPrevBitOne = false;
			for(int i = 3; i >= 0; --i){
				for(int j = 0; j < 8; ++j){
					//从最低位开始逐位检查，一旦出现1，更高的位必须全为1，如255.255.255.0
					boolean isCurrBitOne = (((ints[i] >> j) & 0x01) == 1);
					if (isPrevBitOne && !isCurrBitOne){// 1之后又出现0，非法情况
						return false;
					}
					isPrevBitOne = isCurrBitOne;
				}
			}
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * 
	 * @param str
	 * @return 如果输入非法，则返回-1
	 */
	public static int matchPort(String str){
		// Stays -1 for non-numeric text and is reset to -1 outside 0 to 65535, so "65536" returns
		// -1.
		int port = -1;
		try{
			port = Integer.valueOf(str);
			if (port < 0 || port > 65535){
				port = -1;
			}
		}catch(NumberFormatException e){
			//doNothing
		}
		return port;
	}
}
