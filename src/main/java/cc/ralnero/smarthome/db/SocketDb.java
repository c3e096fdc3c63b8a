/*
 * Stores sockets in SQLite with a device id, name, area id and active flag, matching rows by area
 * and id together. updateSockets marks every row inactive and then reactivates or inserts each
 * reported socket. A socket reported under a different area gets a new row with a default name,
 * and its old row stays inactive. Queries build SocketItem objects from active rows, while
 * renaming and name lookup ignore the flag.
 */
package cc.ralnero.smarthome.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import cc.ralnero.smarthome.AppContext;
import cc.ralnero.smarthome.bean.DeviceItem;
import cc.ralnero.smarthome.bean.SocketItem;
import cc.ralnero.smarthome.tool.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class SocketDb {
	private static final String TAG = SocketDb.class.getSimpleName();
	private static SQLiteDatabase db = DbHelper.getInstance(AppContext.getInstace()).getDatebase();
	
	public static abstract class Info implements BaseColumns {
		final static String TABLE_NAME 	= "socket";
		final static String C_ID 		= "id";
		final static String C_NAME 		= "name";
		final static String C_AREA_ID 	= "area_id";
		final static String C_IS_ACTIVE = "is_active";
		
		/**
		 * Only _ID is constrained, so nothing stops duplicate (area, id) pairs.
		 */
		final static String CREATE_TABLE = "create table " + TABLE_NAME + " ("
				+ _ID 	+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ C_ID 	+ " INTEGER, "
				+ C_NAME + " TEXT, " 
				+ C_AREA_ID  + " INTEGER, " 
				+ C_IS_ACTIVE + " INTEGER" 
				+ " )";
		private static final String GET_ALL_ORDER_BY = _ID + " ASC";
	}
	
	/**
	 * A conflict can only arise on the _ID primary key, so values without _ID always add a row.
	 */
	public static void insertOrIgnore(ContentValues values) {
		LogHelper.i(TAG, "insertOrIgnore on " + values);
		db.insertWithOnConflict(Info.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Deactivates everything first, so an empty list leaves no socket active.
	 */
	public static void updateSockets(List<SocketItem> socketList){
		ContentValues v = new ContentValues();
		v.put(Info.C_IS_ACTIVE, DbHelper.boolToInt(false));
		db.update(Info.TABLE_NAME, v, null, null);
		
		for (Iterator<SocketItem> iter = socketList.iterator(); iter.hasNext();) {
			DeviceItem item = iter.next();
			int id = item.getId();
			int areaId = item.getAreaId();
			// Matching on area plus id keeps the same device id in two areas as separate rows.
			String selection = Info.C_AREA_ID + "=" + areaId 
					+ " AND " + Info.C_ID + "=" + id;
			ContentValues val = new ContentValues();
			val.put(Info.C_IS_ACTIVE, DbHelper.boolToInt(true)); // item is active
			
			// it returns the number of rows updated
			if (db.update(Info.TABLE_NAME, val, selection, null) <= 0) {
				ContentValues values = new ContentValues();
				values.put(Info.C_ID, id);
				values.put(Info.C_NAME, getDefaultName(id));
				values.put(Info.C_AREA_ID, areaId);
				values.put(Info.C_IS_ACTIVE, DbHelper.boolToInt(true));
				db.insertOrThrow(Info.TABLE_NAME, null, values);

			}
		}
	}
	
	
	/**
	 * For id 7 this returns the fixed prefix followed by "-7".
	 */
	private static String getDefaultName(int id) {
		return "插座" + "-" + id;
	}
	
	/**
	 * Rows come in _ID order and the LinkedHashSet keeps the first time each area is seen, so rows
	 * (area 2, area 5, area 2) give {2, 5}.
	 */
	public static LinkedHashSet<Integer> queryAreaIdWhichHasSocket() {
		LinkedHashSet<Integer> areaIdSet = new LinkedHashSet<Integer>();

		String selection = Info.C_IS_ACTIVE + "=" + DbHelper.boolToInt(true);
		String[] col = { Info.C_AREA_ID };
		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null, null,
				null, Info.GET_ALL_ORDER_BY);

		try {
			if (cursor.moveToFirst()) {
				do {
	
					int areaId = cursor.getInt(0);
					areaIdSet.add(areaId);

				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
	
		return areaIdSet;
	}
	
	
	
	/**
	 * The selection fixes the area, so the given areaId goes into each item.
	 */
	public static ArrayList<SocketItem> queryActiveSocketItemsInArea(int areaId) {
		ArrayList<SocketItem> list = new ArrayList<SocketItem>();
		String selection = Info.C_AREA_ID + "=" + areaId + " AND " + Info.C_IS_ACTIVE + "=" + DbHelper.boolToInt(true);
		String[] col = { Info.C_ID, Info.C_NAME };
		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null, null,null, Info.GET_ALL_ORDER_BY);
		
		try {
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(0);
					String name = cursor.getString(1);
					SocketItem socketItem = new SocketItem(id, name, areaId);
					list.add(socketItem);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		
		return list;
	}
	
	public static ArrayList<SocketItem> queryActiveSocketItems() {
		ArrayList<SocketItem> list = new ArrayList<SocketItem>();
		String selection = Info.C_IS_ACTIVE + "=" + DbHelper.boolToInt(true);
		String[] col = { Info.C_ID, Info.C_NAME, Info.C_AREA_ID };
		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null, null,null, Info.GET_ALL_ORDER_BY);
		
		try {
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(0);
					String name = cursor.getString(1);
					int areaId = cursor.getInt(2);
					SocketItem socketItem = new SocketItem(id, name, areaId);
					list.add(socketItem);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		
		return list;
	}
	
	/**
	 * Returns false when no row has both this area and this id; the active flag is not checked.
	 */
	public static boolean updataSocketName(int areaId, int id, String newName) {
		String selection = Info.C_AREA_ID + "=" + areaId + " AND " + Info.C_ID + "=" + id;
		ContentValues val = new ContentValues();
		val.put(Info.C_NAME, newName);
		
		return (db.update(Info.TABLE_NAME, val, selection, null) > 0);
	}
	
	/**
	 * Returns null when no row matches, whether or not the socket is active.
	 */
	public static String querySocketName(int areaId, int id) {
		String selection = Info.C_AREA_ID + "=" + areaId + " AND " + Info.C_ID + "=" + id;
		String[] col = { Info.C_NAME };
		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null, null, null, Info.GET_ALL_ORDER_BY);
		
		String socketName = null;
		try {
			if(cursor.moveToFirst()){
				socketName = cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		return socketName;
	}
	
	
	
	/**
	 * Points all later calls at the database DbHelper currently returns.
	 */
	public static void switchDb() {
		db = DbHelper.getInstance(AppContext.getInstace()).getDatebase();
	}
}
