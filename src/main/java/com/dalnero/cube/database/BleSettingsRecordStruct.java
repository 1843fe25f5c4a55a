/*
 * Holds the SQL text that creates the device settings table in six successive layouts, each adding
 * columns to the one before it. It also holds the column and table names that the manager uses in
 * queries and ContentValues. The manager hands only one layout to its helper. The name constants
 * must match the column spellings in that statement exactly, or reads and writes will not find the
 * column.
 */
package com.dalnero.cube.database;

public class BleSettingsRecordStruct {

	/* Bluetooth BLE device database instructions */
	public static final String mSettingsDBStruct_v1 = "CREATE TABLE IF NOT EXISTS "
			+ "settingstable"
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "DEVADDRESSAB TEXT, "
			+ "ANTILOSTENABLE INTEGER, "
			+ "MOBILELOSTENABLE INTEGER, "
			+ "MOBILEVIBRATOR INTEGER, "
			+ "MOBLIELIGHT INTEGER, " 
			+ "ANTILOSTZOONENABLE INTEGER, "
			+ "ANTILOSTLEVEL INTEGER, "
			+ "MOBILEALARMSRC TEXT, "
			+ "IMAGEBACKGROUNDPATH TEXT)";

	/**
	 * Adds SAFEZOON_WIFI to the first layout.
	 */
	public static final String mSettingsDBStruct_v2 = "CREATE TABLE IF NOT EXISTS "
			+ "settingstable"
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "DEVADDRESSAB TEXT, "
			+ "ANTILOSTENABLE INTEGER, "
			+ "MOBILELOSTENABLE INTEGER, "
			+ "MOBILEVIBRATOR INTEGER, "
			+ "MOBLIELIGHT INTEGER, "
			+ "ANTILOSTZOONENABLE INTEGER, "
			+ "ANTILOSTLEVEL INTEGER, "
			+ "MOBILEALARMSRC TEXT, "
			+ "IMAGEBACKGROUNDPATH TEXT, "
			+ "SAFEZOON_WIFI TEXT)";

	/**
	 * Adds the SAFETIME_ENABLE, SAFETIME_START and SAFETIME_STOP columns after SAFEZOON_WIFI.
	 */
	public static final String mSettingsDBStruct_v3 = "CREATE TABLE IF NOT EXISTS "
			+ "settingstable"
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "DEVADDRESSAB TEXT, "
			+ "ANTILOSTENABLE INTEGER, "
			+ "MOBILELOSTENABLE INTEGER, "
			+ "MOBILEVIBRATOR INTEGER, "
			+ "MOBLIELIGHT INTEGER, "
			+ "ANTILOSTZOONENABLE INTEGER, "
			+ "ANTILOSTLEVEL INTEGER, "
			+ "MOBILEALARMSRC TEXT, "
			+ "IMAGEBACKGROUNDPATH TEXT, "
			+ "SAFEZOON_WIFI TEXT, "
			+ "SAFETIME_ENABLE INTEGER, "
			+ "SAFETIME_START INTEGER, "
			+ "SAFETIME_STOP INTEGER, "
			+ "SAFETIME_STOP INTEGER)";

	/**
	 * Adds MOBILEDISCNOTIFICATION after the safety time columns.
	 */
	public static final String mSettingsDBStruct_v4 = "CREATE TABLE IF NOT EXISTS "
			+ "settingstable"
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "DEVADDRESSAB TEXT, "
			+ "ANTILOSTENABLE INTEGER, "
			+ "MOBILELOSTENABLE INTEGER, "
			+ "MOBILEVIBRATOR INTEGER, "
			+ "MOBLIELIGHT INTEGER, "
			+ "ANTILOSTZOONENABLE INTEGER, "
			+ "ANTILOSTLEVEL INTEGER, "
			+ "MOBILEALARMSRC TEXT, "
			+ "IMAGEBACKGROUNDPATH TEXT, "
			+ "SAFEZOON_WIFI TEXT, "
			+ "SAFETIME_ENABLE INTEGER, "
			+ "SAFETIME_START INTEGER, "
			+ "SAFETIME_STOP INTEGER, "
			+ "MOBILEDISCNOTIFICATION INTEGER)";

