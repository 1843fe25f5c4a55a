package com.dalnero.cube.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.dalnero.cube.TestEnv;
import com.dalnero.cube.domain.BleDeviceManager;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.EmailMessage;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.dalnero.stub.device.DeviceStandIn;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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
 * Test set-up shared by the tag tests: a new user signed up through the app's service, a stand-in
 * tag advertising nearby and bound to that user on the server (a plain tag by api/status/bind, a net
 * tag by the app's add flow), the service's device list fetched from the server and the tag connected.
 */
public final class TagFixture {

    private static final AtomicInteger COUNTER = new AtomicInteger((int) (System.nanoTime() % 4000));

    public final String email;
    public final String mac;
    public final String name;
    public final BleProfileService svc;
    public final DeviceStandIn tag;

    private TagFixture(String email, String mac, String name, BleProfileService svc, DeviceStandIn tag) {
        this.email = email;
        this.mac = mac;
        this.name = name;
        this.svc = svc;
        this.tag = tag;
    }

    private static final List<ActivityController<?>> opened = new ArrayList<>();
    private static final List<ServiceController<?>> services = new ArrayList<>();

    /** Starts a screen as the app does (closed again by closeAll). */
    public static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        opened.add(c);
        return c.setup();
    }

    /** Closes these screens as the back button would (they are on the list of open). */
    public static void closeActivities(Activity... activities) {
        for (Activity a : activities) {
            for (ActivityController<?> c : opened) {
                if (c.get() == a && !a.isDestroyed()) c.pause().stop().destroy();
            }
        }
    }

    /** Ends the screens and the service of a test, so nothing stays on the app's EventBus / broadcasts. */
    public static void closeAll() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                if (!opened.get(i).get().isDestroyed()) opened.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already past that state
            }
        }
        opened.clear();
        for (ServiceController<?> c : services) {
            try {
                c.destroy();
            } catch (RuntimeException ignored) {
            }
        }
        services.clear();
    }

    /** A signed-in new user with one bound tag, connected when connect is true. */
    public static TagFixture create(boolean connect) throws Exception {
        return create(connect, false);
    }

    /**
     * A signed-in new user who added a net "CUBE" tag (Dialog chip: DIALOG profile, settings over the serial
     * service) through the app's add flow (the connecting screen as ReadyScanActivity opens it): the app binds it
     * on the server, which knows the tag as manufactured (5 tones, volume 2).
     */
    public static TagFixture createDialog() throws Exception {
        return create(true, true);
    }

    private static TagFixture create(boolean connect, boolean dialog) throws Exception {
        TestEnv.server();
        int n = COUNTER.incrementAndGet();
        String email = String.format(Locale.US, "tag%d_%d@example.com", n, System.currentTimeMillis() % 100000);
        String mac = String.format(Locale.US, "C4:11:22:33:%02X:%02X", (n >> 8) & 0xff, n & 0xff);
        String name = dialog ? "CUBE" : "Keys " + n;

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        phoneSounds(app);
        DeviceStandIn tag = !connect ? null : (dialog ? DeviceStandIn.dialogTag(mac) : DeviceStandIn.tag(mac)).advertise();
        ServiceController<BleProfileService> sc = Robolectric.buildService(BleProfileService.class).create();
        services.add(sc);
        BleProfileService svc = sc.get();
        // as on a phone, unbindService does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleProfileService.class), svc.onBind(new Intent()));

        MessageEvent signup = new MessageEvent("");
        signup.setRequest("request signup");
        signup.setEmailMessage(new EmailMessage(email, "secret123"));
        EventBus.getDefault().post(signup);
        TestEnv.waitUntil("sign-up", () -> !SharedPreferencesHelper.getInstance().getToken().isEmpty()
                && email.equals(DateUtil.readEmailID(app)));
        TestEnv.store().verifyEmail(email);

        TagFixture f = new TagFixture(email, mac, name, svc, tag);
        if (dialog) {
            TestEnv.store().addTag(mac, 5, 2);
            open(com.dalnero.cube.newUI.NewConnectingActivity.class, new Intent(app, com.dalnero.cube.newUI.NewConnectingActivity.class)
                    .putExtra("com.dalnero.cube.EXTRA_PRODUTTYPE", "Cube"));
            TestEnv.waitUntil("bound by the app", () -> {
                try {
                    return f.serverDevice() != null;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        } else {
            JSONObject body = new JSONObject();
            body.put("mac", mac);
            body.put("name", name);
            body.put("productName", "CUBE");
            body.put("hardware", "Nor_001");
            body.put("category", "Key");
            post("api/status/bind?token=" + token(), body.toString());
        }

        MessageEvent list = new MessageEvent("");
        list.setRequest("request get devices list");
        EventBus.getDefault().post(list);
        TestEnv.waitUntil("device list", () -> svc.getDeviceManager(mac) != null);
        if (connect) {
            TestEnv.waitUntil("tag connected", () -> svc.getConnectState(mac) == 4 && tag.isConnected());
        }
        return f;
    }

    /** The phone's default notification sound, which the separation notice plays (a phone has one). */
    static void phoneSounds(Application app) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // a tag's phone alarm without a chosen sound (settings record default "")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.parse("")),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    public BleDeviceManager device() {
        return svc.getDeviceManager(mac);
    }

    /** The separation alerts' master switch (off for a new tag), handed to the service as DisconnectionNotificationActivity does. */
    public void alertsSwitch(boolean on) {
        com.dalnero.cube.database.BleSettingsRecordData s = device().getSettingsValue();
        s.setCubeMobileDisconnection(on);
        svc.setSettingsValue(svc.getBleDeviceIndex(mac), s);
    }

    /** The intent NewDeviceListActivity.enterMainActivity builds for this tag. */
    public Intent mapIntent() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GoogleMapActivity.class);
        i.putExtra("devAddress", device());
        return i;
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        if (v == null) throw new AssertionError("no view " + a.getResources().getResourceEntryName(id));
        if (!v.performClick()) throw new AssertionError("click not handled: " + a.getResources().getResourceEntryName(id));
    }

    static String token() {
        return SharedPreferencesHelper.getInstance().getToken();
    }

    /** The server's record of this tag for the signed-in user (api/devices), or null if unbound. */
    public JSONObject serverDevice() throws Exception {
        JSONArray list = new JSONObject(get("api/devices?token=" + token())).getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            if (mac.equalsIgnoreCase(list.getJSONObject(i).optString("mac"))) return list.getJSONObject(i);
        }
        return null;
    }

    static String post(String path, String json) throws Exception {
        Request req = new Request.Builder().url(TestEnv.server().baseUrl() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        return call(req, path);
    }

    static String get(String path) throws Exception {
        return call(new Request.Builder().url(TestEnv.server().baseUrl() + path).get().build(), path);
    }

    private static String call(Request req, String path) throws Exception {
        try (Response r = new OkHttpClient().newCall(req).execute()) {
            String s = r.body().string();
            if (!r.isSuccessful()) throw new AssertionError(path + " -> " + r.code() + " " + s);
            return s;
        }
    }
}
