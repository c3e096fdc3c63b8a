/*
 * Reads and writes the area table through static methods that share one SQLiteDatabase handle
 * taken from DbHelper. Each row pairs a unique area id with a name, 0/1 flags for activity and for
 * having lights, curtains or sockets, and an image. The image is either an internal index or an
 * external name, chosen by image_source. Queries build AreaItem objects in row insertion order,
 * and updateArea rebuilds the flags from sets of ids. switchDb must be called to pick up a new
 * database, because the handle is otherwise fixed when the class loads.
 */
package cc.ralnero.smarthome.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import cc.ralnero.smarthome.AppContext;
import cc.ralnero.smarthome.bean.AreaItem;
import cc.ralnero.smarthome.tool.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class AreaDb
{
	private static final String									TAG	= AreaDb.class.getSimpleName();
	/**
	 * Fetched once at class load; every method uses this handle until switchDb replaces it.
	 */
	private static SQLiteDatabase	db	= DbHelper.getInstance(AppContext.getInstace()).getDatebase();

	/**
	 * A row whose unique id already exists is skipped without error, unlike in addArea.
	 */
	public static void insertOrIgnore(ContentValues values)
	{
		LogHelper.i(TAG, "insertOrIgnore on " + values);
		db.insertWithOnConflict(Info.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * New areas always start with an internal image. Returns true when the insert yields a
	 * positive row id; a duplicate id makes insertOrThrow throw an SQLException rather than return
	 * false.
	 */
	public static boolean addArea(int id, String name, int internalImageIndex, boolean isActive)
	{
		ContentValues values = new ContentValues();
		values.put(Info.C_ID, id);
		values.put(Info.C_NAME, name);
		values.put(Info.C_IMAGE_SOURCE, Info.IMAGE_SOURCE_INTERNAL);
		values.put(Info.C_INTERNAL_IMAGE_INDEX, internalImageIndex);
		values.put(Info.C_IS_ACTIVE, DbHelper.boolToInt(isActive));
		return insertValues(values);
	}

	private static boolean insertValues(ContentValues values)
	{
		return db.insertOrThrow(Info.TABLE_NAME, null, values) > 0;
	}

	/**
	 * Cursor indexes follow the col array, so reordering col means changing every index below. An
	 * image_source of 1 reads the internal index, and any other value reads the external name.
	 */
	public static ArrayList<AreaItem> queryActiveAreaItems()
	{
		ArrayList<AreaItem> list = new ArrayList<AreaItem>();

		String selection = Info.C_IS_ACTIVE + "=1";
		String[] col = { Info.C_ID, Info.C_NAME, Info.C_IMAGE_SOURCE, Info.C_INTERNAL_IMAGE_INDEX, Info.C_EXTERNAL_IMAGE_NAME };
		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null, null, null, Info.GET_ALL_ORDER_BY);
		try
		{
			if (cursor.moveToFirst())
			{
				do
				{
					int id = cursor.getInt(0);
					String name = cursor.getString(1);
					int imageSource = cursor.getInt(2);
					if (imageSource == Info.IMAGE_SOURCE_INTERNAL)
					{
						int internalImageIndex = cursor.getInt(3);
						list.add(new AreaItem(id, name, internalImageIndex));
					}
					else
					{
						String externalImageName = cursor.getString(4);
						list.add(new AreaItem(id, name, externalImageName));
					}
				} while (cursor.moveToNext());
			}
		}
		finally
		{
			cursor.close();
		}
		return list;
	}

	/**
	 * Returns null when no row has this id; the unique id constraint means at most one row can
	 * match.
	 */
	public static AreaItem queryAreaItem(int id)
	{
		String selection = Info.C_ID + "=" + id;
		String[] col = { Info.C_NAME, Info.C_IMAGE_SOURCE, Info.C_INTERNAL_IMAGE_INDEX, Info.C_EXTERNAL_IMAGE_NAME };
		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null, null, null, Info.GET_ALL_ORDER_BY);
		try
		{

			if (cursor.moveToFirst())
			{
				String name = cursor.getString(0);
				int imageSource = cursor.getInt(1);
				if (imageSource == Info.IMAGE_SOURCE_INTERNAL)
				{
					int internalImageIndex = cursor.getInt(2);
					return new AreaItem(id, name, internalImageIndex);
				}
				else
				{
					String externalImageName = cursor.getString(3);
					return new AreaItem(id, name, externalImageName);
				}
			}

		}
		finally
		{
			cursor.close();
		}
		return null;
	}

	/**
	 * Returns null when the id is absent, and also when the stored name is null.
	 */
	public static String queryAreaName(int id)
	{
		String selection = Info.C_ID + "=" + id;
		String[] col = { Info.C_NAME };
		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null, null, null, Info.GET_ALL_ORDER_BY);
		try
		{

			if (cursor.moveToFirst())
			{
				return cursor.getString(0);

			}

		}
		finally
		{
			cursor.close();
		}
		return null;
	}

	/**
	 * Sets hasLight to true on these results because the selection guarantees it; the curtain and
	 * socket queries leave their items' flags untouched.
	 */
	public static ArrayList<AreaItem> queryAreaItemsWhichHasLight()
	{
		ArrayList<AreaItem> list = new ArrayList<AreaItem>();

		String selection = Info.C_HAS_LIGHT + "=1";
		String[] col = { Info.C_ID, Info.C_NAME, Info.C_IMAGE_SOURCE, Info.C_INTERNAL_IMAGE_INDEX, Info.C_EXTERNAL_IMAGE_NAME };

		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null, null, null, Info.GET_ALL_ORDER_BY);
		try
		{
			if (cursor.moveToFirst())
			{
				do
				{
					int id = cursor.getInt(0);
					String name = cursor.getString(1);
					AreaItem item;
					if (cursor.getInt(2) == Info.IMAGE_SOURCE_INTERNAL)
					{
						int internalImageIndex = cursor.getInt(3);
						item = new AreaItem(id, name, internalImageIndex);
					}
					else
					{
						String externalImageName = cursor.getString(4);
						item = new AreaItem(id, name, externalImageName);
					}
					item.setHasLight(true);
					list.add(item);
				} while (cursor.moveToNext());
			}
		}
		finally
		{
			cursor.close();
		}

		return list;
	}

	public static ArrayList<AreaItem> queryAreaItemsWhichHasCurtain()
	{
		ArrayList<AreaItem> list = new ArrayList<AreaItem>();

		// Matches only rows whose flag is exactly 1, as written by setHas.
		String selection = Info.C_HAS_CURTAIN + "=1";
		String[] col = { Info.C_ID, Info.C_NAME, Info.C_IMAGE_SOURCE, Info.C_INTERNAL_IMAGE_INDEX, Info.C_EXTERNAL_IMAGE_NAME };
		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null, null, null, Info.GET_ALL_ORDER_BY);
		try
		{
			if (cursor.moveToFirst())
			{
				do
				{
					int id = cursor.getInt(0);
					String name = cursor.getString(1);

					int imageSource = cursor.getInt(2);
					if (imageSource == Info.IMAGE_SOURCE_INTERNAL)
					{
						int internalImageIndex = cursor.getInt(3);
						list.add(new AreaItem(id, name, internalImageIndex));
					}
					else
					{
						String externalImageName = cursor.getString(4);
						list.add(new AreaItem(id, name, externalImageName));
					}
				} while (cursor.moveToNext());
			}
		}
		finally
		{
			cursor.close();
		}

		return list;
	}

	public static ArrayList<AreaItem> queryAreaItemsWhichHasSocket()
	{
		ArrayList<AreaItem> list = new ArrayList<AreaItem>();

		String selection = Info.C_HAS_SOCKET + "=1";
		String[] col = { Info.C_ID, Info.C_NAME, Info.C_IMAGE_SOURCE, Info.C_INTERNAL_IMAGE_INDEX, Info.C_EXTERNAL_IMAGE_NAME };
		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, null, null, null, Info.GET_ALL_ORDER_BY);
		try
		{
			if (cursor.moveToFirst())
			{
				do
				{
					int id = cursor.getInt(0);
					String name = cursor.getString(1);

					int imageSource = cursor.getInt(2);
					if (imageSource == Info.IMAGE_SOURCE_INTERNAL)
					{
						int internalImageIndex = cursor.getInt(3);
						list.add(new AreaItem(id, name, internalImageIndex));
					}
					else
					{
						String externalImageName = cursor.getString(4);
						list.add(new AreaItem(id, name, externalImageName));
					}
				} while (cursor.moveToNext());
			}
		}
		finally
		{
			cursor.close();
		}

		return list;
	}

	/**
	 * Returns every row, active or not, and copies only has_light; the curtain and socket flags
	 * are not read.
	 */
	public static ArrayList<AreaItem> queryAreaItems()
	{
		ArrayList<AreaItem> list = new ArrayList<AreaItem>();

		String[] col = { Info.C_ID, Info.C_NAME, Info.C_IMAGE_SOURCE, Info.C_INTERNAL_IMAGE_INDEX, Info.C_EXTERNAL_IMAGE_NAME,
				Info.C_HAS_LIGHT };
		Cursor cursor = db.query(Info.TABLE_NAME, col, null, null, null, null, Info.GET_ALL_ORDER_BY);
		try
		{
			if (cursor.moveToFirst())
			{
				do
				{
					int id = cursor.getInt(0);
					String name = cursor.getString(1);
					AreaItem areaItem;
					if (cursor.getInt(2) == Info.IMAGE_SOURCE_INTERNAL)
					{
						int internalImageIndex = cursor.getInt(3);
						areaItem = new AreaItem(id, name, internalImageIndex);
					}
					else
					{
						String externalImageName = cursor.getString(4);
						areaItem = new AreaItem(id, name, externalImageName);
					}
					boolean hasLight = DbHelper.intToBool(cursor.getInt(5));
					areaItem.setHasLight(hasLight);
					list.add(areaItem);
				} while (cursor.moveToNext());
			}
		}
		finally
		{
			cursor.close();
		}

		return list;
	}

	/**
	 * Returns the id of the row with the lowest _ID that has this name, or -1 when none exists; a
	 * null name is searched as the text "null" because of String.valueOf.
	 */
	public static int queryAreaIdByName(String name)
	{
		String[] col = { Info.C_ID };
		String selection = Info.C_NAME + "=?";
		String[] selectionArgs = { String.valueOf(name) };
		Cursor cursor = db.query(Info.TABLE_NAME, col, selection, selectionArgs, null, null, Info.GET_ALL_ORDER_BY);
		try
		{
			if (cursor.moveToFirst())
			{
				return cursor.getInt(0);
			}
		}
		finally
		{
			cursor.close();
		}
		return -1;
	}

	/**
	 * Order matters: every row is first reset to inactive with no devices, then each set marks its
	 * ids active and sets its column. Example: light {1, 2}, curtain {2} and an empty socket set
	 * leave area 1 active with light, area 2 active with light and curtain, and every other area
	 * zeroed. Ids with no row change nothing.
	 */
	public static void updateArea(Set<Integer> lightSet, Set<Integer> curtainSet, Set<Integer> socketSet)
	{
		setHasNone(db);
		setHas(db, lightSet, Info.C_HAS_LIGHT);
		setHas(db, curtainSet, Info.C_HAS_CURTAIN);
		setHas(db, socketSet, Info.C_HAS_SOCKET);
	}

	/**
	 * A null where clause updates every row in the table.
	 */
	private static void setHasNone(SQLiteDatabase db)
	{
		ContentValues val = new ContentValues();
		val.put(Info.C_IS_ACTIVE, DbHelper.boolToInt(false));
		val.put(Info.C_HAS_LIGHT, DbHelper.boolToInt(false));
		val.put(Info.C_HAS_CURTAIN, DbHelper.boolToInt(false));
		val.put(Info.C_HAS_SOCKET, DbHelper.boolToInt(false));
		db.update(Info.TABLE_NAME, val, null, null);
	}

	private static void setHas(SQLiteDatabase db, Set<Integer> set, String hasWhatCol)
	{
		for (Iterator<Integer> iter = set.iterator(); iter.hasNext();)
		{
			Integer areaId = iter.next();
			// The id is concatenated into the selection, and each id costs one separate update.
			String selection = Info.C_ID + "=" + areaId;
			ContentValues val = new ContentValues();
			val.put(Info.C_IS_ACTIVE, DbHelper.boolToInt(true));
			val.put(hasWhatCol, DbHelper.boolToInt(true));
			db.update(Info.TABLE_NAME, val, selection, null);
		}
	}

	/**
	 * Switches the area to an internal image and leaves the stored external name in place; returns
	 * false when no row has the id.
	 */
	public static boolean updataArea(int areaId, String name, int internalImageIndex)
	{
		String selection = Info.C_ID + "=" + areaId;
		ContentValues val = new ContentValues();
		val.put(Info.C_NAME, name);
		val.put(Info.C_IMAGE_SOURCE, Info.IMAGE_SOURCE_INTERNAL);
		val.put(Info.C_INTERNAL_IMAGE_INDEX, internalImageIndex);
		return (db.update(Info.TABLE_NAME, val, selection, null) > 0);
	}

	/**
	 * The old internal index stays in its column but is ignored while image_source is external.
	 */
	public static boolean updataArea(int areaId, String name, String externalImageName)
	{
		String selection = Info.C_ID + "=" + areaId;
		ContentValues val = new ContentValues();
		val.put(Info.C_NAME, name);
		val.put(Info.C_IMAGE_SOURCE, Info.IMAGE_SOURCE_EXTERNAL);
		val.put(Info.C_EXTERNAL_IMAGE_NAME, externalImageName);
		return (db.update(Info.TABLE_NAME, val, selection, null) > 0);
	}

	/**
	 * The LinkedHashMap keeps the ascending _ID order, and ids cannot repeat because the id column
	 * is unique.
	 */
	public static LinkedHashMap<Integer, String> queryAreaNames()
	{
		LinkedHashMap<Integer, String> list = new LinkedHashMap<Integer, String>();

		String[] col = { Info.C_ID, Info.C_NAME };
		Cursor cursor = db.query(Info.TABLE_NAME, col, null, null, null, null, Info.GET_ALL_ORDER_BY);
		try
		{
			if (cursor.moveToFirst())
			{
				do
				{
					int id = cursor.getInt(0);
					String name = cursor.getString(1);
					list.put(id, name);
				} while (cursor.moveToNext());
			}
		}
		finally
		{
			cursor.close();
		}

		return list;
	}

	/**
	 * Reloads the handle from DbHelper; if this is not called, every method keeps using the old
	 * database.
	 */
	public static void switchDb()
	{
		db = DbHelper.getInstance(AppContext.getInstace()).getDatebase();
	}

	/**
	 * _ID comes from BaseColumns and only sets insertion order, while C_ID is the area id that
	 * every method filters on.
	 */
	public abstract static class Info implements BaseColumns
	{
		static final String	TABLE_NAME					= "area";

		static final String	C_ID						= "id";
		static final String	C_NAME						= "name";
		static final String	C_IS_ACTIVE					= "is_active";
		static final String	C_HAS_LIGHT					= "has_light";
		static final String	C_HAS_CURTAIN				= "has_curtain";
		static final String	C_HAS_SOCKET				= "has_socket";
		static final String	C_IMAGE_SOURCE				= "image_source";
		static final String	C_INTERNAL_IMAGE_INDEX		= "internal_image_index";
		static final String	C_EXTERNAL_IMAGE_NAME		= "external_image_name";

		/**
		 * Every query sorts by the autoincrement _ID, which is insertion order.
		 */
		private static final String	GET_ALL_ORDER_BY			= _ID + " ASC";

		/**
		 * The flags default to 0, so new rows are inactive with no devices; the image columns have
		 * no default, and addArea sets image_source explicitly.
		 */
		static final String	CREATE_TABLE				= "create table " + TABLE_NAME + " ("
														+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
														+ C_ID + " integer unique, " + C_NAME + " text, "
														+ C_IS_ACTIVE + " integer default 0,"
														+ C_HAS_LIGHT + " integer default 0, "
														+ C_HAS_CURTAIN + " integer default 0, "
														+ C_HAS_SOCKET + " integer default 0, "
														+ C_IMAGE_SOURCE + " integer, "
														+ C_INTERNAL_IMAGE_INDEX + " integer, "
														+ C_EXTERNAL_IMAGE_NAME + " text"
														+ ")";

		/**
		 * When reading, only the value 1 selects the internal index; every other value is treated
		 * as external.
		 */
		static final int IMAGE_SOURCE_EXTERNAL = 0;
		static final int IMAGE_SOURCE_INTERNAL = 1;
	}

}
