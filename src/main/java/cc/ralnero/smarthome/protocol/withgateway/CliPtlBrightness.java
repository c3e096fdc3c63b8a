/*
 * Holds a dimmable lamp's brightness together with its fade direction, and packs both into one
 * protocol byte and back. The low seven bits carry the brightness and the top bit marks fading
 * out.
 */
package cc.ralnero.smarthome.protocol.withgateway;

import java.io.Serializable;

/**
 * 调光灯亮度值<br>
 * 包括亮度值以及渐变显示的渐亮还是渐暗<br>
 * 
 */
public class CliPtlBrightness implements Serializable {
    private static final long serialVersionUID = 1L;

    private int brightness;
    private boolean isFadingIn;

    /**
     * 构造器<br>
     * 
     * @param brightness
     * @param isFadingIn
     * 
     */
    public CliPtlBrightness(int brightness, boolean isFadingIn) {
        this.brightness = brightness;
        this.isFadingIn = isFadingIn;
    }

    /**
     * 编码成一个字节, 低7位为亮度, 最高位置1表示渐暗<br>
     * 
     * @return
     * 
     */
    int encode() {
        // Only the low seven bits are kept, so brightness runs from 0 to 127; 130 would wrap to 2.
        int byteCode = this.brightness & 127;

        if(!isFadingIn) {
            // The top bit is always clear at this point, so XOR with 128 sets it. For example,
            // brightness 50 fading out encodes as 178.
            byteCode ^= 128;
        }
        return byteCode;
    }

    /**
     * 从一个字节的代码解码
     * 
     * @param code
     * @return
     * 
     */
    static CliPtlBrightness decode(int code) {
        int brightness = code & 127;
        // This reverses encode: 178 gives brightness 50 with the top bit set, so isFadingIn is
        // false.
        return new CliPtlBrightness(brightness, (code & 128) == 0);
    }

    /**
     * 返回亮度值
     * 
     * @return
     * 
     */
    public int getBrightness() {
        return brightness;
    }

    /**
     * 返回是否为渐亮模式<br>
     * 
     * @return
     * 
     */
    public boolean isFadingIn() {
        return isFadingIn;
    }
}
