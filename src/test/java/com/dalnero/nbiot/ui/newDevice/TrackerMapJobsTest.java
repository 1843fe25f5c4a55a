/*
 * Robolectric tests that drive the tracker map screen end to end. Each test stores positions and
 * server data through TestEnv and MapFixture, signs up and binds the tracker, opens the map, then
 * checks map objects read through MapProbe, screen views, started intents and writes recorded by
 * the connected device object. The fixture and the activity controller are fields: setUp builds a
 * new fixture for each test, a test assigns map, and tearDown hands map to the fixture to close.
 * The click and dialog helpers idle the main looper after each press, so posted UI work runs
 * before the next check. Results that depend on server, geocoder or device replies are polled with
 * TestEnv.waitUntil rather than asserted at once.
 */
package com.dalnero.nbiot.ui.newDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.TestEnv;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The tracker map screen, each feature run the way the app joins it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = GeocoderAnswer.class)
public class TrackerMapJobsTest {

    /**
     * Built anew in setUp, so the imei, sn and mac the tests read come from a fresh fixture each
     * time.
     */
    private MapFixture fx;
    /**
     * Stays null in a test that never opens the new map screen, such as olderMapHistory, which
     * closes its own controller itself.
     */
    private ActivityController<NewNBTrackerMapActivity> map;

    @Before
    public void setUp() throws Exception {
        TestEnv.server();
        // tracker() and service() chain on one fixture; liveTraceOverBluetooth calls tracker again
        // with a model and firmware before binding.
        fx = new MapFixture().tracker().service();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so the screen opened by fx.openMap is
        // handed back before the next setUp.
        fx.close(map);
    }

    /**
     * Valid only once map is set; every marker, circle, polyline and camera lookup in these tests
     * goes through this view.
     */
    private MapView mapView() {
        return map.get().findViewById(R.id.map_nb);
    }

    /**
     * A missing id or a view that is not a TextView ends the test with an exception rather than a
     * failed assertion.
     */
    private String text(int id) {
        return ((TextView) map.get().findViewById(id)).getText().toString();
    }

