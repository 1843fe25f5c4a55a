/*
 * Robolectric tests for the tracker map screen. Each test seeds positions in the test server's
 * store, signs up and binds a tracker through MapFixture, opens the map activity and checks what
 * it shows. setUp starts the server and builds a new fixture for each test. Each test stores the
 * opened map controller in map, and tearDown hands it back to the fixture to close. The helpers
 * read views of that open activity, so they only work once map is set. Tests wait on conditions
 * with TestEnv.waitUntil, except the session test, which steps the main looper itself.
 */
package com.dalnero.nbiot.ui.newDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.cube.R;
import com.dalnero.cube.TestEnv;
import com.dalnero.cube.activity.NetReadyCreateSignInActivity;
import com.dalnero.nbiot.model.LocationHistoryBean;
import com.dalnero.nbiot.utils.BDToGPS;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

/** The rules the tracker map jobs rest on: which fixes the day list keeps, the empty day, session loss, the phone's fix. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TrackerMapRulesTest {

    private MapFixture fx;
    /**
     * Null until a test opens the map; the view helpers and tearDown both read it.
     */
    private ActivityController<NewNBTrackerMapActivity> map;

    @Before
    public void setUp() throws Exception {
        TestEnv.server();
        fx = new MapFixture().tracker().service();
    }

    @After
    public void tearDown() {
        fx.close(map);
    }

    private RecyclerView list() {
        return map.get().findViewById(R.id.recyclerView);
    }

    private MapView mapView() {
        return map.get().findViewById(R.id.map_nb);
    }

    /**
     * Returns the bean the adapter stored as the tag of row i's address view, so tests check the
     * data behind a row and not its formatting.
     */
    private LocationHistoryBean row(int i) {
        // Without a measure and layout pass the RecyclerView has created no view holders, and
        // findViewHolderForAdapterPosition would return null.
        list().measure(0, 0);
        list().layout(0, 0, 1080, 1920);
        return (LocationHistoryBean) list().findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_address).getTag();
    }

    /** The day list keeps GPS fixes whatever their accuracy and other fixes up to 100 m; a repeated report shows once. */
    @Test
    public void dayList_dropsCoarseNonGpsFixesAndRepeats() throws Exception {
        long t = MapFixture.today(0.5);
        // Five reports go in: GPS at 150 m is kept despite its accuracy; CELL at 1500 m and WIFI
        // at 101 m are dropped as over 100 m; WIFI "Office" at 100 m is kept; the fifth line
        // repeats "Office" exactly and must not show twice.
        TestEnv.store().addPosition(fx.imei, 51.50, -0.12, t - 40 * 60000L, 150, "GPS", "Coarse GPS", "");
        TestEnv.store().addPosition(fx.imei, 51.51, -0.12, t - 30 * 60000L, 1500, "CELL", "Cell tower", "");
        TestEnv.store().addPosition(fx.imei, 51.52, -0.12, t - 20 * 60000L, 100, "WIFI", "Office", "");
        TestEnv.store().addPosition(fx.imei, 51.53, -0.12, t - 10 * 60000L, 101, "WIFI", "Far wifi", "");
        TestEnv.store().addPosition(fx.imei, 51.52, -0.12, t - 20 * 60000L, 100, "WIFI", "Office", "");
        fx.signUpAndBind();
        map = fx.openMap();
        TestEnv.waitUntil("history list", () -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
        // Two rows remain and the later fix comes first: "Office" at t minus 20 minutes, then
        // "Coarse GPS" at t minus 40 minutes.
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Office", row(0).getAddress());
        assertEquals("Coarse GPS", row(1).getAddress());
    }

    /** A day without positions whose last earlier fix was in a safe place shows that fix as "last seen at" the safe place. */
    @Test
    public void emptyDay_showsLastFixInSafePlace() throws Exception {
        fx.signUpAndBind();
        MapFixture.post("nb/api/device/addSafePlace?token=" + MapFixture.token(), "{\"imei\":\"" + fx.imei
                + "\",\"wifi_mac\":\"AA:BB:CC:DD:EE:02\",\"wifi_name\":\"Home\",\"lat\":\"51.49\",\"lng\":\"-0.11\",\"address\":\"Home Road\"}");
        // Six hours before the value today(0) returns, so the only fix lies before the day shown;
        // its MAC matches the safe place added above.
        long yesterday = MapFixture.today(0) - 6 * 3600000L;
        TestEnv.store().addPosition(fx.imei, 51.49, -0.11, yesterday, 30, "WIFI", "Home Road", "AA:BB:CC:DD:EE:02");
        fx.refreshList();
        map = fx.openMap();
        TestEnv.waitUntil("last seen row", () -> list().getAdapter() != null && list().getAdapter().getItemCount() == 1);
        // The last-seen row takes the place of the no-data text, so that text must be hidden.
        assertEquals(View.GONE, map.get().findViewById(R.id.tv_no_data).getVisibility());
        String source = row(0).getSource();
        // The format string's "%s" placeholder is removed and the rest trimmed, leaving the fixed
        // words that the row's source text must start with.
        assertTrue(source, source.startsWith(map.get().getString(R.string.last_seen_at_nb_safeplace).replace("%s", "").trim()));
        assertEquals("Home Road", row(0).getAddress());
    }

    /** The same empty day with the last fix outside any safe place shows "no data". */
    @Test
    public void emptyDay_lastFixElsewhere_showsNoData() throws Exception {
        // No safe place is registered here, so the earlier fix counts as elsewhere.
        TestEnv.store().addPosition(fx.imei, 51.49, -0.11, MapFixture.today(0) - 6 * 3600000L, 30, "GPS", "Park", "");
        fx.signUpAndBind();
        map = fx.openMap();
        TestEnv.waitUntil("no data", () -> map.get().findViewById(R.id.tv_no_data).getVisibility() == View.VISIBLE);
        assertEquals(0, list().getAdapter().getItemCount());
    }

    /** A session the server no longer knows (HTTP 403 on the periodic refresh) sends the user to sign in. */
    @Test
    public void sessionLost_opensSignIn() throws Exception {
        TestEnv.store().addPosition(fx.imei, 51.50, -0.12, MapFixture.today(0.5));
        fx.signUpAndBind();
        map = fx.openMap();
        // Signing out through the API makes the server forget the token the app still holds, so
        // its next periodic refresh fails.
        MapFixture.get("api/auth/signout?token=" + MapFixture.token());
        Intent next = null;
        // Up to 40 rounds, each advancing the main looper by one second and giving background
        // threads 30 ms, until the sign-in activity is started.
        for (int i = 0; i < 40 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(30);
            next = shadowOf(map.get()).getNextStartedActivity();
            // Started activities other than sign-in are drained and skipped; if the queue runs
            // out, the outer loop takes another round.
            while (next != null && !NetReadyCreateSignInActivity.class.getName().equals(next.getComponent().getClassName())) {
                next = shadowOf(map.get()).getNextStartedActivity();
            }
        }
        assertNotNull("sign-in screen", next);
    }

    /** The phone's own fix is drawn where the tracker's fixes are drawn: both through the same WGS-84 to map conversion. */
    @Test
    public void phoneFix_convertedLikeTrackerFixes() throws Exception {
        // Granting both location permissions lets the map activity take the phone's fix, which
        // this test needs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        TestEnv.store().addPosition(fx.imei, 22.54, 114.06, MapFixture.today(0.5));
        fx.signUpAndBind();
        map = fx.openMap();
        // The tracker's marker carries a title starting with "name:"; waiting for it means the map
        // is ready before the phone's fix arrives.
        TestEnv.waitUntil("device marker", () -> MapProbe.markers(mapView()).stream().anyMatch(m -> m.getTitle() != null && m.getTitle().startsWith("name:")));
        LocationManager lm = (LocationManager) map.get().getSystemService(android.content.Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(22.55);
        l.setLongitude(114.05);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
        // The same conversion applied to the simulated phone fix gives the position the phone's
        // marker must have.
        double[] expected = BDToGPS.wgs2GCJ(22.55, 114.05);
        TestEnv.waitUntil("phone marker", () -> MapProbe.markers(mapView()).stream().anyMatch(m -> m.getTitle() == null));
        // The phone's marker is the only one without a title.
        Marker phone = MapProbe.markers(mapView()).stream().filter(m -> m.getTitle() == null).findFirst().get();
        assertEquals(expected[0], phone.getPosition().latitude, 1e-9);
        assertEquals(expected[1], phone.getPosition().longitude, 1e-9);
    }
}
