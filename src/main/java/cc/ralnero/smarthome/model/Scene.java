/*
 * Manages scenes. It reads and deletes them through SceneDb and DeviceListOfSceneDb, and creates
 * or replaces them with either a built-in image index or a bitmap saved as a PNG file. It also
 * converts a scene's per-category device actions into the protocol's CliPtlSceneActions. The two
 * check methods build the gateway message only to test whether the id and the device count fit,
 * and report a RESULT. A scene is stored as a device list plus a scene row under the same id, and
 * every create or remove touches both.
 */
package cc.ralnero.smarthome.model;

import android.graphics.Bitmap;

import cc.ralnero.smarthome.bean.DeviceItem;
import cc.ralnero.smarthome.bean.DimmableLightItem;
import cc.ralnero.smarthome.bean.SceneItem;
import cc.ralnero.smarthome.db.DeviceListOfSceneDb;
import cc.ralnero.smarthome.db.SceneDb;
import cc.ralnero.smarthome.protocol.base.OverLimitationOfLengthException;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlActionBit;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlBrightness;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlDevType;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlMsg;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlSceneActions;
import cc.ralnero.smarthome.res.FileHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Scene implements SceneNameInterpreter {
    
    private static final String TAG = Scene.class.getSimpleName();
    
    
    public static ArrayList<SceneItem> getSceneItemsByOrder() {
        return SceneDb.querySceneItemsByOrder();
    }
    
    public static SceneItem getSceneItem(int sceneId) {
        return SceneDb.querySceneItemById(sceneId);
    }
    
    public static int getMinAvailableId() {
        return SceneDb.getMinAvailableId();
    }
    
    
    /**
     * Deletes the external image file first (only for non-internal images that have a name), then
     * the device list, then the scene row; an unknown id does nothing.
     */
    public static void removeScene(int id) {
        SceneItem item = SceneDb.querySceneItemById(id);
        
        if(item != null) {
            if(!item.isInternalImage()) {
                String img = item.getExternalImageName();
                if(img != null)  FileHelper.removeExternalImage(img);       
            }
            DeviceListOfSceneDb.removeDeviceList(id);
            SceneDb.removeScene(id);            
        }
    }
    
    /**
     * Writes the device list before the scene row; the return value reflects only the scene-row
     * update, so the device list stays written even when this returns false.
     */
    public static boolean createScene(int id, String name, HashMap<DevCategory, List<DeviceItem>> actionList, int img) {        
        DeviceListOfSceneDb.update(id, actionList);
        return SceneDb.updateScene(id, name, img);
    }  
    
    public static boolean createScene(int id, String name, HashMap<DevCategory, List<DeviceItem>> actionList, Bitmap img) {
        String imgStr;
        
        // A fresh file name is taken for each save, and nothing is written to the database unless
        // the PNG save succeeds.
        imgStr = FileHelper.getAvalialeExternalImageFileName();
        if(FileHelper.saveBitmapAsPng(img, imgStr)) {
            DeviceListOfSceneDb.update(id, actionList);
            return SceneDb.updateScene(id, name, imgStr);
        }
        
        return false;
    }
    
    /**
     * Replaces by delete-then-create under the same id, so an old external image file is deleted
     * even though the new scene uses an internal image.
     */
    public static boolean modifyScene(int id, String name, HashMap<DevCategory, List<DeviceItem>> actionList, int img) {
        removeScene(id);
        return createScene(id, name, actionList, img);
    }
    
    public static boolean modifyScene(int id, String name, HashMap<DevCategory, List<DeviceItem>> actionList, Bitmap img) {
        // The new PNG is saved before the old scene is removed, so a failed save keeps the old one.
        String imgStr = FileHelper.getAvalialeExternalImageFileName();
        if(!FileHelper.saveBitmapAsPng(img, imgStr)) return false;
        // From here the steps match the bitmap createScene, minus the save already done.
        removeScene(id);
        DeviceListOfSceneDb.update(id, actionList);
        return SceneDb.updateScene(id, name, imgStr);
    }
    
    /**
     * Packs two views of the same action list: non-dimmable actions from format and brightness
     * actions from formatDimmableLight. A null actionList leaves both fields null.
     */
    public static CliPtlSceneActions _format(HashMap<DevCategory, List<DeviceItem>> actionList) {
        CliPtlSceneActions scene = new CliPtlSceneActions();
        
        scene.commonList = format(actionList);
        scene.dimmableList = formatDimmableLight(actionList);
        
        return scene;
    }
    
    /*
     * Groups the non-dimmable device actions by protocol device type,
     * then by area id and device id.
     */
    public static HashMap<CliPtlDevType, HashMap<Integer, HashMap<Integer, CliPtlActionBit>>> format(HashMap<DevCategory, List<DeviceItem>> actionList) {
        
        // Stays null for a null actionList, so callers get null rather than an empty map.
        HashMap<CliPtlDevType, HashMap<Integer, HashMap<Integer, CliPtlActionBit>>> dest = null;
        
        if(actionList != null) {
            dest = new HashMap<CliPtlDevType, HashMap<Integer, HashMap<Integer, CliPtlActionBit>>>();
            
            Iterator<Map.Entry<DevCategory, List<DeviceItem>>> mapIter = actionList.entrySet().iterator();
            while(mapIter.hasNext()) {
                Map.Entry<DevCategory, List<DeviceItem>> entry = mapIter.next();
                
                DevCategory devCategory = entry.getKey();
                
                // Dimmable lights are handled by formatDimmableLight instead.
                if(devCategory == DevCategory.DIMMABLE_LIGHT) continue;
                
                List<DeviceItem> roomList = entry.getValue();
                
                HashMap<Integer, HashMap<Integer, CliPtlActionBit>> destRoomList = new HashMap<Integer, HashMap<Integer, CliPtlActionBit>>();
                Iterator<DeviceItem> listIter = roomList.iterator();
                while(listIter.hasNext()) {
                    DeviceItem devItem = listIter.next();
                    
                    int areaId = devItem.getAreaId();
                    int devId = devItem.getId();
                    CliPtlActionBit action = devItem.getAction();
                    
                    // The first device seen for an area creates that area's inner map and later
                    // ones reuse it; a repeated device id in the same area overwrites the earlier
                    // action.
                    if(!destRoomList.containsKey(areaId)) {
                        HashMap<Integer, CliPtlActionBit> srcRoomList = new HashMap<Integer, CliPtlActionBit>();
                        srcRoomList.put(devId, action);
                        destRoomList.put(areaId, srcRoomList);
                    } else {
                        HashMap<Integer, CliPtlActionBit> srcRoomList = destRoomList.get(areaId);
                        srcRoomList.put(devId, action);
                    }
                }
                
                // Only LIGHT, CURTAIN and SOCKET are stored; any other category is grouped and
                // then dropped. Example: LIGHT with items (area 2, id 5, a) and (area 2, id 7, b)
                // yields {LIGHT: {2: {5: a, 7: b}}}.
                if(devCategory == DevCategory.LIGHT)
                    dest.put(CliPtlDevType.LIGHT, destRoomList);
                if(devCategory == DevCategory.CURTAIN)
                    dest.put(CliPtlDevType.CURTAIN, destRoomList);
                if(devCategory == DevCategory.SOCKET)
                    dest.put(CliPtlDevType.SOCKET, destRoomList);
            }
        }
        
        return dest;
    }
    
    public static HashMap<Integer, HashMap<Integer, CliPtlBrightness>> formatDimmableLight(HashMap<DevCategory, List<DeviceItem>> actionList) {
        
        HashMap<Integer, HashMap<Integer, CliPtlBrightness>> dest = null;
        
        if(actionList != null) {
            dest = new HashMap<Integer, HashMap<Integer, CliPtlBrightness>>();
            
            Iterator<Map.Entry<DevCategory, List<DeviceItem>>> mapIter = actionList.entrySet().iterator();
            while(mapIter.hasNext()) {
                Map.Entry<DevCategory, List<DeviceItem>> entry = mapIter.next();
                
                DevCategory devCategory = entry.getKey();
                
                if(devCategory != DevCategory.DIMMABLE_LIGHT) continue;
                
                List<DeviceItem> roomList = entry.getValue();
                HashMap<Integer, CliPtlBrightness> destRoomList;
                
                Iterator<DeviceItem> listIter = roomList.iterator();
                while(listIter.hasNext()) {
                    DeviceItem devItem = listIter.next();
                    
                    int areaId = devItem.getAreaId();
                    int devId = devItem.getId();
                    // Every item in the DIMMABLE_LIGHT list must be a DimmableLightItem, or this
                    // cast throws ClassCastException.
                    DimmableLightItem brightnessItem = (DimmableLightItem) devItem;
                    CliPtlBrightness brightness = new CliPtlBrightness(brightnessItem.getBrightness(), brightnessItem.isFadingIn());
                    
                    // Grouped by area id, then by device id; a repeated id in one area keeps the
                    // last brightness.
                    destRoomList = dest.get(areaId);
                    if(destRoomList == null) {
                        destRoomList = new HashMap<Integer, CliPtlBrightness>();
                        dest.put(areaId, destRoomList);
                    }
                    destRoomList.put(devId, brightness);
                }
            }
            
        }
        
        return dest;
        
    }
    
    public static String querySceneName(int id) {
        return SceneDb.querySceneNameById(id);
    }
    
    public static int querySceneIdByName(String name) {
        return SceneDb.querySceneIdByName(name);
    }
    
    /**
     * An id is interpreted as its stored scene name.
     */
    @Override
    public String interpret(int id) {
        return querySceneName(id);
    }
    
    public static RESULT checkSceneMessage(int id, HashMap<DevCategory, List<DeviceItem>> actionList) {
        
        // Ids above 255 are rejected before any formatting.
        if(id > 255) return RESULT.OTHER;
        
        CliPtlSceneActions map = _format(actionList);
        
        // A scene whose formatted actions are all unavailable is reported as OTHER.
        if(map.isAllUnavaliable()) return RESULT.OTHER;
        
        try {
            // The built message is discarded. Only an OverLimitationOfLengthException from its
            // construction matters here, meaning the actions do not fit in one message.
            CliPtlMsg.createCtlCustomScene(id, map);
        } catch (OverLimitationOfLengthException e) {
            return RESULT.TOO_MANY_DEVICES;
        }
        
        return RESULT.OK;
    }
    
    public static RESULT checkLocalSceneMessage(CliPtlDevType switchType, int switchId, int sceneId, 
            HashMap<DevCategory, List<DeviceItem>> actionList) {
        
        CliPtlSceneActions map = _format(actionList);
        
        if(map == null) return RESULT.OTHER;
        
        try {
            // Same length probe as checkSceneMessage, using the local-scene config message for the
            // given switch type, switch id and scene id.
            CliPtlMsg.createConfigLocalScene(switchType, switchId, sceneId, map);
        } catch (OverLimitationOfLengthException e) {
            return RESULT.TOO_MANY_DEVICES;
        }
        return RESULT.OK;
    }

    /**
     * Outcome of the check methods. toString returns the Chinese hint text (success, failure
     * because too many devices were selected, plain failure), so string conversion yields the hint
     * rather than the constant name.
     */
    public enum RESULT {
        OK("成功"), TOO_MANY_DEVICES("失败，选择设备过多"), OTHER("失败");
        
        private final String hint;
        
        private RESULT(String hint) {
            this.hint = hint;
        }
        
        @Override
        public String toString() {
            return hint;
        }
    }
    
}