    /** The last position's marker, accuracy circle and geocoded address; the safe place; no outside call. */
    @Test
    public void positionAndStatus() throws Exception {
        // One geocoder result, served through the GeocoderAnswer shadow named in @Config; its
        // thoroughfare is what the address wait below looks for.
        Address a = new Address(Locale.US);
        a.setAddressLine(0, "1 Harbour Road, Springfield");
        a.setThoroughfare("Harbour Road");
        a.setSubThoroughfare("1");
        a.setLocality("Springfield");
        GeocoderAnswer.set(Collections.singletonList(a));
        // Two positions with different accuracies, 40 and 35; the later one, at 51.5010 with
        // accuracy 35, is what the marker and circle must show.
        TestEnv.store().addPosition(fx.imei, 51.5000, -0.1200, MapFixture.today(0.4), 40, "GPS", "", "");
        TestEnv.store().addPosition(fx.imei, 51.5010, -0.1210, MapFixture.today(0.8), 35, "GPS", "", "");
        // The posts below carry MapFixture.token(), which is read after this signup.
        fx.signUpAndBind();
        // With the accuracy flag saved as true, the test expects exactly one accuracy circle
        // around the device.
        SharedPreferencesHelper.getInstance().saveAccuracyFlag(true);
        // server input: a Wi-Fi safe place with the safe-place display on, and an SOS alert place
        MapFixture.post("nb/api/device/addSafePlace?token=" + MapFixture.token(), "{\"imei\":\"" + fx.imei
                + "\",\"wifi_mac\":\"AA:BB:CC:DD:EE:01\",\"wifi_name\":\"HomeNet\",\"lat\":\"51.49\",\"lng\":\"-0.11\",\"address\":\"Home\"}");
        // Turns the safe-place display on and sets an alert location whose msg, SOS, appears in
        // the alert marker title checked below.
        MapFixture.post("nb/api/device/updateDeviceInfo?token=" + MapFixture.token(), "{\"imei\":\"" + fx.imei
                + "\",\"enableSafePlaceFlag\":true,\"alertLocation\":{\"latitude\":\"51.48\",\"longitude\":\"-0.10\","
                + "\"updateTime\":\"2024-05-01T08:30:00.000Z\",\"msg\":\"SOS\"}}");

        // Opened only after all server data is posted, so the screen's first load can pick up the
        // safe place and the alert.
        map = fx.openMap();
        // The device marker is the one whose title starts with name:; the null check skips markers
        // that have no title.
        TestEnv.waitUntil("device marker", () -> MapProbe.markers(mapView()).stream()
                .anyMatch(m -> m.getTitle() != null && m.getTitle().startsWith("name:")));
        List<Marker> markers = MapProbe.markers(mapView());
        Marker device = markers.stream().filter(m -> m.getTitle().startsWith("name:")).findFirst().get();
        assertTrue(device.getTitle(), device.getTitle().contains("hardware:CUBE_GPS_PRO"));
        // A tolerance of 0.01 would also accept 51.5000, so the radius check below tells the two
        // positions apart: 35 for the newer one, 40 for the older.
        assertEquals(51.501, device.getPosition().latitude, 0.01);
        List<Circle> circles = MapProbe.circles(mapView());
        assertEquals(1, circles.size());
        assertEquals(35, circles.get(0).getRadius(), 0.01);
        // The address arrives after the geocoder lookup, so it is awaited rather than read at
        // once.
        TestEnv.waitUntil("address", () -> text(R.id.map_nb_addrss).contains("Harbour Road"));
        assertEquals("My car", text(R.id.map_nb_cube_name));
        // The safe-place marker title ends with the Wi-Fi name, and the alert marker title starts
        // with the alert msg and the imei; the wait needs both.
        TestEnv.waitUntil("safe place and alert markers", () -> MapProbe.markers(mapView()).stream()
                .anyMatch(m -> m.getTitle().endsWith("HomeNet")) && MapProbe.markers(mapView()).stream()
                .anyMatch(m -> m.getTitle().startsWith("AlertLocation: SOS;ID:" + fx.imei)));
        // not connected over Bluetooth: the last-seen time shows, the ring button becomes "notify me"
        assertEquals(android.view.View.VISIBLE, map.get().findViewById(R.id.map_nb_lost_timestamp).getVisibility());
        // No fx.connect call was made in this test, so the find button reads notify_me rather than
        // offering to ring.
        assertEquals(map.get().getString(R.string.notify_me), text(R.id.map_nb_findbutton));
    }

