/*
 * Robolectric tests drive the Wi-Fi safe place screens against the stub server and a simulated
 * tracker, and check what reaches the server, what the tracker is asked and what the screens show.
 * Each test builds a SettingsFixture, fakes the phone's network through shadows of the system
 * services, opens screens in turn and hands each screen's result back to the one that started it
 * with receiveResult. Asynchronous work is awaited with TestEnv.waitUntil, and main-looper time is
 * moved forward with idleFor wherever a timer decides the outcome. The stub server is started
 * before each test, and the fixture closes its screens after each one.
 */
package com.dalnero.nbiot.ui.newDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalnero.cube.R;
import com.dalnero.cube.TestEnv;
import com.dalnero.nbiot.ui.device.DeviceSafePlaceFenceActivity;
import com.dalnero.nbiot.ui.device.DeviceSafePlaceListActivity;
import com.dalnero.stub.server.ApiStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

/** Wi-Fi safe places (list, add with the current Wi-Fi, toggle, delete; the tracker's answer and the 40 s timeout). */
@RunWith(RobolectricTestRunner.class)
public class TrackerSettingsSafePlaceTest {

    @Before
    public void server() {
        // Starts the stub server fresh for each test, so safe places from an earlier test are not
        // in the lists or ids checked here.
        TestEnv.server();
    }

    @After
    public void close() {
        // Closes every screen the fixture opened, so no timer or service from one test keeps
        // running into the next.
        SettingsFixture.closeAll();
    }

    /** The phone is on this Wi-Fi (bssid may be null: the system hides it). */
    static void onWifi(String ssid, String bssid) {
        // Both the connectivity view and the Wi-Fi manager view of the network are faked, because
        // a screen may read the network name from either one.
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The extra info gets the name wrapped in double quotes, while the WifiInfo below gets it
        // bare.
        shadowOf(ni).setExtraInfo("\"" + ssid + "\"");
        shadowOf(cm).setActiveNetworkInfo(ni);
        WifiInfo wi = ShadowWifiInfo.newInstance();
        shadowOf(wi).setSSID(ssid);
        // A null BSSID is passed through unchanged; the timeout test depends on it.
        shadowOf(wi).setBSSID(bssid);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(wi);
    }

    /**
     * Reads the safePlaces array from the server's copy of the device, so each call shows the
     * server's current state.
     */
    static JSONArray safePlaces(SettingsFixture f) throws Exception {
        return f.serverDevice().getJSONArray("safePlaces");
    }

