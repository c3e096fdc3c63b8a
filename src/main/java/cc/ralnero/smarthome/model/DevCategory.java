/*
 * Lists the device categories shown in the UI, each with a display name and an icon resource, and
 * converts between them and the gateway protocol's CliPtlDevType. Conversion covers light,
 * curtain, existence, landing and protocol converter in both directions. SOCKET and DIMMABLE_LIGHT
 * have no protocol counterpart here and map to null, as does any protocol type without a case.
 * Each constant also carries a settable do-not-disturb flag.
 */
package cc.ralnero.smarthome.model;

import cc.ralnero.smarthome.R;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlDevType;

public enum DevCategory {
    LIGHT("灯", R.drawable.device_ic_light),
    CURTAIN("窗帘 ", R.drawable.device_ic_curtain),
    SOCKET("插座 ", R.drawable.device_ic_socket),
    DIMMABLE_LIGHT("调光灯", R.drawable.device_ic_light),
    EXISTENCE("存在传感器", R.drawable.device_ic_ex_sensor),
    LANDING("落地开关", R.drawable.device_ic_ld_sensor),
    PROTOCOL_CONVERTER("协议转换器", R.drawable.device_ic_ptl_converter);

    private String name;
    private int iconResId;
    /**
     * Unlike name and icon, this flag is mutable. Because each enum constant is a single shared
     * instance, a change is seen by every user of that constant for the rest of the process.
     */
    private boolean noDisturb;

    DevCategory(String name, int iconResId) {
        this.name = name;
        this.iconResId = iconResId;
    }

    public int getIconId() {
        return iconResId;
    }

    public String getName() {
        return name;
    }

    public boolean isNoDisturb() {
        return noDisturb;
    }

    public void setNoDisturb(boolean isNoDisturb) {
        noDisturb = isNoDisturb;
    }

    /**
     * A null type throws NullPointerException at the switch. Callers must check for a null return
     * on unsupported types.
     */
    public static DevCategory from(CliPtlDevType type) {
        DevCategory category;
        switch (type) {
            case LIGHT:
                category = LIGHT;
                break;
            case CURTAIN:
                category = CURTAIN;
                break;
            case EXISTENCE:
                category = EXISTENCE;
                break;
            case LANDING:
                category = LANDING;
                break;
            case PROTOCOL_CONVERTER:
                category = PROTOCOL_CONVERTER;
                break;
            default:
                category = null;
                break;
        }
        return category;
    }

    /**
     * Inverse of from for the five shared categories, so from(c.toCliPtlDevType()) returns c for
     * each of them.
     */
    public CliPtlDevType toCliPtlDevType() {
        CliPtlDevType type;
        switch (this) {
            case LIGHT:
                type = CliPtlDevType.LIGHT;
                break;
            case CURTAIN:
                type = CliPtlDevType.CURTAIN;
                break;
            case EXISTENCE:
                type = CliPtlDevType.EXISTENCE;
                break;
            case LANDING:
                type = CliPtlDevType.LANDING;
                break;
            case PROTOCOL_CONVERTER:
                type = CliPtlDevType.PROTOCOL_CONVERTER;
                break;
            default:
                type = null;
                break;
        }
        return type;
    }
}
