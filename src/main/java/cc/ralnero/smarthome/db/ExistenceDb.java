/*
 * Keeps the existence table of devices, each row holding a device id, a display name, an area id
 * and an is_active flag. Rows are not deleted here: updateExistence(List) clears every flag and
 * then reactivates or inserts each reported device. Rows for devices that are no longer reported
 * keep their names, but they drop out of every queryActive method and out of
 * queryAreaIdWhichHasExistence. Every query orders by the autoincrement _ID, which is insertion
 * order. Every method uses the shared static db handle, which switchDb refreshes from DbHelper.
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

public class ExistenceDb {
	private static final String TAG = ExistenceDb.class.getSimpleName();
	/**
	 * Taken from DbHelper when the class loads; it keeps pointing at that database until switchDb
	 * is called.
	 */
	private static SQLiteDatabase db = DbHelper.getInstance(AppContext.getInstace()).getDatebase();

	/**
	 * The table has no unique constraint besides _ID, so CONFLICT_IGNORE skips the row only when
	 * values carries an _ID that already exists.
	 */
	public static void insertOrIgnore(ContentValues values) {
		LogHelper.i(TAG, "insertOrIgnore on " + values);
		db.insertWithOnConflict(Info.TABLE_NAME, null, values,
				SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * insertOrUpdate
	 */
	public static void updateExistence(int id, String name, int areaId) {
		final String selection = Info.C_ID + "=" + id;
		ContentValues val = new ContentValues();
		val.put(Info.C_IS_ACTIVE, DbHelper.boolToInt(true));
		val.put(Info.C_NAME, name);
		val.put(Info.C_AREA_ID, areaId);
		// Updates first, matching on the device id alone; when no row matched, the id is added and
		// a new active row is inserted, and insertOrThrow raises SQLException if that insert
		// fails.
		if (db.update(Info.TABLE_NAME, val, selection, null) <= 0) {
			val.put(Info.C_ID, id);
			db.insertOrThrow(Info.TABLE_NAME, null, val);
		}
	}

	public static void updateExistence(List<SwitchItem> list) {
		final ContentValues v = new ContentValues();
		v.put(Info.C_IS_ACTIVE, DbHelper.boolToInt(false));
		// A null where clause makes every row inactive before the loop, so only devices in list
		// end up active.
		db.update(Info.TABLE_NAME, v, null, null);
		for (Iterator<SwitchItem> iter = list.iterator(); iter.hasNext();) {
			SwitchItem item = iter.next();
			int id = item.getId();
			int areaId = item.getRoomId();
			final String selection = Info.C_ID + "=" + id;
			ContentValues val = new ContentValues();
			val.put(Info.C_IS_ACTIVE, DbHelper.boolToInt(true));
			val.put(Info.C_AREA_ID, areaId);
			// An existing row keeps its name and only gets the new area; a new device is named by
			// getDefaultName, so id 7 becomes 存在传感器-7.
			if (db.update(Info.TABLE_NAME, val, selection, null) <= 0) {
				val.put(Info.C_ID, id);
				val.put(Info.C_NAME, getDefaultName(id));
				db.insertOrThrow(Info.TABLE_NAME, null, val);
			}
		}
	}

	private static String getDefaultName(int id) {
		return "存在传感器" + "-" + id;
	}

	/**
	 * Collects the distinct area ids of active rows in first-seen _ID order; active rows with
	 * areas 3, 1, 3 give {3, 1}.
	 */
	public static LinkedHashSet<Integer> queryAreaIdWhichHasExistence() {
		LinkedHashSet<Integer> set = new LinkedHashSet<>();
		final String selection = ExistenceDb.Info.C_IS_ACTIVE + "="
				+ DbHelper.boolToInt(true);
		final String[] col = { ExistenceDb.Info.C_AREA_ID };
		Cursor cursor = db.query(ExistenceDb.Info.TABLE_NAME, col, selection,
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
	 * Each item takes areaId from the argument rather than from the row; the list is empty when
	 * the area has no active device.
	 */
	public static ArrayList<SwitchItem> queryActiveExistenceItemsInArea(
			int areaId) {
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
							DevCategory.EXISTENCE, name, areaId);
					list.add(item);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Returns null when no active row has this id; if several do, the lowest _ID wins because only
	 * the first row is read.
	 */
	public static SwitchItem queryActiveExistenceItem(int id) {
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
				item = new SwitchItem(id, DevCategory.EXISTENCE, name,
						areaId);
			}
		} finally {
			cursor.close();
		}
		return item;
	}

	public static ArrayList<SwitchItem> queryActiveExistenceItems() {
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
							DevCategory.EXISTENCE, name, areaId);
					list.add(item);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Renames only the row with that area and that id, active or not; returns false when nothing
	 * matched, for example after the device moved to another area.
	 */
	public static boolean updataExistenceName(int areaId, int id, String newName) {
		final String selection = Info.C_AREA_ID + "=" + areaId + " AND "
				+ Info.C_ID + "=" + id;
		ContentValues val = new ContentValues();
		val.put(Info.C_NAME, newName);
		return db.update(Info.TABLE_NAME, val, selection, null) > 0;
	}

	/**
	 * Ignores is_active and returns the first matching name by _ID, or null; the early return
	 * still closes the cursor through finally.
	 */
	public static String queryExistenceName(int areaId, int id) {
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
	 * Column names and schema; _ID comes from BaseColumns and is the SQLite row key, while C_ID
	 * holds the device's own id and may repeat.
	 */
	public static abstract class Info implements BaseColumns {
		static final String TABLE_NAME = "existence";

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
	 * Call this after DbHelper's database changes, so that later calls in this class use the new
	 * handle.
	 */
	public static void switchDb() {
		db = DbHelper.getInstance(AppContext.getInstace()).getDatebase();
	}
}
