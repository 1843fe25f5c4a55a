/*
 * Keeps lost-device records in a SQLite table through one manager object held in static state.
 * Callers first call initializeInstance with a Context, then getInstance, and wrap their work in
 * openDatabase and closeDatabase, which share one writable connection by counting users. The
 * record methods all use that shared connection: they map LostRecordData fields to the
 * LostRecordStruct columns on write and map them back on read, with coordinates stored as text.
 * Lookups read the whole table and filter by device address in Java, not in SQL.
 */
package com.dalnero.cube.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class LostRecordDBManager {
	private static LostRecordDBManager instance;
	/**
	 * Set once, together with instance, by the first initializeInstance call; openDatabase asks it
	 * for the writable connection.
	 */
	private static SQLiteOpenHelper mDatabaseHelper;
	private SQLiteDatabase mDatabase;
	/**
	 * Number of callers holding the connection open; only the change from 0 to 1 and from 1 to 0
	 * touches the database.
	 */
	private AtomicInteger mOpenCounter = new AtomicInteger();
	private static final String mSQLiteName = "lostrecord";
	private static final String TAG = LostRecordDBManager.class.getSimpleName();

	/**
	 * Only the first call builds the manager and the helper; later calls change nothing, even with
	 * another Context. The helper gets the table statement that includes the UTC time column.
	 */
	public static synchronized void initializeInstance(Context context) {
		if (instance == null) {
			instance = new LostRecordDBManager();
			// initialize DB here.
			mDatabaseHelper = new LostRecordDBHelper(context, mSQLiteName, LostRecordStruct.mLostRecordDBStruct_3);
		}
	}

	/**
	 * Throws instead of creating the instance lazily, because the helper needs a Context that only
	 * initializeInstance supplies.
	 */
	public static synchronized LostRecordDBManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(LostRecordDBManager.class.getSimpleName() +
					" is not initialized, call initializeInstance(..) method first.");
		}

		return instance;
	}

	/**
	 * Example: two callers open in turn, the counter goes 1 then 2, and the second call reuses the
	 * same mDatabase. Every record method below reads mDatabase directly, so it must run between a
	 * matching openDatabase and closeDatabase.
	 */
	public synchronized SQLiteDatabase openDatabase() {
		if (mOpenCounter.incrementAndGet() == 1) {
			// Opening new database
			mDatabase = mDatabaseHelper.getWritableDatabase();
		}
		return mDatabase;
	}

	/**
	 * With two opens and one close the counter is 1 and the connection stays open; the second
	 * close brings it to 0 and closes it.
	 */
	public synchronized void closeDatabase() {
		if (mOpenCounter.decrementAndGet() == 0) {
			// Closing database
			mDatabase.close();

		}
	}

	/**
	 * 增加或更新报失记录
	 * Succeeds only if both the insert and the update succeed.
	 */
	public boolean addLostRecord(LostRecordData Data) {
		boolean bIsSuccess = false;
		boolean bIsInserted = false;
		ContentValues values = new ContentValues();
		values.put(LostRecordStruct.devAddress, Data.getDevAddress());
		values.put(LostRecordStruct.devName, Data.getName());
		values.put(LostRecordStruct.lostAddress, Data.getLostAddress());
		values.put(LostRecordStruct.subAdminArea, Data.getSubAdminArea());
		values.put(LostRecordStruct.lostTime, Data.getLostTime());
		values.put(LostRecordStruct.lostUTCTime, Data.getUtcTime());
		// The coordinate columns are TEXT, so each double is stored as its decimal string, for
		// example 22.5 becomes "22.5", and read back with Double.valueOf.
		values.put(LostRecordStruct.lostLatitude, Double.toString(Data.getLatitude()));
		values.put(LostRecordStruct.lostLongitude, Double.toString(Data.getLongitude()));
		// Insert always adds a new row, because the address column has no unique constraint. The
		// update then rewrites every row with that address to the same values, so all of a
		// device's rows end up identical.
		try {
			mDatabase.insert(LostRecordStruct.mLostRecordTable, null,
					values);
			bIsInserted = true;
		} catch (Exception e) {
		}
		try {
			mDatabase.update(LostRecordStruct.mLostRecordTable, values, LostRecordStruct.devAddress + "=?", new String[]{Data.getDevAddress()});
			// The insert must also have completed without throwing; an exception from either step
			// is swallowed and the method returns false.
			bIsSuccess = bIsInserted;
		} catch (Exception e) {
		}
		return bIsSuccess;
	}

	/**
	 * Removes every row whose address matches; an unknown address deletes nothing.
	 */
	public void deleteRecord(String devAddress) {
		mDatabase.delete(LostRecordStruct.mLostRecordTable, LostRecordStruct.devAddress + "=?", new String[]{devAddress});
	}

	/**
	 * Returns every row and column; callers filter by address themselves and close the cursor.
	 */
	private Cursor queryTheCursor() {
		Cursor c = mDatabase.rawQuery("SELECT * FROM " + LostRecordStruct.mLostRecordTable, null);
		return c;
	}

	/**
	 * Returns a new object, never null: with no match its strings stay empty and both coordinates
	 * stay 0.0. When several rows share the address, each match overwrites the fields, so the last
	 * row in cursor order wins.
	 */
	public LostRecordData queryByMac(String devAddress) {
		LostRecordData data = new LostRecordData();
		Cursor c = queryTheCursor();
		if (c == null) {
			return data;
		}
		// The cursor is closed once the scan ends.
		while (c.moveToNext()) {
			String devAddr = c.getString(c.getColumnIndex(LostRecordStruct.devAddress));
			// equals is called on the argument, so devAddress must be non-null.
			if (devAddress.equals(devAddr)) {
				String name = c.getString(c.getColumnIndex(LostRecordStruct.devName));
				String lostAddress = c.getString(c.getColumnIndex(LostRecordStruct.lostAddress));
				String subAdminArea = c.getString(c.getColumnIndex(LostRecordStruct.subAdminArea));
				String lostTime = c.getString(c.getColumnIndex(LostRecordStruct.lostTime));
				String utcTime = c.getString(c.getColumnIndex(LostRecordStruct.lostUTCTime));
				String latitude = c.getString(c.getColumnIndex(LostRecordStruct.lostLatitude));
				String longitude = c.getString(c.getColumnIndex(LostRecordStruct.lostLongitude));

				data.setDevAddress(devAddr);
				data.setName(name);
				data.setLostAddress(lostAddress);
				data.setSubAdminArea(subAdminArea);
				data.setLostTime(lostTime);
				data.setUtcTime(utcTime);
				data.setLatitude(Double.valueOf(latitude));
				data.setLongitude(Double.valueOf(longitude));
			}
		}
		c.close();
		return data;
	}
	/**
	 * Unlike queryByMac, this builds one object per matching row, so every row stored for the
	 * device is returned. An unknown address gives an empty list, and devAddress must be non-null.
	 */
	public List<LostRecordData> findAll(String devAddress) {
		List<LostRecordData> talks = new ArrayList<LostRecordData>();
		Cursor c = queryTheCursor();
		if (c == null) {
			return talks;
		}
		while (c.moveToNext()) {
			LostRecordData data = new LostRecordData();
			String devAddr = c.getString(c.getColumnIndex(LostRecordStruct.devAddress));
			if (devAddress.equals(devAddr)) {
				String name = c.getString(c.getColumnIndex(LostRecordStruct.devName));
				String lostAddress = c.getString(c.getColumnIndex(LostRecordStruct.lostAddress));
				String subAdminArea = c.getString(c.getColumnIndex(LostRecordStruct.subAdminArea));
				String lostTime = c.getString(c.getColumnIndex(LostRecordStruct.lostTime));
				String utcTime = c.getString(c.getColumnIndex(LostRecordStruct.lostUTCTime));
				String latitude = c.getString(c.getColumnIndex(LostRecordStruct.lostLatitude));
				String longitude = c.getString(c.getColumnIndex(LostRecordStruct.lostLongitude));

				data.setDevAddress(devAddr);
				data.setName(name);
				data.setLostAddress(lostAddress);
				data.setSubAdminArea(subAdminArea);
				data.setLostTime(lostTime);
				data.setUtcTime(utcTime);
				data.setLatitude(Double.valueOf(latitude));
				data.setLongitude(Double.valueOf(longitude));
				talks.add(data);
			}
		}
		c.close();
		return talks;
	}

	public boolean findLostRecord(LostRecordData Data) {
		return true;
	}

	/**
	 * Collects only the address of each row, repeats included, for deleteAllRecord to delete by.
	 */
	private List<LostRecordData> getDeleteRecordList() {
		List<LostRecordData> talks = new ArrayList<LostRecordData>();
		Cursor c = queryTheCursor();
		if (c == null) {
			return talks;
		}
		while (c.moveToNext()) {
			LostRecordData data = new LostRecordData();
			String devAddress = c.getString(c.getColumnIndex(LostRecordStruct.devAddress));
			c.getString(c.getColumnIndex(LostRecordStruct.devName));

			data.setDevAddress(devAddress);
			talks.add(data);
		}
		c.close();
		return talks;
	}

	/**
	 * Each delete removes all rows with that address, so a repeated address deletes nothing on its
	 * later passes. Like the other record methods, this needs the connection open.
	 */
	public void deleteAllRecord() {
		List<LostRecordData> data = getDeleteRecordList();
		for (int i = 0; i < data.size(); i++) {
			deleteRecord(data.get(i).getDevAddress());
		}
	}
}
