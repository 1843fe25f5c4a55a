/*
 * Opens a SQLite database at schema version 2 and creates its table from the statement given to
 * the first constructor. When upgrading from version 1 it adds a LOSTUTCTIME text column. SQL
 * errors in either step are ignored.
 */
package com.dalnero.cube.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LostRecordDBHelper extends SQLiteOpenHelper {

	private static final String TAG = "LostRecordDB";

	private static final int VERSION = 2;

	/**
	 * Static, so the last helper built with a table statement sets it for every instance; the
	 * other constructors leave it unchanged.
	 */
	private static String mTableStruct;
	public static final String alter_lostrecordtable =  "alter table lostrecordtable add column LOSTUTCTIME text";

	public LostRecordDBHelper(Context context, String name,
			String tableStruct) {
		this(context, name, VERSION);
		mTableStruct = tableStruct;
	}

	public LostRecordDBHelper(Context context, String name, int version) {
		this(context, name, null, version);

	}

	public LostRecordDBHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL(mTableStruct);
		} catch (SQLException e) {

		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == 1) {
			try {
				db.execSQL(alter_lostrecordtable);

			} catch (Exception e) {
			}
		}
	}

}