	/**
	 * Adds CUBEMOBILEDISCNOTIFICATION. This is the layout BleSettingsRecordDBManager passes to its
	 * helper, and its columns match every name constant except UserEmail.
	 */
	public static final String mSettingsDBStruct_v5 = "CREATE TABLE IF NOT EXISTS "
			+ "settingstable"
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "DEVADDRESSAB TEXT, "
			+ "ANTILOSTENABLE INTEGER, "
			+ "MOBILELOSTENABLE INTEGER, "
			+ "MOBILEVIBRATOR INTEGER, "
			+ "MOBLIELIGHT INTEGER, "
			+ "ANTILOSTZOONENABLE INTEGER, "
			+ "ANTILOSTLEVEL INTEGER, "
			+ "MOBILEALARMSRC TEXT, "
			+ "IMAGEBACKGROUNDPATH TEXT, "
			+ "SAFEZOON_WIFI TEXT, "
			+ "SAFETIME_ENABLE INTEGER, "
			+ "SAFETIME_START INTEGER, "
			+ "SAFETIME_STOP INTEGER, "
			+ "MOBILEDISCNOTIFICATION INTEGER, "
			+ "CUBEMOBILEDISCNOTIFICATION INTEGER)";

	/**
	 * Adds UserEmail. Because each statement uses CREATE TABLE IF NOT EXISTS, running a later
	 * layout against an existing table leaves that table unchanged and adds no columns.
	 */
	public static final String mSettingsDBStruct_v6 = "CREATE TABLE IF NOT EXISTS "
			+ "settingstable"
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "DEVADDRESSAB TEXT, "
			+ "ANTILOSTENABLE INTEGER, "
			+ "MOBILELOSTENABLE INTEGER, "
			+ "MOBILEVIBRATOR INTEGER, "
			+ "MOBLIELIGHT INTEGER, "
			+ "ANTILOSTZOONENABLE INTEGER, "
			+ "ANTILOSTLEVEL INTEGER, "
			+ "MOBILEALARMSRC TEXT, "
			+ "IMAGEBACKGROUNDPATH TEXT, "
			+ "SAFEZOON_WIFI TEXT, "
			+ "SAFETIME_ENABLE INTEGER, "
			+ "SAFETIME_START INTEGER, "
			+ "SAFETIME_STOP INTEGER, "
			+ "MOBILEDISCNOTIFICATION INTEGER, "
			+ "CUBEMOBILEDISCNOTIFICATION INTEGER, "
			+ "UserEmail TEXT)";

	/**
	 * The values follow the spellings in the statements, not the field names: rtrivrDisconEnable
	 * names ANTILOSTENABLE, and mobileLight names MOBLIELIGHT.
	 */
	public static final String devAddress = "DEVADDRESSAB";
	public static final String rtrivrDisconEnable = "ANTILOSTENABLE";
	public static final String mobileDisconEnable = "MOBILELOSTENABLE";
	public static final String mobileVibrator = "MOBILEVIBRATOR";
	public static final String mobileLight = "MOBLIELIGHT";
	public static final String antilostZoonEnable = "ANTILOSTZOONENABLE";
	public static final String antilostLevel = "ANTILOSTLEVEL";
	public static final String mobileAlarmSrc = "MOBILEALARMSRC";
	/**
	 * Must stay equal to the table name written into each create statement.
	 */
	public static final String mSettingsTable = "settingstable";
	public static final String devImageBackgroundPath = "IMAGEBACKGROUNDPATH";

	public static final String safezoon_wifi = "SAFEZOON_WIFI";
	public static final String safetime_enable = "SAFETIME_ENABLE";
	public static final String safetime_start = "SAFETIME_START";
	public static final String safetime_stop = "SAFETIME_STOP";
	public static final String mobileDiscNotification = "MOBILEDISCNOTIFICATION";
	public static final String CubeMobileDiscNotification = "CUBEMOBILEDISCNOTIFICATION";
	/**
	 * Appears only in the v6 layout, so a table built from v5 has no such column.
	 */
	public static final String UserEmail = "UserEmail";
}
