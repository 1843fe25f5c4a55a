package com.dalnero.nbiot.ui.newDevice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.dalnero.cube.TestEnv;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.EmailMessage;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.dalnero.stub.device.DeviceStandIn;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Test set-up shared by the tracker-settings tests: a new user signed up through the app's
 * service, a tracker known to the server (addTracker) and bound to that user (bindUser, with the
 * first settings the new-device flow leaves), the service's device list (ObjectBox) refreshed
 * from the server, and, when asked, the stand-in tracker advertising and connected.
 */
public final class SettingsFixture {

    private static final AtomicInteger COUNTER = new AtomicInteger((int) (System.nanoTime() % 5000));

    /** What a CUBE_GPS_V2 tracker has reported to the server before it is bound (BLE build 40, NCS 79, carrier CHA). */
    public static final String V2_REPORTED = "\"firmware\":\"GPSV2_40\",\"ncsVersion\":\"NCS_01_A79V2_CHA\",\"carriers\":\"CHA\"";

    public final String email;
    public final String sn;
    public final String imei;
    public final String mac;
    public final String id;
    public final BleProfileService svc;
    public DeviceStandIn device;
    private ServiceController<BleProfileService> serviceController;
    private static final List<ActivityController<?>> OPEN = new ArrayList<>();
    private static SettingsFixture current;

    private SettingsFixture(String email, String sn, String imei, String mac, String id, BleProfileService svc) {
        this.email = email;
        this.sn = sn;
        this.imei = imei;
        this.mac = mac;
        this.id = id;
        this.svc = svc;
    }

    public static SettingsFixture create(String hardware, String firstSettingsJson, boolean connect) throws Exception {
        return create(hardware, firstSettingsJson, connect, null);
    }

    /** As above; bleFirmware is the version text the stand-in tracker reports over Bluetooth. */
    public static SettingsFixture create(String hardware, String firstSettingsJson, boolean connect, String bleFirmware) throws Exception {
        return create(hardware, firstSettingsJson, connect, bleFirmware, false);
    }

    /** A tracker bound by another user and shared with the signed-in user (who joined the share). */
    public static SettingsFixture createShared(String hardware, String firstSettingsJson) throws Exception {
        return create(hardware, firstSettingsJson, false, null, true);
    }

    private static SettingsFixture create(String hardware, String firstSettingsJson, boolean connect, String bleFirmware,
                                          boolean shared) throws Exception {
        TestEnv.server();
        int n = COUNTER.incrementAndGet();
        String email = String.format(Locale.US, "settings%d_%d@example.com", n, System.currentTimeMillis() % 100000);
        String sn = String.format(Locale.US, "TS%08d", n);
        String imei = String.format(Locale.US, "8612340%08d", n);
        String mac = String.format(Locale.US, "D4:11:22:33:%02X:%02X", (n >> 8) & 0xff, n & 0xff);
        String id = TestEnv.store().addTracker(sn, imei, mac, hardware);

        Application app = RuntimeEnvironment.getApplication();
        // the permission screens of the first start grant these
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        closeAll();
        // process-wide helper made on an earlier test's Application: the app makes it once per process
        java.lang.reflect.Field helper = com.dalnero.nbiot.utils.LocationNBHelper.class.getDeclaredField("locationHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        ServiceController<BleProfileService> sc = Robolectric.buildService(BleProfileService.class).create();
        BleProfileService svc = sc.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleProfileService.class), svc.onBind(new Intent()));

        MessageEvent signup = new MessageEvent("");
        signup.setRequest("request signup");
        signup.setEmailMessage(new EmailMessage(email, "secret123"));
        EventBus.getDefault().post(signup);
        TestEnv.waitUntil("sign-up", () -> !SharedPreferencesHelper.getInstance().getToken().isEmpty()
                && email.equals(DateUtil.readEmailID(app)));

