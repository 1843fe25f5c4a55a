/*
 * Checks the per-tag settings store. The first save for an address creates a row with defaults,
 * and a second save is refused. Values written back are read again, and after deletion a read
 * returns an object with no address rather than null.
 */
package com.dalnero.cube.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleSettingsRecordDBManagerTest {

    @Test
    public void settingsRowIsCreatedWithDefaultsWrittenReadAndDeleted() {
        // initializeInstance must receive the context before getInstance is used, and openDatabase
        // must run before any query.
        BleSettingsRecordDBManager.initializeInstance(ApplicationProvider.getApplicationContext());
        BleSettingsRecordDBManager db = BleSettingsRecordDBManager.getInstance();
        db.openDatabase();
        String mac = "AA:BB:CC:DD:EE:01";
        assertTrue(db.saveNewSettings(ApplicationProvider.getApplicationContext(), mac));
        BleSettingsRecordData read = db.readSettingsData(mac);
        assertFalse("a second row for the same tag is refused", db.saveNewSettings(ApplicationProvider.getApplicationContext(), mac));
        assertEquals(mac, read.getAddress());
        // Times are minutes after midnight: 22 * 60 = 1320 is 22:00 and 8 * 60 = 480 is 08:00.
        assertEquals("unset safe time starts at 22:00", 22 * 60, read.getSafetime_start());
        assertEquals("unset safe time stops at 08:00", 8 * 60, read.getSafetime_stop());
        assertTrue(read.isMobileNotification());
        assertEquals(6, read.getAntilostLevel());

        // Three fields are changed on the object read back, and then the whole object is written.
        // The reread shows each change was stored.
        read.setSafetime_enable(1);
        read.setSafetime_start(21 * 60);
        read.setMobileNotification(false);
        db.writeSettingsData(read);
        BleSettingsRecordData again = db.readSettingsData(mac);
        assertEquals(1, again.getSafetime_enable());
        assertEquals(21 * 60, again.getSafetime_start());
        assertFalse(again.isMobileNotification());

        db.deleteDevRecord(mac);
        // A missing row still yields an object, so a null address is how this test recognises that
        // the row is gone.
        assertNull("no row: defaults with no address", db.readSettingsData(mac).getAddress());
        db.closeDatabase();
    }
}
