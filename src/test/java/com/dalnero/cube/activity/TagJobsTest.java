package com.dalnero.cube.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.TestEnv;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.stub.device.DeviceStandIn;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The Bluetooth tag's jobs, each from the screen the app opens it from. */
@RunWith(RobolectricTestRunner.class)
public class TagJobsTest {

    /**
     * Set in setUp for each test and used for system services, permissions and string lookups.
     */
    private Application app;

    @Before
    public void setUp() {
        TestEnv.server();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TagFixture.closeAll();
    }

    /**
     * A GPS fix with 10 m accuracy, stamped with the current wall-clock time and the current
     * elapsed-realtime clock.
     */
    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private void phoneAt(double lat, double lng) {
        // The provider is enabled before the fix is simulated. simulateLocation hands the fix to
        // the listeners registered on the shadow LocationManager.
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix(lat, lng));
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<Marker> markers(GoogleMapActivity a) {
        // Reads private fields by reflection: the activity's mMap, then that map object's markers
        // list. A renamed field fails here.
        GoogleMap map = ReflectionHelpers.getField(a, "mMap");
        return ReflectionHelpers.getField(map, "markers");
    }

    /** The view showing exactly this text under root (dialogs, action sheets). */
    static View withText(View root, String t) {
        // Depth-first search that returns the first TextView, subclasses such as Button included,
        // whose whole text equals t. Returns null when no view under root matches.
        if (root instanceof TextView && t.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = withText(g.getChildAt(i), t);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The map's settings button opens SettingsActivity with the extras the map puts. */
    private ActivityController<SettingsActivity> openSettings(ActivityController<GoogleMapActivity> mc) {
        // Taps the map's settings button and takes the intent it started, so SettingsActivity gets
        // exactly the extras the map put.
        GoogleMapActivity map = mc.get();
        TagFixture.click(map, R.id.map_settingsbutton_bg);
        Intent next = shadowOf(map).getNextStartedActivity();
        // Pauses and stops the map as if it were covered. Callers that come back resume it with
        // mc.start().resume().
        mc.pause().stop();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<SettingsActivity> c = TagFixture.open(SettingsActivity.class, next);
        // Waits until the screen's mService field is set, that is, until its service binding has
        // completed. The steps that follow use the service.
        TestEnv.waitUntil("settings bound", () -> ReflectionHelpers.getField(c.get(), "mService") != null);
        return c;
    }

    /** Home opens the tag's map as enterMainActivity does. */
    private ActivityController<GoogleMapActivity> openMap(TagFixture f) {
        ActivityController<NewDeviceListActivity> home = TagFixture.open(NewDeviceListActivity.class,
                new Intent(app, NewDeviceListActivity.class));
        TestEnv.waitUntil("home bound", () -> ReflectionHelpers.getField(home.get(), "mService") != null);
        // Calls enterMainActivity directly with the tag's device manager instead of tapping a row,
        // then opens the intent it started.
        home.get().enterMainActivity(f.device());
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(GoogleMapActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<GoogleMapActivity> map = TagFixture.open(GoogleMapActivity.class, next);
        TestEnv.waitUntil("map bound", () -> ReflectionHelpers.getField(map.get(), "mService") != null);
        return map;
    }

    /** The tag's signal in dBm from now on; 7 s: the service averages three readings 2 s apart. */
    private static void signal(TagFixture f, int dbm) {
        shadowOf((android.bluetooth.BluetoothGatt) ReflectionHelpers.getField(f.tag, "gatt")).setRssi(dbm);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(7));
    }

    @Test
    public void mapShowsProximityThenLastSeenPlaceAndNavigates() throws Exception {
        TagFixture f = TagFixture.create(true);
        GoogleMapActivity a = openMap(f).get();
        // The phone's fix is given once the map is open. It feeds both the first marker and the
        // address text.
        phoneAt(51.5007, -0.1246);

        // connected: find button, proximity from the service's RSSI, the phone's address
        TestEnv.waitUntil("proximity shown", () -> a.findViewById(R.id.txt_signal).getVisibility() == View.VISIBLE);
        assertEquals(f.name, text(a, R.id.map_cubetext));
        assertEquals(a.getString(R.string.find), text(a, R.id.map_findbutton));
        // the distance follows the tag's signal: weak reads far, strong near
        signal(f, -95);
        assertEquals(a.getString(R.string.far), text(a, R.id.map_distancetext));
        signal(f, -45);
        assertEquals(a.getString(R.string.near), text(a, R.id.map_distancetext));
        TestEnv.waitUntil("phone's place on the map", () -> !markers(a).isEmpty());
        assertEquals(51.5007, markers(a).get(0).getPosition().latitude, 1e-6);
        // the service's address of the phone's fix (Robolectric's geocoder has no places: the coordinates)
        TestEnv.waitUntil("address", () -> "51.50070, -0.12460".equals(text(a, R.id.map_addrss)));

        // the tag goes out of range: last seen place and "notify me"
        f.tag.outOfRange();
        // Once the tag is disconnected, the find button's label changes to notify_me.
        TestEnv.waitUntil("disconnected", () -> a.getString(R.string.notify_me).equals(text(a, R.id.map_findbutton)));
        assertEquals(a.getString(R.string.prox_disconnectstate), text(a, R.id.map_distancetext));
        // the phone moves on (the map asks for a fix at most every 10 s)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        phoneAt(51.5033, -0.1195);
        // The exact double comparison works because the map stores the same value that phoneAt was
        // given. It proves the second fix arrived before the marker is checked.
        TestEnv.waitUntil("phone moved", () -> ((Location) ReflectionHelpers.getField(a, "currentLocation")).getLatitude() == 51.5033);
        // After the move the first marker is still at 51.5007, the tag's last-seen place from the
        // first fix, not the phone's new 51.5033. The address text also stays on the first fix.
        TestEnv.waitUntil("last seen marker", () -> !markers(a).isEmpty()
                && Math.abs(markers(a).get(0).getPosition().latitude - 51.5007) < 1e-6);
        assertEquals("51.50070, -0.12460", text(a, R.id.map_addrss));

        // the marker's window opens Google Maps navigation from the phone to the tag
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
        GoogleMap map = ReflectionHelpers.getField(a, "mMap");
        // The info-window listener is read from the map by reflection and called with the marker,
        // as a tap on the window would.
        GoogleMap.OnInfoWindowClickListener l = ReflectionHelpers.getField(map, "onInfoWindowClickListener");
        l.onInfoWindowClick(markers(a).get(0));
        Intent nav = shadowOf(a).getNextStartedActivity();
        assertNotNull(nav);
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        // saddr is the phone's current fix (51.5033,-0.1195) and daddr is the tag's last-seen
        // place (51.5007,-0.1246), both written with four decimals as given.
        assertEquals("http://maps.google.com/maps?saddr=51.5033,-0.1195&daddr=51.5007,-0.1246", nav.getDataString());
    }

    @Test
    public void findButtonRingsTheTagAndStopsThePhonesAlarm() throws Exception {
        TagFixture f = TagFixture.create(true);
        GoogleMapActivity a = openMap(f).get();
        // Waits for the connected state, which shows the find label.
        TestEnv.waitUntil("find shown", () -> a.getString(R.string.find).equals(text(a, R.id.map_findbutton)));

        // ring: the service writes the alert level, the button follows BROADCAST_FINBUTTON_STATE
        TagFixture.click(a, R.id.map_findbutton);
        TestEnv.waitUntil("tag rings", f.tag::isRinging);
        TestEnv.waitUntil("finding", () -> a.getString(R.string.finding).equals(text(a, R.id.map_findbutton)));
        // stop
        TagFixture.click(a, R.id.map_findbutton);
        TestEnv.waitUntil("tag silent", () -> !f.tag.isRinging());
        TestEnv.waitUntil("find again", () -> a.getString(R.string.find).equals(text(a, R.id.map_findbutton)));

        // the tag's button rings the phone; closeAllLocalAlarm stops it and the button returns
        TestEnv.waitUntil("button pressed", f.tag::pressButton);
        TestEnv.waitUntil("phone rings", () -> f.svc.isLocalAlarmOpen(f.mac));
        TestEnv.waitUntil("finding (phone)", () -> a.getString(R.string.finding).equals(text(a, R.id.map_findbutton)));
        // closeAllLocalAlarm ends the phone's alarm. The button goes back to find, and the tag was
        // never made to ring by the phone alarm.
        f.svc.closeAllLocalAlarm();
        assertFalse(f.svc.isLocalAlarmOpen(f.mac));
        TestEnv.waitUntil("find after alarm", () -> a.getString(R.string.find).equals(text(a, R.id.map_findbutton)));
        assertFalse(f.tag.isRinging());
    }

    @Test
    public void settingsRenamesTheTagAndUploadsItsPhoto() throws Exception {
        // Camera and media-image permissions are granted before any screen opens.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_MEDIA_IMAGES);
        TagFixture f = TagFixture.createDialog();
        ActivityController<GoogleMapActivity> mc = openMap(f);
        GoogleMapActivity map = mc.get();
        ActivityController<SettingsActivity> c = openSettings(mc);
        SettingsActivity s = c.get();

        // photo: the sheet's gallery item opens the picker, its result is shown and uploaded
        TagFixture.click(s, R.id.iv_dev_image);
        // Tapping the image opens an action sheet as the latest dialog. Its action_sheet_3 item
        // starts ImageGridActivity for a result.
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(sheet);
        withText(sheet.getWindow().getDecorView(), s.getString(R.string.action_sheet_3)).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(com.lzy.imagepicker.ui.ImageGridActivity.class.getName(), pick.intent.getComponent().getClassName());
        // A real 8x8 PNG is written to the cache directory, so the picked path points at a
        // decodable file.
        java.io.File photo = new java.io.File(app.getCacheDir(), "keys.png");
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        com.lzy.imagepicker.bean.ImageItem item = new com.lzy.imagepicker.bean.ImageItem();
        item.path = photo.getAbsolutePath();
        java.util.ArrayList<com.lzy.imagepicker.bean.ImageItem> items = new java.util.ArrayList<>();
        items.add(item);
        // Delivers the picker's result by hand, with request code 1004 and the extra_result_items
        // list. The path is in the device manager right after this call, without waiting, while
        // the upload is polled below.
        shadowOf(s).receiveResult(pick.intent, 1004, new Intent().putExtra("extra_result_items", items));
        assertEquals(photo.getAbsolutePath(), f.device().getImagePath());
        TestEnv.waitUntil("photo on the server", () -> {
            try {
                return f.serverDevice().optString("deviceImageURL").contains("uploads/");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // name: typed in the rename box, kept when the screen is left
        ((android.widget.EditText) s.findViewById(R.id.edit_rename)).setText("Car keys");
        c.pause().stop().destroy();
        mc.start().resume();
        assertEquals("Car keys", f.device().getName());
        TestEnv.waitUntil("name on the server", () -> {
            try {
                return "Car keys".equals(f.serverDevice().optString("name"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // and back on the map
        TestEnv.waitUntil("map shows the name", () -> "Car keys".equals(text(map, R.id.map_cubetext)));
    }

    @Test
    public void removeTagUnbindsItAndReturnsHomeWithoutIt() throws Exception {
        TagFixture f = TagFixture.create(true);
        // The tag is connected and bound on the server before the delete, so each check below
        // shows a real change.
        SettingsActivity s = openSettings(openMap(f)).get();
        assertNotNull(f.serverDevice());

        // tv_delete opens a confirm dialog with the del_device_dialog message, and its yes button
        // carries out the removal.
        TagFixture.click(s, R.id.tv_delete);
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(s.getString(R.string.del_device_dialog),
                ((TextView) confirm.findViewById(R.id.message)).getText().toString());
        confirm.findViewById(R.id.yes).performClick();

        // Polls until the screen is finishing, then expects NewDeviceListActivity as its next
        // started screen.
        TestEnv.waitUntil("back home", s::isFinishing);
        Intent home = shadowOf(s).getNextStartedActivity();
        assertEquals(NewDeviceListActivity.class.getName(), home.getComponent().getClassName());
        assertNull(f.serverDevice());
        assertNull(f.svc.getDeviceManager(f.mac));
        assertFalse(f.tag.isConnected());
        NewDeviceListActivity h = TagFixture.open(NewDeviceListActivity.class, home).get();
        TestEnv.waitUntil("home bound", () -> ReflectionHelpers.getField(h, "mService") != null);
        // After home has bound, the service's connection list must hold no entry with the tag's
        // MAC, compared case-insensitively.
        for (com.dalnero.cube.domain.BleConnStateData d : f.svc.getConnStateList()) {
            assertFalse(f.mac.equalsIgnoreCase(d.getAddress()));
        }
    }

    /**
     * Scans every posted notification and returns the first whose title equals the given text, or
     * null if there is none. Callers pass the tag's name.
     */
    private android.app.Notification separationNotice(String title) {
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(n.extras.getString(android.app.Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    @Test
    public void quietZoneKeepsTheSeparationAlertSilentOnlyInsideIt() throws Exception {
        TagFixture f = TagFixture.create(true);
        // Alerts are off for a new tag, so they are switched on. Otherwise the silence checked
        // below would prove nothing.
        f.alertsSwitch(true);
        ActivityController<GoogleMapActivity> mc = openMap(f);
        phoneAt(48.8584, 2.2945);
        // The service's address begins with the fix's coordinates to five decimals, the format the
        // map test shows when no geocoder place exists.
        TestEnv.waitUntil("service knows the phone's place", () -> f.svc.getNowAddr().startsWith("48.85840"));
        ActivityController<SettingsActivity> sc = openSettings(mc);
        SettingsActivity s = sc.get();

        // Settings -> quiet zones: switch on, add a place (LocationMapActivity centred on the phone)
        TagFixture.click(s, R.id.mobile_safezone_button);
        Intent qi = shadowOf(s).getNextStartedActivity();
        assertEquals(com.dalnero.cube.activity.smart_remider.NetQuietZoneActivity.class.getName(), qi.getComponent().getClassName());
        com.dalnero.cube.activity.smart_remider.NetQuietZoneActivity quiet =
                TagFixture.open(com.dalnero.cube.activity.smart_remider.NetQuietZoneActivity.class, qi).get();
        ((android.widget.CompoundButton) quiet.findViewById(R.id.settings_quietzone_switcher)).setChecked(true);
        TagFixture.click(quiet, R.id.add_quietzone);
        org.robolectric.shadows.ShadowActivity.IntentForResult li = shadowOf(quiet).getNextStartedActivityForResult();
        assertEquals(com.dalnero.cube.activity.smart_remider.LocationMapActivity.class.getName(), li.intent.getComponent().getClassName());
        com.dalnero.cube.activity.smart_remider.LocationMapActivity place =
                TagFixture.open(com.dalnero.cube.activity.smart_remider.LocationMapActivity.class, li.intent).get();
        // As on the map, 11 s pass before the next fix. The place screen then centres on it, and
        // midLatLng being set shows that a place was picked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        phoneAt(48.8584, 2.2945);
        TestEnv.waitUntil("place picked", () -> ReflectionHelpers.getField(place, "midLatLng") != null);
        ((TextView) place.findViewById(R.id.edit_locationname)).setText("Eiffel");
        TagFixture.click(place, R.id.smartalert_done);
        assertTrue(place.isFinishing());
        // The place screen's result code and intent are handed back to the quiet-zone screen by
        // hand, since each screen here is built separately.
        shadowOf(quiet).receiveResult(li.intent, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
        // The zone is stored in shared preferences under " quiet zone" followed by the MAC.
        // Exactly one zone, at the phone's latitude, is expected.
        List<com.dalnero.cube.model.SmartReminderBean> zones =
                com.dalnero.cube.utility.SharedPrefsStrListUtil.getDataList(app, " quiet zone" + f.mac);
        assertEquals(1, zones.size());
        assertEquals(48.8584, zones.get(0).getLat(), 1e-4);

        // back to the tag's map
        TagFixture.closeActivities(quiet, s);
        mc.start().resume();
        TestEnv.waitUntil("map bound again", () -> ReflectionHelpers.getField(mc.get(), "mService") != null);

        // the tag is left behind inside the quiet zone: no alert
        f.tag.outOfRange();
        // Waits until the state differs from 4, the value TagFixture waits for when connecting.
        // After a further 1 s no notice with the tag's name has been posted.
        TestEnv.waitUntil("tag lost", () -> f.svc.getConnectState(f.mac) != 4);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNull(separationNotice(f.name));

        // back together, then the phone leaves the zone without the tag: the alert is raised
        f.tag.backInRange();
        TestEnv.waitUntil("tag back", () -> f.svc.getConnectState(f.mac) == 4);
        // 11 s pass so the next fix is taken. The phone then reports a place outside the zone
        // before the tag is lost again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        phoneAt(48.8738, 2.2950);
        TestEnv.waitUntil("phone away", () -> f.svc.getNowAddr().startsWith("48.87380"));
        f.tag.outOfRange();
        // Outside the zone the separation notice appears, titled with the tag's name and showing
        // the disconnecting_notifi_context text.
        TestEnv.waitUntil("separation alert", () -> separationNotice(f.name) != null);
        assertEquals(s.getString(R.string.disconnecting_notifi_context),
                separationNotice(f.name).extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void markLostReachesTheServerAndTheMapShowsIt() throws Exception {
        TagFixture f = TagFixture.createDialog();
        GoogleMapActivity a = openMap(f).get();
        // The tag is lost first, because the find button only offers notify_me, which marks the
        // tag lost, while the tag is disconnected.
        f.tag.outOfRange();
        TestEnv.waitUntil("notify me", () -> a.getString(R.string.notify_me).equals(text(a, R.id.map_findbutton)));

        // Marking it lost sets isLost on the server. The map then shows the map_alert label and
        // its notification button.
        TagFixture.click(a, R.id.map_findbutton);
        TestEnv.waitUntil("lost on the server", () -> {
            try {
                return f.serverDevice().optBoolean("isLost");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        TestEnv.waitUntil("map shows lost", () -> a.getString(R.string.map_alert).equals(text(a, R.id.map_findbutton)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.map_notibutton).getVisibility());

        // found again when it comes back
        f.tag.backInRange();
        // When the tag comes back, isLost is cleared on the server and the button returns to find.
        TestEnv.waitUntil("found on the server", () -> {
            try {
                return !f.serverDevice().optBoolean("isLost");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        TestEnv.waitUntil("find again", () -> a.getString(R.string.find).equals(text(a, R.id.map_findbutton)));
    }

    @Test
    public void delayIsWrittenAndSafeTimeKeepsTheAlertSilent() throws Exception {
        TagFixture f = TagFixture.createDialog();
        ActivityController<GoogleMapActivity> mc = openMap(f);
        SettingsActivity s = openSettings(mc).get();

        // separation delay: Settings -> DisconnectionNotificationActivity -> SettingsDelayAlarmFragment, pick "30s"
        TagFixture.click(s, R.id.disconnectionnotification_button);
        Intent di = shadowOf(s).getNextStartedActivity();
        assertEquals(DisconnectionNotificationActivity.class.getName(), di.getComponent().getClassName());
        DisconnectionNotificationActivity dn = TagFixture.open(DisconnectionNotificationActivity.class, di).get();
        TestEnv.waitUntil("bound", () -> ReflectionHelpers.getField(dn, "mService") != null);
        dn.findViewById(R.id.disconnection_switcher).performClick();   // alerts on (off for a new tag)
        TagFixture.click(dn, R.id.delayalarm_time);
        // Idling lets the delay sheet appear, so it is the latest dialog when the 30s item is
        // searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        withText(sheet.getWindow().getDecorView(), "30s").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("30s", text(dn, R.id.delayalarm_time));
        // written in the tag's unit, steps of 5 s: 55 AA 01 20 07 06 <checksum>
        TestEnv.waitUntil("delay written", () -> frame(f.tag, 0x07) != null && frame(f.tag, 0x07)[5] == 6);
        // 30 s in steps of 5 s gives 30 / 5 = 6, the value in byte 5 of the frame and the delay
        // the device manager keeps.
        assertEquals(6, f.device().getAlarmDelay());
        TagFixture.closeActivities(dn);

        // safe time around now: Settings -> TimeActivity, switch on, start an hour ago, stop in an hour
        TagFixture.click(s, R.id.mobile_safetime_button);
        Intent ti = shadowOf(s).getNextStartedActivity();
        assertEquals(TimeActivity.class.getName(), ti.getComponent().getClassName());
        ActivityController<TimeActivity> tc = TagFixture.open(TimeActivity.class, ti);
        TimeActivity t = tc.get();
        TestEnv.waitUntil("bound", () -> ReflectionHelpers.getField(t, "mService") != null);
        ((android.widget.CompoundButton) t.findViewById(R.id.safetime_switcher)).setChecked(true);
        // The window runs from one hour before to one hour after the current hour, on the hour, so
        // it contains now. The modulo wraps across midnight: at hour 0 the start is 23, at hour 23
        // the stop is 0.
        java.util.Calendar now = java.util.Calendar.getInstance();
        int h = now.get(java.util.Calendar.HOUR_OF_DAY);
        pickTime(t, R.id.safetime_starttime, (h + 23) % 24);
        pickTime(t, R.id.safetime_stoptime, (h + 1) % 24);
        // The safe time is read back only after TimeActivity is destroyed, so it must have been
        // saved by the time the screen is left.
        tc.pause().stop().destroy();
        assertEquals(1, f.device().getSettingsValue().getSafetime_enable());
        // Alerts are still on from the delay screen, so the silence that follows is caused by the
        // safe time alone.
        assertTrue(f.device().getSettingsValue().isCubeMobileDisconnection());

        // the tag goes out of range in the safe time: no alert
        f.tag.outOfRange();
        TestEnv.waitUntil("tag lost", () -> f.svc.getConnectState(f.mac) != 4);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNull(separationNotice(f.name));
    }

    private static void pickTime(TimeActivity t, int viewId, int hour) {
        // The click opens a TimePickerDialog, and idling lets it show before it is taken as the
        // latest dialog.
        t.findViewById(viewId).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.TimePickerDialog d = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Sets the hour with minute 0, and the positive button commits it as a user's OK would.
        d.updateTime(hour, 0);
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void categoryIsStoredOnTheServerAndShown() throws Exception {
        TagFixture f = TagFixture.createDialog();
        SettingsActivity s = openSettings(openMap(f)).get();
        TagFixture.click(s, R.id.gs_category_button);
        org.robolectric.shadows.ShadowActivity.IntentForResult ci = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(CubeAlexaCateoryActivity.class.getName(), ci.intent.getComponent().getClassName());
        CubeAlexaCateoryActivity cat = TagFixture.open(CubeAlexaCateoryActivity.class, ci.intent).get();
        String car = cat.getString(R.string.category_select_Car);
        android.widget.ListView list = cat.findViewById(R.id.ringtone_listview);
        // Builds row 4 straight from the adapter, checks it reads the Car category and clicks that
        // row view.
        View row = list.getAdapter().getView(4, null, list);
        assertEquals(car, ((TextView) withText(row, car)).getText().toString());
        row.performClick();
        TestEnv.waitUntil("category on the server", () -> {
            try {
                return car.equals(f.serverDevice().optString("category"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The chosen category reaches both the server record and the service. The result passed
        // back by hand then updates the Settings row's text.
        TestEnv.waitUntil("service has it", () -> car.equals(f.svc.getCategoryType(f.mac)));
        cat.onBackPressed();
        shadowOf(s).receiveResult(ci.intent, shadowOf(cat).getResultCode(), shadowOf(cat).getResultIntent());
        assertEquals(car, text(s, R.id.gs_category_txt));
    }

    /** The last settings frame (55 AA 01 20 id ...) the app wrote to the tag's serial service. */
    private static byte[] frame(DeviceStandIn tag, int id) {
        // Goes through every write and keeps the last one that matches: the RX characteristic, 7
        // bytes, 0x20 at index 3 and the given id at index 4. The & 0xff compares the signed bytes
        // as values from 0 to 255. Returns null if no write matches.
        byte[] found = null;
        for (DeviceStandIn.Write w : tag.getWrites()) {
            if (com.dalnero.cube.utility.Constant.RX_CHAR_UUID.equals(w.uuid) && w.value.length == 7
                    && (w.value[3] & 0xff) == 0x20 && (w.value[4] & 0xff) == id) found = w.value;
        }
        return found;
    }

    @Test
    public void soundAndVolumeAreWrittenToTheTag() throws Exception {
        TagFixture f = TagFixture.createDialog();
        SettingsActivity s = openSettings(openMap(f)).get();
        // a Dialog tag has both rows; the volume is the server's (as manufactured: level 2)
        assertEquals(View.VISIBLE, s.findViewById(R.id.ringtone_select).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.ringtonevol_select).getVisibility());

        // sound: Settings -> CubeRingtoneActivity, third tone
        TagFixture.click(s, R.id.ringtone_select);
        org.robolectric.shadows.ShadowActivity.IntentForResult ri = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(CubeRingtoneActivity.class.getName(), ri.intent.getComponent().getClassName());
        CubeRingtoneActivity rt = TagFixture.open(CubeRingtoneActivity.class, ri.intent).get();
        TestEnv.waitUntil("bound", () -> ReflectionHelpers.getField(rt, "mService") != null);
        android.widget.ListView list = rt.findViewById(R.id.ringtone_listview);
        // The third tone's row is built from the adapter and clicked. The value 7 is then expected
        // both in byte 5 of the frame and in the service.
        list.getAdapter().getView(2, null, list).performClick();
        // 55 AA 01 20 05 <tone> <checksum> on the serial service
        TestEnv.waitUntil("tone written", () -> frame(f.tag, 0x05) != null);
        assertEquals(7, frame(f.tag, 0x05)[5]);
        assertEquals(7, f.svc.getRingtone(f.mac));
        rt.onBackPressed();
        shadowOf(s).receiveResult(ri.intent, shadowOf(rt).getResultCode(), shadowOf(rt).getResultIntent());
        assertEquals(s.getString(R.string.ringtone_3), text(s, R.id.gs_ringtone_txt));

        // volume: the third level, 55 AA 01 20 06 <level> <checksum>
        s.findViewById(R.id.rb_ringtonevol_3).performClick();
        TestEnv.waitUntil("volume written", () -> frame(f.tag, 0x06) != null && frame(f.tag, 0x06)[5] == 3);
        assertEquals(3, f.svc.getRingtoneVol(f.mac));
    }

    @Test
    public void cameraAfterThePermissionScreenAndTheTagButtonTakesThePicture() throws Exception {
        // A back-facing camera with orientation 90 is registered at index 0, so CameraActivity has
        // a camera to open.
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        TagFixture f = TagFixture.create(true);
        ActivityController<GoogleMapActivity> mc = openMap(f);
        GoogleMapActivity map = mc.get();

        // no media permission yet: the permission screen, where the user allows it
        TagFixture.click(map, R.id.map_camerabutton_bg);
        Intent pi = shadowOf(map).getNextStartedActivity();
        assertEquals(com.dalnero.nbiot.ui.device.NBCameraPermissionActivity.class.getName(), pi.getComponent().getClassName());
        com.dalnero.nbiot.ui.device.NBCameraPermissionActivity perm =
                TagFixture.open(com.dalnero.nbiot.ui.device.NBCameraPermissionActivity.class, pi).get();
        ((android.widget.CompoundButton) perm.findViewById(R.id.tb_media)).setChecked(true);
        assertNotNull(shadowOf(perm).getLastRequestedPermission());
        shadowOf(app).grantPermissions(shadowOf(perm).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        TagFixture.click(perm, R.id.permission_done);
        assertTrue(perm.isFinishing());

        // now the camera opens for this tag
        TagFixture.click(map, R.id.map_camerabutton_bg);
        Intent ci = shadowOf(map).getNextStartedActivity();
        assertEquals(com.dalnero.cube.Camera.CameraActivity.class.getName(), ci.getComponent().getClassName());
        assertEquals(f.mac, ((com.dalnero.cube.domain.BleConnStateData) ci.getParcelableExtra("devAddress")).getAddress());
        mc.pause().stop();
        com.dalnero.cube.Camera.CameraActivity cam = TagFixture.open(com.dalnero.cube.Camera.CameraActivity.class, ci).get();
        java.io.File dir = cam.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        // Counts the pictures already present, treating a missing directory (listFiles returning
        // null) as 0.
        int before = dir.listFiles() == null ? 0 : dir.listFiles().length;

        // the tag's button, as the service reports it, is the shutter
        // (pressed once the phone listens to the button: its notification enabled in the connection set-up)
        TestEnv.waitUntil("button pressed", f.tag::pressButton);
        // Waits for exactly one new file, taken when the tag's button is pressed, and checks that
        // the picture is saved as a .jpg.
        TestEnv.waitUntil("picture taken", () -> dir.listFiles() != null && dir.listFiles().length == before + 1);
        assertTrue(dir.listFiles()[0].getName().endsWith(".jpg"));
    }
}
