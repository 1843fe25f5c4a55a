/*
 * Stores and queries connected device records in the connected_record table through one
 * process-wide instance. initializeInstance must run before getInstance. openDatabase must run
 * before any query or update, because every method uses the shared mDatabase handle that
 * openDatabase fills. Opens are reference counted, so the handle stays open until each
 * openDatabase has a matching closeDatabase. Lookups read the whole table through one cursor and
 * compare addresses in Java. Updates and deletes filter by DEVADDRESS in SQL and write one column
 * per call.
 */
package com.dalnero.cube.database;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.utility.SharedPrefsStrListUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class BleConnectedRecordDBManager {
    private static final String TAG = "ConnectRecordDBManager";

    /**
     * Created once by initializeInstance; later calls leave the instance and the helper unchanged.
     */
    private static BleConnectedRecordDBManager instance;
    /**
     * Kept from the first initializeInstance call and used by deleteAllRecord to clear shared
     * preference entries.
     */
    private static Context mContext;
    private static SQLiteOpenHelper mDatabaseHelper;
    /**
     * Set by openDatabase when the counter goes from 0 to 1; every query, insert, update and
     * delete method uses it directly.
     */
    private SQLiteDatabase mDatabase;
    /**
     * Counts openDatabase calls not yet matched by closeDatabase.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();
    private static final String mSQLiteName = "dev_list";

    public static synchronized void initializeInstance(Context context) {
        if (mContext == null) {
            mContext = context;
        }
        if (instance == null) {
            instance = new BleConnectedRecordDBManager();

            // The helper gets the v7 create statement, which its onCreate runs when the database
            // file is first created.
            mDatabaseHelper = new BleConnectedDBHelper(context, mSQLiteName, BleConnectedRecordStruct.mRecordDBStruct_v7);
        }
    }

    public static synchronized BleConnectedRecordDBManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("BleConnectedRecordDBManager is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        // Only the first opener fetches the handle and later callers share it; for example, two
        // opens followed by one close leave the counter at 1 and the handle open.
        if (mOpenCounter.incrementAndGet() == 1) {
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }


        return mDatabase;
    }

    public synchronized void closeDatabase() {
        // The handle is closed only when the counter returns to 0.
        if (mOpenCounter.decrementAndGet() == 0) {
            mDatabase.close();
        }

    }

    /**
     * Builds testRecordNumber in-memory records without touching the database; j = 0 gives address
     * 00:00:10:00:4E:F0 and j = 12 gives 00:00:10:00:4E:F12, and zero or a negative count gives an
     * empty list.
     */
    public List<BleConnStateData> getRecordList(int testRecordNumber) {
        List<BleConnStateData> connectedRecordList = new ArrayList<BleConnStateData>();

        for (int j = 0; j < testRecordNumber; j++) {
            BleConnStateData tempbcd = new BleConnStateData("00:00:10:00:4E:F" + j, "CUBE");
            tempbcd.setProductName("CUBE");
            tempbcd.setHardware("Nor_001");
            connectedRecordList.add(tempbcd);
        }

        return connectedRecordList;
    }

    /**
     * Converts every row into a BleConnStateData and fills gaps with defaults, so callers never
     * get null for hardware, category or image path.
     */
    public List<BleConnStateData> getRecordList() {
        String devAddress, devName, prtName = "", hw = "", category = "";

        List<BleConnStateData> connectedRecordList = new ArrayList<BleConnStateData>();
        Cursor cursor = queryTheCursor();

        while (cursor.moveToNext()) {
            devAddress = cursor.getString(cursor.getColumnIndex("DEVADDRESS"));
            devName = cursor.getString(cursor.getColumnIndex("DEVNAME"));
            prtName = cursor.getString(cursor.getColumnIndex("PRODUCTNAME"));
            hw = cursor.getString(cursor.getColumnIndex("HARDWARE"));

            // A missing product name falls back to the device name.
            if (prtName == null)
                prtName = devName;

            if (hw == null)
                hw = "Nor_001";

            int isNetMac = cursor.getInt(cursor.getColumnIndex("ISNETMAC"));
            cursor.getString(cursor.getColumnIndex("PRODUCTTYPE"));
            category = cursor.getString(cursor.getColumnIndex("CATEGORY"));

            if (category == null) {
                category = "";
            }

            // Only values from 1 to 5 are kept; a stored 7, for example, becomes 0.
            int ringToneMax = cursor.getInt(cursor.getColumnIndex("RINGTONEMAX"));
            if (ringToneMax < 1 || ringToneMax > 5) {
                ringToneMax = 0;
            }

            // Volume keeps only 1 to 3; any other value becomes 0.
            int ringTonVol = cursor.getInt(cursor.getColumnIndex("RINGTONEVOL"));
            if (ringTonVol < 1 || ringTonVol > 3) {
                ringTonVol = 0;
            }

            String imagePath = cursor.getString(cursor.getColumnIndex("IMAGEPATH"));
            if(imagePath == null){
                imagePath = "";
            }

            BleConnStateData bcd = new BleConnStateData(devAddress, devName);
            bcd.setProductName(prtName);
            bcd.setHardware(hw);
            bcd.setIsNetMac(isNetMac);
            bcd.setCategory(category);
            bcd.setRingToneMax(ringToneMax);
            bcd.setRingToneVol(ringTonVol);
            bcd.setImagePath(imagePath);
            connectedRecordList.add(bcd);
        }
        cursor.close();

        return connectedRecordList;

    }

    /**
     * Inserts only when no row has this address yet and returns whether it inserted; this insert
     * does not write the ring tone columns, which the update methods set.
     */
    public boolean saveNewRtrivr(BleConnStateData bcd) {
        boolean ret = false;
        boolean isDuplicate = queryDevAddress(bcd);
        if (!isDuplicate) {
            ContentValues values = new ContentValues();
            values.put(BleConnectedRecordStruct.devAddress, bcd.getAddress());
            values.put(BleConnectedRecordStruct.devName, bcd.getName());
            values.put(BleConnectedRecordStruct.productName, bcd.getProductName());
            values.put(BleConnectedRecordStruct.hardware, bcd.getHardware());
            values.put(BleConnectedRecordStruct.isNetMac, bcd.getIsNetMac());
            // The PRODUCTTYPE column is filled from the hardware value.
            values.put(BleConnectedRecordStruct.productType, bcd.getHardware());
            values.put(BleConnectedRecordStruct.category, bcd.getCategory());
            values.put(BleConnectedRecordStruct.imagePath, bcd.getImagePath());

            mDatabase.insert(BleConnectedRecordStruct.mRecordTable, null, values);
            ret = true;
        }
        return ret;
    }

    /**
     * Returns the name from the last row whose address equals the device's address, or null when
     * no row matches.
     */
    public String queryDevName(BluetoothDevice device) {
        String devName = null;
        Cursor cursor = queryTheCursor();
        while (cursor.moveToNext()) {
            String devAddress = cursor.getString(cursor.getColumnIndex("DEVADDRESS"));
            String devName2 = cursor.getString(cursor.getColumnIndex("DEVNAME"));
            if (devAddress.equals(device.getAddress())) {
                devName = devName2;
            }
        }
        cursor.close();
        return devName;
    }


    /**
     * Reads every row and keeps the last match; a missing or null product name is returned as an
     * empty string.
     */
    public String queryProductName(String deviceAddress) {
        String prtName = null;
        Cursor cursor = queryTheCursor();
        while (cursor.moveToNext()) {
            String devAddress = cursor.getString(cursor.getColumnIndex("DEVADDRESS"));
            String prtName2 = cursor.getString(cursor.getColumnIndex("PRODUCTNAME"));
            if (devAddress.equals(deviceAddress)) {
                prtName = prtName2;
            }
        }
        cursor.close();
        if (prtName == null) prtName = "";
        return prtName;
    }

    /**
     * Same scan as queryProductName, but for IMAGEPATH, and rows with a null address are skipped.
     */
    public String queryImagePath(String deviceAddress) {
        String imagePath = null;
        Cursor cursor = queryTheCursor();
        while (cursor.moveToNext()) {
            String devAddress = cursor.getString(cursor.getColumnIndex("DEVADDRESS"));
            String imagePath2 = cursor.getString(cursor.getColumnIndex("IMAGEPATH"));
            if (devAddress != null && devAddress.equals(deviceAddress)) {
                imagePath = imagePath2;
            }
        }
        cursor.close();
        if(imagePath == null){
            imagePath = "";
        }
        return imagePath;
    }

    /**
     * True when any row has the record's address; saveNewRtrivr relies on this to avoid inserting
     * duplicates.
     */
    public boolean queryDevAddress(BleConnStateData bcd) {
        boolean isDuplicate = false;
        Cursor cursor = queryTheCursor();
        while (cursor.moveToNext()) {
            String devAddress = cursor.getString(cursor.getColumnIndex("DEVADDRESS"));
            if (devAddress.equals(bcd.getAddress())) {
                isDuplicate = true;
            }
        }
        cursor.close();
        return isDuplicate;
    }

    /**
     * Deletes every row with this address; an unknown address changes nothing.
     */
    public void deleteDevRecord(String deleteAddress) {
        mDatabase.delete(BleConnectedRecordStruct.mRecordTable, "DEVADDRESS=?", new String[]{deleteAddress});
    }

    /**
     * Writes one column in each row that matches the record's address; when no row matches,
     * nothing is written and no row is inserted.
     */
    public void updateDevNewNameRecord(BleConnStateData bcd) {
        ContentValues values = new ContentValues();
        values.put(BleConnectedRecordStruct.devName, bcd.getName());
        mDatabase.update(BleConnectedRecordStruct.mRecordTable, values, "DEVADDRESS=?", new String[]{bcd.getAddress()});
    }

    /**
     * Writes the same column as updateProductNetMac.
     */
    public void updateDevNetRecord(BleConnStateData bcd) {
        ContentValues values = new ContentValues();
        values.put(BleConnectedRecordStruct.isNetMac, bcd.getIsNetMac());
        mDatabase.update(BleConnectedRecordStruct.mRecordTable, values, "DEVADDRESS=?", new String[]{bcd.getAddress()});
    }

    /**
     * Writes the same column as updateHardWare.
     */
    public void updateDevHWRecord(BleConnStateData bcd) {
        ContentValues values = new ContentValues();
        values.put(BleConnectedRecordStruct.hardware, bcd.getHardware());
        mDatabase.update(BleConnectedRecordStruct.mRecordTable, values, "DEVADDRESS=?", new String[]{bcd.getAddress()});
    }

    public void updateDevRingToneMax(BleConnStateData bcd) {
        ContentValues values = new ContentValues();
        values.put(BleConnectedRecordStruct.ringToneMax, bcd.getRingToneMax());
        mDatabase.update(BleConnectedRecordStruct.mRecordTable, values, "DEVADDRESS=?", new String[]{bcd.getAddress()});
    }

    public void updateDevRingToneVol(BleConnStateData bcd) {
        ContentValues values = new ContentValues();
        values.put(BleConnectedRecordStruct.ringToneVol, bcd.getRingToneVol());
        mDatabase.update(BleConnectedRecordStruct.mRecordTable, values, "DEVADDRESS=?", new String[]{bcd.getAddress()});
    }

    public void updateDevImagePath(BleConnStateData bcd){
        ContentValues values = new ContentValues();
        values.put(BleConnectedRecordStruct.imagePath, bcd.getImagePath());
        mDatabase.update(BleConnectedRecordStruct.mRecordTable, values, "DEVADDRESS=?", new String[]{bcd.getAddress()});
    }

    /**
     * Selects every column of every row; each caller must close the returned cursor.
     */
    private Cursor queryTheCursor() {
        Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + BleConnectedRecordStruct.mRecordTable, null);
        return cursor;
    }

    /**
     * Reads only the address and name, which is all that deleteAllRecord needs.
     */
    private List<BleConnStateData> getDeleteRecordList() {
        String devAddress, devName;

        List<BleConnStateData> connectedRecordList = new ArrayList<BleConnStateData>();
        Cursor cursor = queryTheCursor();

        while (cursor.moveToNext()) {
            devAddress = cursor.getString(cursor.getColumnIndex(BleConnectedRecordStruct.devAddress));
            devName = cursor.getString(cursor.getColumnIndex(BleConnectedRecordStruct.devName));

            BleConnStateData bcd = new BleConnStateData(devAddress, devName);
            bcd.setProductName("");
            bcd.setHardware("");

            connectedRecordList.add(bcd);
        }
        cursor.close();

        return connectedRecordList;
    }

    /**
     * Collects all addresses first, then for each one clears the shared preference keys built from
     * it and deletes its rows; address AA:BB, for example, gives the keys AA:BBSafeZoneState and
     * AA:BBSafeZoneWifi.
     */
    public void deleteAllRecord() {

        List<BleConnStateData> connectedRecordList = getDeleteRecordList();
        for (int i = 0; i < connectedRecordList.size(); i++) {
            SharedPrefsStrListUtil.removeEureka(mContext, connectedRecordList.get(i).getAddress() + "SafeZoneState");
            SharedPrefsStrListUtil.removeStrList(mContext, connectedRecordList.get(i).getAddress() + "SafeZoneWifi");
            // The SafeZoneWifi key is cleared both as a string list and as a plain entry.
            SharedPrefsStrListUtil.remove(mContext, connectedRecordList.get(i).getAddress() + "SafeZoneWifi");
            deleteDevRecord(connectedRecordList.get(i).getAddress());
        }
    }

    public void updateProductNetMac(BleConnStateData bcd) {
        ContentValues values = new ContentValues();
        values.put(BleConnectedRecordStruct.isNetMac, bcd.getIsNetMac());
        mDatabase.update(BleConnectedRecordStruct.mRecordTable, values, "DEVADDRESS=?", new String[]{bcd.getAddress()});
    }

    public void updateHardWare(BleConnStateData bcd) {
        ContentValues values = new ContentValues();
        values.put(BleConnectedRecordStruct.hardware, bcd.getHardware());
        mDatabase.update(BleConnectedRecordStruct.mRecordTable, values, "DEVADDRESS=?", new String[]{bcd.getAddress()});
    }

    public void updateCategory(BleConnStateData bcd) {
        ContentValues values = new ContentValues();
        values.put(BleConnectedRecordStruct.category, bcd.getCategory());
        mDatabase.update(BleConnectedRecordStruct.mRecordTable, values, "DEVADDRESS=?", new String[]{bcd.getAddress()});
    }

    // A record counts as Dialog hardware by its hardware name or by its address prefix
    public boolean isDialogCUBE() {
        // Stops at the first matching record; an empty table gives false.
        boolean isDialog = false;
        // getRecordList turns a null hardware value into Nor_001, which matches none of the names,
        // so such records are judged by address alone.
        List<BleConnStateData> connectedRecordList = getRecordList();
        for (int i = 0; i < connectedRecordList.size(); i++) {
            BleConnStateData cubeState = connectedRecordList.get(i);
            // Names are compared ignoring case, so DIA_001 also matches.
            if ("Dialog Semi".equalsIgnoreCase(cubeState.getHardware()) || "Dia_001".equalsIgnoreCase(cubeState.getHardware())
                    || "585 cube".equalsIgnoreCase(cubeState.getHardware()) || "Da580 bga".equalsIgnoreCase(cubeState.getHardware())
                    || "cube pro-531".equalsIgnoreCase(cubeState.getHardware()) || "shadow-531".equalsIgnoreCase(cubeState.getHardware())
                    || "cube-531".equalsIgnoreCase(cubeState.getHardware())) {

                isDialog = true;
                break;

            } else {
                // Takes the first two address characters in lower case; an address starting AA:12
                // gives aa and counts as Dialog.
                String addressOrderCodeSub = cubeState.getAddress().substring(0, 2).toLowerCase();
                if ("00".equals(addressOrderCodeSub) || "01".equals(addressOrderCodeSub) || "aa".equals(addressOrderCodeSub)) {

                    isDialog = true;
                    break;
                }
            }
        }
        return isDialog;
    }
}
