/*
 * Opens and versions the app's SQLite database and hands the open handle to the per-table classes.
 * init must be called first: it builds a helper for a database file named after the given id, and
 * its constructor opens the database at once, so onCreate or onUpgrade runs during init. A fresh
 * install gets the full version-4 schema from onCreate. Older files are brought forward by chained
 * upgrade steps. After init, switchDb makes every table class re-read the handle.
 */
package cc.ralnero.smarthome.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cc.ralnero.smarthome.res.AreaResHelper;
import cc.ralnero.smarthome.tool.LogHelper;

public class DbHelper extends SQLiteOpenHelper {
	private static final String TAG = DbHelper.class.getSimpleName();

	private static final String DB_NAME = "dct.db";
	/**
	 * Raising this value triggers onUpgrade for existing files, which needs a matching case there.
	 */
	private static final int DB_VERSION = 4;

	private SQLiteDatabase db;
	private static DbHelper singleton;

	/**
	 * The context argument is ignored. The method returns whatever init last created, or null
	 * before init.
	 */
	public static synchronized DbHelper getInstance(Context context) {
		return singleton;
	}

	public static void init(Context context, String id) {
		// Replaces the singleton without closing the previous helper. For id "abc" the file is
		// "abc.db".
		singleton = new DbHelper(context, id + ".db");
	}

	@Deprecated
	private DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		db = getWritableDatabase();
	}

	private DbHelper(Context context, String dbName) {
		super(context, dbName, null, DB_VERSION);
		// Opening here forces SQLiteOpenHelper to create or upgrade the file immediately, so the
		// cached handle is ready before any table class reads it.
		db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		LogHelper.i(TAG, "Creating database: " + DB_NAME);
		// The area table's id column is unique, unlike the device tables, where id repeats across
		// areas.
		db.execSQL("create table area (_id INTEGER PRIMARY KEY AUTOINCREMENT, id integer unique, name text, is_active integer default 0,has_light integer default 0, has_curtain integer default 0, has_socket integer default 0, image_source integer, internal_image_index integer, external_image_name text)");
		db.execSQL("create table light (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name TEXT, area_id INTEGER, is_active INTEGER, is_dimmable INTEGER DEFAULT 0)");
		db.execSQL(CurtainDb.Info.CREATE_TABLE);
		db.execSQL("create table scene (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER UNIQUE, name TEXT, image_source INTEGER,internal_image_index INTEGER,external_image_name TEXT)");
		db.execSQL("create table socket (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name TEXT, area_id INTEGER, is_active INTEGER )");
		db.execSQL("create table existence (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name TEXT, area_id INTEGER, is_active INTEGER )");
		db.execSQL("create table landing (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name TEXT, area_id INTEGER, is_active INTEGER )");
		db.execSQL("create table protocol_converter (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name TEXT, area_id INTEGER, is_active INTEGER, type INTEGER, brand INTEGER, model INTEGER )");
		db.execSQL(DeviceListOfSceneDb.Info.CREATE_TABLE);
		db.execSQL("create table info (_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT, time INTEGER )");
		// Only areas are seeded. Device tables start empty and are filled from device reports.
		insertDefaultData(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each case runs every later step in order, so a version-1 file goes 2, then 3, then 4. A
		// new version needs a step added to every case.
		switch (oldVersion) {
		case 1:
			updateToVer2(db);
			updateToVer3(db);
			updateToVer4(db);
			break;
		case 2:
			updateToVer3(db);
			updateToVer4(db);
			break;
		case 3:
			updateToVer4(db);
			break;
		default:
			break;
		}
	}

	private void updateToVer2(SQLiteDatabase db) {
		AreaResHelper.DefaultArea[] array = AreaResHelper.getDefaultAreaArray();
		ContentValues values = new ContentValues();
		// Only default areas from index 12 onward are inserted. The earlier entries already exist
		// in a version-1 file.
		for (int i = 12; i < array.length; i++) {
			AreaResHelper.DefaultArea area = array[i];
			// The same ContentValues is reused. Each pass overwrites the same four keys, so no
			// values carry over between rows.
			values.put("id", area.getId());
			values.put("name", area.getName());
			values.put("image_source", AreaDb.Info.IMAGE_SOURCE_INTERNAL);
			values.put("internal_image_index", area.getInternalImageIndex());
			db.insertOrThrow("area", null, values);
		}
		
		// These columns and tables match what onCreate builds, so upgraded files reach the same
		// schema as fresh ones.
		db.execSQL("ALTER TABLE area ADD COLUMN has_socket integer default 0 ");
		db.execSQL("create table socket (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name TEXT, area_id INTEGER, is_active INTEGER )");
		db.execSQL("create table info (_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT, time INTEGER )");
	}

	private void updateToVer3(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE light ADD COLUMN is_dimmable INTEGER DEFAULT 0 ");
		db.execSQL("ALTER TABLE " + DeviceListOfSceneDb.Info.TABLE_NAME  + " ADD COLUMN " + DeviceListOfSceneDb.Info.C_BRIGHTNESS + " INTEGER DEFAULT 0 ");
		db.execSQL("ALTER TABLE " + DeviceListOfSceneDb.Info.TABLE_NAME  + " ADD COLUMN " + DeviceListOfSceneDb.Info.C_IS_FADINGIN + " INTEGER DEFAULT 0 ");
	}

	private void updateToVer4(SQLiteDatabase db) {
		db.execSQL("create table existence (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name TEXT, area_id INTEGER, is_active INTEGER )");
		db.execSQL("create table landing (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name TEXT, area_id INTEGER, is_active INTEGER )");
		db.execSQL("create table protocol_converter (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name TEXT, area_id INTEGER, is_active INTEGER, type INTEGER, brand INTEGER, model INTEGER )");
	}

	private void insertDefaultData(SQLiteDatabase db) {
		initAreaData(db);
	}

	private void initAreaData(SQLiteDatabase db) {
		AreaResHelper.DefaultArea[] array = AreaResHelper.getDefaultAreaArray();
		ContentValues values = new ContentValues();
		for (int i = 0; i < array.length; i++) {
			AreaResHelper.DefaultArea area = array[i];
			values.put("id", area.getId());
			values.put("name", area.getName());
			values.put("image_source", AreaDb.Info.IMAGE_SOURCE_INTERNAL);
			values.put("internal_image_index", area.getInternalImageIndex());
			db.insertOrThrow("area", null, values);
		}
	}

	/**
	 * Booleans are stored as INTEGER 1 or 0 in every is_* column.
	 */
	public static int boolToInt(boolean b) {
		return (b) ? 1 : 0;
	}

	public static boolean intToBool(int i) {
		// Any non-zero value reads as true, not just 1.
		return (i != 0);
	}

	public SQLiteDatabase getDatebase() {
		return db;
	}

	@Override
	public void close() {
		// Closes the cached handle that the table classes still hold, so they must not be used
		// again until init and switchDb run.
		db.close();
	}

	/**
	 * Must follow init whenever a different database is opened. Each table class otherwise keeps
	 * writing to the old handle.
	 */
	public static void switchDb() {
		AreaDb.switchDb();
		LightDb.switchDb();
		CurtainDb.switchDb();
		SceneDb.switchDb();
		SocketDb.switchDb();
		ExistenceDb.switchDb();
		LandingDb.switchDb();
		ProtocolConverterDb.switchDb();
		DeviceListOfSceneDb.switchDb();
		InfoDb.switchDb();
	}
}
