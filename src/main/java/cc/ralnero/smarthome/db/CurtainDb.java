/*
 * Keeps the curtain table in step with the device list and serves the queries the app makes on it.
 * updateCurtains first marks every curtain inactive, then reactivates or inserts each reported
 * curtain, so rows are never deleted and user-set names survive a refresh. The read methods return
 * only active rows, ordered by the autoincrement _id, which is insertion order. All methods share
 * one static database handle, and switchDb must be called to repoint it after DbHelper.init opens
 * a different database.
 */
package cc.ralnero.smarthome.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import cc.ralnero.smarthome.AppContext;
import cc.ralnero.smarthome.bean.CurtainItem;
import cc.ralnero.smarthome.bean.DeviceItem;
import cc.ralnero.smarthome.tool.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class CurtainDb {
	private static final String TAG = CurtainDb.class.getSimpleName();
	/**
	 * Fetched once when the class loads, so DbHelper.init must already have run or getInstance
	 * returns null and loading fails.
	 */
	private static SQLiteDatabase db = DbHelper.getInstance(AppContext.getInstace()).getDatebase();

	public static void insertOrIgnore(ContentValues values) {
		LogHelper.i(TAG, "insertOrIgnore on " + values);
		// In this table the only uniqueness constraint is the _id primary key, so the ignore rule
		// only takes effect when values carry an _id that already exists.
		db.insertWithOnConflict(Info.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * An empty list leaves every curtain inactive. Rows for curtains missing from the list stay in
	 * the table, inactive, with their names kept.
	 */
	public static void updateCurtains(List<CurtainItem> list) {
		ContentValues v = new ContentValues();
		v.put(Info.C_IS_ACTIVE, DbHelper.boolToInt(false));
		// A null where clause updates every row, clearing the active flag before the loop sets it
		// again for each curtain that is still reported.
		db.update(Info.TABLE_NAME, v, null, null);
		
		for (Iterator<CurtainItem> iter = list.iterator(); iter.hasNext();) {
			DeviceItem item = iter.next();
			int id = item.getId();
			int areaId = item.getAreaId();
			// A curtain is identified by its area id and device id together, because the same
			// device id can occur in several areas.
			String whereClause = Info.C_AREA_ID + "=" + areaId + " AND " + Info.C_ID + "=" + id;

			v = new ContentValues();
			v.put(Info.C_IS_ACTIVE, DbHelper.boolToInt(true));
			int numberUpdated = db.update(Info.TABLE_NAME, v, whereClause, null);

			// No row matched, so this is a new curtain. For id 5 in area 2 it inserts id 5, area
			// 2, active, with the name "窗帘-5".
			if (numberUpdated <= 0) {
				ContentValues values = new ContentValues();
				values.put(Info.C_ID, id);
				values.put(Info.C_NAME, getDefaultName(id));
				values.put(Info.C_AREA_ID, areaId);
				values.put(Info.C_IS_ACTIVE, DbHelper.boolToInt(true));
				db.insertOrThrow(Info.TABLE_NAME, null, values);
			}
		}
	}

	private static String getDefaultName(int id) {
		// The default label is a fixed prefix followed by the device id. It is used only when a
		// curtain is first inserted.
		return "窗帘-"  + id;
	}

	/**
	 * The set removes duplicate areas and keeps first-seen order. Active rows in areas 3, 1, 3 (by
	 * _id) give {3, 1}.
	 */
	public static LinkedHashSet<Integer> queryAreaIdWhichHasCurtain() {
		LinkedHashSet<Integer> set = new LinkedHashSet<Integer>();
		
		String selection = Info.C_IS_ACTIVE + "=" + DbHelper.boolToInt(true);
		String orderBy = Info.GET_ALL_ORDER_BY;
		String[] col = new String[] {Info.C_AREA_ID};
		
		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null, null, null, orderBy);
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

	public static ArrayList<CurtainItem> queryActiveCurtainItemsInArea(int areaId) {
		ArrayList<CurtainItem> list = new ArrayList<CurtainItem>();

		String selection = Info.C_AREA_ID + "=" + areaId + " AND " + Info.C_IS_ACTIVE + "=" + DbHelper.boolToInt(true);
		String orderBy = Info.GET_ALL_ORDER_BY;
		String[] col = new String[] {Info.C_ID, Info.C_NAME};

		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null, null, null, orderBy);
		try {
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(0);
					String name = cursor.getString(1);
					// The area id is not read back from the cursor, because every row matched the
					// areaId filter.
					CurtainItem curtainItem = new CurtainItem(id, name, areaId);
					list.add(curtainItem);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public static ArrayList<CurtainItem> queryActiveCurtainItems() {
		ArrayList<CurtainItem> list = new ArrayList<CurtainItem>();
		
		String selection = Info.C_IS_ACTIVE + "=" + DbHelper.boolToInt(true);
		String orderBy = Info.GET_ALL_ORDER_BY;
		String[] col = new String[] {Info.C_ID, Info.C_NAME, Info.C_AREA_ID};
		
		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null, null, null, orderBy);
		try {
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(0);
					String name = cursor.getString(1);
					int areaId = cursor.getInt(2);
					CurtainItem curtainItem = new CurtainItem(id, name, areaId);
					list.add(curtainItem);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return list;
	}
	
	/**
	 * The active flag is not checked, so inactive curtains can be renamed too. The method returns
	 * true when at least one row changed.
	 */
	public static boolean updataCurtainName(int areaId, int id, String newName) {
		String whereClause = Info.C_AREA_ID + "=" + areaId + " AND " + Info.C_ID + "=" + id;
		ContentValues val = new ContentValues();
		val.put(Info.C_NAME, newName);
		int updatedCount = db.update(Info.TABLE_NAME, val, whereClause, null);
		return (updatedCount > 0);
	}

	/**
	 * Returns null when no row matches. The active flag is ignored, and if several rows match, the
	 * one with the lowest _id wins.
	 */
	public static String queryCurtainName(int areaId, int id) {
		String selection = Info.C_AREA_ID + "=" + areaId + " AND " + Info.C_ID + "=" + id;
		String orderBy = Info.GET_ALL_ORDER_BY;
		String[] col = new String[] {Info.C_NAME};

		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null, null, null, orderBy);
		try {
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			} else {
				return null;
			}
		} finally {
			cursor.close();
		}
	}
	
	public static void switchDb() {
		db = DbHelper.getInstance(AppContext.getInstace()).getDatebase();
	}

	public static abstract class Info implements BaseColumns {
		static final String TABLE_NAME = "curtain";
		static final String C_ID = "id";
		static final String C_NAME = "name";
		static final String C_AREA_ID = "area_id";
		static final String C_IS_ACTIVE = "is_active";
		private static final String GET_ALL_ORDER_BY = BaseColumns._ID + " ASC";

		static final String CREATE_TABLE =
			"create table " + TABLE_NAME + " (" 
			+ Info._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ C_ID + " INTEGER, "
			+ C_NAME + " TEXT, " 
			+ C_AREA_ID + " INTEGER, "
			+ C_IS_ACTIVE + " INTEGER )"
			;
	}
}
