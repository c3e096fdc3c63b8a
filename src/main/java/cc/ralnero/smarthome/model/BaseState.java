/*
 * Subclasses decide in saveState whether a message changed anything. setChanged must come before
 * notifyObservers, or Observable notifies no one.
 */
package cc.ralnero.smarthome.model;

import cc.ralnero.smarthome.protocol.withgateway.CliPtlMsg;

import java.util.Observable;

/**
 * 设备状态缓存的基类. 网关推送的状态消息经setState保存, 保存成功时通知所有观察者.
 */
public abstract class BaseState extends Observable {

    public void setState(CliPtlMsg pm) {
        if (saveState(pm)) {
            setChanged();
            notifyObservers();
        }
    }

    /**
     * 从状态消息中取出并保存状态
     * 
     * @return 状态已保存时返回true
     */
    protected abstract boolean saveState(CliPtlMsg pm);
}
