/*
 * Holds the fields of a sign-up request and turns them into a URL-form body for
 * AccountMananger.register. Values are fixed once built. Builder takes the five required values,
 * rewriting the gateway ID on the way in, and takes the extra phone numbers and address through
 * chained setters. toFormData then encodes each value with AccountInfo.encode and joins the
 * name=value pairs with ampersands in a fixed order.
 */
package cc.ralnero.smarthome.account;

import cc.ralnero.smarthome.tool.StringUtils;

import java.util.Locale;

public class RegInfo {
	private final String username;
	private final String password;
	private final String gatewayId;
	private final String phoneNumber;
	private String extraPhoneNumber1;
	private String extraPhoneNumber2;
	private String extraPhoneNumber3;
	private String extraPhoneNumber4;
	private String address;
	private String email;

	private RegInfo(Builder builder) {
		this.username = builder.username;
		this.password = builder.password;
		this.gatewayId = builder.gatewayId;
		this.phoneNumber = builder.phoneNumber;
		this.extraPhoneNumber1 = builder.extraPhoneNumber1;
		this.extraPhoneNumber2 = builder.extraPhoneNumber2;
		this.extraPhoneNumber3 = builder.extraPhoneNumber3;
		this.extraPhoneNumber4 = builder.extraPhoneNumber4;
		this.address = builder.address;
		this.email = builder.email;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
	
	public String getGatewayId() {
		return gatewayId;
	}
	
	public String getPhoneNumber() {
		return phoneNumber;
	}
	
	public String getExtraPhoneNumber1() {
		return extraPhoneNumber1;
	}
	
	public String getExtraPhoneNumber2() {
		return extraPhoneNumber2;
	}
	
	public String getExtraPhoneNumber3() {
		return extraPhoneNumber3;
	}
	
	public String getExtraPhoneNumber4() {
		return extraPhoneNumber4;
	}

	public String getAddress() {
		return address;
	}

	public String getEmail() {
		return email;
	}
	
	/**
	 * Every value, including optional ones that were never set, goes through AccountInfo.encode
	 * before it is placed after its field prefix.
	 */
	private String format(final String src) {
		return AccountInfo.encode(src);
	}
	
	/**
	 * The gateway ID comes first, and every pair, the last included, is followed by '&'. All ten
	 * fields are always sent, whether or not the optional setters were called.
	 */
	public String toFormData() {
		StringBuffer sb = new StringBuffer();
		sb.append(Constants.FIELD_GATEWAY_ID + format(gatewayId));
		sb.append("&");
		sb.append(Constants.FIELD_ACCOUNT + format(username));
		sb.append("&");
		sb.append(Constants.FIELD_PASSWORD + format(password));
		sb.append("&");
		sb.append(Constants.FIELD_PHONE_NUMBER + format(phoneNumber));
		sb.append("&");
		sb.append(Constants.FIELD_EXTRA_PHONE_NUMBER_1 + format(extraPhoneNumber1));
		sb.append("&");
		sb.append(Constants.FIELD_EXTRA_PHONE_NUMBER_2 + format(extraPhoneNumber2));
		sb.append("&");
		sb.append(Constants.FIELD_EXTRA_PHONE_NUMBER_3 + format(extraPhoneNumber3));
		sb.append("&");
		sb.append(Constants.FIELD_EXTRA_PHONE_NUMBER_4 + format(extraPhoneNumber4));
		sb.append("&");
		sb.append(Constants.FIELD_ADDRESS + format(address));
		sb.append("&");
		sb.append(Constants.FIELD_EMAIL + format(email));
		sb.append("&");
		return sb.toString();
	}

	public static final class Builder {
		private final String username;
		private final String password;
		private final String gatewayId;
		private final String phoneNumber;
		private String extraPhoneNumber1;
		private String extraPhoneNumber2;
		private String extraPhoneNumber3;
		private String extraPhoneNumber4;
		private String address;
		private String email;

		public Builder(String username, String password, String gatewayId, String phoneNumber, String email) {
			this.username = username;
			this.password = password;
			// Conversion runs in the constructor, so a malformed ID fails when the Builder is
			// created, before any request is built.
			this.gatewayId = convertGatewayId(gatewayId);
			this.phoneNumber = phoneNumber;
			this.email = email;
		}
		
		// Keeps the first 8 characters and turns the decimal serial in characters 8..16 into 8 upper-case hex digits
		private String convertGatewayId(final String strGatewayId) {
			// Needs at least 16 characters, or substring throws StringIndexOutOfBoundsException;
			// characters after the sixteenth are dropped. Example: ABCDEFGH00000255 keeps
			// ABCDEFGH, parses 255, gives hex ff, pads it to 000000ff and returns
			// ABCDEFGH000000FF.
			String prefix = strGatewayId.substring(0, 8);
			String postfix = strGatewayId.substring(8, 16);
			// parseInt throws NumberFormatException unless the eight characters form a decimal
			// integer. The largest eight-digit value, 99999999, is 5f5e0ff in hex, so a
			// non-negative serial always needs at least one padding zero.
			String num = Integer.toHexString(Integer.parseInt(postfix));
			String padding = StringUtils.repeat("0", 8 - num.length());
			postfix = padding + num;
			return (prefix + postfix).toUpperCase(Locale.ENGLISH);
		}

		public Builder extraPhoneNumber1(String extraPhoneNumber1) {
			this.extraPhoneNumber1 = extraPhoneNumber1;
			return this;
		}

		public Builder extraPhoneNumber2(String extraPhoneNumber2) {
			this.extraPhoneNumber2 = extraPhoneNumber2;
			return this;
		}

		public Builder extraPhoneNumber3(String extraPhoneNumber3) {
			this.extraPhoneNumber3 = extraPhoneNumber3;
			return this;
		}

		public Builder extraPhoneNumber4(String extraPhoneNumber4) {
			this.extraPhoneNumber4 = extraPhoneNumber4;
			return this;
		}

		public Builder address(String address) {
			this.address = address;
			return this;
		}

		public RegInfo build() {
			return new RegInfo(this);
		}
	}
}