        JSONObject body = new JSONObject(firstSettingsJson == null ? "{}" : firstSettingsJson);
        body.put("name", "Tracker " + n);
        body.put("sn", sn);
        if (shared) {
            // its owner signs up elsewhere, binds it and shares it; the signed-in user joins the share
            String ownerToken = new JSONObject(post("api/auth/signup",
                    new JSONObject().put("email", "owner" + email).put("password", "secret123").toString())).getString("token");
            post("nb/api/device/bindUser?AddMode=QR&token=" + ownerToken, body.toString());
            post("nb/api/share/createShare?token=" + ownerToken,
                    new JSONObject().put("shareId", "share" + n).put("deviceId", id).toString());
            post("nb/api/share/joinDevice?token=" + token(), new JSONObject().put("shareId", "share" + n).toString());
        } else {
            post("nb/api/device/bindUser?AddMode=QR&token=" + token(), body.toString());
        }

        SettingsFixture f = new SettingsFixture(email, sn, imei, mac, id, svc);
        f.serviceController = sc;
        current = f;
        if (connect) {
            f.device = DeviceStandIn.tracker(mac);
            if (bleFirmware != null) f.device.setFirmware(bleFirmware);
            f.device.advertise();
        }
        MessageEvent list = new MessageEvent("");
        list.setRequest("request get devices list");
        EventBus.getDefault().post(list);
        DeviceModelDao dao = new DeviceModelDao(app);
        TestEnv.waitUntil("device list", () -> dao.queryByImei(imei) != null);
        if (connect) {
            svc.onStartCommand(new Intent(), 0, 1);
            TestEnv.waitUntil("tracker connected", () -> svc.getNBConnectState(mac));
        }
        return f;
    }

    /** Binds one more tracker to the same user and refreshes the app's device list; returns its imei. */
    public String bindAnother(String hardware, String firstSettingsJson) throws Exception {
        int n = COUNTER.incrementAndGet();
        String sn2 = String.format(Locale.US, "TS%08d", n);
        String imei2 = String.format(Locale.US, "8612340%08d", n);
        String mac2 = String.format(Locale.US, "D4:11:22:33:%02X:%02X", (n >> 8) & 0xff, n & 0xff);
        TestEnv.store().addTracker(sn2, imei2, mac2, hardware);
        JSONObject body = new JSONObject(firstSettingsJson == null ? "{}" : firstSettingsJson);
        body.put("name", "Tracker " + n);
        body.put("sn", sn2);
        post("nb/api/device/bindUser?AddMode=QR&token=" + token(), body.toString());
        MessageEvent list = new MessageEvent("");
        list.setRequest("request get devices list");
        EventBus.getDefault().post(list);
        DeviceModelDao dao = new DeviceModelDao(RuntimeEnvironment.getApplication());
        TestEnv.waitUntil("second tracker in the list", () -> dao.queryByImei(imei2) != null);
        return imei2;
    }

    /** The latest dialog's button with this id (the Self*Dialog layouts: yes / no). */
    public static void clickDialog(int id) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) throw new AssertionError("no dialog showing");
        d.findViewById(id).performClick();
    }

    /** Clicks the view showing this text in the latest dialog (ActionSheetDialog items). */
    public static void clickDialogText(String text) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) throw new AssertionError("no dialog showing");
        View v = findText(d.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no '" + text + "' in the dialog");
        v.performClick();
    }

    static View findText(View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = findText(g.getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Text of the latest dialog's message view. */
    public static String dialogMessage() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        android.widget.TextView t = d.findViewById(com.dalnero.cube.R.id.message);
        return t == null ? null : t.getText().toString();
    }

    /**
     * Ends what the last test left: its screens and its service (they stay registered on the
     * process-wide EventBus and hold the previous test's ObjectBox store otherwise).
     */
    public static void closeAll() {
        for (ActivityController<?> c : OPEN) {
            try {
                c.pause().stop().destroy();
            } catch (Throwable ignored) {
            }
        }
        OPEN.clear();
        if (current != null) {
            try {
                current.serviceController.destroy();
            } catch (Throwable ignored) {
            }
            current = null;
        }
    }

    public static <T extends ActivityController<?>> T track(T c) {
        OPEN.add(c);
        return c;
    }

    public static String token() {
        return SharedPreferencesHelper.getInstance().getToken();
    }

    public DeviceModel model() {
        return new DeviceModelDao(RuntimeEnvironment.getApplication()).queryByImei(imei);
    }

    /** Opens a screen of this tracker directly with the imei/mac extras (to look at it again). */
    public <T extends Activity> ActivityController<T> open(Class<T> cls) {
        ActivityController<T> c = track(Robolectric.buildActivity(cls, intent(cls)).setup());
        idle(1000);
        settle();
        return c;
    }

    public Intent intent(Class<? extends Activity> cls) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
        i.putExtra("imei", imei);
        i.putExtra("mac", mac);
        return i;
    }

    public ActivityController<NewNBTrackerSettingsActivity> openSettings() {
        ActivityController<NewNBTrackerSettingsActivity> c =
                track(Robolectric.buildActivity(NewNBTrackerSettingsActivity.class, intent(NewNBTrackerSettingsActivity.class)).setup());
        // as a user looks at the screen: its service binding, device status and server refreshes come in
        idle(2000);
        settle();
        return c;
    }

    /** Starts the activity the given one started last (as the system would). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        if (!expected.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("started " + next.getComponent().getClassName());
        ActivityController<T> c = track(Robolectric.buildActivity(expected, next).setup());
        idle(1000);
        settle();
        return c;
    }

    public static void idle() {
        idle(300);
    }

    /** Waits until the app's OkGo requests have all come back (and their callbacks ran). */
    public static void settle() {
        okhttp3.Dispatcher d = com.lzy.okgo.OkGo.getInstance().getOkHttpClient().dispatcher();
        TestEnv.waitUntil("requests answered", () -> d.runningCallsCount() == 0 && d.queuedCallsCount() == 0);
        idle(200);
    }

    /** Waits until the screen's map has moved to the phone's position (reported as lat/lng) and settled. */
    public static void mapAt(androidx.fragment.app.FragmentActivity a, int mapId, double lat, double lng) {
        final com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
        ((com.google.android.gms.maps.SupportMapFragment) a.getSupportFragmentManager().findFragmentById(mapId)).getMapAsync(m -> map[0] = m);
        // the phone keeps reporting its position, as its GPS does
        TestEnv.waitUntil("map centred", () -> {
            TrackerSettingsFenceTest.phoneAt(lat, lng);
            return map[0] != null && Math.abs(map[0].getCameraPosition().target.latitude - lat) < 1e-6;
        });
        idle(200);
    }

    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        TestEnv.waitUntil("idle", () -> System.currentTimeMillis() > end);
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        if (v == null) throw new AssertionError("no view " + a.getResources().getResourceEntryName(id));
        v.performClick();
    }

    /** The server's view of the device (getDeviceInfoByImei). */
    public JSONObject serverDevice() throws Exception {
        return new JSONObject(post("nb/api/device/getDeviceInfoByImei?token=" + token(), "{\"imei\":\"" + imei + "\"}"));
    }

    public static String get(String path) throws Exception {
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(TestEnv.server().baseUrl() + path).build()).execute()) {
            String s = r.body().string();
            if (!r.isSuccessful()) throw new AssertionError(path + " -> " + r.code() + " " + s);
            return s;
        }
    }

    public static String post(String path, String json) throws Exception {
        OkHttpClient client = new OkHttpClient();
        Request req = new Request.Builder().url(TestEnv.server().baseUrl() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        try (Response r = client.newCall(req).execute()) {
            String s = r.body().string();
            if (!r.isSuccessful()) throw new AssertionError(path + " -> " + r.code() + " " + s);
            return s;
        }
    }
}
