/*
 * Names the lost-record table and its columns, and builds the CREATE TABLE statements from those
 * names, so the manager's queries and the schema use one set of strings. Each statement creates
 * the table only if it is absent, with an autoincrement _id key and every data column typed TEXT,
 * including latitude and longitude.
 */
package com.dalnero.cube.database;

public class LostRecordStruct {
	public static final String mLostRecordTable = "lostrecordtable";
	public static final String devAddress = "DEVADDRESS";
	public static final String devName = "DEVNAME";
	public static final String lostAddress = "LOSTADDRESS";
	public static final String subAdminArea = "SUBADMINAREA";
	public static final String lostTime = "LOSTTIME";
	public static final String lostLatitude = "LOSTLATITUDE";
	public static final String lostLongitude = "LOSTLONGITUDE";
	public static final String lostUTCTime = "LOSTUTCTIME";

	/**
	 * Has no LOSTUTCTIME column, so a table created from this string cannot hold the lostUTCTime
	 * value.
	 */
	public static final String mLostRecordDBStruct = "CREATE TABLE IF NOT EXISTS "
			+ mLostRecordTable
			+ "("
			+ "_id" + " "
			+ "INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
			+ devAddress + " "
			+ "TEXT" + ", "
			+ devName + " "
			+ "TEXT" + ", "
			+ lostAddress + " "
			+ "TEXT" + ", "
			+ subAdminArea + " "
			+ "TEXT" + ", "
			+ lostTime + " "
			+ "TEXT" + ", "
			+ lostLatitude + " "
			+ "TEXT" + ", "
			+ lostLongitude + " "
			+ "TEXT" // don't use "," here becuase it's last member
			+ ")";
	/**
	 * Produces the same SQL text as mLostRecordDBStruct_3.
	 */
	public static final String mLostRecordDBStruct_2 = "CREATE TABLE IF NOT EXISTS "
			+ mLostRecordTable
			+ "("
			+ "_id" + " "
			+ "INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
			+ devAddress + " "
			+ "TEXT" + ", "
			+ devName + " "
			+ "TEXT" + ", "
			+ lostAddress + " "
			+ "TEXT" + ", "
			+ subAdminArea + " "
			+ "TEXT" + ", "
			+ lostTime + " "
			+ "TEXT" + ", "
			+ lostLatitude + " "
			+ "TEXT" + ", "
			+ lostLongitude + " "
			+ "TEXT" + ", "
			+ lostUTCTime + " "
			+ "TEXT"// don't use "," here becuase it's last member
			+ ")";
	/**
	 * The statement LostRecordDBManager passes to its helper. devAddress has no UNIQUE constraint,
	 * so several rows may share one address.
	 */
	public static final String mLostRecordDBStruct_3 = "CREATE TABLE IF NOT EXISTS "
			+ mLostRecordTable
			+ "("
			+ "_id" + " "
			+ "INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
			+ devAddress + " "
			+ "TEXT" + ", "
			+ devName + " "
			+ "TEXT" + ", "
			+ lostAddress + " "
			+ "TEXT" + ", "
			+ subAdminArea + " "
			+ "TEXT" + ", "
			+ lostTime + " "
			+ "TEXT" + ", "
			+ lostLatitude + " "
			+ "TEXT" + ", "
			+ lostLongitude + " "
			+ "TEXT" + ", "
			+ lostUTCTime + " "
			+ "TEXT"
			+ ")";
}
