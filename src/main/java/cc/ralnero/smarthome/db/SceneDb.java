/*
 * Keeps scenes in a SQLite table where the scene id is unique. Each scene holds either an internal
 * image index or an external image name, and an image-source flag says which one applies. Saving a
 * scene deletes any row with that id and inserts a fresh one, so the column for the other image
 * source is cleared. Reads rebuild SceneItem objects and read only the image column the flag
 * selects. getMinAvailableId scans stored ids for the smallest free one starting at 1.
 */
package cc.ralnero.smarthome.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import cc.ralnero.smarthome.AppContext;
import cc.ralnero.smarthome.bean.SceneItem;
import cc.ralnero.smarthome.tool.LogHelper;

import java.util.ArrayList;

public class SceneDb {
	private static final String TAG = SceneDb.class.getSimpleName();
	private static SQLiteDatabase db = DbHelper.getInstance(AppContext.getInstace()).getDatebase();
	
	public static abstract class Info implements BaseColumns {
		final static String TABLE_NAME 	= "scene";
		final static String C_ID 		= "id";
		final static String C_NAME 		= "name";
		final static String C_IMAGE_SOURCE = "image_source";
		final static String C_INTERNAL_IMAGE_INDEX = "internal_image_index";
		final static String C_EXTERNAL_IMAGE_NAME = "external_image_name";
		
		/**
		 * The UNIQUE id means a second row with an existing scene id fails in insert and is
		 * skipped by insertOrIgnore.
		 */
		final static String CREATE_TABLE = "create table " + TABLE_NAME + " ("
				+ _ID 	+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ C_ID 	+ " INTEGER UNIQUE, "
				+ C_NAME + " TEXT, " 
				+ C_IMAGE_SOURCE + " INTEGER,"
				+ C_INTERNAL_IMAGE_INDEX + " INTEGER,"
				+ C_EXTERNAL_IMAGE_NAME + " TEXT"
				+ ")";
		private static final String GET_ALL_ORDER_BY = _ID + " ASC";
		/**
		 * getMinAvailableId relies on this ascending scene-id order for its gap scan.
		 */
		private static final String GET_ALL_ORDER_BY_SCENE_ID_ASC = C_ID + " ASC";
		/**
		 * Stored in image_source; on read, any value other than 1 is treated as external.
		 */
		private static final int IMAGE_SOURCE_INTERNAL = 1;
		private static final int IMAGE_SOURCE_EXTERNAL = 0;
		
	}
	
