package com.dalnero.cube.newUI;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.cube.R;
import com.dalnero.cube.TestEnv;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.EmailMessage;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;

import org.greenrobot.eventbus.EventBus;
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
 * Set-up shared by the home-screen and add-device tests: the app's service (bound by the screens),
 * a new user signed up through it, and devices bound to that user on the server replacement.
 */
final class HomeFixture {

    private static final AtomicInteger COUNTER = new AtomicInteger((int) (System.nanoTime() % 5000));

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<BleProfileService> service;
    final BleProfileService svc;
    final String email;
    final int n;
    ActivityController<NewDeviceListActivity> home;

    HomeFixture() {
        TestEnv.server();
        n = COUNTER.incrementAndGet();
        email = String.format(Locale.US, "home%d_%d@example.com", n, System.currentTimeMillis() % 100000);
        service = Robolectric.buildService(BleProfileService.class).create();
        svc = service.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleProfileService.class), svc.onBind(new Intent()));
    }

    /** Signs the new user up through the service ("request signup"), as the sign-up screen does. */
    HomeFixture signUp() {
        MessageEvent signup = new MessageEvent("");
        signup.setRequest("request signup");
        signup.setEmailMessage(new EmailMessage(email, "secret123"));
        EventBus.getDefault().post(signup);
        TestEnv.waitUntil("sign-up", () -> !SharedPreferencesHelper.getInstance().getToken().isEmpty()
                && email.equals(DateUtil.readEmailID(app)));
        SharedPreferencesHelper.getInstance(app).put(SharedPreferencesHelper.KEY_PERMISSION_FLAG, true);
        return this;
    }

    /** The user opens the e-mail's link; the app's next check ("request checked verified") sees it. */
    HomeFixture verified() {
        TestEnv.store().verifyEmail(email);
        MessageEvent check = new MessageEvent("");
        check.setRequest("request checked verified");
        EventBus.getDefault().post(check);
        TestEnv.waitUntil("verified", () -> svc.getEmailLogInState() == 0);
        return this;
    }

    /** Another account binds this tracker serial first (through the server, as its own phone would). */
    static void otherUserBinds(String sn) throws Exception {
        String other = "other" + System.nanoTime() + "@example.com";
        String reply = post("api/auth/signup", "{\"email\":\"" + other + "\",\"password\":\"secret123\"}");
        String token = new org.json.JSONObject(reply).getString("token");
        post("nb/api/device/bindUser?AddMode=input&token=" + token, "{\"name\":\"Theirs\",\"sn\":\"" + sn + "\"}");
    }

    String serial(String prefix) {
        return String.format(Locale.US, "%s%07d", prefix, n % 10000000).substring(0, 9);
    }

    String mac(int kind) {
        return String.format(Locale.US, "C4:%02X:22:33:%02X:%02X", kind, (n >> 8) & 0xff, n & 0xff);
    }

    /** A tracker made known to the server and bound to the user, as the add-tracker flow leaves it. */
    String bindTracker(String sn, String imei, String mac, String name) throws Exception {
        TestEnv.store().addTracker(sn, imei, mac, null);
        post("nb/api/device/bindUser?AddMode=input&token=" + token(),
                "{\"name\":\"" + name + "\",\"sn\":\"" + sn + "\"}");
        return imei;
    }

    /** A Bluetooth tag bound to the user on the server (api/status/bind), as the add-tag flow leaves it. */
    void bindTag(String mac, String name) throws Exception {
        post("api/status/bind?token=" + token(), "{\"mac\":\"" + mac + "\",\"name\":\"" + name + "\"}");
    }

    /** A tracker with a running paid plan (set by the test: the billing stand-in never takes payment). */
    void bindPaidTracker(String sn, String imei, String mac, String name) throws Exception {
        TestEnv.store().addTracker(sn, imei, mac, null);
        post("nb/api/device/bindUser?AddMode=input&token=" + token(), "{\"name\":\"" + name + "\",\"sn\":\"" + sn
                + "\",\"nbCurrentSubscription\":{\"status\":\"active\",\"planCd\":\"MONTH\",\"isCanceled\":false}}");
    }

    /** A tracker bound with these extra fields (as the server keeps them: plan, working mode...). */
    void bindTrackerWith(String sn, String imei, String mac, String name, String extraJsonFields) throws Exception {
        TestEnv.store().addTracker(sn, imei, mac, null);
        post("nb/api/device/bindUser?AddMode=input&token=" + token(), "{\"name\":\"" + name + "\",\"sn\":\"" + sn + "\"," + extraJsonFields + "}");
    }

    /** Another account owns this tracker and shares it with the user (share link created and joined). */
    void joinSharedTracker(String sn, String imei, String mac, String name) throws Exception {
        TestEnv.store().addTracker(sn, imei, mac, null);
        String other = "owner" + System.nanoTime() + "@example.com";
        String ownerToken = new org.json.JSONObject(post("api/auth/signup", "{\"email\":\"" + other + "\",\"password\":\"secret123\"}")).getString("token");
        post("nb/api/device/bindUser?AddMode=input&token=" + ownerToken, "{\"name\":\"" + name + "\",\"sn\":\"" + sn + "\"}");
        String shareId = "S" + System.nanoTime();
        post("nb/api/share/createShare?token=" + ownerToken, "{\"shareId\":\"" + shareId + "\",\"imei\":\"" + imei + "\"}");
        post("nb/api/share/joinDevice?token=" + token(), "{\"shareId\":\"" + shareId + "\"}");
    }

    static String token() {
        return SharedPreferencesHelper.getInstance().getToken();
    }

    /** Starts the home screen as the sign-in flow does and waits for the rows (rows < 0: no wait). */
    NewDeviceListActivity openHome(int rows) {
        Intent i = new Intent(app, NewDeviceListActivity.class);
        i.putExtra("com.dalnero.cube.EXTRA_LOGIN_FLAG", true);
        home = Robolectric.buildActivity(NewDeviceListActivity.class, i).setup();
        NewDeviceListActivity a = home.get();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the service connection arrives
        if (rows >= 0) TestEnv.waitUntil(rows + " rows on the home list", () -> listRows(a).size() == rows);
        return a;
    }

    static RecyclerView recycler(NewDeviceListActivity a) {
        return a.findViewById(R.id.recyclerView);
    }

    /** The names shown in the list rows, top to bottom. */
    static List<String> listRows(NewDeviceListActivity a) {
        RecyclerView rv = recycler(a);
        List<String> names = new ArrayList<>();
        if (rv == null || rv.getVisibility() != View.VISIBLE) return names;
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.listview_dev_name);
            if (t != null) names.add(t.getText().toString());
        }
        return names;
    }

    /** The row's own content view (inside SwipeRecyclerView's swipe-menu frame): the one that takes the item click. */
    static View row(NewDeviceListActivity a, String name) {
        RecyclerView rv = recycler(a);
        listRows(a);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.listview_dev_name);
            if (t != null && name.equals(t.getText().toString())) {
                View clickable = null;
                for (View v = t; v != rv; v = (View) v.getParent()) {
                    if (v.hasOnClickListeners()) clickable = v;
                }
                return clickable;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Titles of the markers on the home map tab (GoogleMapFragment's map). */
    static List<String> markerTitles(NewDeviceListActivity a) {
        List<String> titles = new ArrayList<>();
        try {
            for (androidx.fragment.app.Fragment fr : a.getSupportFragmentManager().getFragments()) {
                if (!(fr instanceof com.dalnero.cube.fragment.GoogleMapFragment)) continue;
                java.lang.reflect.Field m = fr.getClass().getDeclaredField("mMap");
                m.setAccessible(true);
                Object map = m.get(fr);
                if (map == null) continue;
                java.lang.reflect.Field ms = map.getClass().getDeclaredField("markers");
                ms.setAccessible(true);
                for (Object mk : (List<?>) ms.get(map)) {
                    titles.add(((com.google.android.gms.maps.model.Marker) mk).getTitle());
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return titles;
    }

    /** Swipes the row open as a user does (its right swipe menu) and taps the menu's delete item. */
    static void swipeDelete(NewDeviceListActivity a, String name) {
        View content = row(a, name);
        View v = content;
        while (!(v instanceof com.yanzhenjie.recyclerview.SwipeMenuLayout)) v = (View) v.getParent();
        com.yanzhenjie.recyclerview.SwipeMenuLayout layout = (com.yanzhenjie.recyclerview.SwipeMenuLayout) v;
        layout.smoothOpenRightMenu();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        ViewGroup menu = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View c = layout.getChildAt(i);
            if (c instanceof com.yanzhenjie.recyclerview.SwipeMenuView && ((ViewGroup) c).getChildCount() > 0) menu = (ViewGroup) c;
        }
        if (menu == null) throw new AssertionError("no swipe menu on row " + name);
        listRows(a); // the frame's layout pass, as before a real tap (rows rebound by list refreshes get their positions back)
        menu.getChildAt(0).performClick();
    }

    /** The newest showing dialog of this class (other pop-ups of the home screen may be open too). */
    static android.app.Dialog dialog(Class<? extends android.app.Dialog> cls) {
        List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.app.Dialog d = shown.get(i);
            if (cls.isInstance(d) && d.isShowing()) return d;
        }
        return null;
    }

    /** Taps a button (R.id.yes / R.id.no) of the newest showing dialog of this class. */
    static void dialogButton(Class<? extends android.app.Dialog> cls, int id) {
        android.app.Dialog d = dialog(cls);
        if (d == null) throw new AssertionError("no " + cls.getSimpleName() + " showing");
        d.findViewById(id).performClick();
    }

    /** The user's device list as the server has it (api/devices). */
    static String serverDevices() throws Exception {
        OkHttpClient client = new OkHttpClient();
        Request req = new Request.Builder().url(TestEnv.server().baseUrl() + "api/devices?token=" + token()).build();
        try (Response r = client.newCall(req).execute()) {
            return r.body().string();
        }
    }

    /** The server replacement's request log, one line per request (method, path, query, body). */
    static List<String> serverLog() {
        List<String> lines = new ArrayList<>();
        try {
            for (Object e : (List<?>) com.dalnero.stub.server.ApiStore.class.getMethod("getLogs").invoke(TestEnv.store())) {
                lines.add(String.valueOf(e));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return lines;
    }

    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    void close() {
        if (home != null) {
            try {
                home.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        service.destroy();
    }

    static String post(String path, String json) throws Exception {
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
