/*
 * Stores which devices a scene controls and what each should do, one row per device, and rebuilds
 * the category map the scene screens work with. update replaces a scene's rows wholesale, mapping
 * each DevCategory to a stored type code. Dimmable lights keep brightness and fade-in, while other
 * devices keep an on/off action code. queryDeviceList reverses that mapping, grouping rows back
 * into per-category lists in insertion order. The database handle is static and is refreshed
 * through switchDb.
 */
package cc.ralnero.smarthome.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import cc.ralnero.smarthome.AppContext;
import cc.ralnero.smarthome.bean.CurtainItem;
import cc.ralnero.smarthome.bean.DeviceItem;
import cc.ralnero.smarthome.bean.DimmableLightItem;
import cc.ralnero.smarthome.bean.LightItem;
import cc.ralnero.smarthome.bean.SocketItem;
import cc.ralnero.smarthome.model.DevCategory;
import cc.ralnero.smarthome.protocol.withgateway.CliPtlActionBit;
import cc.ralnero.smarthome.tool.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceListOfSceneDb {
	private static final String TAG = DeviceListOfSceneDb.class.getSimpleName();

	/**
	 * These codes are written to the device_type column, so changing them breaks reading rows
	 * saved earlier.
	 */
	private static final int DEVICE_TYPE_INVALID = -1;
	private static final int DEVICE_TYPE_LIGHT = 2;
	private static final int DEVICE_TYPE_CURTAIN = 3;
	private static final int DEVICE_TYPE_SOCKET = 4;
	private static final int DEVICE_TYPE_DIMMABLE_LIGHT = 6;

	private static final int ACTION_OFF = 0;
	private static final int ACTION_ON = 1;
	
	/**
	 * Read when the class loads, so DbHelper.init must have run before first use.
	 */
	private static SQLiteDatabase db = DbHelper.getInstance(AppContext.getInstace()).getDatebase();

	public static void insertOrIgnore(ContentValues values) {
		LogHelper.i(TAG, "insertOrIgnore on " + values);
		db.insertWithOnConflict(Info.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Deletes every existing row for the scene before inserting, so the map passed in becomes the
	 * complete new device list. An empty map clears the scene.
	 */
	public static void update(int sceneId, HashMap<DevCategory, List<DeviceItem>> actionList) {
		String selection = Info.C_SCENE_ID + "=" + sceneId;
		db.delete(Info.TABLE_NAME, selection, null);

		for (Iterator<Map.Entry<DevCategory, List<DeviceItem>>> mapIter = actionList.entrySet().iterator(); mapIter.hasNext();) {
			Map.Entry<DevCategory, List<DeviceItem>> entry = mapIter.next();

			DevCategory cate = entry.getKey();
			// Categories other than the four listed are stored with type -1.
			int deviceType = DEVICE_TYPE_INVALID;
			if (cate == DevCategory.LIGHT) {
				deviceType = DEVICE_TYPE_LIGHT;
			} else if (cate == DevCategory.CURTAIN) {
				deviceType = DEVICE_TYPE_CURTAIN;
			} else if (cate == DevCategory.SOCKET) {
				deviceType = DEVICE_TYPE_SOCKET;
			} else if (cate == DevCategory.DIMMABLE_LIGHT) {
				deviceType = DEVICE_TYPE_DIMMABLE_LIGHT;
			}

			List<DeviceItem> roomList = entry.getValue();
			for (Iterator<DeviceItem> listIter = roomList.iterator(); listIter.hasNext();) {
				DeviceItem devItem = listIter.next();
				int areaId = devItem.getAreaId();
				int devId = devItem.getId();

				int actionId;

				ContentValues val = new ContentValues();
				
				val.put(Info.C_SCENE_ID, sceneId);
				val.put(Info.C_DEVICE_ID, devId);
				val.put(Info.C_DEVICE_TYPE, deviceType);
				val.put(Info.C_AREA_ID, areaId);

				if (deviceType == DEVICE_TYPE_DIMMABLE_LIGHT) {
					// Every item under DIMMABLE_LIGHT must be a DimmableLightItem, or this cast
					// throws. The action column is left null for these rows.
					DimmableLightItem dimmableLightItem = (DimmableLightItem) devItem;
					val.put(Info.C_BRIGHTNESS, dimmableLightItem.getBrightness());
					val.put(Info.C_IS_FADINGIN, DbHelper.boolToInt(dimmableLightItem.isFadingIn()));
				} else {
					// Only CliPtlActionBit.ON is stored as 1. Any other action, including null, is
					// stored as 0.
					actionId = ACTION_OFF;
					CliPtlActionBit action = devItem.getAction();
					if (action == CliPtlActionBit.ON) {
						actionId = ACTION_ON;
					}
					val.put(Info.C_ACTION, actionId);
				}

				insertOrIgnore(val);
			}
		}
	}

	/**
	 * The map only gets keys for categories that have at least one row. A scene with no rows
	 * returns an empty map, not null.
	 */
	public static HashMap<DevCategory, List<DeviceItem>> queryDeviceList(int sceneId) {
		String selection = Info.C_SCENE_ID + "=" + sceneId;
		String orderBy = Info.GET_ALL_ORDER_BY;
		String[] col = new String[] {Info.C_DEVICE_ID, Info.C_DEVICE_TYPE, Info.C_AREA_ID, Info.C_ACTION, Info.C_BRIGHTNESS, Info.C_IS_FADINGIN};

		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null, null, null, orderBy);
		HashMap<DevCategory, List<DeviceItem>> map = new HashMap<DevCategory, List<DeviceItem>>();
		List<DeviceItem> lightItems = new ArrayList<DeviceItem>();
		List<DeviceItem> curtainItems = new ArrayList<DeviceItem>();
		List<DeviceItem> socketItems = new ArrayList<DeviceItem>();
		List<DeviceItem> dimmableLightItems = new ArrayList<DeviceItem>();
		DeviceItem item = null;
		try {
			if (cursor.moveToFirst()) {
				do {
					int deviceId = cursor.getInt(0);
					int deviceType = cursor.getInt(1);
					int areaId = cursor.getInt(2);
					int action = cursor.getInt(3);
					// For non-dimmable rows these two columns read their schema default of 0 and
					// are not used.
					int brightness = cursor.getInt(4);
					int intFadingIn = cursor.getInt(5);

					if (deviceType == DEVICE_TYPE_LIGHT) {
						item = new LightItem(deviceId, areaId);
					} else if (deviceType == DEVICE_TYPE_DIMMABLE_LIGHT) {
						item = new DimmableLightItem(deviceId, areaId);
					} else if (deviceType == DEVICE_TYPE_CURTAIN) {
						item = new CurtainItem(deviceId, areaId);
					} else {
						item = new SocketItem(deviceId, areaId);
					}

					if (deviceType == DEVICE_TYPE_DIMMABLE_LIGHT) {
						((DimmableLightItem) item).setFadingIn(DbHelper.intToBool(intFadingIn));
						((DimmableLightItem) item).setBrightness(brightness);
					} else {
						// Reverses the encoding in update: 1 becomes ON, and any other value
						// becomes OFF.
						if (action == ACTION_ON) {
							item.setAction(CliPtlActionBit.ON);
						} else {
							item.setAction(CliPtlActionBit.OFF);
						}
					}

					// Rows are ordered by _id, so each list keeps the order in which update
					// inserted the devices.
					if (deviceType == DEVICE_TYPE_LIGHT) {
						lightItems.add(item);
					} else if (deviceType == DEVICE_TYPE_CURTAIN) {
						curtainItems.add(item);
					} else if (deviceType == DEVICE_TYPE_SOCKET) {
						socketItems.add(item);
					} else if (deviceType == DEVICE_TYPE_DIMMABLE_LIGHT) {
						dimmableLightItems.add(item);
					}
				} while (cursor.moveToNext());
			}
			if (!lightItems.isEmpty()) {
				map.put(DevCategory.LIGHT, lightItems);
			}
			if (!curtainItems.isEmpty()) {
				map.put(DevCategory.CURTAIN, curtainItems);
			}
			if (!socketItems.isEmpty()) {
				map.put(DevCategory.SOCKET, socketItems);
			}
			if (!dimmableLightItems.isEmpty()) {
				map.put(DevCategory.DIMMABLE_LIGHT, dimmableLightItems);
			}
		} finally {
			cursor.close();
		}
		return map;
	}

	/**
	 * Deletes the same rows that update clears first, leaving the scene with no devices.
	 */
	public static void removeDeviceList(int sceneId) {
		String selection = Info.C_SCENE_ID + "=" + sceneId;
		db.delete(Info.TABLE_NAME, selection, null);
	}

	public static void switchDb() {
		db = DbHelper.getInstance(AppContext.getInstace()).getDatebase();
	}

	public static abstract class Info implements BaseColumns {
		static final String TABLE_NAME = "scene_device_list";
		static final String C_SCENE_ID = "scene_id";
		static final String C_DEVICE_ID = "device_id";
		static final String C_DEVICE_TYPE = "device_type";
		static final String C_AREA_ID = "area_id";
		static final String C_BRIGHTNESS = "brightness";
		static final String C_IS_FADINGIN = "is_fadingin";
		static final String C_ACTION = "action";

		private static final String GET_ALL_ORDER_BY = BaseColumns._ID + " ASC";

		/**
		 * Brightness and fade-in default to 0, which also fills existing rows when updateToVer3
		 * adds the columns.
		 */
		static final String CREATE_TABLE = "create table " + TABLE_NAME + " ("
				+ Info._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Info.C_SCENE_ID + " INTEGER, " 
				+ Info.C_DEVICE_ID + " INTEGER, "
				+ Info.C_DEVICE_TYPE + " INTEGER, "
				+ Info.C_AREA_ID + " INTEGER, "
				+ Info.C_ACTION + " INTEGER,"
				+ Info.C_BRIGHTNESS + " INTEGER DEFAULT 0,"
				+ Info.C_IS_FADINGIN + " INTEGER DEFAULT 0)"
				;
	}
}
