/*
 * Defines the app's custom permission name as a constant that code can reference.
 */
package cc.ralnero.smarthome;

public final class Manifest
{
    public static final class permission
    {
        /*
         * 手机接收应用自定义消息
         */
        public static final String JPUSH_MESSAGE = "cc.ralnero.smarthome.permission.JPUSH_MESSAGE";
    }
}
