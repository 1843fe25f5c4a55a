package com.dalnero.nbiot.ui.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.TestEnv;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.nbiot.db.DeviceModelDao;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.EmailMessage;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Set-up for the data-plan tests: a signed-in user with trackers in the service's device list. */
public final class PlanFixture {

    private static final AtomicInteger COUNTER = new AtomicInteger((int) (System.nanoTime() % 5000));

    private static final List<ActivityController<?>> opened = new ArrayList<>();
    private static final List<ServiceController<?>> services = new ArrayList<>();

    private PlanFixture() {
    }

    /** Starts a screen as the app does (its controller is closed by closeAll). */
    public static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        opened.add(c);
        return c.setup();
    }

    /** Ends the screens and services of a test, so nothing stays registered on the app's EventBus. */
    public static void closeAll() {
        for (ActivityController<?> c : opened) {
            try {
                if (!c.get().isDestroyed()) c.pause().stop().destroy();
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

    /** A new user, signed up through the app's service, with one tracker bound to it. */
    public static final class User {
        public String email, imei, mac;
        public BleProfileService svc;

        public Intent intent(Class<? extends Activity> cls) {
            Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
            i.putExtra("imei", imei);
            i.putExtra("mac", mac);
            return i;
        }
    }

    /** The app's service, created as Android would and answering the screens' bindService. */
    public static BleProfileService service() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<BleProfileService> sc = Robolectric.buildService(BleProfileService.class).create();
        services.add(sc);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleProfileService.class), sc.get().onBind(new Intent()));
        return sc.get();
    }

    public static User user() throws Exception {
        TestEnv.server();
        int n = COUNTER.incrementAndGet();
        User u = new User();
        u.email = String.format(Locale.US, "plan%d_%d@example.com", n, System.currentTimeMillis() % 100000);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        u.svc = service();
        MessageEvent signup = new MessageEvent("");
        signup.setRequest("request signup");
        signup.setEmailMessage(new EmailMessage(u.email, "secret123"));
        EventBus.getDefault().post(signup);
        TestEnv.waitUntil("sign-up", () -> !SharedPreferencesHelper.getInstance().getToken().isEmpty()
                && u.email.equals(DateUtil.readEmailID(app)));
        u.imei = bindAnother();
        u.mac = new DeviceModelDao(app).queryByImei(u.imei).mac;
        return u;
    }

    /** Binds one more tracker to the signed-in user and refreshes the device list; returns its imei. */
    public static String bindAnother() throws Exception {
        int n = COUNTER.incrementAndGet();
        String sn = String.format(Locale.US, "PL%08d", n);
        String imei = String.format(Locale.US, "8677770%08d", n);
        TestEnv.store().addTracker(sn, imei, String.format(Locale.US, "D6:00:00:00:%02X:%02X", (n >> 8) & 0xff, n & 0xff), "CUBE_GPS_V2");
        post("nb/api/device/bindUser?AddMode=QR&token=" + SharedPreferencesHelper.getInstance().getToken(),
                "{\"sn\":\"" + sn + "\",\"name\":\"Second " + n + "\"}");
        refreshList(imei);
        return imei;
    }

    /** What the home screen does: asks the service for the device list, here until imei is stored. */
    public static void refreshList(String imei) {
        MessageEvent list = new MessageEvent("");
        list.setRequest("request get devices list");
        EventBus.getDefault().post(list);
        DeviceModelDao dao = new DeviceModelDao(RuntimeEnvironment.getApplication());
        TestEnv.waitUntil("device list", () -> dao.queryByImei(imei) != null);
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

    public static String get(String url) throws Exception {
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return r.code() + " " + r.body().string();
        }
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent nextStarted(Activity a) {
        Intent[] next = new Intent[1];
        TestEnv.waitUntil("next screen from " + a.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** As nextStarted, letting the app's own delays (polls after a request) run: 0.5 s of them per check. */
    public static Intent nextStartedAfterDelays(Activity a) {
        Intent[] next = new Intent[1];
        TestEnv.waitUntil("next screen from " + a.getClass().getSimpleName(), () -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            return (next[0] = shadowOf(a).getNextStartedActivity()) != null;
        });
        return next[0];
    }

    /** Waits for a shown Self*Dialog (one with a message view) and returns it. */
    public static Dialog selfDialog() {
        Dialog[] d = new Dialog[1];
        TestEnv.waitUntil("dialog", () -> {
            for (Dialog x : ShadowDialog.getShownDialogs()) {
                if (x.isShowing() && x.findViewById(R.id.message) != null) d[0] = x;
            }
            return d[0] != null;
        });
        return d[0];
    }

    public static String message(Dialog d) {
        return ((TextView) d.findViewById(R.id.message)).getText().toString();
    }

    public static void click(Dialog d, int id) {
        View v = d.findViewById(id);
        v.performClick();
    }

    /** Whether the app has logged (LogUtils / Log) a line containing this text. */
    public static boolean logged(String part) {
        return org.robolectric.shadows.ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains(part));
    }

    public static boolean anyLogPath(String prefix, String imei) {
        return TestEnv.store().getLogs().stream().anyMatch(e -> e.path.startsWith(prefix)
                && (imei == null || (e.query != null && e.query.contains(imei))));
    }
}