    /**
     * assertTrue fails if performClick ran no click listener; idling the main looper then lets the
     * work posted by the click finish.
     */
    private void click(int id) {
        android.view.View v = map.get().findViewById(id);
        assertNotNull("view " + id, v);
        assertTrue(v.performClick());
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Presses the "yes" button of the app's Self*Dialog that is showing last. */
    private static void confirmDialog() {
        // Takes the most recent dialog Robolectric recorded, so an older dialog that is still
        // showing is ignored.
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        assertTrue(d.isShowing());
        // The yes id comes from the app's dialog layout; a dialog without it would throw a
        // NullPointerException here.
        d.findViewById(R.id.yes).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Three positions of today, about 5 km apart every 10 minutes (30 km/h). */
    private void threePositionsToday() {
        // All three times hang off one anchor t, 20 and 10 minutes before it, so End Street at
        // 51.59 is the newest. The 0.045 degree latitude steps come to about 5 km, which is about
        // 30 km/h between neighbours.
        long t = MapFixture.today(0.6);
        TestEnv.store().addPosition(fx.imei, 51.50, -0.12, t - 20 * 60000L, 15, "GPS", "Start Street", "");
        TestEnv.store().addPosition(fx.imei, 51.545, -0.12, t - 10 * 60000L, 15, "GPS", "Middle Street", "");
        TestEnv.store().addPosition(fx.imei, 51.59, -0.12, t, 15, "GPS", "End Street", "");
    }

    /**
     * The adapter can be null until data loads, which is why the waits check for null before
     * counting items.
     */
    private androidx.recyclerview.widget.RecyclerView list() {
        return map.get().findViewById(R.id.recyclerView);
    }

    /** Today's positions as the list (newest first, speed in mph) and the route; a day with none shows "no data". */
    @Test
    public void dayHistory() throws Exception {
        threePositionsToday();
        fx.signUpAndBind();
        map = fx.openMap();
        // All three positions must be listed before history is opened, otherwise the route below
        // could be incomplete.
        TestEnv.waitUntil("history list", () -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3);
        click(R.id.map_nb_history_button);
        // Opening history changes the button's label to history_6.
        assertEquals(map.get().getString(R.string.history_6), text(R.id.map_nb_history_button));
        List<com.google.android.gms.maps.model.Polyline> lines = MapProbe.polylines(mapView());
        // the route: one segment per step, oldest to newest
        assertEquals(2, lines.size());
        // Three positions give two segments: the first runs from 51.50 to 51.545, and the second
        // ends at 51.59.
        assertEquals(51.50, lines.get(0).getPoints().get(0).latitude, 1e-6);
        assertEquals(51.545, lines.get(0).getPoints().get(1).latitude, 1e-6);
        assertEquals(51.59, lines.get(1).getPoints().get(1).latitude, 1e-6);
        // Robolectric lays nothing out by itself; measuring with zero (unspecified) specs and then
        // laying out creates the view holders that the lookups below need.
        list().measure(0, 0);
        list().layout(0, 0, 1080, 1920);
        TextView first = list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_address);
        // Adapter position 0 is the newest position, End Street, so the list runs newest first.
        assertEquals("End Street", first.getText().toString());
        TextView time = list().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_time);
        // The second row is Middle Street; the pattern takes any time text, two spaces, a speed of
        // 17 or 18 mph, two spaces and the GPS source.
        assertTrue(time.getText().toString(), time.getText().toString().matches(".*  1[78]mph  GPS"));

        // the day before: no positions
        click(R.id.ll_last_day);
        // No positions are stored for the previous day, so the screen must show its no-data view.
        TestEnv.waitUntil("no data", () -> map.get().findViewById(R.id.tv_no_data).getVisibility() == android.view.View.VISIBLE);
        assertEquals(0, list().getAdapter().getItemCount());
        // On a past day the next-day control is visible, so the user can go forward again.
        assertEquals(android.view.View.VISIBLE, map.get().findViewById(R.id.ll_next_day).getVisibility());
        // and back to today
        click(R.id.ll_next_day);
        TestEnv.waitUntil("today again", () -> list().getAdapter().getItemCount() == 3);
        assertEquals(map.get().getString(R.string.today), text(R.id.tv_date));
        // On today the next-day control is INVISIBLE rather than GONE, so it keeps its space in
        // the layout.
        assertEquals(android.view.View.INVISIBLE, map.get().findViewById(R.id.ll_next_day).getVisibility());
    }

