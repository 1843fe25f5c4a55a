package com.dalnero.cube.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.TestEnv;
import com.dalnero.cube.database.BleSettingsRecordData;
import com.dalnero.cube.utility.Constant;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.EmailMessage;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.cube.utility.NetMessageEvent;
import com.dalnero.nbiot.model.event.NBMessageEvent;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.dalnero.stub.device.DeviceStandIn;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * BleProfileService as the screens use it (created, bound through LocalBinder, asked over
 * EventBus, listened to by LocalBroadcastManager), with the stand-in tag / tracker and the server
 * replacement: scan + connect + battery, ring, tracker command and reply, separation alert.
 */
@RunWith(RobolectricTestRunner.class)
public class BleProfileServiceTest {

    /**
     * Seeded from the clock and incremented once per test in setUp, so repeated runs against the
     * same server replacement are unlikely to reuse a MAC, serial or email.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger((int) (System.nanoTime() % 3000));
    private static final String ACTION_CONNECTION_STATE = "com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE";
    private static final String ACTION_CONNECTION_STATE_NB = "com.shenzhen.android.cube.proximity.BROADCAST_CONNECTION_STATE_NB";

    /**
     * The Robolectric application, used for permissions, bindService registration, notifications
     * and local broadcasts.
     */
    private Application app;
    private ServiceController<BleProfileService> controller;
    private BleProfileService svc;
    private final Events events = new Events();
    /**
     * A copy-on-write list lets the polling predicates iterate over a snapshot while the receiver
     * keeps appending, with no ConcurrentModificationException.
     */
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the action is kept, so tests can check that a kind of connection broadcast
            // happened but not which device it was for.
            broadcasts.add(intent.getAction());
        }
    };
    /**
     * This test's counter value; it is the suffix of every MAC, name, serial, IMEI and email the
     * test creates.
     */
    private int n;

    /** What a screen subscribes to (the events the service posts back). */
    public static class Events {
        /**
         * Every NBMessageEvent posted while the test runs, in arrival order.
         */
        final List<NBMessageEvent> nb = new CopyOnWriteArrayList<>();
        final List<NetMessageEvent> net = new CopyOnWriteArrayList<>();

        /**
         * MAIN mode delivers events posted from the service's worker threads on the main thread.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onNB(NBMessageEvent e) {
            nb.add(e);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onNet(NetMessageEvent e) {
            net.add(e);
        }

        /**
         * Returns the first event whose code matches exactly and whose MAC matches ignoring case,
         * so MAC case differences do not matter. It returns null until one arrives, which is why
         * callers wrap it in waitUntil.
         */
        NBMessageEvent nb(String code, String mac) {
            for (NBMessageEvent e : nb) {
                if (code.equals(e.code) && mac.equalsIgnoreCase(e.mac)) return e;
            }
            return null;
        }

        /**
         * Same lookup as nb(String, String) for network events, reporting only whether any event
         * matched.
         */
        boolean net(String request, String mac) {
            for (NetMessageEvent e : net) {
                if (request.equals(e.getRequest()) && mac.equalsIgnoreCase(e.getMacAddress())) return true;
            }
            return false;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The server replacement is obtained before anything in setUp or the service tries to
        // reach it.
        TestEnv.server();
        app = RuntimeEnvironment.getApplication();
        // Scan, connect and location permissions are granted before the service is created, so its
        // Bluetooth paths are not refused.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // a phone has a notification sound (the separation notice plays it)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.parse("")),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Taken before the email and MACs are built, because both embed it.
        n = COUNTER.incrementAndGet();

        // The service is only created here, not started; the tracker test calls onStartCommand
        // itself.
        controller = Robolectric.buildService(BleProfileService.class).create();
        // The binder from onBind is registered for the service's component, so a bindService call
        // made inside the app receives the same LocalBinder, and unbinding does not fire
        // onServiceDisconnected.
        IBinder binder = controller.get().onBind(new Intent());
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleProfileService.class), binder);
        // the screens take the service from the binder
        svc = ((BleProfileService.LocalBinder) binder).getService();
        // Registered before the sign-up is posted, so no reply event is missed.
        EventBus.getDefault().register(events);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter());

        // a new user signs up through the service ("request signup", as the sign-up screen posts it)
        String email = String.format(Locale.US, "blesvc%d_%d@example.com", n, System.currentTimeMillis() % 100000);
        // The empty constructor argument is unused here; the request string is what routes the
        // event in the service.
        MessageEvent signup = new MessageEvent("");
        signup.setRequest("request signup");
        signup.setEmailMessage(new EmailMessage(email, "secret123"));
        EventBus.getDefault().post(signup);
        // Waits for both the token and the saved email, because token() and every bind call below
        // depend on a signed-in user.
        TestEnv.waitUntil("sign-up", () -> !SharedPreferencesHelper.getInstance().getToken().isEmpty()
                && email.equals(DateUtil.readEmailID(app)));
        // Marks the address verified directly in the store, skipping the mail step.
        TestEnv.store().verifyEmail(email);
    }

    private static IntentFilter filter() {
        // One receiver covers both the tag and tracker connection broadcasts.
        IntentFilter f = new IntentFilter(ACTION_CONNECTION_STATE);
        f.addAction(ACTION_CONNECTION_STATE_NB);
        return f;
    }

    @After
    public void tearDown() {
        // Each step is guarded or independent, so tearDown still cleans up when setUp failed
        // partway.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (EventBus.getDefault().isRegistered(events)) EventBus.getDefault().unregister(events);
        if (controller != null) controller.destroy();
    }

    // ------------------------------------------------------------------ helpers

    private String mac(String prefix) {
        // The last two octets are the high and low bytes of n. For example, n = 2591 (0x0A1F) with
        // prefix C6 gives C6:11:22:44:0A:1F; the masks keep each octet at two hex digits.
        return String.format(Locale.US, "%s:11:22:44:%02X:%02X", prefix, (n >> 8) & 0xff, n & 0xff);
    }

    private static String token() {
        // Read on each call, so it returns the token stored by the sign-up.
        return SharedPreferencesHelper.getInstance().getToken();
    }

    /**
     * A synchronous JSON POST to the server replacement; bind steps finish before the device list
     * is refreshed.
     */
    private static void post(String path, String json) throws Exception {
        Request req = new Request.Builder().url(TestEnv.server().baseUrl() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        try (Response r = new OkHttpClient().newCall(req).execute()) {
            // The body is read before the status check, so a failure message carries the server's
            // reply text.
            String s = r.body().string();
            if (!r.isSuccessful()) throw new AssertionError(path + " -> " + r.code() + " " + s);
        }
    }

    /**
     * The service reloads the user's devices from the server; without this a newly bound device
     * stays unknown to it.
     */
    private void refreshDeviceList() {
        MessageEvent list = new MessageEvent("");
        list.setRequest("request get devices list");
        EventBus.getDefault().post(list);
    }

    /** A stand-in tag bound to the user on the server, the service's list refreshed and the tag connected. */
    private DeviceStandIn connectedTag(String mac, int battery) throws Exception {
        // The tag advertises before it is bound, so the scan can find it as soon as the refreshed
        // list names it.
        DeviceStandIn tag = DeviceStandIn.tag(mac);
        tag.setBattery(battery);
        tag.advertise();
        JSONObject body = new JSONObject();
        body.put("mac", mac);
        body.put("name", "Keys " + n);
        body.put("productName", "CUBE");
        body.put("hardware", "Nor_001");
        body.put("category", "Key");
        // The name "Keys n" sent here is the title the separation notification is later matched
        // on.
        post("api/status/bind?token=" + token(), body.toString());
        refreshDeviceList();
        TestEnv.waitUntil("tag in the device list", () -> svc.getDeviceManager(mac) != null);
        TestEnv.waitUntil("tag connected", () -> svc.getConnectState(mac) == 4 && tag.isConnected());
        return tag;
    }

    /**
     * Prefix match: a write counts when its UUID is equal and its first bytes equal the given
     * ones, with longer writes allowed. Masking turns signed bytes into 0–255, so a stored byte of
     * -86 compares equal to 0xAA. Any matching write in the history counts, not only the latest.
     */
    private static boolean wrote(DeviceStandIn d, java.util.UUID uuid, int... bytes) {
        for (DeviceStandIn.Write w : d.getWrites()) {
            if (!w.uuid.equals(uuid) || w.value.length < bytes.length) continue;
            boolean same = true;
            for (int i = 0; i < bytes.length; i++) same &= (w.value[i] & 0xff) == bytes[i];
            if (same) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ rules

    /** A bound tag nearby is found by the scan, connected (state 4 + broadcast) and its battery read. */
    @Test
    public void boundTagIsScannedConnectedAndItsBatteryRead() throws Exception {
        String mac = mac("C6");
        DeviceStandIn tag = connectedTag(mac, 57);
        // A negative index would mean the service has no entry for the MAC.
        int index = svc.getBleDeviceIndex(mac);
        assertTrue(index >= 0);
        assertEquals(4, svc.getConnState(index));
        TestEnv.waitUntil("connection broadcast", () -> broadcasts.contains(ACTION_CONNECTION_STATE));
        TestEnv.waitUntil("battery read", () -> svc.getBattaryPercent(index) == 57);
        // a new level notified by the tag reaches the screens' getter
        tag.setBattery(31);
        TestEnv.waitUntil("battery notified", () -> svc.getBattaryPercent(index) == 31);
    }

    /** The find button rings the tag (alert level 2 written), a second press stops it (0). */
    @Test
    public void findButtonRingsTheTagAndASecondPressStopsIt() throws Exception {
        String mac = mac("C7");
        DeviceStandIn tag = connectedTag(mac, 80);
        assertFalse(tag.isRinging());

        // The same call toggles: this first call starts ringing and the second call in the test
        // stops it.
        svc.targetAlarmButton(mac);
        TestEnv.waitUntil("tag rings", tag::isRinging);
        assertTrue(wrote(tag, Constant.ALERT_LEVEL_CHARACTERISTIC_UUID, 2));
        assertTrue(svc.isRemoteAlarmOpen(mac));
        // The find logo state follows the remote alarm: 1 while ringing, 0 after the stop.
        assertEquals(1, svc.getFindLogoState(svc.getBleDeviceIndex(mac)));

        svc.targetAlarmButton(mac);
        TestEnv.waitUntil("tag silent", () -> !tag.isRinging());
        assertTrue(wrote(tag, Constant.ALERT_LEVEL_CHARACTERISTIC_UUID, 0));
        assertFalse(svc.isRemoteAlarmOpen(mac));
        assertEquals(0, svc.getFindLogoState(svc.getBleDeviceIndex(mac)));
    }

    /** A bound tracker connects; its status read and ring command reach it and come back as NBMessageEvents. */
    @Test
    public void trackerConnectsAndAnswersTheSettingsCommands() throws Exception {
        String mac = mac("D6");
        // With n = 42 these give BS00000042 and 861234100000042.
        String sn = String.format(Locale.US, "BS%08d", n);
        String imei = String.format(Locale.US, "8612341%08d", n);
        TestEnv.store().addTracker(sn, imei, mac, "CUBE_GPS");
        JSONObject body = new JSONObject();
        body.put("name", "Tracker " + n);
        body.put("sn", sn);
        // The tracker is bound by serial number in QR mode, after addTracker has made the store
        // know its serial, IMEI and MAC.
        post("nb/api/device/bindUser?AddMode=QR&token=" + token(), body.toString());
        DeviceStandIn tracker = DeviceStandIn.tracker(mac).advertise();
        refreshDeviceList();
        TestEnv.waitUntil("tracker known", () -> svc.getNBDevice(mac) != null);
        // Started explicitly here; the connection wait that follows expects the tracker only after
        // this call.
        svc.onStartCommand(new Intent(), 0, 1);
        TestEnv.waitUntil("tracker connected", () -> svc.getNBConnectState(mac) && tracker.isConnected());
        // Waits for the tracker's own broadcast action, not the tag one.
        TestEnv.waitUntil("connection broadcast", () -> broadcasts.contains(ACTION_CONNECTION_STATE_NB));

        // status read (the settings screens' refresh): 55 AA 00 40 02 -> category, ringtone, battery
        svc.getNBDeviceStatusCommand(mac);
        // All three status events are asserted after waiting for the ringtone one alone.
        TestEnv.waitUntil("status answered", () -> events.nb("MESSAGE_DEVICE_RINGTONE_INFO", mac) != null);
        assertTrue(wrote(tracker, Constant.CHARACTER_UUID_WRITE, 0x55, 0xAA, 0x00, 0x40, 0x02));
        NBMessageEvent tones = events.nb("MESSAGE_DEVICE_RINGTONE_INFO", mac);
        assertEquals(imei, tones.imei);
        assertEquals(1, tones.data3);   // current tone
        assertEquals(5, tones.data2);   // tones on the device
        NBMessageEvent batt = events.nb("MESSAGE_DEVICE_BLE_BATT_INFO", mac);
        assertNotNull(batt);
        assertEquals(80, batt.data3);
        assertNotNull(events.nb("MESSAGE_DEVICE_CATEGORY", mac));

        // ring and stop (the home list's find button)
        svc.targetNBAlarm(mac);
        TestEnv.waitUntil("tracker rings", tracker::isRinging);
        assertTrue(wrote(tracker, Constant.CHARACTER_UUID_WRITE, 0x55, 0xAA, 0x01, 0x10, 0x01, 0x02));
        assertNotNull(events.nb("MESSAGE_DEVICE_RING", mac));
        // The alarm flag goes to 1 with the ring command and back to 0 with the stop.
        assertEquals(1, svc.getNBAlarmFlag(mac));
        svc.targetNBAlarm(mac);
        TestEnv.waitUntil("tracker silent", () -> !tracker.isRinging());
        TestEnv.waitUntil("not ringing", () -> events.nb("MESSAGE_DEVICE_NOT_RING", mac) != null);
        // the stop is the ring command with 0, not the tone command (10/0D), which would change the tone
        assertTrue(wrote(tracker, Constant.CHARACTER_UUID_WRITE, 0x55, 0xAA, 0x01, 0x10, 0x01, 0x00));
        assertFalse(wrote(tracker, Constant.CHARACTER_UUID_WRITE, 0x55, 0xAA, 0x00, 0x10, 0x0D));
        assertEquals(0, svc.getNBAlarmFlag(mac));
    }

    /** Link loss of a connected tag outside any safe zone: lost event, phone alarm and notification. */
    @Test
    public void linkLossRaisesTheSeparationAlertOutsideSafeZones() throws Exception {
        String mac = mac("C8");
        DeviceStandIn tag = connectedTag(mac, 80);
        int index = svc.getBleDeviceIndex(mac);
        // settings screen: alerts on and "disconnection alarm" on (the phone rings, not only a notice)
        BleSettingsRecordData s = svc.getDeviceManager(mac).getSettingsValue();
        assertNotNull(s);
        s.setCubeMobileDisconnection(true);
        s.setMobileNotification(true);
        s.setMobileDisconnection(true);
        svc.setSettingsValue(index, s);
        assertFalse(svc.isLocalAlarmOpen(mac));

        tag.outOfRange();   // link loss; reconnect attempts stay pending until backInRange
        // Waiting for the state to leave 4 first means the lost-event check runs after the
        // disconnect.
        TestEnv.waitUntil("tag down", () -> svc.getConnectState(mac) != 4);
        TestEnv.waitUntil("lost event", () -> events.net("broad disconnect device lost address", mac));
        assertTrue(svc.isLocalAlarmOpen(mac));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = null;
        // The notice is picked by its title, the bound name "Keys n"; if several match, the last
        // one wins.
        for (Notification x : shadowOf(nm).getAllNotifications()) {
            CharSequence title = x.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (title != null && title.toString().equals("Keys " + n)) notice = x;
        }
        assertNotNull("separation notification", notice);

        // the screens' stop: the phone's alarm ends
        svc.closeAllLocalAlarm();
        assertFalse(svc.isLocalAlarmOpen(mac));

        // while the tag is away the find button writes nothing and shows no ringing
        int writes = tag.getWrites().size();
        svc.targetAlarmButton(mac);
        assertFalse(svc.isRemoteAlarmOpen(mac));
        // An unchanged write count shows the find button sent nothing to the absent tag.
        assertEquals(writes, tag.getWrites().size());

        // the service reconnects by itself when the tag answers again
        tag.backInRange();
        // No reconnect call is made here; only backInRange changes, so the reconnection comes from
        // the service's pending attempts.
        TestEnv.waitUntil("tag reconnected", () -> svc.getConnectState(mac) == 4 && tag.isConnected());
    }
}
