package com.dalnero.cube.newUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;
import java.util.List;
import android.os.Looper;
import android.widget.RadioButton;

import com.dalnero.cube.R;
import com.dalnero.cube.TestEnv;

import com.dalnero.cube.activity.GoogleMapActivity;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.ui.SelfDoubleButtonDialog;
import com.dalnero.cube.ui.Self_ProgressDialog;
import com.dalnero.stub.device.DeviceStandIn;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.MessageEvent;
import com.google.firebase.iid.FirebaseInstanceId;
import org.greenrobot.eventbus.EventBus;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.requestlist.RequestListActivity;
import com.dalnero.nbiot.ui.device.DeviceDelStripeActivity;
import com.dalnero.nbiot.ui.device.NBAlertMsgActivity;
import com.dalnero.nbiot.ui.device.DeviceFOTANBActivity;
import com.dalnero.nbiot.ui.device.DeviceGPSV2FOTANBActivity;
import com.dalnero.nbiot.ui.device.NCSFOTANBActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.ui.SelfSingleImageDialog;
import com.dalnero.nbiot.ui.device.NBWaitOverWaitMessageActivity;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.dalnero.nbiot.ui.newDevice.NewNBTrackerMapActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

/**
 * The home screen (NewDeviceListActivity with
 * DevicesDragListFragment / GoogleMapFragment) of a signed-up user, on the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    private HomeFixture f;

    @Before
    public void setUp() {
        f = new HomeFixture().signUp();
    }

    @After
    public void tearDown() {
        f.close();
    }

    /** The user's tag and tracker are listed; a tag opens the tag map, a tracker the tracker map. */
    @Test
    public void listAndOpen() throws Exception {
        String tagMac = f.mac(1), trackerMac = f.mac(2);
        String imei = f.bindTracker(f.serial("HB"), "86100000" + String.format("%07d", f.n), trackerMac, "My Tracker");
        f.bindTag(tagMac, "My Keys");
        TestEnv.store().addPosition(imei, 48.8584, 2.2945, System.currentTimeMillis() - 60_000);

        NewDeviceListActivity a = f.openHome(2);
        assertTrue(HomeFixture.listRows(a).containsAll(Arrays.asList("My Tracker", "My Keys")));

        // map tab (markers are drawn when the tab is shown again or on the phone's next fix): the tracker's last position
        ((RadioButton) a.findViewById(R.id.rg_map)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((RadioButton) a.findViewById(R.id.rg_list)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioButton) a.findViewById(R.id.rg_map)).setChecked(true);
        TestEnv.waitUntil("tracker marker on the map tab", () -> HomeFixture.markerTitles(a).contains("My Tracker"));
        ((RadioButton) a.findViewById(R.id.rg_list)).setChecked(true);

        HomeFixture.row(a, "My Keys").performClick();
        Intent tag = shadowOf(a).getNextStartedActivity();
        assertNotNull(tag);
        assertEquals(GoogleMapActivity.class.getName(), tag.getComponent().getClassName());

        HomeFixture.row(a, "My Tracker").performClick();
        Intent tracker = shadowOf(a).getNextStartedActivity();
        assertEquals(NewNBTrackerMapActivity.class.getName(), tracker.getComponent().getClassName());
        assertEquals(imei, tracker.getStringExtra("imei"));
        assertEquals(trackerMac, tracker.getStringExtra("mac"));
    }

    /** Swipe, confirm: a tracker is unbound on the server (api/status/unbind), a tag through the service; both rows go. */
    @Test
    public void swipeRemove() throws Exception {
        String tagMac = f.mac(3), trackerMac = f.mac(4);
        f.bindTracker(f.serial("HR"), "86200000" + String.format("%07d", f.n), trackerMac, "Old Tracker");
        f.bindTag(tagMac, "Old Keys");
        NewDeviceListActivity a = f.openHome(2);

        HomeFixture.swipeDelete(a, "Old Tracker");
        HomeFixture.dialogButton(SelfNoTitleDoubleButtonDialog.class, R.id.yes);
        TestEnv.waitUntil("tracker row removed", () -> !HomeFixture.listRows(a).contains("Old Tracker"));
        assertFalse(HomeFixture.serverDevices().contains(trackerMac));

        HomeFixture.swipeDelete(a, "Old Keys");
        HomeFixture.dialogButton(SelfNoTitleDoubleButtonDialog.class, R.id.yes);
        TestEnv.waitUntil("tag row removed", () -> HomeFixture.listRows(a).isEmpty());
        TestEnv.waitUntil("tag unbound on the server", () -> {
            try {
                return !HomeFixture.serverDevices().contains(tagMac);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** A stored "wait is over" push shows its dialog, whose link opens the wait-over page; a stored text push shows on the next return. */
    @Test
    public void pushDialogs() {
        SharedPreferencesHelper.getInstance().put("KEY_NB_PUSH_WAIT_OVER_MSG", "The wait is over! GPS Pro is back");
        SharedPreferencesHelper.getInstance().put("KEY_NB_PUSH_MSG", "Your tracker left home");
        NewDeviceListActivity a = f.openHome(0);

        android.app.Dialog waitOver = HomeFixture.dialog(SelfSingleImageDialog.class);
        assertNotNull(waitOver);
        waitOver.findViewById(R.id.how_to).performClick();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(NBWaitOverWaitMessageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(a.getString(R.string.nb_wait_over_url), page.getStringExtra("url"));
        assertFalse(waitOver.isShowing());

        f.home.pause().resume();
        android.app.Dialog text = HomeFixture.dialog(SelfNoTitleSingleButtonDialog.class);
        assertNotNull(text);
        assertTrue(HomeFixture.texts(text.getWindow().getDecorView()).contains("Your tracker left home"));
        assertEquals("", SharedPreferencesHelper.getInstance().getString("KEY_NB_PUSH_MSG"));
    }

    /** The status banner shows Bluetooth off (tap asks to turn it on), then a tracker without a plan (tap opens plan choice). */
    @Test
    public void statusBanner() throws Exception {
        shadowOf(f.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) f.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        String trackerMac = f.mac(7);
        String imei = f.bindTracker(f.serial("HS"), "86500000" + String.format("%07d", f.n), trackerMac, "No Plan");

        NewDeviceListActivity a = f.openHome(1);
        TextView banner = a.findViewById(R.id.features_permission);
        assertEquals(a.getString(R.string.bluetooth_off), banner.getText().toString());
        banner.performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivity().getAction());

        String noPlan = a.getString(R.string.no_subscription_tips);
        TestEnv.waitUntil("no-subscription notice", () -> noPlan.equals(banner.getText().toString())
                && a.findViewById(R.id.rl_permission_layout).getVisibility() == View.VISIBLE);
        banner.performClick();
        Intent plan = shadowOf(a).getNextStartedActivity();
        assertEquals(NewDeviceStripeChoosePlanActivity.class.getName(), plan.getComponent().getClassName());
        assertEquals(imei, plan.getStringExtra("imei"));
        assertEquals(trackerMac, plan.getStringExtra("mac"));
    }

    private static Intent ready(String action, String mac, String imei) {
        Intent i = new Intent(action);
        i.putExtra("com.shenzhen.android.cube.extra_ready_nb_dfu_mac", mac);
        i.putExtra("com.shenzhen.android.cube.extra_ready_nb_dfu_name", "Tracker");
        i.putExtra("com.shenzhen.android.cube.EXTRA_READY_NB_DFU_IMEI", imei);
        return i;
    }

    /** The tracker update-ready broadcasts open the firmware screen for the tracker's hardware. */
    @Test
    public void trackerFirmwarePrompts() throws Exception {
        String v2Mac = f.mac(10), proMac = f.mac(11);
        String v2Imei = "86600000" + String.format("%07d", f.n), proImei = "86700000" + String.format("%07d", f.n);
        TestEnv.store().addTracker(f.serial("HV"), v2Imei, v2Mac, "CUBE_GPS_V2");
        f.bindTracker(f.serial("HV"), v2Imei, v2Mac, "V2");
        TestEnv.store().addTracker(f.serial("HP"), proImei, proMac, "CUBE_GPS_PRO_S_G32W");
        f.bindTrackerWith(f.serial("HP"), proImei, proMac, "Pro S", "\"carriers\":\"CHA\"");
        com.google.gson.JsonObject latest = new com.google.gson.JsonObject();
        latest.addProperty("CUBE_GPS_PRO_S_G32W_CHA", "NCS_01_A81PRO_CHA"); // the server's newest NCS build 81
        TestEnv.store().setLatestVersion("N91", latest);
        NewDeviceListActivity a = f.openHome(2);

        // Both trackers come in reach, flagged by the settings screen: the V2's modem and the Pro S's
        // Bluetooth chip (slot 24); the Pro S runs NCS build 79. The service reads the builds over
        // Bluetooth and tells home (ready_nb_91_dfu, ready_nb_dfu), and asks the server for the
        // newest NCS build (ready_nb_v2_ncs); no broadcast from the test.
        f.svc.setisN91ModemCandfu(v2Mac, true);
        f.svc.setCandfu(proMac, true, 24);
        shadowOf(f.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        DeviceStandIn.tracker(v2Mac).advertise();
        DeviceStandIn pro = DeviceStandIn.tracker(proMac);
        pro.setFirmware("NCS_01_A79PRO_CHA");
        pro.advertise();
        f.svc.onStartCommand(new Intent(), 0, 2);
        TestEnv.waitUntil("trackers connected", () -> f.svc.getNBConnectState(v2Mac) && f.svc.getNBConnectState(proMac));
        f.home.pause().resume(); // home shown again: it asks the service for the tracker builds
        java.util.Map<String, Intent> started = new java.util.HashMap<>();
        TestEnv.waitUntil("three update prompts", () -> {
            for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) started.put(i.getComponent().getClassName(), i);
            return started.size() == 3;
        });
        Intent modem = started.get(DeviceGPSV2FOTANBActivity.class.getName());
        assertEquals(v2Imei, modem.getStringExtra("imei"));
        assertEquals("Modem", modem.getStringExtra("fotaType"));
        Intent chip = started.get(DeviceFOTANBActivity.class.getName());
        assertEquals("N52", chip.getStringExtra("fotaType"));
        assertEquals(24, chip.getIntExtra("dfuPosition", -1));
        assertEquals("81", started.get(NCSFOTANBActivity.class.getName()).getStringExtra("NscVersion"));
    }

    /** The NCS prompt shows at most once a day per tracker; ten recorded update errors stop the tracker prompts. */
    @Test
    public void promptLimits() throws Exception {
        String mac = f.mac(12), imei = "86800000" + String.format("%07d", f.n);
        TestEnv.store().addTracker(f.serial("HL"), imei, mac, "CUBE_GPS_PRO_2");
        f.bindTracker(f.serial("HL"), imei, mac, "Limited");
        NewDeviceListActivity a = f.openHome(1);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(a);

        lbm.sendBroadcast(ready("com.shenzhen.android.cube.ready_nb_v2_ncs", mac, imei));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(a).getNextStartedActivity());
        lbm.sendBroadcast(ready("com.shenzhen.android.cube.ready_nb_v2_ncs", mac, imei));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("second NCS prompt the same day", shadowOf(a).getNextStartedActivity());

        DateUtil.saveDFUErrorIndex(a, mac, 10); // ten failed updates, the last long ago
        lbm.sendBroadcast(ready("com.shenzhen.android.cube.ready_nb_91_dfu", mac, imei).putExtra("fotaType", "N91"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("prompt after ten update errors", shadowOf(a).getNextStartedActivity());
    }

    /** Branches: a tracker with a running plan goes to the plan-removal screen; a shared tracker leaves the share only. */
    @Test
    public void removeBranches() throws Exception {
        String paidMac = f.mac(13), paidImei = "86900000" + String.format("%07d", f.n);
        String sharedMac = f.mac(14), sharedImei = "87000000" + String.format("%07d", f.n);
        f.bindPaidTracker(f.serial("HQ"), paidImei, paidMac, "Paid");
        f.joinSharedTracker(f.serial("HW"), sharedImei, sharedMac, "Shared");
        NewDeviceListActivity a = f.openHome(2);

        HomeFixture.swipeDelete(a, "Paid");
        Intent del = shadowOf(a).getNextStartedActivity();
        assertEquals(DeviceDelStripeActivity.class.getName(), del.getComponent().getClassName());
        assertEquals(paidImei, del.getStringExtra("imei"));
        assertNull(HomeFixture.dialog(SelfNoTitleDoubleButtonDialog.class));

        HomeFixture.swipeDelete(a, "Shared");
        HomeFixture.dialogButton(SelfNoTitleDoubleButtonDialog.class, R.id.yes);
        TestEnv.waitUntil("shared row removed", () -> !HomeFixture.listRows(a).contains("Shared"));
        String mine = HomeFixture.serverDevices();
        assertFalse(mine.contains(sharedImei));
        assertTrue(mine.contains(paidImei));
    }

    /** A tracker on a plan for over an hour, not in car mode and without safe places brings the safe-place reminder (at most four times). */
    @Test
    public void safePlaceReminder() throws Exception {
        String mac = f.mac(15), imei = "87100000" + String.format("%07d", f.n);
        String created = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .withZone(java.time.ZoneOffset.UTC).format(java.time.Instant.now().minusSeconds(2 * 3600));
        f.bindTrackerWith(f.serial("HF"), imei, mac, "Dog", "\"workingMode\":\"Pet\",\"battery\":\"80\","
                + "\"nbCurrentSubscription\":{\"status\":\"active\",\"createDate\":\"" + created + "\",\"isCanceled\":false}");
        NewDeviceListActivity a = f.openHome(1);
        f.home.pause().resume(); // checked 0.5 s after the screen shows, once the tracker is stored

        TestEnv.waitUntil("reminder", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent alert = shadowOf(a).getNextStartedActivity();
        assertEquals(NBAlertMsgActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(imei, alert.getStringExtra("imei"));
        assertEquals(mac, alert.getStringExtra("mac"));
        assertEquals(a.getString(R.string.safeplace_state), alert.getStringExtra("title"));
        assertEquals(1, SharedPreferencesHelper.getInstance(a).getInt2("popSafePlaceCnt"));

        // the next return within a day brings nothing (second reminder only after 24 h)
        f.home.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** A support reply (push) brings the unread-ticket count from the server; the bottom bar then opens the tickets and marks them read, later the help centre. */
    @Test
    public void helpCentreAndTickets() {
        NewDeviceListActivity a = f.openHome(0);
        TestEnv.store().setUnreadTickets(FirebaseInstanceId.getInstance().getToken(), 2);
        MessageEvent push = new MessageEvent("");
        push.setRequest("request FCM push zendesk ticket"); // as the push service posts it
        EventBus.getDefault().post(push);
        TestEnv.waitUntil("unread count", () -> DateUtil.readUnReadTicket(a) == 2);

        a.findViewById(R.id.ll_bottom_bar).performClick();
        Intent tickets = shadowOf(a).getNextStartedActivity();
        assertEquals(RequestListActivity.class.getName(), tickets.getComponent().getClassName());
        TestEnv.waitUntil("tickets marked read", () -> DateUtil.readUnReadTicket(a) == 0);

        a.findViewById(R.id.ll_bottom_bar).performClick();
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(HelpCenterActivity.class.getName(), help.getComponent().getClassName());
    }

    /** A long press starts edit mode (edit button instead of the tabs); "done" leaves it and keeps the list order in prefs device_order. */
    @Test
    public void editModeKeepsOrder() throws Exception {
        f.bindTracker(f.serial("HA"), "87200000" + String.format("%07d", f.n), f.mac(16), "Alpha");
        f.bindTracker(f.serial("HB"), "87300000" + String.format("%07d", f.n), f.mac(17), "Beta");
        NewDeviceListActivity a = f.openHome(2);
        List<String> shown = HomeFixture.listRows(a);

        HomeFixture.row(a, shown.get(0)).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_list_btn).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.rgTools).getVisibility());
        HomeFixture.listRows(a);
        assertEquals(View.VISIBLE, HomeFixture.recycler(a).getChildAt(0).findViewById(R.id.iv_touch).getVisibility());

        a.findViewById(R.id.edit_list_btn).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.edit_list_btn).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rgTools).getVisibility());
        String saved = a.getSharedPreferences("SortedPreferences", Context.MODE_PRIVATE).getString("device_order" + f.email, "");
        StringBuilder expected = new StringBuilder();
        for (String name : shown) expected.append(f.mac(name.equals("Alpha") ? 16 : 17)).append(',');
        assertEquals(expected.toString(), saved);

        // the order a drag leaves (reversed) is shown again when home opens next time
        String reversed = f.mac(shown.get(1).equals("Alpha") ? 16 : 17) + "," + f.mac(shown.get(0).equals("Alpha") ? 16 : 17) + ",";
        a.getSharedPreferences("SortedPreferences", Context.MODE_PRIVATE).edit().putString("device_order" + f.email, reversed).commit();
        f.home.pause().stop().destroy();
        NewDeviceListActivity again = f.openHome(2);
        assertEquals(Arrays.asList(shown.get(1), shown.get(0)), HomeFixture.listRows(again));
    }

    /**
     * A Dialog-chip tag whose software version is older than the app's SUOTA image is offered the update when
     * it connects (ready dialog); "update" starts it (progress dialog, service told through BROADCAST_DFU_READY);
     * the screen's scan finds the tag by its SPOTA service, SUOTA sends it the image block by block, the tag restarts
     * and the completed dialog shows.
     */
    @Test
    public void tagUpdateReady() throws Exception {
        shadowOf(f.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        String mac = f.mac(18);
        HomeFixture.post("api/status/bind?token=" + HomeFixture.token(), "{\"mac\":\"" + mac + "\",\"name\":\"Old Cube\",\"hardware\":\"Dia_001\"}");
        DeviceStandIn tag = DeviceStandIn.dialogTag(mac).advertise();
        tag.setDfuFirmware(com.dalnero.suta.bluetooth.BluetoothManager.IMAGE_VERSION);
        NewDeviceListActivity a = f.openHome(-1);

        List<String> dfuReady = new java.util.ArrayList<>();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(a);
        lbm.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                dfuReady.add(String.valueOf(i.getIntExtra("com.dalnero.cube.EXTRA_DEVICE_OBJECT", -1)));
            }
        }, new android.content.IntentFilter("com.shenzhen.android.cube.proximity.BROADCAST_DFU_READY"));
        TestEnv.waitUntil("ready dialog", () -> HomeFixture.dialog(SelfDoubleButtonDialog.class) != null);
        int index = f.svc.getBleDeviceIndex(mac);
        HomeFixture.dialogButton(SelfDoubleButtonDialog.class, R.id.yes);
        TestEnv.waitUntil("update started", () -> dfuReady.contains(String.valueOf(index)));
        assertNotNull(HomeFixture.dialog(Self_ProgressDialog.class));
        assertFalse(f.svc.isCandfu(index));

        TestEnv.waitUntil("completed dialog", () -> HomeFixture.dialog(SelfNoTitleSingleButtonDialog.class) != null);
        assertTrue(HomeFixture.texts(HomeFixture.dialog(SelfNoTitleSingleButtonDialog.class).getWindow().getDecorView())
                .contains(a.getString(R.string.dfu_status_completed)));
        assertNull(HomeFixture.dialog(Self_ProgressDialog.class));
        byte[] image;
        try (java.io.InputStream in = a.getResources().openRawResource(R.raw.suota_image)) {
            image = in.readAllBytes();
        }
        assertEquals(image.length + 1, tag.getSuotaImage().length); // the image and its XOR byte
        assertTrue(Arrays.equals(image, Arrays.copyOf(tag.getSuotaImage(), image.length)));
    }

    /** After "later" on one tag's update offer, a second tag that becomes ready for an update still gets its offer. */
    @Test
    public void tagUpdateOfferShownAgainAfterLater() throws Exception {
        shadowOf(f.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        String first = f.mac(19), second = f.mac(20);
        HomeFixture.post("api/status/bind?token=" + HomeFixture.token(), "{\"mac\":\"" + first + "\",\"name\":\"Old Cube\",\"hardware\":\"Dia_001\"}");
        HomeFixture.post("api/status/bind?token=" + HomeFixture.token(), "{\"mac\":\"" + second + "\",\"name\":\"Other Cube\",\"hardware\":\"Dia_001\"}");
        DeviceStandIn.dialogTag(first).advertise();
        DeviceStandIn away = DeviceStandIn.dialogTag(second).advertise();
        away.outOfRange();
        f.openHome(-1);

        TestEnv.waitUntil("first offer", () -> HomeFixture.dialog(SelfDoubleButtonDialog.class) != null);
        android.app.Dialog offer = HomeFixture.dialog(SelfDoubleButtonDialog.class);
        HomeFixture.dialogButton(SelfDoubleButtonDialog.class, R.id.no);
        assertNull(HomeFixture.dialog(SelfDoubleButtonDialog.class));

        away.backInRange();
        TestEnv.waitUntil("second tag connected", () -> f.svc.getConnectState(second) == 4);
        TestEnv.waitUntil("offer for the second tag", () -> HomeFixture.dialog(SelfDoubleButtonDialog.class) != null);
        assertTrue(HomeFixture.dialog(SelfDoubleButtonDialog.class) != offer);
    }
}
