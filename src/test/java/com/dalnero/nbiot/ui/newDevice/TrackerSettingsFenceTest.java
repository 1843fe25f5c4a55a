/*
 * Robolectric tests for a tracker's virtual fences, driven through the settings screens while the
 * server's fence list is read back as the result. fences() posts to the server's fence-list
 * endpoint for an imei and returns its list, so checks look at what was stored, not only at the
 * screens. phoneAt() pushes one position through both the GPS and the network provider, which the
 * add screen can use as the fence centre. One test adds, edits and deletes a fence on one tracker;
 * the other seeds a fence through the API and copies it to a second tracker of the same user.
 * Results of screens opened for a result are passed back to the list screen by hand.
 */
package com.dalnero.nbiot.ui.newDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.dalnero.cube.R;
import com.dalnero.cube.TestEnv;
import com.dalnero.nbiot.ui.device.DeviceCopyVirtualFenceActivity;
import com.dalnero.nbiot.ui.device.DeviceVirtualFenceActivity;
import com.dalnero.nbiot.ui.device.DeviceVirtualFenceListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/** Virtual fences: add, edit, delete, and copy fences to another tracker. */
@RunWith(RobolectricTestRunner.class)
public class TrackerSettingsFenceTest {

    @Before
    public void server() {
        TestEnv.server();
    }

    @After
    public void close() {
        SettingsFixture.closeAll();
    }

    /**
     * Returns the list array of the server's reply for the given imei.
     */
    static JSONArray fences(String imei) throws Exception {
        return new JSONObject(SettingsFixture.post("nb/api/device/getFenseListByImei?token=" + SettingsFixture.token(),
                "{\"imei\":\"" + imei + "\"}")).getJSONArray("list");
    }

