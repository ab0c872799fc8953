/*
 * Defines the app's local SQLite schema through Android's SQLiteOpenHelper: a database file that
 * does not exist yet is built by onCreate, and one created with a lower version goes through
 * onUpgrade. Each table has the same shape: an autoincrement _id, an integer date, one UNIQUE text
 * column and an integer doctor_id. The helper works on the file named dr102.db, and the version
 * given to the superclass decides which callback Android runs the first time the database is
 * opened.
 */
package com.dr102.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dr102.common.AppLog;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes Android call onUpgrade on databases created with a lower version;
	 * onCreate runs only when the file does not exist yet.
	 */
	private static final int DATABASE_VERSION = 2;

	public DatabaseHelper(Context context) {
		super(context, "dr102.db", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase _db) {
		AppLog.log("Database",  "Createing NewTable");
		// The UNIQUE text column means a second insert with the same medicine_name breaks the
		// constraint, so each name is stored once per table, not once per doctor.
		_db.execSQL("CREATE TABLE medicine_master (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"date INTEGER," +
				"medicine_name TEXT UNIQUE," +
				"doctor_id INTEGER '');");

		_db.execSQL("CREATE TABLE complain_master (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"date INTEGER," +
				"complain TEXT UNIQUE," +
				"doctor_id INTEGER '');");

		_db.execSQL("CREATE TABLE diagnose_master (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"date INTEGER," +
				"diagnose TEXT UNIQUE," +
				"doctor_id INTEGER '');");

		_db.execSQL("CREATE TABLE madicine_note_master (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"date INTEGER," +
				"note TEXT UNIQUE," +
				"doctor_id INTEGER '');");


		_db.execSQL("CREATE TABLE lab_master (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"date INTEGER," +
				"test_name TEXT UNIQUE," +
				"doctor_id INTEGER '');");

		_db.execSQL("CREATE TABLE lab_note_master (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"date INTEGER," +
				"note TEXT UNIQUE," +
				"doctor_id INTEGER '');");


		_db.execSQL("CREATE TABLE xray_master (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"date INTEGER," +
				"xray_name TEXT UNIQUE," +
				"doctor_id INTEGER '');");

		_db.execSQL("CREATE TABLE xray_note_master (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"date INTEGER," +
				"note TEXT UNIQUE," +
				"doctor_id INTEGER '');");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		AppLog.log("Database Ubgrade", "onUpgrade: from " + oldVersion + " to "
				+ newVersion +"");
		// Only an upgrade whose target is version 2 does anything; it creates every table from
		// onCreate except medicine_master, so the result matches a fresh version 2 install only
		// when medicine_master already exists.
		if(newVersion==2){
			db.execSQL("CREATE TABLE lab_master (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"date INTEGER," +
					"test_name TEXT UNIQUE," +
					"doctor_id INTEGER '');");
			db.execSQL("CREATE TABLE xray_master (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"date INTEGER," +
					"xray_name TEXT UNIQUE," +
					"doctor_id INTEGER '');");
			db.execSQL("CREATE TABLE complain_master (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"date INTEGER," +
					"complain TEXT UNIQUE," +
					"doctor_id INTEGER '');");
			db.execSQL("CREATE TABLE diagnose_master (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"date INTEGER," +
					"diagnose TEXT UNIQUE," +
					"doctor_id INTEGER '');");
			db.execSQL("CREATE TABLE madicine_note_master (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"date INTEGER," +
					"note TEXT UNIQUE," +
					"doctor_id INTEGER '');");
			db.execSQL("CREATE TABLE lab_note_master (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"date INTEGER," +
					"note TEXT UNIQUE," +
					"doctor_id INTEGER '');");
			db.execSQL("CREATE TABLE xray_note_master (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"date INTEGER," +
					"note TEXT UNIQUE," +
					"doctor_id INTEGER '');");
		}

	}
}
