/*
 * Keeps the light table, one row per light with a device id, a name, an area id, an is_active flag
 * and an is_dimmable flag. Rows are turned back into LightItem or DimmableLightItem according to
 * that flag. Unlike the other device tables, rows are matched on the pair of area id and device
 * id, so the same id in two areas means two rows. updateLights deactivates all rows and then
 * reactivates or inserts each reported light; lights no longer reported keep their names but leave
 * every active query. Queries order by the autoincrement _ID.
 */
package cc.ralnero.smarthome.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import cc.ralnero.smarthome.AppContext;
import cc.ralnero.smarthome.bean.DimmableLightItem;
import cc.ralnero.smarthome.bean.LightItem;
import cc.ralnero.smarthome.tool.LogHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LightDb {
	/**
	 * Bound at class load from DbHelper; switchDb swaps it.
	 */
	private static SQLiteDatabase db = DbHelper.getInstance(
			AppContext.getInstace()).getDatebase();
	private static final String TAG = LightDb.class.getSimpleName();

	public static void insertOrIgnore(ContentValues values) {
		LogHelper.i(TAG, "insertOrIgnore on " + values);
		// Only _ID carries a constraint, so a row is ignored only when values gives an _ID that
		// already exists.
		db.insertWithOnConflict(Info.TABLE_NAME, null, values,
				SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Writes the name, the active flag and a cleared is_dimmable to the row with this area and id.
	 * When none matched, the same values, id and area included, go into a new row, and
	 * insertOrThrow throws on failure.
	 */
	public static void updateLight(int id, int areaId, String name) {
		final String selection = Info.C_AREA_ID + "=" + areaId + " AND "
				+ Info.C_ID + "=" + id;
		ContentValues values = new ContentValues();
		values.put(Info.C_IS_ACTIVE, DbHelper.boolToInt(true));
		values.put(Info.C_ID, id);
		values.put(Info.C_NAME, name);
		values.put(Info.C_AREA_ID, areaId);
		values.put(Info.C_IS_ACTIVE, DbHelper.boolToInt(true));
		values.put(Info.C_IS_DIMMABLE, DbHelper.boolToInt(false));
		if (db.update(Info.TABLE_NAME, values, selection, null) <= 0) {
			db.insertOrThrow(Info.TABLE_NAME, null, values);
		}
	}
	public static void updateLights(List<LightItem> list) {
		final ContentValues v = new ContentValues();
		v.put(Info.C_IS_ACTIVE, DbHelper.boolToInt(false));
		// A null where clause makes all lights inactive first, so only the listed ones end up
		// active.
		db.update(Info.TABLE_NAME, v, null, null);
		for (Iterator<LightItem> iter = list.iterator(); iter.hasNext();) {
			LightItem item = iter.next();
			int id = item.getId();
			int areaId = item.getAreaId();
			boolean isDimmable = item instanceof DimmableLightItem;
			final String selection = Info.C_AREA_ID + "=" + areaId + " AND "
					+ Info.C_ID + "=" + id;
			ContentValues val = new ContentValues();
			val.put(Info.C_IS_ACTIVE, DbHelper.boolToInt(true));
			val.put(Info.C_IS_DIMMABLE, DbHelper.boolToInt(isDimmable));
			// A light reported under a new area matches no row, so a fresh row named by
			// getDefaultName is inserted, such as 灯-9 for id 9, and the old row stays inactive. A
			// matched row keeps its name and gets its dimmable flag refreshed.
			if (db.update(Info.TABLE_NAME, val, selection, null) <= 0) {
				val.put(Info.C_ID, id);
				val.put(Info.C_NAME, getDefaultName(id));
				val.put(Info.C_AREA_ID, areaId);
				db.insertOrThrow(Info.TABLE_NAME, null, val);
			}
		}
	}

	private static String getDefaultName(int id) {
		return "灯-" + id;
	}

	/**
	 * Distinct areas with an active light, first-seen by _ID; areas 1, 5, 1 give {1, 5}.
	 */
	public static LinkedHashSet<Integer> queryAreaIdWhichHasLight() {
		LinkedHashSet<Integer> set = new LinkedHashSet<>();
		final String selection = LightDb.Info.C_IS_ACTIVE + "="
				+ DbHelper.boolToInt(true);
		final String[] col = { LightDb.Info.C_AREA_ID };
		Cursor cursor = db.query(LightDb.Info.TABLE_NAME, col, selection,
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
	 * Builds a DimmableLightItem when DbHelper.intToBool turns is_dimmable into true, otherwise a
	 * LightItem, with the area taken from the argument.
	 */
	public static ArrayList<LightItem> queryActiveLightItemsInArea(int areaId) {
		ArrayList<LightItem> list = new ArrayList<>();
		final String selection = Info.C_AREA_ID + "=" + areaId + " AND "
				+ Info.C_IS_ACTIVE + "=" + DbHelper.boolToInt(true);
		final String[] col = { Info.C_ID, Info.C_NAME, Info.C_IS_DIMMABLE };
		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null,
				null, null, Info.GET_ALL_ORDER_BY);
		try {
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(0);
					String name = cursor.getString(1);
					boolean isDimmable = DbHelper.intToBool(cursor.getInt(2));
					if (isDimmable) {
						list.add(new DimmableLightItem(id, name, areaId));
					} else {
						list.add(new LightItem(id, name, areaId));
					}
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Same mapping as queryActiveLightItemsInArea but over all areas, reading each row's own area
	 * id.
	 */
	public static ArrayList<LightItem> queryActiveLightItems() {
		ArrayList<LightItem> list = new ArrayList<>();
		final String selection = Info.C_IS_ACTIVE + "="
				+ DbHelper.boolToInt(true);
		final String[] col = { Info.C_ID, Info.C_NAME, Info.C_AREA_ID,
				Info.C_IS_DIMMABLE };
		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null,
				null, null, Info.GET_ALL_ORDER_BY);
		try {
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(0);
					String name = cursor.getString(1);
					int areaId = cursor.getInt(2);
					boolean isDimmable = DbHelper.intToBool(cursor.getInt(3));
					if (isDimmable) {
						list.add(new DimmableLightItem(id, name, areaId));
					} else {
						list.add(new LightItem(id, name, areaId));
					}
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Matches area and id without checking is_active; returns true when a row changed, false when
	 * the pair is absent.
	 */
	public static boolean updataLightName(int areaId, int id, String newName) {
		final String selection = Info.C_AREA_ID + "=" + areaId + " AND "
				+ Info.C_ID + "=" + id;
		ContentValues val = new ContentValues();
		val.put(Info.C_NAME, newName);
		return db.update(Info.TABLE_NAME, val, selection, null) > 0;
	}

	/**
	 * Returns the name for the area and id pair regardless of is_active, or null; the cursor is
	 * closed by finally even when returning early.
	 */
	public static String queryLightName(int areaId, int id) {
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
	 * Device ids of active lights in one area, in no order; empty when the area has none.
	 */
	public static Set<Integer> queryActiveIdSet(int areaId) {
		Set<Integer> set = new HashSet<>();
		final String selection = Info.C_IS_ACTIVE + "="
				+ DbHelper.boolToInt(true) + " AND " + Info.C_AREA_ID +"=" + areaId;
		final String[] col = { Info.C_ID };
		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null,
				null, null, Info.GET_ALL_ORDER_BY);
		try {
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(0);
					set.add(id);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return set;
	}

	public static abstract class Info implements BaseColumns {
		static final String TABLE_NAME = "light";

		static final String C_ID = "id";
		static final String C_NAME = "name";
		static final String C_AREA_ID = "area_id";
		static final String C_IS_ACTIVE = "is_active";
		static final String C_IS_DIMMABLE = "is_dimmable";

		private static final String GET_ALL_ORDER_BY = _ID + " ASC";

		/**
		 * is_dimmable has DEFAULT 0, so rows inserted without that column store 0.
		 */
		static final String CREATE_TABLE = "create table " + TABLE_NAME + " ("
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + C_ID
				+ " INTEGER, " + C_NAME + " TEXT, " + C_AREA_ID
				+ " INTEGER, " + C_IS_ACTIVE + " INTEGER, "
				+ C_IS_DIMMABLE + " INTEGER DEFAULT 0)";

	}
	/**
	 * Points the class at DbHelper's current database; until this runs, calls use the handle taken
	 * at class load.
	 */
	public static void switchDb() {
		db = DbHelper.getInstance(AppContext.getInstace()).getDatebase();
	}

}