    /** The phone's own position, as its location providers report it. */
    static void phoneAt(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager slm = shadowOf(lm);
        // Each of the two providers is enabled and given the same fix, so the test works whichever
        // provider the screen listens to.
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            slm.setProviderEnabled(p, true);
            Location l = new Location(p);
            l.setLatitude(lat);
            l.setLongitude(lng);
            // A 10 m accuracy, with the current wall-clock and elapsed-realtime stamps set below
            // on every fix.
            l.setAccuracy(10);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            slm.simulateLocation(l);
        }
    }

    /** Add a fence centred on the phone (name, radius), edit its name, delete it; the list follows the server. */
    @Test
    public void addEditDeleteFence() throws Exception {
        SettingsFixture f = SettingsFixture.create("CUBE_GPS_PRO_2", "{\"workingMode\":\"Car\"}", false);
        // Set before the settings screen opens and again at 459, once the add screen exists.
        phoneAt(48.8584, 2.2945);
        ActivityController<NewNBTrackerSettingsActivity> settings = f.openSettings();
        SettingsFixture.click(settings.get(), R.id.nb_virtualfence_select);
        ActivityController<DeviceVirtualFenceListActivity> list = SettingsFixture.follow(settings.get(), DeviceVirtualFenceListActivity.class);
        SettingsFixture.click(list.get(), R.id.nb_fence_add_layout);
        // Peeked, not taken, so it can be paired with the add screen's result at 475.
        Intent addIntent = shadowOf(list.get()).peekNextStartedActivityForResult().intent;
        ActivityController<DeviceVirtualFenceActivity> add = SettingsFixture.follow(list.get(), DeviceVirtualFenceActivity.class);
        phoneAt(48.8584, 2.2945);
        SettingsFixture.mapAt(add.get(), R.id.map, 48.8584, 2.2945);
        ((EditText) add.get().findViewById(R.id.autocomplete_address)).setText("Champ de Mars, Paris");
        ((SeekBar) add.get().findViewById(R.id.mySeekBar)).setProgress(300);
        // no name: the code's message
        SettingsFixture.click(add.get(), R.id.nb_smartalert_done);
        // Saving with no name is refused with a dialog, and nothing is posted.
        assertEquals(add.get().getString(R.string.plasse_fence_name), SettingsFixture.dialogMessage());
        SettingsFixture.clickDialog(R.id.yes);
        ((EditText) add.get().findViewById(R.id.et_fence_name)).setText("Park");
        SettingsFixture.click(add.get(), R.id.nb_smartalert_done);
        // A finishing add screen means the save went through.
        TestEnv.waitUntil("fence saved", () -> add.get().isFinishing());
        JSONObject fence = fences(f.imei).getJSONObject(0);
        assertEquals("Park", fence.getString("placeName"));
        // The bar was set to 300 but the stored radius is 500, so the radius comes from the bar's
        // progress rather than equalling it.
        assertEquals(500, fence.getInt("radius"));
        assertEquals(48.8584, fence.getDouble("lat"), 1e-4);
        // The test never touches enter or exit, yet both come out enabled.
        assertTrue(fence.getBoolean("enterEnable") && fence.getBoolean("exitEnable"));
        // The list screen only reloads when it receives the add screen's result, delivered here by
        // hand.
        shadowOf(list.get()).receiveResult(addIntent, shadowOf(add.get()).getResultCode(), shadowOf(add.get()).getResultIntent());
        ListView lv = list.get().findViewById(R.id.lv_fence);
        TestEnv.waitUntil("list shows the fence", () -> lv.getAdapter().getCount() == 1);

        // edit: the row opens the fence with its bean
        lv.measure(0, 0);
        // Lays the list out so the row view built below can be clicked.
        lv.layout(0, 0, 1000, 2000);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.ll_fence).performClick();
        Intent editIntent = shadowOf(list.get()).peekNextStartedActivityForResult().intent;
        ActivityController<DeviceVirtualFenceActivity> edit = SettingsFixture.follow(list.get(), DeviceVirtualFenceActivity.class);
        // The edit screen starts filled with the fence the row was opened with.
        assertEquals("Park", ((EditText) edit.get().findViewById(R.id.et_fence_name)).getText().toString());
        ((EditText) edit.get().findViewById(R.id.et_fence_name)).setText("Big park");
        SettingsFixture.click(edit.get(), R.id.nb_smartalert_done);
        TestEnv.waitUntil("fence updated", () -> edit.get().isFinishing());
        assertEquals("Big park", fences(f.imei).getJSONObject(0).getString("placeName"));
        // Editing the name leaves the radius at 500.
        assertEquals(500, fences(f.imei).getJSONObject(0).getInt("radius"));
        shadowOf(list.get()).receiveResult(editIntent, shadowOf(edit.get()).getResultCode(), shadowOf(edit.get()).getResultIntent());
        // Gives the list time to reload after the edit result before the delete.
        SettingsFixture.idle(500);

        // delete from the row's swipe menu
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btnDelete).performClick();
        // After the delete the list is empty on screen; the next line checks it is also gone on
        // the server.
        TestEnv.waitUntil("list empty", () -> lv.getAdapter().getCount() == 0);
        assertEquals(0, fences(f.imei).length());
    }

    /** The fences of one tracker are copied to another tracker of the same user. */
    @Test
    public void copyFencesToAnotherTracker() throws Exception {
        SettingsFixture f = SettingsFixture.create("CUBE_GPS_PRO_2", "{\"workingMode\":\"Car\"}", false);
        // Binds a second tracker to the same user; the returned value is used as its imei below.
        String other = f.bindAnother("CUBE_GPS_PRO_2", "{\"workingMode\":\"Car\"}");
        // The fence is created directly through the API, with no screen involved.
        SettingsFixture.post("nb/api/device/createFense?token=" + SettingsFixture.token(),
                "{\"imei\":\"" + f.imei + "\",\"lat\":1.5,\"lng\":2.5,\"radius\":300,\"placeName\":\"School\",\"address\":\"x\",\"enable\":true,\"enterEnable\":true,\"exitEnable\":true}");
        ActivityController<NewNBTrackerSettingsActivity> settings = f.openSettings();
        SettingsFixture.click(settings.get(), R.id.nb_virtualfence_select);
        ActivityController<DeviceVirtualFenceListActivity> list = SettingsFixture.follow(settings.get(), DeviceVirtualFenceListActivity.class);
        SettingsFixture.click(list.get(), R.id.nb_fence_copy_layout);
        ActivityController<DeviceCopyVirtualFenceActivity> copy = SettingsFixture.follow(list.get(), DeviceCopyVirtualFenceActivity.class);
        ListView lv = copy.get().findViewById(R.id.copy_fence_listview);
        // Two trackers are bound, yet the copy list shows exactly one.
        assertEquals(1, lv.getAdapter().getCount());
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.fence_device_item).performClick();
        // The copy only runs once the confirmation's yes is clicked.
        SettingsFixture.clickDialog(R.id.yes);
        TestEnv.waitUntil("copied", () -> copy.get().isFinishing());
        JSONArray copied = fences(other);
        assertEquals(1, copied.length());
        assertEquals("School", copied.getJSONObject(0).getString("placeName"));
        // A copy, not a move: the source tracker still has its one fence.
        assertEquals(1, fences(f.imei).length());
    }
}
