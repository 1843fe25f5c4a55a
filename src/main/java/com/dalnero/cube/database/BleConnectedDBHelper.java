/*
 * Creates and upgrades the SQLite database that holds connected device records. The first
 * constructor receives the create statement and keeps it in a static field. onCreate runs that
 * statement when the platform first opens a database file that does not exist yet. Upgrades add
 * the columns that later versions introduced, using ALTER TABLE and ignoring any statement that
 * fails.
 */
package com.dalnero.cube.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BleConnectedDBHelper extends SQLiteOpenHelper{
	private static final String TAG = "BleConnectedDBHelper";

	private static final int VERSION = 7;
	/**
	 * Static, so every instance shares it; onCreate runs the statement set by the most recently
	 * constructed helper.
	 */
	private static String mTableStruct; //create table string
	
	public final static String alter_connectedstable = "alter table " + BleConnectedRecordStruct.mRecordTable + " add column "
			+ BleConnectedRecordStruct.productName + " text";
	public final static String alter_connectedstable2 = "alter table " + BleConnectedRecordStruct.mRecordTable + " add column "
			+ BleConnectedRecordStruct.hardware + " text";
	public final static String alter_connectedstable3 = "alter table " + BleConnectedRecordStruct.mRecordTable + " add column "
			+ BleConnectedRecordStruct.productType + " text";
	public final static String alter_connectedstable4 = "alter table " + BleConnectedRecordStruct.mRecordTable + " add column "
			+ BleConnectedRecordStruct.isNetMac + " text";
	public final static String alter_connectedstable5 = "alter table " + BleConnectedRecordStruct.mRecordTable + " add column "
			+ BleConnectedRecordStruct.category + " text";
	public final static String alter_connectedstable6 = "alter table " + BleConnectedRecordStruct.mRecordTable + " add column "
			+ BleConnectedRecordStruct.ringToneMax + " INTEGER";
	public final static String  alter_connectedstable7 = "alter table " + BleConnectedRecordStruct.mRecordTable + " add column "
			+ BleConnectedRecordStruct.imagePath + " text";
	public final static String alter_connectedstable8 = "alter table " + BleConnectedRecordStruct.mRecordTable + " add column "
			+ BleConnectedRecordStruct.ringToneVol + " text";

	/**
	 * The field is assigned after the chained super() call, which works because onCreate runs only
	 * later, when a database is first opened.
	 */
	public BleConnectedDBHelper(Context context, String database_name, String createTableDBStruct) {
		this(context, database_name, VERSION);
		mTableStruct = createTableDBStruct;
	}

	public BleConnectedDBHelper(Context context, String database_name, int version) {
		this(context, database_name, null, version);
	}

	public BleConnectedDBHelper(Context context, String database_name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, database_name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try
		{
			// An SQLException is swallowed here, so a failing statement leaves the new database
			// without the table.
			db.execSQL(mTableStruct);
		}catch (SQLException ex)
		{
		}
	}

	/* Handling upgrading database when the version of database was changed :
	   each case falls through, adding every column missing in oldVersion.
	*/
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Example: oldVersion 4 enters case 4 and falls through, adding RINGTONEMAX, IMAGEPATH and
		// RINGTONEVOL in that order; oldVersion 7, or any value not listed, reaches default and
		// changes nothing.
		switch (oldVersion) {
		case 1:
		{
			// Each ALTER has its own try, so a column that already exists does not stop the ones
			// after it.
			try {
				db.execSQL(alter_connectedstable);
			} catch(Exception e) {}

			try {
				db.execSQL(alter_connectedstable2);
			} catch(Exception e) {}
		}
		case 2:
		{
			try {
				db.execSQL(alter_connectedstable3);
			} catch(Exception e) {}

			try {
				db.execSQL(alter_connectedstable4);
			} catch(Exception e) {}
		}
		case 3:
		{
			try {
				db.execSQL(alter_connectedstable5);
			} catch(Exception e) {}

		}
		case 4:
		{
			try {
				db.execSQL(alter_connectedstable6);
			} catch(Exception e) {}

		}
		case 5:
		{
			try {
				db.execSQL(alter_connectedstable7);
			} catch(Exception e) {}

		}
		case 6:
		{
			try {
				db.execSQL(alter_connectedstable8);
			} catch(Exception e) {}

		}
		default:
		}
	}
}
