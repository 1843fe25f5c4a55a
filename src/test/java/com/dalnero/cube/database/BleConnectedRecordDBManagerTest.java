/*
 * Takes one tag through the connected-tag store: open, clear, save, a refused second save of the
 * same address, rename, read back, delete and close. The read-back checks that a rename keeps the
 * other fields.
 */
package com.dalnero.cube.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnero.cube.domain.BleConnStateData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleConnectedRecordDBManagerTest {

    @Test
    public void connectedTagIsStoredRenamedAndDeleted() {
        // MyApplication.onCreate initialises the store, as on the phone
        BleConnectedRecordDBManager db = BleConnectedRecordDBManager.getInstance();
        db.openDatabase();
        // Cleared first so rows left by other tests cannot break the check for exactly one row.
        db.deleteAllRecord();
        BleConnStateData tag = new BleConnStateData("C0:11:22:33:44:01", "CUBE");
        tag.setProductName("Cube");
        tag.setHardware("Nor_001");
        tag.setCategory("Keys");
        assertTrue(db.saveNewRtrivr(tag));
        assertFalse("the same address is stored once", db.saveNewRtrivr(tag));

        tag.setName("My keys");
        // Only the name changed, so the category set before the first save must survive the
        // update, as checked below.
        db.updateDevNewNameRecord(tag);
        List<BleConnStateData> list = db.getRecordList();
        assertEquals(1, list.size());
        assertEquals("My keys", list.get(0).getName());
        assertEquals("Keys", list.get(0).getCategory());
        assertEquals("ring tone max is not written for a new tag", 0, list.get(0).getRingToneMax());

        // Deletion is by address, the same key that made the second save fail.
        db.deleteDevRecord(tag.getAddress());
        assertTrue(db.getRecordList().isEmpty());
        db.closeDatabase();
    }
}
