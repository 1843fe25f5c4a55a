/*
 * Creates and upgrades the SQLite database whose settings live in settingstable. As in the
 * connected-records helper, the first constructor takes the create statement and stores it in a
 * static field that onCreate runs. Upgrades add missing columns with ALTER TABLE, and any failing
 * statement propagates out of onUpgrade.
 */
package com.dalnero.cube.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BleSettingsDBHelper extends SQLiteOpenHelper {
	private static final String TAG = "BleSettingsDBHelper";

	private static final int VERSION = 5;
	private static String mTableStruct; //create table string
	
	public final static String alter_settingstable = "alter table settingstable add column SAFEZOON_WIFI text";

	public final static String alter_settingstable2 = "alter table settingstable add column SAFETIME_ENABLE INTEGER";

	public final static String alter_settingstable3 = "alter table settingstable add column SAFETIME_START INTEGER";

	public final static String alter_settingstable4 = "alter table settingstable add column SAFETIME_STOP INTEGER";

	public final static String alter_settingstable5 = "alter table settingstable add column MOBILEDISCNOTIFICATION INTEGER";
	public final static String alter_settingstable6 = "alter table settingstable add column CUBEMOBILEDISCNOTIFICATION INTEGER";

	public BleSettingsDBHelper(Context context, String database_name, String createTableDBSttr) {
		this(context, database_name, VERSION);
		mTableStruct = createTableDBSttr;
	}

	public BleSettingsDBHelper(Context context, String database_name, int version){
		this(context, database_name, null, version);
	}

	public BleSettingsDBHelper(Context context, String database_name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, database_name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		try
		{
			db.execSQL(mTableStruct);
		}catch (SQLException ex)
		{

		}

	}

	// Adds the columns missing in oldVersion, then the column shared by all known versions
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Example: oldVersion 1 adds SAFEZOON_WIFI, then the four columns of case 2, then
		// CUBEMOBILEDISCNOTIFICATION after the switch; oldVersion 3 adds MOBILEDISCNOTIFICATION
		// and then that same last column, and version 5 or any unlisted value returns before
		// reaching it.
		switch (oldVersion) {
		case 1:
		{
			db.execSQL(alter_settingstable);
		}
		case 2:
		{
			db.execSQL(alter_settingstable2);
			db.execSQL(alter_settingstable3);
			db.execSQL(alter_settingstable4);
			db.execSQL(alter_settingstable5);
			break;
		}
		case 3:
		{
			db.execSQL(alter_settingstable5);
			break;
		}
		// Version 4 already has every column except the final one, which is added after the
		// switch.
		case 4:{
			break;
		}
		default:
			return;
		}

		db.execSQL(alter_settingstable6);

	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// A downgrade only runs the stored create statement again on the existing database.
		onCreate(db);
	}
}
