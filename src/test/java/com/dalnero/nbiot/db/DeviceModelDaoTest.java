/*
 * Checks that DeviceModelDao keeps trackers per signed-in user under Robolectric's app context.
 * The signed-in user is set by writing a uid to SharedPreferencesHelper under KEY_UID and storing
 * a matching UserModel through UserModelDao, and that must happen before dao.add so the tracker
 * row belongs to that user. The first test covers lookup by imei and by mac, isDeviceExit, listing
 * and delete. The second adds the same server id under two users and checks that a delete by one
 * leaves the other's copy.
 */
package com.dalnero.nbiot.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.dalnero.nbiot.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceModelDaoTest {

    @Test
    public void trackerIsStoredForTheSignedInUserAndFoundByImeiOrMac() {
        android.content.Context ctx = ApplicationProvider.getApplicationContext();
        // A fresh uid per run keeps this user's rows apart from rows other tests may have left in
        // the same database.
        String uid = "user-" + System.nanoTime();
        SharedPreferencesHelper.getInstance(ctx).put(SharedPreferencesHelper.KEY_UID, uid);
        UserModel user = new UserModel();
        user._id = uid;
        user.email = uid + "@example.com";
        new UserModelDao(ctx).add(user);

        DeviceModelDao dao = new DeviceModelDao(ctx);
        DeviceModel tracker = new DeviceModel();
        // Appends nanoTime % 1000, a value from 0 to 999, so the imei is 13 to 15 digits long; a
        // nanoTime ending in 4321 gives "860000000000321".
        tracker.imei = "860000000000" + (System.nanoTime() % 1000);
        tracker.mac = "D0:11:22:33:44:02";
        tracker.name = "Car";
        dao.add(tracker);

        assertEquals("Car", dao.queryByImei(tracker.imei.toUpperCase()).name);
        // The mac is stored in upper case and looked up in lower case, so the test expects the mac
        // match to ignore case.
        assertEquals(tracker.imei, dao.queryByMac("d0:11:22:33:44:02").imei);
        assertTrue(dao.isDeviceExit(tracker.imei));
        // Only this uid's tracker is counted, so queryForAll is expected to return the signed-in
        // user's rows only.
        assertEquals(1, dao.queryForAll().size());

        // Deletes the row as read back from the dao rather than the local object.
        dao.delete(dao.queryByImei(tracker.imei));
        assertNull(dao.queryByImei(tracker.imei));
        assertFalse(dao.isDeviceExit(tracker.imei));
        // A null imei is expected to give null, not an exception.
        assertNull(dao.queryByImei(null));
    }

    /** A tracker shared by two users of the phone stays with the other user when one deletes it. */
    @Test
    public void deletingASharedTrackerKeepsItForTheOtherUser() {
        android.content.Context ctx = ApplicationProvider.getApplicationContext();
        DeviceModelDao dao = new DeviceModelDao(ctx);
        String serverId = "tracker-" + System.nanoTime();
        String userA = signIn(ctx, "a-" + serverId);
        // User A's copy of the tracker is stored while A is signed in; B's copy, with the same
        // server id, is stored while B is.
        dao.add(tracker(serverId));
        String userB = signIn(ctx, "b-" + serverId);
        dao.add(tracker(serverId));

        // Signing A in again makes queryForAll return A's rows only, so get(0) is A's single copy.
        signIn(ctx, userA);
        dao.delete(dao.queryForAll().get(0));
        assertTrue(dao.queryForAll().isEmpty());
        signIn(ctx, userB);
        // B's copy survives A's delete and still carries the shared server id.
        assertEquals(1, dao.queryForAll().size());
        assertEquals(serverId, dao.queryForAll().get(0)._id);
    }

    /**
     * Writes the uid to preferences and stores a matching user row, which together make that uid
     * the signed-in user for the dao calls that follow.
     */
    private static String signIn(android.content.Context ctx, String uid) {
        SharedPreferencesHelper.getInstance(ctx).put(SharedPreferencesHelper.KEY_UID, uid);
        UserModel user = new UserModel();
        user._id = uid;
        user.email = uid + "@example.com";
        new UserModelDao(ctx).add(user);
        return uid;
    }

    private static DeviceModel tracker(String serverId) {
        DeviceModel tracker = new DeviceModel();
        tracker._id = serverId;
        // The imei comes from the server id's hash masked to 0–4095, so both users' copies of one
        // server id also share one imei.
        tracker.imei = "86000000000" + (serverId.hashCode() & 0xfff);
        tracker.name = "Car";
        return tracker;
    }
}