    /** The older map screen opens and closes the day's history: its second tool row shows while history is open. */
    @Test
    public void olderMapHistory() throws Exception {
        threePositionsToday();
        fx.signUpAndBind();
        // Reuses the extras from fx.mapIntent but points the intent at the older map activity.
        android.content.Intent i = fx.mapIntent().setClass(org.robolectric.RuntimeEnvironment.getApplication(),
                com.dalnero.nbiot.ui.device.NBTrackerMapActivity.class);
        ActivityController<com.dalnero.nbiot.ui.device.NBTrackerMapActivity> old =
                org.robolectric.Robolectric.buildActivity(com.dalnero.nbiot.ui.device.NBTrackerMapActivity.class, i).setup();
        try {
            android.widget.TextView history = old.get().findViewById(R.id.map_nb_history_button);
            android.view.View tools2 = old.get().findViewById(R.id.rl_map_icon_2);
            // The press sits inside the wait, so it is repeated until the label reads history_6;
            // this loop stops as soon as history is open.
            TestEnv.waitUntil("history opens", () -> {
                history.performClick();
                return history.getText().toString().equals(old.get().getString(R.string.history_6));
            });
            assertEquals(android.view.View.VISIBLE, tools2.getVisibility());
            // A second press closes history: the label becomes history_closed and the second tool
            // row goes GONE.
            history.performClick();
            assertEquals(old.get().getString(R.string.history_closed), history.getText().toString());
            assertEquals(android.view.View.GONE, tools2.getVisibility());
        } finally {
            // Closed here because tearDown only handles the map field.
            old.pause().stop().destroy();
        }
    }

    /** Live mode asked of the server (sendWriteCmd LIVE); the live icon starts turning. */
    @Test
    public void liveMode() throws Exception {
        threePositionsToday();
        fx.signUpAndBind();
        map = fx.openMap();
        TestEnv.waitUntil("device marker", () -> MapProbe.markers(mapView()).stream().anyMatch(m -> m.getTitle().startsWith("name:")));
        // The live button asks for confirmation first, so the dialog has to be confirmed before
        // any command is sent.
        click(R.id.fl_nb_live);
        confirmDialog();
        // The command is read back from the server store, keyed by the tracker's imei.
        TestEnv.waitUntil("LIVE command", () -> TestEnv.store().getTrackerCommands(fx.imei).contains("LIVE"));
        TestEnv.waitUntil("live icon turning", () -> map.get().findViewById(R.id.fl_nb_live).getAnimation() != null);
        assertTrue(map.get().findViewById(R.id.fl_nb_live).getAnimation() instanceof android.view.animation.RotateAnimation);
    }

    /** The day exported as CSV (the code's columns) and offered through the share sheet via FileProvider. */
    @Test
    public void exportCsv() throws Exception {
        // Registers MediaStoreStandIn under the media authority before the export, which writes
        // the file to shared storage.
        org.robolectric.Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        threePositionsToday();
        fx.signUpAndBind();
        map = fx.openMap();
        TestEnv.waitUntil("history list", () -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3);
        click(R.id.map_nb_history_button);
        // The share button must be visible while history is open.
        assertEquals(android.view.View.VISIBLE, map.get().findViewById(R.id.nb_sharing_data).getVisibility());
        click(R.id.nb_sharing_data);
        confirmDialog();
        android.content.Intent chooser = org.robolectric.Shadows.shadowOf(map.get()).getNextStartedActivity();
        assertNotNull("share sheet", chooser);
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        android.net.Uri uri = send.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        assertEquals(map.get().getPackageName() + ".fileprovider", uri.getAuthority());
        // The shared file name begins with Locations(SN- followed by the fixture's serial number.
        assertTrue(uri.toString(), uri.getLastPathSegment().startsWith("Locations(SN-" + fx.sn + ")"));
        // the file behind the FileProvider link: Documents/LocationInfo on the shared storage
        java.io.File file = new java.io.File(android.os.Environment.getExternalStorageDirectory(),
                "Documents/LocationInfo/" + uri.getLastPathSegment());
        String csv = new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        // trim drops the trailing line break, and the split accepts both CRLF and LF line endings.
        String[] rows = csv.trim().split("\r?\n");
        // One header row plus the three positions; the whole file text is shown if the count
        // differs.
        assertEquals(csv, 4, rows.length);
        assertEquals("\"Time\",\"Longitude\",\"Latitude\",\"Speed(mph)\",\"Address\"", rows[0]);
        // newest first, as the list: time, longitude, latitude, mph, address
        assertTrue(rows[1], rows[1].matches("\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\",\"-0.12\",\"51.59\",\"1[78]\",\"End Street\""));
        // The oldest row is last: its latitude is written as 51.5 and its speed is 0.
        assertTrue(rows[3], rows[3].endsWith("\"51.5\",\"0\",\"Start Street\""));
    }

