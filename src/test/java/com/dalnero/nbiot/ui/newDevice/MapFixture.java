package com.dalnero.nbiot.ui.newDevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.dalnero.cube.TestEnv;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.utility.EmailMessage;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;

import com.dalnero.stub.device.DeviceStandIn;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Test set-up shared by the tracker map tests: a new user signed up through the app's service, a
 * tracker (server input) bound to that user, the service's device list fetched, and the map screen
 * opened with the extras NewDeviceListActivity.enterNBTrackerMapActivity gives it.
 */
final class MapFixture {

    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 1000000);
    private static final TimeZone ZONE = TimeZone.getDefault();

    final String email, password = "Secret123", sn, imei, mac;
    ServiceController<BleProfileService> serviceController;
    BleProfileService service;

    MapFixture() {
        // a zone where it is now about midday, so that "earlier today" holds hours of positions at any hour of the run
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - System.currentTimeMillis() / 3600000L % 24)));
        long n = SEQ.incrementAndGet();
        email = "map" + n + "@example.com";
        sn = String.format("GPSMAP%06d", n % 1000000);
        imei = String.format("8690%011d", n);
        mac = String.format("C0:4D:%02X:%02X:%02X:%02X", (n >> 24) & 0xff, (n >> 16) & 0xff, (n >> 8) & 0xff, n & 0xff);
    }

    /** The server replacement knows the tracker (input), before any user binds it. */
    MapFixture tracker() {
        return tracker("CUBE_GPS_PRO", null);
    }

    /** As tracker(), with its hardware name and the firmware it has reported to the server. */
    MapFixture tracker(String hardware, String firmware) {
        TestEnv.store().addTracker(sn, imei, mac, hardware, firmware);
        return this;
    }

    /** Starts the app's service and lets every bindService of the screens reach it. */
    MapFixture service() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BleProfileService.class).putExtra("buttonType", -1);
        serviceController = Robolectric.buildService(BleProfileService.class, intent).create().startCommand(0, 1);
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleProfileService.class),
                service.onBind(intent));
        // Android calls onServiceDisconnected only when the service dies, not on unbindService
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return this;
    }

    /** A new account through the service ("request signup"), then the tracker bound to it. */
    MapFixture signUpAndBind() throws Exception {
        MessageEvent signup = new MessageEvent("");
        signup.setRequest("request signup");
        signup.setEmailMessage(new EmailMessage(email, password));
        EventBus.getDefault().post(signup);
        TestEnv.waitUntil("sign-up", () -> service.getEmailLogIn()
                && !SharedPreferencesHelper.getInstance().getToken().isEmpty());
        String reply = post("nb/api/device/bindUser?token=" + token(), "{\"sn\":\"" + sn + "\",\"name\":\"My car\"}");
        if (!reply.contains(imei)) throw new AssertionError("bind failed: " + reply);
        MessageEvent list = new MessageEvent("");
        list.setRequest("request get devices list");
        EventBus.getDefault().post(list);
        DeviceModelDao dao = new DeviceModelDao(RuntimeEnvironment.getApplication());
        TestEnv.waitUntil("device row", () -> dao.queryByImei(imei) != null);
        return this;
    }

    /** What the home screen does again later: the service's device list, here until the row has a last position. */
    void refreshList() {
        MessageEvent list = new MessageEvent("");
        list.setRequest("request get devices list");
        EventBus.getDefault().post(list);
        DeviceModelDao dao = new DeviceModelDao(RuntimeEnvironment.getApplication());
        TestEnv.waitUntil("last position in the device row", () -> dao.queryByImei(imei).lastLocation != null);
    }

    static String token() {
        return SharedPreferencesHelper.getInstance().getToken();
    }

    /** A plain request to the server replacement (what another phone or a test feeds it). */
    static String post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestEnv.server().baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestEnv.server().baseUrl() + path).openConnection();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The tracker in Bluetooth reach (the device stand-in), the permissions the first start grants,
     * and the service connected to it.
     */
    DeviceStandIn connect() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        DeviceStandIn device = DeviceStandIn.tracker(mac).advertise();
        service.onStartCommand(new Intent(), 0, 2);
        TestEnv.waitUntil("tracker connected", () -> service.getNBConnectState(mac));
        return device;
    }

    /** Millis of a moment of today (local time) that has already passed: fraction of the day so far. */
    static long today(double fraction) {
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long start = c.getTimeInMillis();
        return start + (long) ((now - start) * fraction);
    }

    Intent mapIntent() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), NewNBTrackerMapActivity.class);
        i.putExtra("imei", imei);
        i.putExtra("mac", mac);
        return i;
    }

    ActivityController<NewNBTrackerMapActivity> openMap() {
        ActivityController<NewNBTrackerMapActivity> c = Robolectric.buildActivity(NewNBTrackerMapActivity.class, mapIntent()).setup();
        TestEnv.waitUntil("map ready", () -> c.get().findViewById(com.dalnero.cube.R.id.map_nb) != null);
        return c;
    }

    void close(ActivityController<?> c) {
        if (c != null) c.pause().stop().destroy();
        if (serviceController != null) serviceController.destroy();
        TimeZone.setDefault(ZONE);
    }
}
