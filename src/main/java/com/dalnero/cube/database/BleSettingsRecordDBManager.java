/*
 * Keeps one settings row per device address in a SQLite table and converts between those rows and
 * BleSettingsRecordData objects. initializeInstance must run once before getInstance. openDatabase
 * must be called before any read or write, because mDatabase is assigned only there. Open and
 * close calls are reference-counted so several callers can share one connection. saveNewSettings
 * and readSettingsData both reset the shared mSettingsRecordData and let queryDevAddress fill it
 * by scanning every row for an exact address match. writeSettingsData updates an existing row by
 * address, and deleteAllRecord gathers every address first and then deletes row by row.
 */
package com.dalnero.cube.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;

import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.utility.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class BleSettingsRecordDBManager {

    private static final String TAG = "RecordDBManager";
    /**
     * The single shared manager, created by initializeInstance; getInstance throws until it
     * exists.
     */
    private static BleSettingsRecordDBManager instance;

    private static final String mSQLiteName = "dev_settings";
    /**
     * Static helper built once with the v5 table statement under the database name held in
     * mSQLiteName; openDatabase asks it for the writable connection.
     */
    private static BleSettingsDBHelper mDatabaseHelper;

    private SQLiteDatabase mDatabase;
    /**
     * Counts openDatabase calls not yet matched by closeDatabase; the connection is opened when
     * the count goes from 0 to 1 and closed when it returns to 0.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();
    /**
     * Result holder shared by saveNewSettings, readSettingsData and queryDevAddress. Each public
     * caller replaces it with a fresh object before the query, so an object already returned is
     * not changed by later reads.
     */
    private BleSettingsRecordData mSettingsRecordData;

    /**
     * Only the first call creates the manager and helper; later calls are ignored, even when they
     * pass another Context.
     */
    public static synchronized void initializeInstance(Context context) {
        if (instance == null) {
            instance = new BleSettingsRecordDBManager();

            mDatabaseHelper = new BleSettingsDBHelper(context,mSQLiteName,BleSettingsRecordStruct.mSettingsDBStruct_v5);

        }
    }

    public static synchronized BleSettingsRecordDBManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(BleSettingsRecordDBManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    /**
     * Each call must be matched by one closeDatabase. With the count at 0 the caller opens the
     * connection; a second caller gets the same object without reopening.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if(mOpenCounter.incrementAndGet() == 1) {

            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        // Closing only when the count reaches exactly 0 keeps the connection open while other
        // callers still hold it; for example, two opens followed by one close leave it open.
        if(mOpenCounter.decrementAndGet() == 0) {
            mDatabase.close();
        }
    }

    /* If the address is not in the table yet, insert a row with default settings */
    public synchronized boolean saveNewSettings(Context context,String address){

        // A fresh holder is made first so that, when the address already exists, queryDevAddress
        // fills it from that row and the method returns false without inserting.
        mSettingsRecordData = new BleSettingsRecordData();
        if (queryDevAddress(address)){
            return false;
        }

        // RingtoneManager returns null when no default ringtone is set; the empty string is then
        // stored in the alarm column instead of null.
        String uri = getDefaultRingtoneUri(context,RingtoneManager.TYPE_RINGTONE);

        if (uri == null)
            uri = "";

        ContentValues values = new ContentValues();
        values.put(BleSettingsRecordStruct.devAddress, address);
        values.put(BleSettingsRecordStruct.safetime_enable, 0);
        // Negative start and stop times are replaced on read by queryDevAddress, so a new row
        // reads back with start 1320 and stop 480.
        values.put(BleSettingsRecordStruct.safetime_start, -1);
        values.put(BleSettingsRecordStruct.safetime_stop, -1);
        values.put(BleSettingsRecordStruct.rtrivrDisconEnable, 0);
        values.put(BleSettingsRecordStruct.mobileDisconEnable, 1);
        values.put(BleSettingsRecordStruct.mobileVibrator,1);
        values.put(BleSettingsRecordStruct.mobileLight, 1);
        values.put(BleSettingsRecordStruct.antilostZoonEnable, 0);
        values.put(BleSettingsRecordStruct.antilostLevel, 6);
        values.put(BleSettingsRecordStruct.mobileAlarmSrc, uri);
        values.put(BleSettingsRecordStruct.devImageBackgroundPath, "");
        values.put(BleSettingsRecordStruct.safezoon_wifi, "");
        values.put(BleSettingsRecordStruct.mobileDiscNotification, 0);
        values.put(BleSettingsRecordStruct.CubeMobileDiscNotification, 0);

        // The result of insert is not checked, so true means only that the address was not found
        // before the insert.
        mDatabase.insert(BleSettingsRecordStruct.mSettingsTable,null,values);
        return true;
    }

    /**
     * Returns the text form of the platform's default URI for the given type, or null when there
     * is none.
     */
    private String getDefaultRingtoneUri(Context context, int ringtoneType) {
        String ringtoneUriString = null;
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, ringtoneType);
        if (uri != null && uri.toString() != null)
            ringtoneUriString = uri.toString();
        return ringtoneUriString;
    }

    /* Query the current address in the table */
    private boolean queryDevAddress(String address){
        boolean queryFlag = false;
        // All rows are read and compared in Java rather than filtered in SQL; the cursor is closed
        // after the loop whether or not a match was found.
        Cursor popCursor = queryTheCursor();

        String queryAddress;

        int rtrivrNotificationInt;
        int mobileNotificationInt;
        int mobileVibratorInt;
        int mobileLightInt;
        int safezoonEnableInt;
        String mobileAlarmSrc;
        String imageBackgroundPath;
        String safezoon_wifi;
        int safetime_start;
        int safetime_stop;
        int safetime_enable,mobileDiscNotification,cubeMobileDiscNotification;

        int safezoonLevelInt;

        // Every column is read for each row, but only a row whose address equals the argument is
        // copied into mSettingsRecordData; the first such row wins and the loop stops.
        while(popCursor.moveToNext()){
            queryAddress = popCursor.getString(popCursor.getColumnIndex(BleSettingsRecordStruct.devAddress));

            rtrivrNotificationInt = popCursor.getInt(popCursor.getColumnIndex(BleSettingsRecordStruct.rtrivrDisconEnable));
            mobileNotificationInt = popCursor.getInt(popCursor.getColumnIndex(BleSettingsRecordStruct.mobileDisconEnable));
            mobileVibratorInt = popCursor.getInt(popCursor.getColumnIndex(BleSettingsRecordStruct.mobileVibrator));
            mobileAlarmSrc = popCursor.getString(popCursor.getColumnIndex(BleSettingsRecordStruct.mobileAlarmSrc));
            if(mobileAlarmSrc == null)
                mobileAlarmSrc = "";

            mobileLightInt = popCursor.getInt(popCursor.getColumnIndex(BleSettingsRecordStruct.mobileLight));
            safezoonEnableInt = popCursor.getInt(popCursor.getColumnIndex(BleSettingsRecordStruct.antilostZoonEnable));

            safezoonLevelInt = popCursor.getInt(popCursor.getColumnIndex(BleSettingsRecordStruct.antilostLevel));

            imageBackgroundPath = popCursor.getString(popCursor.getColumnIndex(BleSettingsRecordStruct.devImageBackgroundPath));
            if(imageBackgroundPath == null)
                imageBackgroundPath = "";

            safezoon_wifi = popCursor.getString(popCursor.getColumnIndex(BleSettingsRecordStruct.safezoon_wifi));
            if(safezoon_wifi == null)
                safezoon_wifi = "";

            safetime_start = popCursor.getInt(popCursor.getColumnIndex(BleSettingsRecordStruct.safetime_start));
            // A negative stored start, such as the -1 written by saveNewSettings, falls back to 22
            // * 60 = 1320.
            if(safetime_start < 0) {
                safetime_start = 22 * 60;
            }

            safetime_stop = popCursor.getInt(popCursor.getColumnIndex(BleSettingsRecordStruct.safetime_stop));
            // Likewise a negative stop falls back to 8 * 60 = 480.
            if(safetime_stop < 0) {
                safetime_stop = 8 * 60;
            }

            safetime_enable = popCursor.getInt(popCursor.getColumnIndex(BleSettingsRecordStruct.safetime_enable));
            // Only 0 and 1 pass; any other stored value, for example 2 or -1, is read as 0.
            if(safetime_enable < 0 || safetime_enable > 1) {
                safetime_enable = 0;
            }

            mobileDiscNotification =  popCursor.getInt(popCursor.getColumnIndex(BleSettingsRecordStruct.mobileDiscNotification));

            cubeMobileDiscNotification = popCursor.getInt(popCursor.getColumnIndex(BleSettingsRecordStruct.CubeMobileDiscNotification));

            // The match uses exact, case-sensitive String.equals, so an address that differs only
            // in letter case is treated as absent.
            if(queryAddress.equals(address)) {
                mSettingsRecordData.setAddress(queryAddress);
                // Integer flags become booleans by testing > 0, so any positive stored value reads
                // as true.
                mSettingsRecordData.setRtrivrNotification((rtrivrNotificationInt > 0) ? true : false);
                mSettingsRecordData.setMobileNotification((mobileNotificationInt > 0) ? true : false);
                mSettingsRecordData.setMobileVibrator((mobileVibratorInt > 0) ? true : false);
                mSettingsRecordData.setMobileLight((mobileLightInt > 0) ? true : false);
                mSettingsRecordData.setAntilostZoonEnable((safezoonEnableInt > 0) ? true : false);
                mSettingsRecordData.setAntilostLevel(safezoonLevelInt);
                mSettingsRecordData.setMobileAlarmSrc(mobileAlarmSrc);
                mSettingsRecordData.setImageBackgroundPath(imageBackgroundPath);
                mSettingsRecordData.setSafezoon_wifi(safezoon_wifi);
                mSettingsRecordData.setSafetime_start(safetime_start);
                mSettingsRecordData.setSafetime_stop(safetime_stop);
                mSettingsRecordData.setSafetime_enable(safetime_enable);
                mSettingsRecordData.setMobileDisconnection((mobileDiscNotification > 0) ? true : false);
                mSettingsRecordData.setCubeMobileDisconnection((cubeMobileDiscNotification > 0) ? true : false);

                queryFlag = true;
                break;
            }
        }

        popCursor.close();
        return queryFlag;
    }

    /* Delete a record from the data table */
    public void deleteDevRecord(BleConnStateData connStateData){

        // Removes every row with this address; an address with no row deletes nothing.
        mDatabase.delete(BleSettingsRecordStruct.mSettingsTable,BleSettingsRecordStruct.devAddress + "=?",
                new String[]{connStateData.getAddress()});

    }

    public void deleteDevRecord(String address){

        mDatabase.delete(BleSettingsRecordStruct.mSettingsTable,BleSettingsRecordStruct.devAddress + "=?",
                new String[]{address});

    }


    /* Lookup all record data */
    private Cursor queryTheCursor(){
        // Unfiltered query of the whole table; the caller owns the returned cursor and must close
        // it.
        Cursor resultCursor = mDatabase.rawQuery("SELECT * FROM " + BleSettingsRecordStruct.mSettingsTable,null);

        return resultCursor;
    }



    /**
     * If no row matches, the returned object keeps the constructor defaults, including a null
     * address and start and stop of -1, because queryDevAddress sets fields only on a match.
     */
    public synchronized BleSettingsRecordData readSettingsData(String address){

        mSettingsRecordData = new BleSettingsRecordData();
        queryDevAddress(address);

        return mSettingsRecordData;
    }

    public void writeSettingsData(BleSettingsRecordData bleSettingsRecordData) {

        LogUtils.i("writeSettingsData",""+bleSettingsRecordData.isCubeMobileDisconnection());

        // Every column, including the address, is overwritten. Boolean fields go in through
        // ContentValues, and queryDevAddress reads them back as true when they are greater than 0.
        ContentValues values = new ContentValues();
        values.put(BleSettingsRecordStruct.safetime_enable, bleSettingsRecordData.getSafetime_enable());
        values.put(BleSettingsRecordStruct.safetime_start, bleSettingsRecordData.getSafetime_start());
        values.put(BleSettingsRecordStruct.safetime_stop, bleSettingsRecordData.getSafetime_stop());
        values.put(BleSettingsRecordStruct.devAddress, bleSettingsRecordData.getAddress());
        values.put(BleSettingsRecordStruct.rtrivrDisconEnable, bleSettingsRecordData.isRtrivrNotification());
        values.put(BleSettingsRecordStruct.mobileDisconEnable, bleSettingsRecordData.isMobileNotification());
        values.put(BleSettingsRecordStruct.mobileVibrator, bleSettingsRecordData.isMobileVibrator());
        values.put(BleSettingsRecordStruct.mobileLight, bleSettingsRecordData.isMobileLight());
        values.put(BleSettingsRecordStruct.antilostZoonEnable, bleSettingsRecordData.isAntilostZoonEnable());
        values.put(BleSettingsRecordStruct.antilostLevel, bleSettingsRecordData.getAntilostLevel());
        values.put(BleSettingsRecordStruct.mobileAlarmSrc, bleSettingsRecordData.getMobileAlarmSrc());
        values.put(BleSettingsRecordStruct.devImageBackgroundPath, bleSettingsRecordData.getImageBackgroundPath());
        values.put(BleSettingsRecordStruct.safezoon_wifi, bleSettingsRecordData.getSafezoon_wifi());
        values.put(BleSettingsRecordStruct.mobileDiscNotification,  bleSettingsRecordData.isMobileDisconnection());
        values.put(BleSettingsRecordStruct.CubeMobileDiscNotification, bleSettingsRecordData.isCubeMobileDisconnection());

        // Updates only rows whose address equals the object's address. If none exists, nothing is
        // written and no row is created, so the row must already have been added by
        // saveNewSettings.
        mDatabase.update(BleSettingsRecordStruct.mSettingsTable,values,
                BleSettingsRecordStruct.devAddress + "=?",new String[]{bleSettingsRecordData.getAddress()});
    }

    /**
     * Builds holders that carry only the address of each row; every other field keeps the
     * constructor defaults.
     */
    private List<BleSettingsRecordData> getDeleteRecordList(){
        List<BleSettingsRecordData> recordDataList = new ArrayList<>();
        BleSettingsRecordData recordData;

        Cursor cursor = queryTheCursor();

        if(cursor != null){
            while (cursor.moveToNext()){
                recordData = new BleSettingsRecordData();
                recordData.setAddress(cursor.getString(cursor.getColumnIndex(BleSettingsRecordStruct.devAddress)));
                recordDataList.add(recordData);
            }
            cursor.close();
        }
        return recordDataList;
    }

    public void deleteAllRecord(){
        // Addresses are collected and the cursor is closed before any delete, so rows are not
        // removed while the table is being iterated. Duplicate addresses cause extra deletes that
        // remove nothing, and an empty table deletes nothing.
        List<BleSettingsRecordData> deleteList = getDeleteRecordList();
        for(int i = 0; i < deleteList.size(); i++){
            deleteDevRecord(deleteList.get(i).getAddress());
        }
    }
}
