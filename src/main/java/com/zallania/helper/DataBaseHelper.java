package com.zallania.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The app's one guide database, a file in the external files folder.
 */
public class DataBaseHelper {
	static DataBaseHelper instance;
	Context context;
	String dbPath;
	SQLiteDatabase db;

	DataBaseHelper(Context c, String path) {
		context = c;
		dbPath = path;
	}

	public static synchronized DataBaseHelper getInstance(Context context, String name) {
		String path = new File(context.getExternalFilesDir(null), name).getAbsolutePath();
		if (instance == null || !instance.dbPath.equals(path)) {
			if (instance != null) instance.closeDataBase();
			instance = new DataBaseHelper(context.getApplicationContext(), path);
		}
		return instance;
	}

	/**
	 * Makes the database from source: a new source file in an external files folder (left there
	 * by the expansion unzip, on the SD card when the user chose it, or by the download) replaces
	 * it; with none, a missing database is copied from the source in the assets when the content
	 * is bundled.
	 */
	public synchronized void createDataBase(String source) {
		File dbfile = new File(dbPath);
		UtilHelper util = new UtilHelper(context);
		try {
			for (File dir : context.getExternalFilesDirs(null)) {
				if (dir != null && new File(dir, source).exists()) {
					closeDataBase();
					InputStream is = new FileInputStream(new File(dir, source));
					util.copy(is, new FileOutputStream(dbfile));
					is.close();
					new File(dir, source).delete();
					return;
				}
			}
			if (!dbfile.exists()) {
				InputStream is = context.getAssets().open(source);
				util.copy(is, new FileOutputStream(dbfile));
				is.close();
			}
		} catch (Exception e) {
			Log.v("debug", "createDataBase " + e);
		}
	}

	public synchronized void openDataBase() {
		if (db == null || !db.isOpen()) {
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
		}
	}

	public synchronized void closeDataBase() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	public String getDbFullPath() {
		return dbPath;
	}

	/**
	 * Reopens the database when a screen closed it while another screen still reads it.
	 */
	public synchronized Cursor rawQuery(String sql, String[] args) {
		openDataBase();
		return db.rawQuery(sql, args);
	}
}
