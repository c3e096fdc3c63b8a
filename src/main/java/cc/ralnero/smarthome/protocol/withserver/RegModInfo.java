/*
 * Immutable user profile built through RegModInfoBuilder. The builder's constructor requires the
 * username and phone number, and chained setters fill the optional fields. build copies every
 * field into a new RegModInfo. Optional fields never set stay null, so readers must treat null as
 * absent. A builder can be reused, and each build takes a snapshot of its current values.
 */
package cc.ralnero.smarthome.protocol.withserver;

import java.io.Serializable;

/**
 * 修改注册信息时提交的用户资料, 也是服务器返回的用户资料
 */
public class RegModInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String username;
    private final String phoneNumber;
    private final String extraPhoneNumber1;
    private final String extraPhoneNumber2;
    private final String extraPhoneNumber3;
    private final String extraPhoneNumber4;
    private final String address;
    private final String email;

    /**
     * Private, so the builder is the only way to create an instance.
     */
    private RegModInfo(RegModInfoBuilder builder) {
        this.username = builder.username;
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
     * Mutable staging object. username and phoneNumber are final because the constructor fixes
     * them.
     */
    public static final class RegModInfoBuilder {
        private final String username;
        private final String phoneNumber;
        private String extraPhoneNumber1;
        private String extraPhoneNumber2;
        private String extraPhoneNumber3;
        private String extraPhoneNumber4;
        private String address;
        private String email;

        public RegModInfoBuilder(String username, String phoneNumber) {
            this.username = username;
            this.phoneNumber = phoneNumber;
        }

        /**
         * Each setter returns the same builder so calls can chain. Setting a field twice keeps the
         * last value.
         */
        public RegModInfoBuilder extraPhoneNumber1(String extraPhoneNumber1) {
            this.extraPhoneNumber1 = extraPhoneNumber1;
            return this;
        }

        public RegModInfoBuilder extraPhoneNumber2(String extraPhoneNumber2) {
            this.extraPhoneNumber2 = extraPhoneNumber2;
            return this;
        }

        public RegModInfoBuilder extraPhoneNumber3(String extraPhoneNumber3) {
            this.extraPhoneNumber3 = extraPhoneNumber3;
            return this;
        }

        public RegModInfoBuilder extraPhoneNumber4(String extraPhoneNumber4) {
            this.extraPhoneNumber4 = extraPhoneNumber4;
            return this;
        }

        public RegModInfoBuilder address(String address) {
            this.address = address;
            return this;
        }

        public RegModInfoBuilder email(String email) {
            this.email = email;
            return this;
        }

        /**
         * Copies the field values, so later setter calls do not affect an instance already built.
         */
        public RegModInfo build() {
            return new RegModInfo(this);
        }
    }
}