    /** Add the current Wi-Fi (tracker accepts it), switch safe places on, delete it again. */
    @Test
    public void addToggleDeleteSafePlace() throws Exception {
        // The arguments are a model name, the device's starting settings as JSON, and a flag that
        // the fixture interprets.
        SettingsFixture f = SettingsFixture.create("CUBE_GPS_PRO_2", "{\"workingMode\":\"Car\"}", true);
        onWifi("HomeNet", "aa:bb:cc:dd:ee:01");
        // Sets the phone's location before the list opens, and again after the add screen opens,
        // which centres its map on the same point.
        TrackerSettingsFenceTest.phoneAt(52.52, 13.405);
        // the home screen underneath asks the tracker's status every 10 s (NewDeviceListActivity starts this)
        f.svc.startTimedUpdatesDevicesList();
        ActivityController<NewNBTrackerSettingsActivity> settings = f.openSettings();
        SettingsFixture.click(settings.get(), R.id.nb_safeplace_select);
        // Keeps the request intent so the list's result can later be delivered back to the
        // settings screen as the answer to that request.
        Intent listIntent = shadowOf(settings.get()).peekNextStartedActivityForResult().intent;
        ActivityController<DeviceSafePlaceListActivity> list = SettingsFixture.follow(settings.get(), DeviceSafePlaceListActivity.class);
        // The connected-Wi-Fi row must be visible and must show the network name faked by onWifi.
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.rl_wifi_connected).getVisibility());
        assertEquals("HomeNet", ((TextView) list.get().findViewById(R.id.nb_add_wifi)).getText().toString());

        SettingsFixture.click(list.get(), R.id.nb_add_wifi);
        Intent addIntent = shadowOf(list.get()).peekNextStartedActivityForResult().intent;
        ActivityController<DeviceSafePlaceFenceActivity> add = SettingsFixture.follow(list.get(), DeviceSafePlaceFenceActivity.class);
        TrackerSettingsFenceTest.phoneAt(52.52, 13.405);
        SettingsFixture.mapAt(add.get(), R.id.map_safeplace, 52.52, 13.405);
        ((EditText) add.get().findViewById(R.id.safeplace_autocomplete_address)).setText("Alexanderplatz 1, Berlin");
        SettingsFixture.click(add.get(), R.id.nb_safeplacefence_done);
        // The add screen closes itself only after the tracker's answer, so isFinishing marks that
        // the Wi-Fi was accepted.
        TestEnv.waitUntil("tracker accepted the Wi-Fi", () -> add.get().isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(add.get()).getResultCode());
        // Passes the add screen's result code and intent back to the list, as the system would
        // when it finishes.
        shadowOf(list.get()).receiveResult(addIntent, shadowOf(add.get()).getResultCode(), shadowOf(add.get()).getResultIntent());
        // Polls until the server holds exactly one safe place; the lambda cannot throw checked
        // exceptions, so any JSON failure is rethrown as an AssertionError.
        TestEnv.waitUntil("safe place on the server", () -> {
            try {
                return safePlaces(f).length() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JSONObject place = safePlaces(f).getJSONObject(0);
        assertEquals("HomeNet", place.getString("wifi_name"));
        // The MAC is normalised before comparing, so "aa:bb:cc:dd:ee:01" and other spellings such
        // as "AA-BB-..." without colons all reduce to "aabbccddee01"; only the letters and digits
        // must match the Wi-Fi's BSSID.
        assertEquals("the Wi-Fi's address, not the tracker's", "aabbccddee01", place.getString("wifi_mac").replace(":", "").toLowerCase());
        assertEquals("Alexanderplatz 1, Berlin", place.getString("address"));
        // The first place on a fresh server gets id 1.
        assertEquals(1, place.getInt("safeplaceId"));
        ListView lv = list.get().findViewById(R.id.lv_safeplace);
        TestEnv.waitUntil("list shows it", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);

        // switch on: tracker and server
        ToggleButton sw = list.get().findViewById(R.id.tb_safeplace_click);
        // The switch's starting state is read, not assumed, so the test only requires that the
        // click flips it, whichever way it started.
        boolean was = sw.isChecked();
        sw.performClick();
        TestEnv.waitUntil("switch on the server", () -> {
            try {
                return f.serverDevice().optBoolean("enableSafePlaceFlag") != was;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // the next status the tracker reports keeps the switch as the user set it
        int asked = f.device.getWrites().size();
        // Moves the main looper's clock forward by 10 s, one full period of the status polling
        // started above, so one status request must go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestEnv.waitUntil("status asked", () -> !TrackerSettingsBleTest.frames(f.device, asked, 0x40, 0x02).isEmpty());
        // Lets the tracker's status answer reach the screen before the switch is checked; the
        // switch must still show the user's choice and must not be reset by the status.
        SettingsFixture.settle();
        assertEquals(!was, sw.isChecked());
        assertEquals(!was, f.serverDevice().optBoolean("enableSafePlaceFlag"));

        // delete: the tracker removes it, then the server
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.gs_removewifi_button).performClick();
        TestEnv.waitUntil("safe place deleted", () -> {
            try {
                return safePlaces(f).length() == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        SettingsFixture.click(list.get(), R.id.nb_safeplace_backprox_button);
        // Hands the list's result back to the settings screen, which then sets its safe place row
        // to on or off to match the final switch state.
        shadowOf(settings.get()).receiveResult(listIntent, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
        assertEquals(settings.get().getString(sw.isChecked() ? R.string.on : R.string.off),
                ((TextView) settings.get().findViewById(R.id.nb_safeplace_descript)).getText().toString());
    }

    /** When the tracker never answers (the phone hides the Wi-Fi's BSSID, so nothing is sent), the add fails after 40 s and is logged. */
    @Test
    public void addTimesOutAfter40Seconds() throws Exception {
        // Same set-up as the first test, except that onWifi gets a null BSSID below.
        SettingsFixture f = SettingsFixture.create("CUBE_GPS_PRO_2", "{\"workingMode\":\"Car\"}", true);
        onWifi("CafeNet", null);
        // Opens the list screen directly, without going through the settings screen.
        ActivityController<DeviceSafePlaceListActivity> list = f.open(DeviceSafePlaceListActivity.class);
        SettingsFixture.click(list.get(), R.id.nb_add_wifi);
        ActivityController<DeviceSafePlaceFenceActivity> add = SettingsFixture.follow(list.get(), DeviceSafePlaceFenceActivity.class);
        // no address: nothing happens
        SettingsFixture.click(add.get(), R.id.nb_safeplacefence_done);
        // With the address field empty, the done button shows no dialog.
        assertEquals(null, SettingsFixture.dialogMessage());
        ((EditText) add.get().findViewById(R.id.safeplace_autocomplete_address)).setText("Main square");
        SettingsFixture.click(add.get(), R.id.nb_safeplacefence_done);
        // After 39 s the failure dialog must not be showing yet; 2 s more bring the total to 41 s,
        // past the 40 s limit, and then it must be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        assertFalse(add.get().getString(R.string.safeplace_fail).equals(SettingsFixture.dialogMessage()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(add.get().getString(R.string.safeplace_fail), SettingsFixture.dialogMessage());
        // On timeout the add screen stays open, so the user can try again.
        assertFalse(add.get().isFinishing());
        TestEnv.waitUntil("timeout logged", () -> {
            // Scans the logs the stub server received for an nbState log whose body names the
            // timeout.
            for (ApiStore.LogEntry e : TestEnv.store().getLogs()) {
                if (e.path.contains("api/log/nbState") && e.body.contains("AddPlace-Timeout")) return true;
            }
            return false;
        });
        // The failed add leaves nothing on the server.
        assertEquals(0, safePlaces(f).length());
    }

    /**
     * Places saved without a Wi-Fi all have the same (empty) Wi-Fi address: scrolled into view, the
     * third row shows its own place, and its remove button asks the tracker to delete that place.
     */
    @Test
    public void scrolledRowOfPlaceWithoutWifiRemovesThatPlace() throws Exception {
        SettingsFixture f = SettingsFixture.create("CUBE_GPS_PRO_2", "{\"workingMode\":\"Car\"}", true);
        // Posts three places straight to the server, with no Wi-Fi fields, in the order Home,
        // School, Gym; as on a fresh server in the first test, they get ids 1, 2 and 3.
        for (String name : new String[]{"Home", "School", "Gym"}) {
            SettingsFixture.post("nb/api/device/addSafePlace?token=" + SettingsFixture.token(), new JSONObject().put("imei", f.imei)
                    .put("wifi_name", name).put("lat", "52.5").put("lng", "13.4").put("address", name + " Street").toString());
        }
        ActivityController<DeviceSafePlaceListActivity> list = f.open(DeviceSafePlaceListActivity.class);
        // Turns safe places on and waits until the server has the flag, so the rows are shown with
        // the switch on.
        list.get().findViewById(R.id.tb_safeplace_click).performClick();
        TestEnv.waitUntil("safe places on", () -> {
            try {
                return f.serverDevice().optBoolean("enableSafePlaceFlag");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        SettingsFixture.settle();
        ListView lv = list.get().findViewById(R.id.lv_safeplace);
        assertEquals(3, lv.getAdapter().getCount());
        // the list has room for about one row: scroll the third place into view
        for (int i = 0; i < 10 && lv.getLastVisiblePosition() < 2; i++) lv.scrollListBy(lv.getHeight() / 2);
        // getChildAt counts only rows on screen, so the index is taken relative to the first
        // visible position: with position 1 at the top, child 1 is position 2.
        View row = lv.getChildAt(2 - lv.getFirstVisiblePosition());
        assertEquals("Gym", ((TextView) row.findViewById(R.id.settings_remove_wifi)).getText().toString());
        int asked = f.device.getWrites().size();
        row.findViewById(R.id.gs_removewifi_button).performClick();
        TestEnv.waitUntil("delete asked of the tracker", () -> !TrackerSettingsBleTest.frames(f.device, asked, 0x10, 0x0C).isEmpty());
        // Byte 5 of the first delete frame sent after the click must be 3, the third place's id;
        // it must not be the id of another row that shares the same empty Wi-Fi address.
        assertEquals("the Gym's id", 3, TrackerSettingsBleTest.frames(f.device, asked, 0x10, 0x0C).get(0)[5]);
    }
}
