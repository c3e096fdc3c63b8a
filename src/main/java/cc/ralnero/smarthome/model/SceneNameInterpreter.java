/*
 * Single-method lookup from scene id to name, implemented by Scene.
 */
package cc.ralnero.smarthome.model;

/**
 * 根据场景id给出场景名称, 未知时返回null
 */
public interface SceneNameInterpreter {
    String interpret(int id);
}
