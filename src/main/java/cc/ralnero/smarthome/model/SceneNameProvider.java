/*
 * Hands out one shared Scene instance, created once when the class loads, as a
 * SceneNameInterpreter.
 */
package cc.ralnero.smarthome.model;

/**
 * 提供场景名称的解释器, 名称由{@link Scene}从数据库中查询
 */
public final class SceneNameProvider {

    private static final SceneNameInterpreter instance = new Scene();

    private SceneNameProvider() {
    }

    public static SceneNameInterpreter getInstance() {
        return instance;
    }
}
