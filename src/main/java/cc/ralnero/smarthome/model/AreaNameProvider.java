/*
 * Hands out one shared Area instance, created once when the class loads, as an
 * AreaNameInterpreter.
 */
package cc.ralnero.smarthome.model;

/**
 * 提供区域名称的解释器, 名称由{@link Area}从数据库中查询
 */
public final class AreaNameProvider {

    private static final AreaNameInterpreter instance = new Area();

    private AreaNameProvider() {
    }

    public static AreaNameInterpreter getInstance() {
        return instance;
    }
}
