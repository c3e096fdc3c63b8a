/*
 * Holds a user's profile. It serves both as the body posted by AccountMananger.changeUserInfo and
 * as the record parsed from a fetchUserInfo reply. It is Serializable with a fixed
 * serialVersionUID. Builder takes the required values in its constructor and the extra phone
 * numbers and address through chained setters. toFormData uses the same layout as RegInfo's, minus
 * the gateway ID.
 */
package cc.ralnero.smarthome.account;

import java.io.Serializable;

public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String username;
	private final String password;
	private final String phoneNumber;
	private String extraPhoneNumber1;
	private String extraPhoneNumber2;
	private String extraPhoneNumber3;
	private String extraPhoneNumber4;
	private String address;
	private String email;

	private UserInfo(Builder builder) {
		this.username = builder.username;
		this.password = builder.password;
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
	
	private String format(final String src) {
		return AccountInfo.encode(src);
	}
	
	/**
	 * Starts with the account field and ends with a '&' after email. Username and password are
	 * always sent, so an instance built with the two-argument constructor passes null for both to
	 * AccountInfo.encode.
	 */
	public String toFormData() {
		StringBuffer sb = new StringBuffer();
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
		private final String phoneNumber;
		private String extraPhoneNumber1;
		private String extraPhoneNumber2;
		private String extraPhoneNumber3;
		private String extraPhoneNumber4;
		private String address;
		private String email;

		/**
		 * Full form for when the caller has the credentials, so that toFormData sends real account
		 * and password values.
		 */
		public Builder(String username, String password, String phoneNumber, String email) {
			this.username = username;
			this.password = password;
			this.phoneNumber = phoneNumber;
			this.email = email;
		}
		
		/**
		 * Used for records parsed from a server reply, which carry no credentials, so username and
		 * password stay null.
		 */
		public Builder(final String phoneNumber, final String email) {
			this.username = null;
			this.password = null;
			this.phoneNumber = phoneNumber;
			this.email = email;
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

		public UserInfo build() {
			return new UserInfo(this);
		}
	}
}
