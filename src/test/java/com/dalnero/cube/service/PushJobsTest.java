/*
 * Drives the push-message service and system broadcasts under Robolectric and checks their effects
 * through four channels: notifications from the NotificationManager shadow, MessageEvent request
 * strings caught on EventBus, local broadcasts caught by a LocalBroadcastManager receiver, and
 * service starts recorded by the application shadow. setUp registers this instance on EventBus and
 * the local receiver before any test acts, and tearDown unregisters both. Each push builds a fresh
 * MyFirebaseMessagingService and hands it a RemoteMessage made from a data map. Broadcast-driven
 * checks idle the main looper before reading results, since receivers and local deliveries run
 * there.
 */
package com.dalnero.cube.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.cube.R;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Push messages, and the system events that start the service. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Filled by onMessageEvent in arrival order; tests only check membership with contains, so
     * order and duplicates do not matter.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Filled by localReceiver; tests read the last element to see the most recent local broadcast.
     */
    private final List<Intent> local = new ArrayList<>();
    /**
     * Only actions added to the filter in setUp reach this receiver; any other local broadcast
     * goes unrecorded.
     */
    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            local.add(intent);
        }
    };
    private Application app;

    /**
     * EventBus calls this only while the instance is registered in setUp.
     */
    @Subscribe
    public void onMessageEvent(MessageEvent e) {
        requests.add(e.getRequest());
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // EventBus.getDefault() is a process-wide singleton, so tearDown must unregister or an old
        // test instance would keep collecting events.
        EventBus.getDefault().register(this);
        IntentFilter f = new IntentFilter();
        // These are exactly the local actions later tests assert on.
        for (String a : new String[]{"com.dalnero.cube.BROADCAST_FCM_GETDEVICESLIST_STATE",
                "com.shenzhen.android.cube.proximity.BROADCAST_BLUETOOTH_ON", "com.shenzhen.android.cube.proximity.BROADCAST_BLUETOOTH_OFF",
                "com.shenzhen.android.cube.proximity.BROADCAST_ACTION_SHUTDOWN", "com.shenzhen.android.orbit.BROADCAST_NEWWORK_CHANGE"}) {
            f.addAction(a);
        }
        // LocalBroadcastManager delivers through a main-looper handler, which is why tests idle
        // the main looper before reading local.
        LocalBroadcastManager.getInstance(app).registerReceiver(localReceiver, f);
        // The flag is static and systemEventsStartTheServiceOrBroadcast sets it to true, so each
        // test starts from false.
        MyApplication.isServiceRunning = false;
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(localReceiver);
    }

    private void push(Map<String, String> data) {
        // create() runs onCreate, setting the service up before a message arrives.
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The data map carries every field the tests vary.
        fcm.onMessageReceived(new RemoteMessage.Builder("push@fcm.example").setData(data).build());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** A tracker alert raises a notification that opens home and is stored for home; aps and default do what the code does. */
    @Test
    public void trackerAlertPushNotifiesAndIsKeptForHome() {
        // An e-mail must be saved first: pushWithoutSavedEmailIsIgnored shows that with none saved
        // a push produces nothing.
        DateUtil.saveEmailID(app, "push@example.com");
        Map<String, String> alert = new HashMap<>();
        alert.put("image", "");
        alert.put("mac", "D4:00:00:00:00:01");
        // aps holds a JSON string; its alert field becomes both the notification text and the
        // message stored for home.
        alert.put("aps", "{\"alert\":\"Tracker left Home\",\"sound\":\"default\",\"badge\":1}");
        push(alert);

        // notifications() returns every posted notification, so the last one is the one this push
        // raised.
        Notification n = notifications().get(notifications().size() - 1);
        assertEquals("Tracker left Home", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The PendingIntent shadow exposes the saved Intent, showing which activity a tap opens.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NewDeviceListActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Tracker left Home", SharedPreferencesHelper.getInstance().getString("KEY_NB_PUSH_MSG"));
        assertEquals(1, SharedPreferencesHelper.getInstance().getInt("KEY_NB_PUSH_MSG_CNT"));
        assertTrue(requests.contains("request NB FCM push phone"));

        // Differs from the first map by having no image key, and the request posted changes from
        // the NB one to the plain one.
        Map<String, String> tag = new HashMap<>();
        tag.put("aps", "{\"alert\":\"Cube left behind\"}");
        tag.put("mac", "D4:00:00:00:00:02");
        push(tag);
        assertTrue(requests.contains("request FCM push phone"));

        // A map with only default: its value comes back in the fcm extra of a local broadcast.
        Map<String, String> list = new HashMap<>();
        list.put("default", "refresh");
        push(list);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("refresh", local.get(local.size() - 1).getStringExtra("fcm"));
    }

    /** Alerts that come one after another each keep their own notification; none replaces another. */
    @Test
    public void everyAlertKeepsItsNotification() {
        DateUtil.saveEmailID(app, "many@example.com");
        // Forty pushes with distinct texts; if they shared a notification id, later ones would
        // replace earlier ones and the count would fall below 40.
        for (int n = 0; n < 40; n++) {
            Map<String, String> alert = new HashMap<>();
            alert.put("image", "");
            alert.put("aps", "{\"alert\":\"Tracker left Home " + n + "\"}");
            push(alert);
        }
        assertEquals(40, notifications().size());
    }

    /** The "wait is over" alert is kept apart from ordinary alerts. */
    @Test
    public void waitOverAlertIsKeptApart() {
        DateUtil.saveEmailID(app, "wait@example.com");
        Map<String, String> alert = new HashMap<>();
        // The isRead key with this alert text sends the push to the wait-over path instead of the
        // ordinary alert store.
        alert.put("isRead", "false");
        alert.put("aps", "{\"alert\":\"The wait is over! Your tracker has arrived.\"}");
        push(alert);
        assertEquals("The wait is over! Your tracker has arrived.", SharedPreferencesHelper.getInstance().getString("KEY_NB_PUSH_WAIT_OVER_MSG"));
        // The ordinary alert count stays at -1, unlike the 1 an ordinary alert leaves.
        assertEquals(-1, SharedPreferencesHelper.getInstance().getInt("KEY_NB_PUSH_MSG_CNT"));
        assertTrue(requests.contains("request NB FCM push phone"));
        assertEquals(1, notifications().size());
    }

    /** A support-desk reply (Zendesk request id) is shown as a notification and asks home to refresh the ticket count. */
    @Test
    public void supportReplyPushNotifies() {
        DateUtil.saveEmailID(app, "desk@example.com");
        // Counted before pushing so the check is relative to whatever is already posted.
        int before = notifications().size();
        Map<String, String> desk = new HashMap<>();
        desk.put("zendesk_sdk_request_id", "req-1");
        desk.put("ticket_id", "77");
        desk.put("aps", "{\"alert\":\"Support replied\"}");
        push(desk);
        assertEquals(before + 1, notifications().size());
        assertTrue(requests.contains("request FCM push zendesk ticket"));
    }

    /** A tracker push or a support-desk reply whose aps is empty is taken without a crash. */
    @Test
    public void pushWithEmptyApsDoesNotCrash() {
        DateUtil.saveEmailID(app, "empty@example.com");
        Map<String, String> tracker = new HashMap<>();
        tracker.put("image", "");
        // An empty aps gives the tracker path no JSON to read; the test expects no notification
        // and no exception.
        tracker.put("aps", "");
        push(tracker);
        assertTrue(notifications().isEmpty());

        Map<String, String> desk = new HashMap<>();
        desk.put("zendesk_sdk_request_id", "req-2");
        desk.put("ticket_id", "78");
        desk.put("aps", "");
        push(desk);
        // The support-desk path still posts its ticket request even though its aps is empty.
        assertTrue(requests.contains("request FCM push zendesk ticket"));
    }

    /** With no signed-in e-mail on the phone a push is ignored. */
    @Test
    public void pushWithoutSavedEmailIsIgnored() {
        Map<String, String> alert = new HashMap<>();
        alert.put("isRead", "false");
        alert.put("aps", "{\"alert\":\"Tracker left Home\"}");
        push(alert);
        assertTrue(notifications().isEmpty());
        assertTrue(requests.isEmpty());
    }

    /**
     * The shadow removes and returns the next recorded start, or null when none is left, so each
     * call consumes one start.
     */
    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    /** Boot, Bluetooth on, user present and Wi-Fi loss start the service with their buttonType; BT off and Wi-Fi with the service running only broadcast. */
    @Test
    public void systemEventsStartTheServiceOrBroadcast() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent s = nextService();
        assertEquals(BleProfileService.class.getName(), s.getComponent().getClassName());
        // getIntExtra defaults to 0 here, so a missing extra cannot pass as -1.
        assertEquals(-1, s.getIntExtra("buttonType", 0));

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, nextService().getIntExtra("buttonType", 0));
        assertEquals("com.shenzhen.android.cube.proximity.BROADCAST_BLUETOOTH_ON", local.get(local.size() - 1).getAction());

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, nextService().getIntExtra("buttonType", 0));

        // Arguments are detailed state, network type (1 is ConnectivityManager.TYPE_WIFI),
        // subtype, availability and state.
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, 1, 0, true, NetworkInfo.State.DISCONNECTED);
        // The action and networkInfo key are the platform's Wi-Fi network-state broadcast and its
        // NetworkInfo extra.
        app.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE").putExtra("networkInfo", lost));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(4, nextService().getIntExtra("buttonType", 0));

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Bluetooth off starts no service; it only sends the local off broadcast checked next.
        assertNull(nextService());
        assertEquals("com.shenzhen.android.cube.proximity.BROADCAST_BLUETOOTH_OFF", local.get(local.size() - 1).getAction());

        // With the service marked running, the Wi-Fi connect event sends a local network-change
        // broadcast carrying buttonType 5 and starts nothing.
        MyApplication.isServiceRunning = true;
        NetworkInfo back = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE").putExtra("networkInfo", back));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(nextService());
        Intent change = local.get(local.size() - 1);
        assertEquals("com.shenzhen.android.orbit.BROADCAST_NEWWORK_CHANGE", change.getAction());
        assertEquals(5, change.getIntExtra("buttonType", 0));
        // Reset so the static flag does not leak into a later test.
        MyApplication.isServiceRunning = false;
    }

    /**
     * The splash stores the declared version and build, after which an update posts no notice;
     * after an update from an older version (its name stored, no build) the "app updated" notice is posted.
     */
    @Test
    public void appUpdatedNotificationFollowsTheStoredBuild() {
        // setup() drives the splash through create, start and resume; three seconds of main-looper
        // time are allowed before reading what it stored.
        Robolectric.buildActivity(com.dalnero.cube.activity.StartFlashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // Version name and build as the splash stored them; the preference defaults would fail
        // these checks if nothing were written.
        assertEquals("1.0", app.getSharedPreferences("szeureka_bleinstall", 0).getString("szeureka_version", "0.0.0"));
        assertEquals(1, app.getSharedPreferences("szeureka_bleinstall", 0).getInt("szeureka_build", 0));
        // With the stored build matching, a package replace posts no notice.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(notifications().isEmpty());

        // Mimics an older install: a version name stored and the build key removed; apply makes
        // the change visible at once to reads in this process.
        app.getSharedPreferences("szeureka_bleinstall", 0).edit().putString("szeureka_version", "0.9").remove("szeureka_build").apply();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, notifications().size());
        assertEquals(app.getString(R.string.app_updated_notification),
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The service schedules the periodic job that starts it; stopped, it is started again through ServiceRestartReceiver. */
    @Test
    public void serviceSchedulesItsJobAndRestartsThroughTheReceiver() {
        com.dalnero.cube.TestEnv.server();
        org.robolectric.android.controller.ServiceController<BleProfileService> sc = Robolectric.buildService(BleProfileService.class).create();
        android.app.job.JobInfo job = null;
        // Picks the pending job whose service is BleJobService; if several matched, the last one
        // wins.
        for (android.app.job.JobInfo j : ((android.app.job.JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            if (BleJobService.class.getName().equals(j.getService().getClassName())) job = j;
        }
        assertTrue(job != null && job.isPeriodic());
        // the system runs the job
        assertEquals(false, Robolectric.buildService(BleJobService.class).create().get().onStartJob(null));
        assertEquals(BleProfileService.class.getName(), nextService().getComponent().getClassName());

        // After destroy and a looper idle, ServiceRestartReceiver starts BleProfileService again.
        sc.destroy();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(BleProfileService.class.getName(), nextService().getComponent().getClassName());
    }
}