	/**
	 * Because id is UNIQUE, a row whose id already exists is silently skipped and the old values
	 * stay.
	 */
	public static void insertOrIgnore(ContentValues values) {
		LogHelper.i(TAG, "insertOrIgnore on " + values);
		db.insertWithOnConflict(Info.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Returns true only when a row was written. A constraint failure such as a duplicate id throws
	 * SQLException, which is caught here, so the result is false.
	 */
	public static boolean insert(ContentValues values) {
		boolean insertSucceeded = false;

		try {
			long newRowId = db.insertOrThrow(Info.TABLE_NAME, null, values);
			if (newRowId != -1) {
				insertSucceeded = true;
			}
		} catch (SQLException e) {
			// do nothing
		}
		return insertSucceeded;
	}


	// ////////////////////////////////////////////////////////////////////////////////
	// The following block is used to manipulate the Scene item table.
	// ////////////////////////////////////////////////////////////////////////////////
	public static boolean updateScene(int id, String name, int imageIndex) {

		// Delete then insert gives the scene a new _ID, so it moves to the end of the order used
		// by querySceneItemsByOrder. The external image name column is left null in the new row.
		String selection = Info.C_ID + "=" + id;
		db.delete(Info.TABLE_NAME, selection, null);

		ContentValues values = new ContentValues();
		values.put(Info.C_ID, id);
		values.put(Info.C_NAME, name);
		values.put(Info.C_IMAGE_SOURCE, Info.IMAGE_SOURCE_INTERNAL);
		values.put(Info.C_INTERNAL_IMAGE_INDEX, imageIndex);

		return insert(values);
	}

	public static boolean updateScene(int id, String name, String imageName) {

		String selection = Info.C_ID + "=" + id;

		// Same replacement as the index variant, but the internal image index column is left null.
		db.delete(Info.TABLE_NAME, selection, null);

		ContentValues values = new ContentValues();
		values.put(Info.C_ID, id);
		values.put(Info.C_NAME, name);
		values.put(Info.C_IMAGE_SOURCE, Info.IMAGE_SOURCE_EXTERNAL);
		values.put(Info.C_EXTERNAL_IMAGE_NAME, imageName);

		return insert(values);
	}

	/**
	 * Rows come in _ID order, which is the order in which scenes were last saved.
	 */
	public static ArrayList<SceneItem> querySceneItemsByOrder() {

		ArrayList<SceneItem> sceneList = new ArrayList<SceneItem>();

		String[] col = { Info.C_ID, Info.C_NAME, Info.C_IMAGE_SOURCE,
				Info.C_INTERNAL_IMAGE_INDEX, Info.C_EXTERNAL_IMAGE_NAME };

		Cursor cursor = db.query(Info.TABLE_NAME, col, null, null, null, null,
				Info.GET_ALL_ORDER_BY);

		try {
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(0);
					String name = cursor.getString(1);

					SceneItem sceneItem = new SceneItem(id, name);

					int imageSource = cursor.getInt(2);

					if (imageSource == Info.IMAGE_SOURCE_INTERNAL) {
						sceneItem.setIsInternalImage(true);
						sceneItem.setInternalImageIndex(cursor.getInt(3));
					} else {
						sceneItem.setIsInternalImage(false);
						sceneItem.setExternalImageName(cursor.getString(4));
					}
					sceneList.add(sceneItem);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		
		return sceneList;
	}
	
	/**
	 * Returns null when no scene has this id.
	 */
	public static SceneItem querySceneItemById(int sceneId) {

		String[] col = { Info.C_NAME, Info.C_IMAGE_SOURCE,
				Info.C_INTERNAL_IMAGE_INDEX, Info.C_EXTERNAL_IMAGE_NAME };

		String selection = Info.C_ID + "=" + sceneId;

		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null, null, null,
				Info.GET_ALL_ORDER_BY);
		
		SceneItem item = null;

		try {
			if (cursor.moveToFirst()) {

				String name = cursor.getString(0);

				item = new SceneItem(sceneId, name);

				int imageSource = cursor.getInt(1);

				if (imageSource == Info.IMAGE_SOURCE_INTERNAL) {
					item.setIsInternalImage(true);
					item.setInternalImageIndex(cursor.getInt(2));
				} else {
					item.setIsInternalImage(false);
					item.setExternalImageName(cursor.getString(3));
				}
			}
		} finally {
			cursor.close();
		}

		return item;
	}
	
	/**
	 * Returns null when no scene has this id.
	 */
	public static String querySceneNameById(int sceneId) {
		String[] col = { Info.C_NAME};

		String selection = Info.C_ID + "=" + sceneId;

		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null, null, null,
				Info.GET_ALL_ORDER_BY);
		
		String item = null;

		try {
			if (cursor.moveToFirst()) {
				item = cursor.getString(0);
			}
		} finally {
			cursor.close();
		}

		return item;
	}
	
	/**
	 * Walks ids in ascending order with a candidate starting at 1. Each matching id bumps the
	 * candidate, and the first id above it marks a gap. Ids 1, 2, 4 give 1→2→3, then 4>3 stops the
	 * scan and returns 3. Ids 1, 2, 3 return 4, an empty table returns 1, and ids below the
	 * candidate, such as 0, match neither branch and are skipped.
	 */
	public static int getMinAvailableId() {
		String[] col = { Info.C_ID };
		Cursor cursor = db.query(Info.TABLE_NAME, col, null, null, null, null,
				Info.GET_ALL_ORDER_BY_SCENE_ID_ASC);
		int minId = 1;
		try {
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(0);
					
					if (minId == id) {
						minId++;
						continue;
					}
					
					// gap in the ids: minId is free
					if (minId < id) {
						break;
					}
					

				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		
		return minId;
	}
	
	
	public static boolean removeScene(int id) {
		String[] args = { String.valueOf(id) };

		// The id is bound as an argument; the result is true only if a row was deleted.
		return db.delete(Info.TABLE_NAME, Info.C_ID + "=?", args) > 0;
	}
	
	/**
	 * Returns -1 when no scene has this name and the lowest-_ID match when several do.
	 * String.valueOf turns a null name into the text "null", which is then searched for.
	 */
	public static int querySceneIdByName(String sceneName) {
		String[] col = { Info.C_ID };

		String selection = Info.C_NAME + "=?";
		String[] args = { String.valueOf(sceneName) };

		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, args, null, null,
				Info.GET_ALL_ORDER_BY);
		
		int sceneId = -1;

		try {
			if (cursor.moveToFirst()) {
				sceneId = cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}

		return sceneId;
	}
	
	/**
	 * Points all later calls at the database DbHelper currently returns.
	 */
	public static void switchDb() {
		db = DbHelper.getInstance(AppContext.getInstace()).getDatebase();
	}

}
