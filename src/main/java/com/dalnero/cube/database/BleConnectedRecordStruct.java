/*
 * Names the connected_record table and its columns, and holds CREATE TABLE statements for schema
 * versions 3 to 7. Each statement extends the one before it: v4 adds CATEGORY, v5 adds
 * RINGTONEMAX, v6 adds IMAGEPATH, and v7 places RINGTONEVOL before IMAGEPATH. The manager passes
 * these constants to ContentValues. However, getRecordList and the DEVADDRESS=? filters spell the
 * column names as literal strings, so renaming a column means changing both places.
 */
package com.dalnero.cube.database;

public class BleConnectedRecordStruct {
	public static final String mRecordTable = "connected_record";
    public static final String devAddress = "DEVADDRESS";
    public static final String devName = "DEVNAME";
    public static final String productName = "PRODUCTNAME";
    public static final String isNetMac = "ISNETMAC";
    public static final String productType = "PRODUCTTYPE";
    public static final String hardware = "HARDWARE";
    public static final String category = "CATEGORY";
    public static final String ringToneMax = "RINGTONEMAX";
    public static final String ringToneVol = "RINGTONEVOL";
    public static final String imagePath = "IMAGEPATH";

    /**
     * With IF NOT EXISTS, running a statement against a database that already has the table does
     * nothing, so it never alters an existing schema.
     */
    public static final String mRecordDBStruct_v3 = "CREATE TABLE IF NOT EXISTS " + mRecordTable 
    		+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
    		+ devAddress + " TEXT, " + devName + " TEXT, "
           + productName + " TEXT, " +isNetMac +" INTEGER, " + productType + " TEXT, "
            + hardware + " TEXT)";

    public static final String mRecordDBStruct_v4 = "CREATE TABLE IF NOT EXISTS " + mRecordTable
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + devAddress + " TEXT, " + devName + " TEXT, "
            + productName + " TEXT, " +isNetMac +" INTEGER, " + productType + " TEXT, "
            + hardware + " TEXT, " + category + " TEXT)";

    public static final String mRecordDBStruct_v5 = "CREATE TABLE IF NOT EXISTS " + mRecordTable
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + devAddress + " TEXT, " + devName + " TEXT, "
            + productName + " TEXT, " +isNetMac +" INTEGER, " + productType + " TEXT, "
            + hardware + " TEXT, " + category + " TEXT, " + ringToneMax +" INTEGER)";

    public static final String mRecordDBStruct_v6 = "CREATE TABLE IF NOT EXISTS " + mRecordTable
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + devAddress + " TEXT, " + devName + " TEXT, "
            + productName + " TEXT, " +isNetMac +" INTEGER, " + productType + " TEXT, "
            + hardware + " TEXT, " + category + " TEXT, " + ringToneMax +" INTEGER, " + imagePath + " TEXT)";

    /**
     * This is the statement the manager gives BleConnectedDBHelper, so a fresh install gets this
     * layout directly, with no ALTER step.
     */
    public static final String mRecordDBStruct_v7 = "CREATE TABLE IF NOT EXISTS " + mRecordTable
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + devAddress + " TEXT, " + devName + " TEXT, "
            + productName + " TEXT, " +isNetMac +" INTEGER, " + productType + " TEXT, "
            + hardware + " TEXT, " + category + " TEXT, " + ringToneMax +" INTEGER, " + ringToneVol +" INTEGER, " + imagePath + " TEXT)";

}
