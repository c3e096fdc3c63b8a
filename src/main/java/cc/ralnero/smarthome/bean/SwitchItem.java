/*
 * Holds one switch device's id, name, category, gateway device id, ports and owning area, and
 * exposes them through the DeviceInf getters. Each constructor fills a different subset of fields,
 * and anything it leaves out stays 0 or null until a setter runs. The room reported by getRoomId
 * comes from the attached AreaItem once one is set, and from the stored roomId otherwise.
 */
package cc.ralnero.smarthome.bean;

import cc.ralnero.smarthome.model.DevCategory;

import java.io.Serializable;
import java.util.List;

public class SwitchItem implements Serializable, DeviceInf
{
    private static final long serialVersionUID = 1L;

    private final int id;
    private String name;
    private int roomId;
    private final DevCategory switchType;
    private String switchDeviceId;
    private List<PortItem> ports;
    
    private AreaItem areaItem;
    
    public SwitchItem(int id, String name, int roomId, DevCategory switchType, String switchDeviceId)
    {
        this.id = id;
        this.name = name;
        this.roomId = roomId;
        this.switchType = switchType;
        this.switchDeviceId = switchDeviceId;
    }
    
    /**
     * roomId is not assigned here, so it stays 0 until an AreaItem is attached.
     */
    public SwitchItem(int id, String name, DevCategory switchType, String switchDeviceId)
    {
        this.id = id;
        this.name = name;
        this.switchType = switchType;
        this.switchDeviceId = switchDeviceId;
    }
    
    /**
     * switchDeviceId is left null here and has no setter, so getSwitchDeviceId returns null for
     * items built this way.
     */
    public SwitchItem(int id, DevCategory switchType, String name, int roomId)
    {
        this.id = id;
        this.switchType = switchType;
        this.name = name;
        this.roomId = roomId;
    }

    /**
     * @return the id
     */
    @Override
    public int getId()
    {
        return id;
    }
    
    /**
     * @return the name
     */
    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public int getRoomId()
    {
        // The attached area wins over the stored roomId: an item built with roomId 3 and given an
        // area with id 7 reports 7, and reports 3 again only if the area is set back to null.
        return getAreaItem() != null ? getAreaItem().getId() : roomId;
    }
    
    @Override
    public DevCategory getSwitchType()
    {
        return switchType;
    }
    
    @Override
    public String getSwitchDeviceId()
    {
        return switchDeviceId;
    }

    @Override
    public List<PortItem> getPorts()
    {
        // Null until setPorts is called.
        return ports;
    }
    
    public void setPorts(List<PortItem> ports)
    {
        this.ports = ports;
    }
    
    public AreaItem getAreaItem()
    {
        return areaItem;
    }

    public void setAreaItem(AreaItem areaItem)
    {
        this.areaItem = areaItem;
    }
    
    @Override
    public String toString()
    {
        // Without a name the label is built from the id, so id 12 gives a label ending in "(#12)".
        return name != null ? name : "开关(#"+id+")";
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
}
