/*
 * Static facade over the area and light tables. It reads area lists, names and images through
 * AreaDb and LightDb, decides which areas the light page shows, and keeps stored image files in
 * step with area updates. Area ids above 12 count as extended, and they appear on the light page
 * only when at least one area that has a light carries such an id. It also acts as an
 * AreaNameInterpreter by looking names up in the database.
 */
package cc.ralnero.smarthome.model;

import android.graphics.Bitmap;
import android.util.SparseArray;

import cc.ralnero.smarthome.bean.AreaItem;
import cc.ralnero.smarthome.bean.LightItem;
import cc.ralnero.smarthome.db.AreaDb;
import cc.ralnero.smarthome.db.LightDb;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlAction;
import cc.ralnero.smarthome.res.FileHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class Area implements AreaNameInterpreter {

    /**
     * Scans only areas that have lights. Ids 3, 7 and 14 return true at 14, while ids within 1 to
     * 12 alone return false.
     */
    public static boolean isExtended() {
        ArrayList<AreaItem> areaItems = getAreaItemsWhichHasLight();
        boolean extended = false;
        for (AreaItem areaItem : areaItems) {
            if (areaItem.getId() > 12) {
                extended = true;
                break;
            }
        }
        return extended;
    }

    /**
     * Example: if the only areas with lights are 2 and 5, areas 13 and 15 are dropped from the
     * full list; if area 14 has a light, every area is kept. A null list from the database is
     * returned as is.
     */
    public static ArrayList<AreaItem> getAreaItemsForLightPage() {
        final boolean isExtended = isExtended();

        ArrayList<AreaItem> areaItems = getAreaItems();
        if (areaItems != null && !isExtended) {
            Iterator<AreaItem> iter = areaItems.iterator();
            while (iter.hasNext()) {
                AreaItem areaItem = iter.next();
                if (areaItem.getId() > 12) {
                    iter.remove();
                }
            }
        }
        return areaItems;
    }

    public static ArrayList<AreaItem> getAreaItems() {
        return AreaDb.queryAreaItems();
    }

    public static ArrayList<AreaItem> getAreaItemsWhichHasCurtain() {
        return AreaDb.queryAreaItemsWhichHasCurtain();
    }

    public static ArrayList<AreaItem> getAreaItemsWhichHasLight() {
        return AreaDb.queryAreaItemsWhichHasLight();
    }

    public static ArrayList<LightItem> getLightItemsInArea(int areaId) {
        return LightDb.queryActiveLightItemsInArea(areaId);
    }

    /**
     * Returns true once any light in the map is ON. An empty map gives false and a null map throws
     * NullPointerException. The loop keeps visiting the remaining entries after a match but
     * ignores them.
     */
    public static boolean doAreaHasLightOn(SparseArray<CliPtlAction> specAreaLightState) {
        boolean hasLightOn = false;
        for (int j = 0; j < specAreaLightState.size(); j++) {
            CliPtlAction action = specAreaLightState.valueAt(j);
            if (!hasLightOn) {
                if (action == CliPtlAction.ON) {
                    hasLightOn = true;
                }
            }
        }
        return hasLightOn;
    }

    public static AreaItem getAreaItem(int id) {
        return AreaDb.queryAreaItem(id);
    }

    public static String queryAreaName(int areaId) {
        return AreaDb.queryAreaName(areaId);
    }

    public static int queryAreaIdByName(String name) {
        return AreaDb.queryAreaIdByName(name);
    }

    /**
     * The old external file name is read before the update, because afterwards the record points
     * at the new image. That file is deleted only after the database update succeeds, so a failed
     * update leaves the old image in place. An area that used a built-in image has no file to
     * delete.
     */
    public static boolean updateAreaItem(int areaId, String name, int internalImageIndex) {
        boolean updated = false;
        String previousImageFileName = null;
        AreaItem area = AreaDb.queryAreaItem(areaId);
        if (area != null) {
            if (!area.isInternalImage())
                previousImageFileName = area.getExternalImageName();
        }
        if (AreaDb.updataArea(areaId, name, internalImageIndex)) {
            if (previousImageFileName != null)
                FileHelper.removeExternalImage(previousImageFileName);
            updated = true;
        }
        return updated;
    }

    public static boolean updateAreaItem(int areaId, String name, Bitmap externalImage) {
        // The new PNG is written first so the record never names a missing file. If the database
        // update then fails, the new file is removed so no unreferenced image is left behind. A
        // failed save returns false without touching the database.
        String imageName = FileHelper.getAvalialeExternalImageFileName();
        if (FileHelper.saveBitmapAsPng(externalImage, imageName)) {
            String previousImageFileName = null;
            AreaItem area = AreaDb.queryAreaItem(areaId);
            if (area != null) {
                if (!area.isInternalImage())
                    previousImageFileName = area.getExternalImageName();
            }

            if (AreaDb.updataArea(areaId, name, imageName)) {
                if (previousImageFileName != null)
                    FileHelper.removeExternalImage(previousImageFileName);
                return true;
            } else {
                FileHelper.removeExternalImage(imageName);
            }
        }
        return false;
    }

    public static LinkedHashMap<Integer, String> queryAreaNames() {
        return AreaDb.queryAreaNames();
    }

    @Override
    public String interpret(int areaId) {
        return queryAreaName(areaId);
    }
}
