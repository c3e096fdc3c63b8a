/*
 * Static helpers that turn gateway-reported device maps into bean lists for the per-kind database
 * classes, and pass queries and renames straight through to those classes. Curtain, light and
 * socket updates take a sparse array keyed by area id, whose values map device id to a dimmable
 * state. Existence and landing updates take area id mapped to a set of device ids. Each bulk
 * update builds the full list first and then makes one database call. The no-argument area refresh
 * reads area ids back from the light, curtain and socket tables, so it reflects whatever those
 * updates last stored and should run after them.
 */
package cc.ralnero.smarthome.model;

import android.util.SparseArray;

import cc.ralnero.smarthome.bean.CurtainItem;
import cc.ralnero.smarthome.bean.DimmableLightItem;
import cc.ralnero.smarthome.bean.LightItem;
import cc.ralnero.smarthome.bean.SocketItem;
import cc.ralnero.smarthome.bean.SwitchItem;
import cc.ralnero.smarthome.db.AreaDb;
import cc.ralnero.smarthome.db.CurtainDb;
import cc.ralnero.smarthome.db.ExistenceDb;
import cc.ralnero.smarthome.db.LandingDb;
import cc.ralnero.smarthome.db.LightDb;
import cc.ralnero.smarthome.db.ProtocolConverterDb;
import cc.ralnero.smarthome.db.SocketDb;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlDimmableState;
import cc.ralnero.smarthome.protocol.withgateway.SwOptProtocolConverter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DeviceHelper {
    
    public static void updateAreaDb() {
        LinkedHashSet<Integer> lightSet = LightDb.queryAreaIdWhichHasLight();
        LinkedHashSet<Integer> curtainSet = CurtainDb.queryAreaIdWhichHasCurtain();
        LinkedHashSet<Integer> socketSet = SocketDb.queryAreaIdWhichHasSocket();
        
        updateAreaDb(lightSet, curtainSet, socketSet);
    }
    
    /**
     * Overload for callers that already hold the three area-id sets; AreaDb receives them in
     * light, curtain, socket order.
     */
    public static void updateAreaDb(Set<Integer> lightSet, Set<Integer> curtainSet, Set<Integer> socketSet) {
        AreaDb.updateArea(lightSet, curtainSet, socketSet);
    }
    
    /**
     * Flattens area id and device id pairs into CurtainItems, using only the keys and ignoring the
     * dimmable-state values. For example {3: {1: x, 2: y}} gives CurtainItem(1, 3) and
     * CurtainItem(2, 3), then one updateCurtains call with both. A null outer map, or a null inner
     * map, throws NullPointerException.
     */
    public static void updateCurtainDb(SparseArray<SparseArray<CliPtlDimmableState>> list) {
        List<CurtainItem> items = new ArrayList<>();
        
        for(int i = 0; i < list.size(); i++)  {
            int areaId = list.keyAt(i);
            // get(keyAt(i)) returns the same inner map as valueAt(i).
            SparseArray<CliPtlDimmableState> subList = list.get(areaId);
            
            for(int j = 0; j < subList.size(); j++) {
                int id = subList.keyAt(j);
                
                items.add(new CurtainItem(id, areaId));
            }
        }
        
        CurtainDb.updateCurtains(items);
    }
    
    /**
     * Same traversal as updateCurtainDb, but here each state value chooses the bean class.
     */
    public static void updateLightDb(SparseArray<SparseArray<CliPtlDimmableState>> list) {
        List<LightItem> items = new ArrayList<>();
        
        for(int i = 0; i < list.size(); i++)  {
            int areaId = list.keyAt(i);
            SparseArray<CliPtlDimmableState> subList = list.get(areaId);
            
            for(int j = 0; j < subList.size(); j++) {
                int id = subList.keyAt(j);
                
                // Only lights reported as dimmable-enabled become dimmable items
                CliPtlDimmableState type = subList.valueAt(j);
                // Any other value, including null, yields a plain LightItem: {2: {4: ENABLED, 6:
                // other}} gives DimmableLightItem(4, 2) and LightItem(6, 2).
                if(type == CliPtlDimmableState.ENABLED)
                    items.add(new DimmableLightItem(id, areaId));
                else
                    items.add(new LightItem(id, areaId));
            }
        }
        
        LightDb.updateLights(items);
    }
    
    /**
     * Same flattening as updateCurtainDb: every device id becomes a SocketItem and the state
     * values are ignored.
     */
    public static void updateSocketDb(SparseArray<SparseArray<CliPtlDimmableState>> list) {
        List<SocketItem> items = new ArrayList<>();
        
        for(int i = 0; i < list.size(); i++)  {
            int areaId = list.keyAt(i);
            SparseArray<CliPtlDimmableState> subList = list.get(areaId);
            
            for(int j = 0; j < subList.size(); j++) {
                int id = subList.keyAt(j);
                
                items.add(new SocketItem(id, areaId));
            }
        }
        
        SocketDb.updateSockets(items);
    }
    
    /**
     * Each device id in an area's set becomes one EXISTENCE SwitchItem with a null name. HashSet
     * iteration order is unspecified, so the order of items within an area is not fixed.
     */
    public static void updateExistenceDb(SparseArray<HashSet<Integer>> list) {
        List<SwitchItem> items = new ArrayList<>();
        
        for(int i = 0; i < list.size(); i++)  {
            int areaId = list.keyAt(i);
            HashSet<Integer> subList = list.valueAt(i);
            Iterator<Integer> iter = subList.iterator();
            
            while(iter.hasNext()) {
                int id = iter.next();
                items.add(new SwitchItem(id, DevCategory.EXISTENCE, null, areaId));
            }
        }
        
        ExistenceDb.updateExistence(items);
    }
    
    /**
     * Single-device overload that, unlike the bulk update, carries a name; id, name and area go to
     * ExistenceDb unchanged.
     */
    public static void updateExistenceDb(int id, String name, int areaId) {
        ExistenceDb.updateExistence(id, name, areaId);
    }
    
    /**
     * Mirror of updateExistenceDb for landing switches: items are tagged LANDING and sent to
     * LandingDb.
     */
    public static void updateLandingDb(SparseArray<HashSet<Integer>> list) {
        List<SwitchItem> items = new ArrayList<>();
        
        for(int i = 0; i < list.size(); i++)  {
            int areaId = list.keyAt(i);
            HashSet<Integer> subList = list.valueAt(i);
            Iterator<Integer> iter = subList.iterator();
            
            while(iter.hasNext()) {
                int id = iter.next();
                items.add(new SwitchItem(id, DevCategory.LANDING, null, areaId));
            }
        }
        
        LandingDb.updateLanding(items);
    }
    
    public static void updateLandingDb(int id, String name, int areaId) {
        LandingDb.updateLanding(id, name, areaId);
    }
    
    public static void updateProtocolConverterDb(int id, String name, int areaId) {
        ProtocolConverterDb.updateProtocolConverter(id, name, areaId);
    }
    
    /**
     * Bulk overload: the converter records go to ProtocolConverterDb without any conversion here.
     */
    public static void updateProtocolConverterDb(List<SwOptProtocolConverter> array) {
        ProtocolConverterDb.updateProtocolConverter(array);
    }
    
    public static ArrayList<CurtainItem> queryActiveCurtainItemsInArea(int areaId) {
        return CurtainDb.queryActiveCurtainItemsInArea(areaId);
    }
    
    /**
     * Returns LightDb's active-in-area result, the same scope as the curtain and socket in-area
     * queries.
     */
    public static ArrayList<LightItem> queryLightItemsInArea(int areaId) {
        return LightDb.queryActiveLightItemsInArea(areaId);
    }
    
    public static ArrayList<LightItem> queryActiveLightItems() {
        return LightDb.queryActiveLightItems();
    }
    
    public static String queryLightName(int areaId, int id) {
        return LightDb.queryLightName(areaId, id);
    }
    
    public static ArrayList<CurtainItem> queryActiveCurtainItems() {
        return CurtainDb.queryActiveCurtainItems();
    }
    
    /**
     * The area id and device id together select the light; the database layer's boolean result is
     * returned unchanged.
     */
    public static boolean updateLightName(int areaId, int id, String newName) {
        return LightDb.updataLightName(areaId, id, newName);
    }
    
    public static boolean updateCurtainName(int areaId, int id, String newName) {
        return CurtainDb.updataCurtainName(areaId, id, newName);
    }
    
    public static ArrayList<SocketItem> queryActiveSocketItems() {
        return SocketDb.queryActiveSocketItems();
    }
    
    public static ArrayList<SwitchItem> queryActiveExistenceItems() {
        return ExistenceDb.queryActiveExistenceItems();
    }
    
    public static SwitchItem queryActiveExistenceItem(int deviceId) {
        return ExistenceDb.queryActiveExistenceItem(deviceId);
    }
    
    public static ArrayList<SwitchItem> queryActiveLandingItems() {
        return LandingDb.queryActiveLandingItems();
    }
    
    public static SwitchItem queryActiveLandingItem(int deviceId) {
        return LandingDb.queryActiveLandingItem(deviceId);
    }
    
    public static SwitchItem queryActiveProtocolConverterItem(int deviceId) {
        return ProtocolConverterDb.queryActiveProtocolConverterItem(deviceId);
    }
    
    public static ArrayList<SwitchItem> queryActiveProtocolConverterItems() {
        return ProtocolConverterDb.queryActiveProtocolConverterItems();
    }
    
    public static ArrayList<SocketItem> queryActiveSocketItemsInArea(int areaId) {
        return SocketDb.queryActiveSocketItemsInArea(areaId);
    }
    
    public static boolean updateSocketName(int areaId, int id, String newName) {
        return SocketDb.updataSocketName(areaId, id, newName);
    }
    
    /**
     * Returns only ids for the given area, not LightItems.
     */
    public static Set<Integer> queryActiveLightIdSet(int areaId) {
        return LightDb.queryActiveIdSet(areaId);
    }
    
}
