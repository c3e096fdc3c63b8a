/*
 * Keeps the landing table of devices, each row with a device id, a display name, an area id and an
 * is_active flag, and maps rows to SwitchItem objects of DevCategory.LANDING. updateLanding(List)
 * marks all rows inactive, then reactivates or inserts each reported device. Rows for missing
 * devices keep their names but vanish from the active queries. Lookups and renames match by device
 * id, or by area id plus device id, and order by the autoincrement _ID, so results follow
 * insertion order.
 */
package cc.ralnero.smarthome.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import cc.ralnero.smarthome.AppContext;
import cc.ralnero.smarthome.bean.SwitchItem;
import cc.ralnero.smarthome.model.DevCategory;
import cc.ralnero.smarthome.tool.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class LandingDb {
	private static final String TAG = LandingDb.class.getSimpleName();
	/**
	 * Static handle bound once at class load; switchDb replaces it.
	 */
	private static SQLiteDatabase db = DbHelper.getInstance(AppContext.getInstace()).getDatebase();

	public static void insertOrIgnore(ContentValues values) {
		LogHelper.i(TAG, "insertOrIgnore on " + values);
		// With only _ID constrained, the ignore applies only when values holds an _ID that is
		// already present.
		db.insertWithOnConflict(Info.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public static void updateLanding(List<SwitchItem> list) {
		final ContentValues v = new ContentValues();
		v.put(Info.C_IS_ACTIVE, DbHelper.boolToInt(false));
		// No where clause, so every row is deactivated first; an empty list leaves no landing
		// device active.
		db.update(Info.TABLE_NAME, v, null, null);
		for (Iterator<SwitchItem> iter = list.iterator(); iter.hasNext();) {
			SwitchItem item = iter.next();
			int id = item.getId();
			int areaId = item.getRoomId();
			final String selection = Info.C_ID + "=" + id;
			ContentValues val = new ContentValues();
			val.put(Info.C_IS_ACTIVE, DbHelper.boolToInt(true));
			val.put(Info.C_AREA_ID, areaId);
			// Matches by device id in any area. A found row gets the new area but keeps its name;
			// otherwise a row named by getDefaultName is inserted, such as 落地开关-5 for id 5.
			if (db.update(Info.TABLE_NAME, val, selection, null) <= 0) {
				val.put(Info.C_ID, id);
				val.put(Info.C_NAME, getDefaultName(id));
				db.insertOrThrow(Info.TABLE_NAME, null, val);
			}
		}
	}

	private static String getDefaultName(int id) {
		return "落地开关-" + id;
	}

	/**
	 * Area ids of active rows without duplicates, in order of first _ID; areas 2, 4, 2 yield {2,
	 * 4}.
	 */
	public static LinkedHashSet<Integer> queryAreaIdWhichHasLanding() {
		LinkedHashSet<Integer> set = new LinkedHashSet<>();
		final String selection = LandingDb.Info.C_IS_ACTIVE + "="
				+ DbHelper.boolToInt(true);
		final String[] col = { LandingDb.Info.C_AREA_ID };
		Cursor cursor = db.query(LandingDb.Info.TABLE_NAME, col, selection,
				null, null, null, Info.GET_ALL_ORDER_BY);
		try {
			if (cursor.moveToFirst()) {
				do {
					int areaId = cursor.getInt(0);
					set.add(areaId);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return set;
	}
	/**
	 * Returns null when no active row has this id; when several do, the one with the lowest _ID is
	 * used.
	 */
	public static SwitchItem queryActiveLandingItem(int id) {
		SwitchItem item = null;
		final String selection = Info.C_ID + "=" + id + " AND "
				+ Info.C_IS_ACTIVE + "=" + DbHelper.boolToInt(true);
		final String[] col = { Info.C_NAME, Info.C_AREA_ID };
		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null,
				null, null, Info.GET_ALL_ORDER_BY);
		try {
			if (cursor.moveToFirst()) {
				String name = cursor.getString(0);
				int areaId = cursor.getInt(1);
				item = new SwitchItem(id, DevCategory.LANDING, name,
						areaId);
			}
		} finally {
			cursor.close();
		}
		return item;
	}

	/**
	 * The area of each item is the argument, since only id and name are read from the row.
	 */
	public static ArrayList<SwitchItem> queryActiveLandingItemsInArea(int areaId) {
		ArrayList<SwitchItem> list = new ArrayList<>();
		final String selection = Info.C_AREA_ID + "=" + areaId + " AND "
				+ Info.C_IS_ACTIVE + "=" + DbHelper.boolToInt(true);
		final String[] col = { Info.C_ID, Info.C_NAME };
		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null,
				null, null, Info.GET_ALL_ORDER_BY);
		try {
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(0);
					String name = cursor.getString(1);
					SwitchItem item = new SwitchItem(id,
							DevCategory.LANDING, name, areaId);
					list.add(item);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return list;
	}
	/**
	 * Every active landing device across all areas, each carrying its stored area id.
	 */
	public static ArrayList<SwitchItem> queryActiveLandingItems() {
		ArrayList<SwitchItem> list = new ArrayList<>();
		final String selection = Info.C_IS_ACTIVE + "="
				+ DbHelper.boolToInt(true);
		final String[] col = { Info.C_ID, Info.C_NAME, Info.C_AREA_ID };
		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null,
				null, null, Info.GET_ALL_ORDER_BY);
		try {
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(0);
					String name = cursor.getString(1);
					int areaId = cursor.getInt(2);
					SwitchItem item = new SwitchItem(id,
							DevCategory.LANDING, name, areaId);
					list.add(item);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Updates by device id first, setting name, area and active; only when no row matched is the
	 * id added and a row inserted, and insertOrThrow throws SQLException if that insert fails.
	 */
	public static void updateLanding(int id, String name, int areaId) {
		final String selection = Info.C_ID + "=" + id;
		ContentValues val = new ContentValues();
		val.put(Info.C_IS_ACTIVE, DbHelper.boolToInt(true));
		val.put(Info.C_NAME, name);
		val.put(Info.C_AREA_ID, areaId);
		if (db.update(Info.TABLE_NAME, val, selection, null) <= 0) {
			val.put(Info.C_ID, id);
			db.insertOrThrow(Info.TABLE_NAME, null, val);
		}
	}

	/**
	 * Needs both the area and the id to match and ignores is_active; returns true when at least
	 * one row was renamed.
	 */
	public static boolean updataLandingName(int areaId, int id, String newName) {
		final String selection = Info.C_AREA_ID + "=" + areaId + " AND "
				+ Info.C_ID + "=" + id;
		ContentValues val = new ContentValues();
		val.put(Info.C_NAME, newName);
		return db.update(Info.TABLE_NAME, val, selection, null) > 0;
	}

	/**
	 * Reads a name whether or not the row is active, or returns null when the pair is not found;
	 * finally closes the cursor even on the early return.
	 */
	public static String queryLandingName(int areaId, int id) {
		final String selection = Info.C_AREA_ID + "=" + areaId + " AND "
				+ Info.C_ID + "=" + id;
		final String[] col = { Info.C_NAME };
		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null,
				null, null, Info.GET_ALL_ORDER_BY);
		try {
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * Schema constants; C_ID is the device id and is not unique, unlike the BaseColumns _ID key.
	 */
	public static abstract class Info implements BaseColumns {
		static final String TABLE_NAME = "landing";

		static final String C_ID = "id";
		static final String C_NAME = "name";
		static final String C_AREA_ID = "area_id";
		static final String C_IS_ACTIVE = "is_active";

		private static final String GET_ALL_ORDER_BY = _ID + " ASC";

		static final String CREATE_TABLE = "create table " + TABLE_NAME + " ("
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + C_ID
				+ " INTEGER, " + C_NAME + " TEXT, " + C_AREA_ID
				+ " INTEGER, " + C_IS_ACTIVE + " INTEGER )";
	}

	/**
	 * Call whenever DbHelper's database changes, so that this class stops using the old handle.
	 */
	public static void switchDb() {
		db = DbHelper.getInstance(AppContext.getInstace()).getDatebase();
	}
}