    /**
     * True when any recorded write's byte value passes the predicate.
     */
    private static boolean wrote(com.dalnero.stub.device.DeviceStandIn d, java.util.function.Predicate<byte[]> p) {
        return d.getWrites().stream().anyMatch(w -> p.test(w.value));
    }

    /** Ring the tracker over Bluetooth; the stand-in records the ring frame (group 10, id 01). */
    @Test
    public void ringOverBluetooth() throws Exception {
        threePositionsToday();
        fx.signUpAndBind();
        // Connecting before the map opens lets the screen show the find layout, which the
        // unconnected positionAndStatus test does not get.
        com.dalnero.stub.device.DeviceStandIn tracker = fx.connect();
        map = fx.openMap();
        TestEnv.waitUntil("find button shown", () -> map.get().findViewById(R.id.map_nb_find_layout).getVisibility() == android.view.View.VISIBLE);
        click(R.id.map_nb_findbutton);
        // The length test comes first, so indexes 3 to 5 are read only on 7-byte frames; bytes 3,
        // 4 and 5 must be 0x10, 0x01 and 0x02.
        TestEnv.waitUntil("ring frame", () -> wrote(tracker, v -> v.length == 7 && v[3] == 0x10 && v[4] == 0x01 && v[5] == 0x02));
        TestEnv.waitUntil("ringing shown", () -> text(R.id.map_nb_findbutton).equals(map.get().getString(R.string.ringing)));
    }

    /**
     * Live trace over Bluetooth for 10 s, 30 s and 60 s, then stop: the commands reach the tracker. A CUBE_GPS
     * picks them by the firmware the server has for it (v1.85 and newer: the "LIVE:" text commands).
     */
    @Test
    public void liveTraceOverBluetooth() throws Exception {
        // Firmware v1.90 is newer than v1.85, so the LIVE: text commands are expected rather than
        // another command form.
        fx.tracker("CUBE_GPS", "v1.90");
        threePositionsToday();
        fx.signUpAndBind();
        com.dalnero.stub.device.DeviceStandIn tracker = fx.connect();
        map = fx.openMap();
        TestEnv.waitUntil("device marker", () -> MapProbe.markers(mapView()).stream().anyMatch(m -> m.getTitle().startsWith("name:")));
        int[] rows = {R.id.livetrace_10, R.id.livetrace_30, R.id.livetrace_60};
        for (int row : rows) {
            // Only writes made after this count are searched, so one duration's command is not
            // matched by an earlier one.
            int before = tracker.getWrites().size();
            click(R.id.tracker_idle);
            // tracker_idle opens a dialog holding the three duration rows; the row pressed picks
            // the trace length.
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            d.findViewById(row).performClick();
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            // Each write is decoded as US-ASCII and matched by its LIVE: prefix.
            TestEnv.waitUntil("LIVE command", () -> tracker.getWrites().subList(before, tracker.getWrites().size()).stream()
                    .anyMatch(w -> new String(w.value, java.nio.charset.StandardCharsets.US_ASCII).startsWith("LIVE:")));
            // The 60 s trace is left running; it is stopped at the end, after the trace-line
            // checks.
            if (row == R.id.livetrace_60) break;
            int beforeStop = tracker.getWrites().size();
            click(R.id.tracker_stop);
            // Any new write counts as the stop command; its content is not checked.
            TestEnv.waitUntil("stop command", () -> tracker.getWrites().size() > beforeStop);
            // let this trace's own time run out before the next one starts
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        }
        // while tracing, the tracker reports to the server that it traces, and new positions: the trace line grows to them
        MapFixture.post("nb/api/device/updateDeviceInfo?token=" + MapFixture.token(),
                "{\"imei\":\"" + fx.imei + "\",\"isInTraceMode\":true}");
        // The times are 2 s and 1 s before now, so the second position is newer than the first.
        TestEnv.store().addPosition(fx.imei, 51.60, -0.12, System.currentTimeMillis() - 2000, 10, "GPS", "", "");
        // Some polyline must end at 51.60, so the trace has grown to the first new position.
        TestEnv.waitUntil("trace to 51.60", () -> MapProbe.polylines(mapView()).stream()
                .anyMatch(l -> Math.abs(l.getPoints().get(l.getPoints().size() - 1).latitude - 51.60) < 1e-6));
        TestEnv.store().addPosition(fx.imei, 51.61, -0.12, System.currentTimeMillis() - 1000, 10, "GPS", "", "");
        // A segment from 51.60 to 51.61 shows the trace extended by the second position.
        TestEnv.waitUntil("trace on to 51.61", () -> MapProbe.polylines(mapView()).stream()
                .anyMatch(l -> Math.abs(l.getPoints().get(0).latitude - 51.60) < 1e-6
                        && Math.abs(l.getPoints().get(1).latitude - 51.61) < 1e-6));
        int before = tracker.getWrites().size();
        click(R.id.tracker_stop);
        TestEnv.waitUntil("stop command", () -> tracker.getWrites().size() > before);
    }

