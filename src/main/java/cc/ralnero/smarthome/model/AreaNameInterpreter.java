/*
 * Single-method lookup from area id to name, implemented by Area.
 */
package cc.ralnero.smarthome.model;

/**
 * 根据区域id给出区域名称, 未知时返回null
 */
public interface AreaNameInterpreter {
    String interpret(int id);
}
