/*
 * Keeps gateway protocol converters in a local SQLite table with a device id, name, area id,
 * active flag and type, brand and model codes. A full sync through updateProtocolConverter(List)
 * first marks every row inactive and then reactivates or inserts each reported converter. Rows for
 * converters no longer reported stay in the table but drop out of the active queries. The queries
 * turn active rows into SwitchItem objects of the PROTOCOL_CONVERTER category. Every method works
 * through one static database handle, which switchDb re-reads from DbHelper.
 */
package cc.ralnero.smarthome.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import cc.ralnero.smarthome.AppContext;
import cc.ralnero.smarthome.bean.SwitchItem;
import cc.ralnero.smarthome.model.DevCategory;
import cc.ralnero.smarthome.protocol.withgateway.SwOptProtocolConverter;
import cc.ralnero.smarthome.tool.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class ProtocolConverterDb {
	private static final String TAG = ProtocolConverterDb.class.getSimpleName();
	/**
	 * Fetched once when the class loads; every method keeps using this handle until switchDb
	 * reassigns it.
	 */
	private static SQLiteDatabase db = DbHelper.getInstance(AppContext.getInstace()).getDatebase();
	
	public static abstract class Info implements BaseColumns {
		final static String TABLE_NAME 	= "protocol_converter";
		final static String C_ID 		= "id";
		final static String C_NAME 		= "name";
		final static String C_AREA_ID 	= "area_id";
		final static String C_IS_ACTIVE = "is_active";
		final static String C_TYPE		= "type";
		final static String C_BRAND		= "brand";
		final static String C_MODEL		= "model";
		
		/**
		 * Only _ID carries a constraint, so the id column may hold the same device id in several
		 * rows.
		 */
		final static String CREATE_TABLE = "create table " + TABLE_NAME + " ("
				+ _ID 	+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ C_ID 	+ " INTEGER, "
				+ C_NAME + " TEXT, " 
				+ C_AREA_ID  + " INTEGER, " 
				+ C_IS_ACTIVE + " INTEGER, "
				+ C_TYPE + " INTEGER, "
				+ C_BRAND + " INTEGER, "
				+ C_MODEL + " INTEGER"
				+ " )";
		private static final String GET_ALL_ORDER_BY = _ID + " ASC";
	}
	
	/**
	 * A conflict can only arise on the _ID primary key, so values without _ID always add a new
	 * row.
	 */
	public static void insertOrIgnore(ContentValues values) {
		LogHelper.i(TAG, "insertOrIgnore on " + values);
		db.insertWithOnConflict(Info.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}
	
	/**
	 * Upsert by device id: it updates first and inserts only when no row matched, adding the id at
	 * that point. Type, brand and model are left untouched on update and stay null on insert.
	 * insertOrThrow raises SQLException if the insert fails.
	 */
	public static void updateProtocolConverter(int id, String name, int areaId) {
		String selection = Info.C_ID + "=" + id;
		ContentValues val = new ContentValues();
		val.put(Info.C_IS_ACTIVE, DbHelper.boolToInt(true)); // item is active
		val.put(Info.C_NAME, name);
		val.put(Info.C_AREA_ID, areaId);

		// it returns the number of rows updated
		if (db.update(Info.TABLE_NAME, val, selection, null) <= 0) {
			val.put(Info.C_ID, id);
			db.insertOrThrow(Info.TABLE_NAME, null, val);

		}
	}
	
	/**
	 * An update leaves the name column alone, so a name the user has changed survives a sync; only
	 * newly inserted rows get the default name. An empty list leaves every row inactive.
	 */
	public static void updateProtocolConverter(List<SwOptProtocolConverter> list) {	
		ContentValues v = new ContentValues();
		v.put(Info.C_IS_ACTIVE, DbHelper.boolToInt(false));
		// A null where clause makes this update every row in the table.
		db.update(Info.TABLE_NAME, v, null, null);
		
		for (Iterator<SwOptProtocolConverter> iter = list.iterator(); iter.hasNext();) {
			SwOptProtocolConverter item = iter.next();
			int id = item.getId();
			int areaId = item.getAreaId();
			
			String selection = Info.C_ID + "=" + id;
			
			ContentValues val = new ContentValues();
			val.put(Info.C_IS_ACTIVE, DbHelper.boolToInt(true)); // item is active
			val.put(Info.C_AREA_ID, areaId);
			val.put(Info.C_TYPE, item.getType());
			val.put(Info.C_BRAND, item.getBrand());
			val.put(Info.C_MODEL, item.getModel());
			// it returns the number of rows updated
			if (db.update(Info.TABLE_NAME, val, selection, null) <= 0) {
				val.put(Info.C_ID, id);
				val.put(Info.C_NAME, getDefaultName(id));
				db.insertOrThrow(Info.TABLE_NAME, null, val);

			}
			
		}
	}
	
	/**
	 * For id 5 this returns the fixed prefix followed by "-5".
	 */
	private static String getDefaultName(int id) {
		return "协议转换器" + "-" + id;
	}
	
	/**
	 * Collects each distinct area id of the active converters. Rows come in _ID order and the
	 * LinkedHashSet keeps first-seen order, so rows (area 3, area 1, area 3) give {3, 1}.
	 */
	public static LinkedHashSet<Integer> queryAreaIdWhichHasProtocolConverter() {
		LinkedHashSet<Integer> set = new LinkedHashSet<Integer>();

		String selection = Info.C_IS_ACTIVE + "=" + DbHelper.boolToInt(true);
		String[] col = { Info.C_AREA_ID };
		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null, null,
				null, Info.GET_ALL_ORDER_BY);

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
	 * The selection fixes the area, so the given areaId is passed into each item instead of being
	 * read back.
	 */
	public static ArrayList<SwitchItem> queryActiveProtocolConverterItemsInArea(int areaId) {
		ArrayList<SwitchItem> list = new ArrayList<SwitchItem>();
		String selection = Info.C_AREA_ID + "=" + areaId + " AND " + Info.C_IS_ACTIVE + "=" + DbHelper.boolToInt(true);
		String[] col = {Info.C_ID, Info.C_NAME };
		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null, null,null, Info.GET_ALL_ORDER_BY);
		
		try {
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(0);
					String name = cursor.getString(1);
					SwitchItem item = new SwitchItem(id, DevCategory.PROTOCOL_CONVERTER, name, areaId);
					list.add(item);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		
		return list;
	}
	
	/**
	 * Returns null when no active row has this id; if several match, the one with the lowest _ID
	 * is used.
	 */
	public static SwitchItem queryActiveProtocolConverterItem(int id) {
		SwitchItem item = null;
		String selection = Info.C_ID + "=" + id + " AND " + Info.C_IS_ACTIVE + "=" + DbHelper.boolToInt(true);
		String[] col = {Info.C_NAME, Info.C_AREA_ID };
		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null, null,null, Info.GET_ALL_ORDER_BY);
		
		try {
			// Returning here still runs the finally block, so the cursor is closed on this path
			// too.
			if (!cursor.moveToFirst()) {
				return item;
			}
						
			String name = cursor.getString(0);
			int areaId = cursor.getInt(1);
			item = new SwitchItem(id, DevCategory.PROTOCOL_CONVERTER, name, areaId);
		} finally {
			cursor.close();
		}
		
		return item;
	}
	
	public static ArrayList<SwitchItem> queryActiveProtocolConverterItems() {
		ArrayList<SwitchItem> list = new ArrayList<SwitchItem>();
		String selection = Info.C_IS_ACTIVE + "=" + DbHelper.boolToInt(true);
		String[] col = {Info.C_ID, Info.C_NAME, Info.C_AREA_ID };
		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null, null,null, Info.GET_ALL_ORDER_BY);
		
		try {
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(0);
					String name = cursor.getString(1);
					int areaId = cursor.getInt(2);
					SwitchItem item = new SwitchItem(id, DevCategory.PROTOCOL_CONVERTER, name, areaId);
					list.add(item);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return list;

	}
	
	/**
	 * The active flag is ignored. The method returns false when no row has both this area and this
	 * id, for example after the converter was reported under another area.
	 */
	public static boolean updataProtocolConverterName(int areaId, int id, String newName) {
		String selection = Info.C_AREA_ID + "=" + areaId + " AND " + Info.C_ID + "=" + id;
		ContentValues val = new ContentValues();
		val.put(Info.C_NAME, newName);
		
		return (db.update(Info.TABLE_NAME, val, selection, null) > 0);
	}
	
	/**
	 * Ignores the active flag and returns null when no row matches both area and id.
	 */
	public static String queryProtocolConverterName(int areaId, int id) {
		String selection = Info.C_AREA_ID + "=" + areaId + " AND " + Info.C_ID + "=" + id;
		String[] col = { Info.C_NAME };
		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null, null, null, Info.GET_ALL_ORDER_BY);
		
		String protocolConverterName = null;
		try {
			if(cursor.moveToFirst()){
				protocolConverterName = cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		return protocolConverterName;
	}
	
	
	/**
	 * Points all later calls at the database DbHelper currently returns.
	 */
	public static void switchDb() {
		db = DbHelper.getInstance(AppContext.getInstace()).getDatebase();
	}
}
