/*
 * Opens the SDK's SQLite database, sina_push.db, at version 1. On first open, onCreate makes the
 * pushdata table, with an autoincrement _id and a text msgid column for each push already shown.
 */
package com.sina.push.datacenter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database: table pushdata keeps the ids of the pushes already shown.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "sina_push.db";

	private static final int DB_VERSION = 1;

	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS pushdata (_id INTEGER PRIMARY KEY AUTOINCREMENT, msgid TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade keeps no rows: the table is dropped and made again empty, so every stored
		// msgid is lost.
		db.execSQL("DROP TABLE IF EXISTS pushdata");
		onCreate(db);
	}
}