    /** The phone's own fix, as the location provider gives it (the location stand-in listens on GPS). */
    private void phoneAt(double lat, double lng) {
        // The fix is fed through Robolectric's LocationManager shadow; the looper idle after it
        // lets listeners receive it.
        android.location.LocationManager lm = (android.location.LocationManager) map.get().getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        org.robolectric.Shadows.shadowOf(lm).simulateLocation(l);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void grantLocation() {
        // Granted before the map opens in mapOptions, so the screen can use the phone's location.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Dark style, map type, locate (phone / both / tracker), a marker's navigation intent, the settings button. */
    @Test
    public void mapOptions() throws Exception {
        // The night qualifier gives the map a dark style, which the non-null style check below
        // expects.
        org.robolectric.RuntimeEnvironment.setQualifiers("+night");
        grantLocation();
        threePositionsToday();
        fx.signUpAndBind();
        map = fx.openMap();
        TestEnv.waitUntil("device marker", () -> MapProbe.markers(mapView()).stream().anyMatch(m -> m.getTitle().startsWith("name:")));
        assertNotNull("dark map style", MapProbe.style(mapView()));

        // map type: normal, then satellite with labels; the choice is kept
        click(R.id.nb_map_type);
        // The first press selects the normal map, the second the hybrid map, which is saved as mix
        // under the map fragment select key.
        assertEquals(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL, MapProbe.mapType(mapView()));
        click(R.id.nb_map_type);
        assertEquals(com.google.android.gms.maps.GoogleMap.MAP_TYPE_HYBRID, MapProbe.mapType(mapView()));
        assertEquals("mix", SharedPreferencesHelper.getInstance().getString("map fragment select"));

        // locate: the phone, then both, then the tracker again
        phoneAt(51.40, -0.20);
        // The phone's own fix appears as a marker at latitude 51.40.
        TestEnv.waitUntil("phone marker", () -> MapProbe.markers(mapView()).stream()
                .anyMatch(m -> Math.abs(m.getPosition().latitude - 51.40) < 1e-6));
        // The locate button cycles through the phone, then both, then the tracker.
        click(R.id.map_nb_locate);
        TestEnv.waitUntil("camera on phone", () -> Math.abs(MapProbe.camera(mapView()).target.latitude - 51.40) < 1e-6);
        click(R.id.map_nb_locate);
        // Framing both places centres the camera between them: the midpoint of 51.40 and 51.59 is
        // 51.495, inside the 51.41 to 51.58 range.
        TestEnv.waitUntil("camera on both", () -> MapProbe.camera(mapView()).target.latitude > 51.41
                && MapProbe.camera(mapView()).target.latitude < 51.58);
        click(R.id.map_nb_locate);
        TestEnv.waitUntil("camera on tracker", () -> Math.abs(MapProbe.camera(mapView()).target.latitude - 51.59) < 1e-6);

        // a marker's info window: navigation from the phone to it in the maps app
        org.robolectric.Shadows.shadowOf(map.get().getPackageManager()).addActivityIfNotPresent(
                new android.content.ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
        Marker device = MapProbe.markers(mapView()).stream().filter(m -> m.getTitle().startsWith("name:")).findFirst().get();
        // Calls the map's info-window listener directly with the device marker, as a tap on its
        // window would.
        MapProbe.infoWindowClick(mapView()).onInfoWindowClick(device);
        android.content.Intent nav = org.robolectric.Shadows.shadowOf(map.get()).getNextStartedActivity();
        assertNotNull("navigation", nav);
        assertEquals(android.content.Intent.ACTION_VIEW, nav.getAction());
        assertEquals("com.google.android.apps.maps", nav.getComponent().getPackageName());
        // Start is the phone at 51.4,-0.2 and destination the tracker at 51.59,-0.12, with
        // trailing zeros dropped from the numbers.
        assertTrue(nav.getDataString(), nav.getDataString().contains("saddr=51.4,-0.2&daddr=51.59,-0.12"));

        // the settings button opens the tracker's settings with its imei and mac
        click(R.id.fl_nb_setting);
        android.content.Intent settings = org.robolectric.Shadows.shadowOf(map.get()).getNextStartedActivity();
        // The settings screen gets the tracker's imei and mac as string extras.
        assertEquals(NewNBTrackerSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(fx.imei, settings.getStringExtra("imei"));
        assertEquals(fx.mac, settings.getStringExtra("mac"));
    }

    /** With safe places shown, each stored safe place keeps its own marker on the map. */
    @Test
    public void everySafePlaceHasAMarker() throws Exception {
        threePositionsToday();
        fx.signUpAndBind();
        // Two safe places with different Wi-Fi names, then the display flag, all posted before the
        // map opens.
        MapFixture.post("nb/api/device/addSafePlace?token=" + MapFixture.token(), "{\"imei\":\"" + fx.imei
                + "\",\"wifi_mac\":\"AA:BB:CC:DD:EE:01\",\"wifi_name\":\"HomeNet\",\"lat\":\"51.49\",\"lng\":\"-0.11\",\"address\":\"Home\"}");
        MapFixture.post("nb/api/device/addSafePlace?token=" + MapFixture.token(), "{\"imei\":\"" + fx.imei
                + "\",\"wifi_mac\":\"AA:BB:CC:DD:EE:02\",\"wifi_name\":\"OfficeNet\",\"lat\":\"51.52\",\"lng\":\"-0.08\",\"address\":\"Office\"}");
        MapFixture.post("nb/api/device/updateDeviceInfo?token=" + MapFixture.token(),
                "{\"imei\":\"" + fx.imei + "\",\"enableSafePlaceFlag\":true}");
        map = fx.openMap();
        // Waits on OfficeNet's marker, then checks that HomeNet still has its own marker and has
        // not been replaced.
        TestEnv.waitUntil("OfficeNet's marker", () -> MapProbe.markers(mapView()).stream().anyMatch(m -> m.getTitle() != null && m.getTitle().endsWith("OfficeNet")));
        assertTrue("HomeNet's marker", MapProbe.markers(mapView()).stream().anyMatch(m -> m.getTitle() != null && m.getTitle().endsWith("HomeNet")));
    }
}
