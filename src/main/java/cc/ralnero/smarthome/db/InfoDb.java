/*
 * Keeps a short log of text messages and their times in the info table, capped at the newest
 * RECORD_LIMITAION rows. insert adds a row and then deletes every row past that cap, counted in
 * time-descending order. queryInfoItems returns the log newest first. All database work is skipped
 * while db is null.
 */
package cc.ralnero.smarthome.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import cc.ralnero.smarthome.AppContext;
import cc.ralnero.smarthome.bean.InfoItem;
import cc.ralnero.smarthome.tool.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InfoDb {
	private static final String TAG = InfoDb.class.getSimpleName();
	private static SQLiteDatabase db = DbHelper.getInstance(AppContext.getInstace()).getDatebase();

	public static boolean insert(String content, long time) {
		boolean result = false;
		if (db != null) {
			ContentValues values = new ContentValues();
			values.put(Info.C_CONTENT, content);
			values.put(Info.C_TIME, time);
			// insertOrThrow throws on failure, so the trimming below runs only after a successful
			// insert.
			result = insertValues(values);

			int counter = 0;

			String[] col = {Info._ID};
			List<String> selectionArgsList = new ArrayList<String>();
			final Cursor cursor = db.query(Info.TABLE_NAME, col, null, null, null, null, Info.GET_ALL_ORDER_BY_TIME_DESC);
			try {
				if (cursor.moveToFirst()) {
					do {
						// Rows are walked newest first, so index 10 and beyond are surplus; with
						// 12 rows, the two oldest are collected. Rows with equal time have no
						// fixed order.
						if (counter >= Info.RECORD_LIMITAION) {
							int _id = cursor.getInt(0);
							selectionArgsList.add(Integer.toString(_id));
						}
						counter++;
					} while (cursor.moveToNext());
				}

			} finally {
				cursor.close();
			}

			// Deletes one surplus row per statement, binding its _ID as an argument.
			for (Iterator<String> iter = selectionArgsList.iterator(); iter.hasNext();) {
				String selection = Info._ID + "=?";
				String[] selectionArgs = new String[]{iter.next()};
				db.delete(Info.TABLE_NAME, selection, selectionArgs);
			}
		}
		return result;
	}

	public static ArrayList<InfoItem> queryInfoItems() {
		ArrayList<InfoItem> list = new ArrayList<InfoItem>();
		if (db != null) {
			final String[] col = { Info._ID, Info.C_CONTENT, Info.C_TIME };
			final Cursor cursor = db.query(Info.TABLE_NAME, col, null, null, null, null, Info.GET_ALL_ORDER_BY_TIME_DESC);
			try {
				if (cursor.moveToFirst()) {
					do {
						int _id = cursor.getInt(0);
						String content = cursor.getString(1);
						long time = cursor.getLong(2);
						InfoItem item = new InfoItem(_id, content, time);
						list.add(item);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}
		return list;
	}

	private static boolean insertValues(ContentValues values) {
		boolean result = false;
		if (db != null) {
			// insertOrThrow returns the new row id, so any positive id counts as success.
			result = db.insertOrThrow(Info.TABLE_NAME, null, values) > 0;
		}
		return result;
	}

	public static void insertOrIgnore(ContentValues values) {
		LogHelper.i(TAG, "insertOrIgnore on " + values);
		if (db != null) {
			// Only _ID is constrained, so a row is skipped only when values carries an existing
			// _ID.
			db.insertWithOnConflict(Info.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		}
	}


	public static abstract class Info implements BaseColumns {

		static final String TABLE_NAME = "info";
		static final String C_CONTENT = "content";
		static final String C_TIME = "time";

		private static final String GET_ALL_ORDER_BY_TIME_ASC = C_TIME + " ASC";
		private static final String GET_ALL_ORDER_BY_TIME_DESC = C_TIME + " DESC";

		/**
		 * Cap on kept rows, applied by insert.
		 */
		static final int RECORD_LIMITAION = 10;

		static final String CREATE_TABLE = "create table " + TABLE_NAME + " ("
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + C_CONTENT + " TEXT, "
				+ C_TIME + " INTEGER )";
	}

	/**
	 * Re-reads the handle from DbHelper so that later calls use its current database.
	 */
	public static void switchDb() {
		db = DbHelper.getInstance(AppContext.getInstace()).getDatebase();
	}
}
