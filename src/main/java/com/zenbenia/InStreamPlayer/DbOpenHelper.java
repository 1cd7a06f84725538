/*
 * Creates and opens the channel database through SQLiteOpenHelper. The helper opens the named
 * file, and on the first open, when the file does not exist yet, it runs onCreate to build the
 * channels table that the rest of the app reads and writes.
 */
package com.zenbenia.InStreamPlayer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the channel database; the "channels" table holds the columns readChannels reads.
 */
public class DbOpenHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "channels.db";
	/**
	 * SQLiteOpenHelper calls onUpgrade only when a stored database has a lower version than this
	 * one, so the empty onUpgrade is never reached while the version stays 1.
	 */
	private static final int DB_VERSION = 1;

	public DbOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, number INTEGER, name TEXT, path TEXT, talkbackPath TEXT, port TEXT, isUnicast INTEGER, isTalkback INTEGER, isFec INTEGER, isTs INTEGER, isSRT INTEGER, isSRTEncrypted INTEGER, passphrase TEXT, isRemote INTEGER, isStatistics INTEGER, statisticsPath TEXT, statisticsPort TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
