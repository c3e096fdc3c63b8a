package cc.ralnero.smarthome;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
