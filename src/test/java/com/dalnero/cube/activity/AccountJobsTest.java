/*
 * Drives the app's start, account and session screens under Robolectric and checks each outcome
 * against both the app's stored state and the server reached through TestEnv.server(). Each test
 * opens screens with open() or follow(), acts on them with type(), click() and dialogYes(), and
 * waits with waitStarted() or TestEnv.waitUntil() for asynchronous answers. The http() helpers
 * talk to the server directly, both to seed accounts, trackers and shares and to confirm what the
 * app changed there. BleProfileService is created lazily by service() and registered for binding
 * before any screen that binds to it opens. Every controller opened through open() is kept in one
 * list so tearDown can close it together with the service.
 */
package com.dalnero.cube.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalnero.cube.R;
import com.dalnero.cube.TestEnv;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.cube.newUI.NewAboutActivity;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.cube.newUI.NewNetChangePasswordActivity;
import com.dalnero.cube.service.BleProfileService;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.EmailMessage;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.nbiot.ui.device.NBPermissionActivity;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.google.gson.JsonObject;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.okgo.cookie.store.SPCookieStore;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Start, account and session, each from the screen the app opens for
 * it, on the server replacement, with BleProfileService created and bound as the screens ask.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Robolectric's application; it is read fresh for each test in setUp and passed to
     * preferences, DateUtil and permission shadows.
     */
    private Application app;
    /**
     * Stays null until service() first runs, so tests that never touch the service do not create
     * it; tearDown receives it either way.
     */
    private ServiceController<BleProfileService> service;
    /**
     * Every controller opened through open(), kept so tearDown can close all of them after the
     * test; a splash built by splash() is not added here.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Runs before every test: the server is touched first so its base URL is there for http() and
     * the screens, then location is granted so screens do not stop on a permission request.
     */
    @Before
    public void setUp() {
        // The returned value is discarded; only the call matters here.
        TestEnv.server();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Hands every opened screen and the service, which may still be null, to TestEnv so each test
     * starts without leftovers from the one before.
     */
    @After
    public void tearDown() {
        TestEnv.close(opened, service);
    }

    // ------------------------------------------------------------------ helpers

    /** The service as every screen starts it; bindService(BleProfileService) then connects to it. */
    private BleProfileService service() {
        // Creation and bind registration happen only once per test; later calls just return the
        // running instance, so tests may call service() both to warm it up and to read from it.
        if (service == null) {
            service = Robolectric.buildService(BleProfileService.class).create();
            // Registers the binder from onBind so that any bindService call a screen makes for
            // this component connects to this same instance, and state read through service()
            // matches what the screens used.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, BleProfileService.class), service.get().onBind(new Intent()));
        }
        return service.get();
    }

    /**
     * setup() takes the activity through create, start and resume; idling the main looper
     * afterwards runs work the screen posted while starting, so its views are settled when the
     * caller reads them.
     */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** Opens the screen that the given activity started last (asserting its class). */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T follow(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second follow()
        // from the same screen sees only later starts.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " not started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return open(cls, next);
    }

    /**
     * The one-slot array carries the intent out of the lambda, which may only capture effectively
     * final locals; the condition stores whatever it polled, so the returned intent is the very
     * one that ended the wait.
     */
    private Intent waitStarted(Activity from, String what) {
        Intent[] next = new Intent[1];
        TestEnv.waitUntil(what, () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * performClick returns true only when a click listener ran, so a view with no handler fails
     * here rather than silently doing nothing; the looper is idled so work the click posted has
     * run before the next step.
     */
    private static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("no view " + id, v);
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only sets the field text; nothing is submitted until a following click().
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Returns null both when no dialog was ever made and when the latest one has been dismissed,
     * so callers see only a dialog that is on screen.
     */
    private static Dialog latestShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * Fails at once when nothing is showing, so it fits checks done right after a synchronous
     * click.
     */
    private static String dialogMessage() {
        Dialog d = latestShowing();
        assertNotNull("no dialog shown", d);
        return ((TextView) d.findViewById(R.id.message)).getText().toString();
    }

    /** The message of the dialog on screen, "" while none (or only the wait dialog) shows. */
    private static String shownMessage() {
        // Never asserts, which makes it safe to poll inside waitUntil while the answer is still on
        // its way: a dialog without a message view (such as a wait dialog) reads as "".
        Dialog d = latestShowing();
        TextView m = d == null ? null : d.findViewById(R.id.message);
        return m == null ? "" : m.getText().toString();
    }

    /**
     * Presses the yes button of the dialog now on screen and idles the looper so the action behind
     * it has run before the next assertion.
     */
    private static void dialogYes() {
        Dialog d = latestShowing();
        assertNotNull("no dialog shown", d);
        assertTrue(d.findViewById(R.id.yes).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String unique(String job) {
        return job + "-" + System.nanoTime() + "@example.com";
    }

    /**
     * One client reused for every direct call to the server.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    /** A call straight to the server replacement (the test's own look at the server state). */
    private static JSONObject http(String path, String json) throws Exception {
        Request.Builder b = new Request.Builder().url(TestEnv.server().baseUrl() + path);
        if (json != null) b.post(RequestBody.create(MediaType.parse("application/json"), json));
        try (Response r = HTTP.newCall(b.build()).execute()) {
            String body = r.body().string();
            JSONObject o = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
            o.put("httpCode", r.code());
            return o;
        }
    }

    /**
     * Fails the test with the server's whole answer when "result" is not true, so later steps can
     * rely on the account existing; the returned token authorises the other server calls.
     */
    private static String serverSignup(String email, String password) throws Exception {
        JSONObject o = http("api/auth/signup", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}");
        assertTrue(o.toString(), o.optBoolean("result"));
        return o.getString("token");
    }

    /**
     * optBoolean yields false when "result" is missing, so any refusal, whatever its shape, counts
     * as not signed in.
     */
    private static boolean serverSignsIn(String email, String password) throws Exception {
        return http("api/auth/signin", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}").optBoolean("result");
    }

    /** A tracker made known to the server and bound to the user of the token; returns its MAC. */
    private static String serverTracker(String token, String imei) throws Exception {
        // The serial is the IMEI behind "SN", so it is unique whenever the IMEI is.
        String sn = "SN" + imei;
        // The first byte after C0 is random and the last four are the character codes of IMEI
        // characters 10 to 13; for IMEI "861234567890000" those are '9','0','0','0', giving
        // C0:??:39:30:30:30.
        String mac = String.format("C0:%02X:%02X:%02X:%02X:%02X", (int) (Math.random() * 255), imei.charAt(10) & 0xff,
                imei.charAt(11) & 0xff, imei.charAt(12) & 0xff, imei.charAt(13) & 0xff);
        // The tracker is first put in the server's store and then bound through the API with the
        // owner's token, the same call path the app's account would see; a status other than 200
        // fails the test.
        TestEnv.store().addTracker(sn, imei, mac, "CUBE_GPS");
        JSONObject o = http("nb/api/device/bindUser?token=" + token, "{\"sn\":\"" + sn + "\"}");
        assertEquals(o.toString(), 200, o.getInt("httpCode"));
        return mac;
    }

    private static String imei() {
        // Pads "86" plus the nanoTime digits with zeros and cuts to 15 characters, e.g. nanoTime
        // 1234567890 gives "861234567890000"; with typical nanoTime lengths the zeros are cut off
        // and the tail varies between calls.
        String n = Long.toString(System.nanoTime());
        return ("86" + n + "000000000000000").substring(0, 15);
    }

    /** Signs in through the service the way the sign-in screen asks it ("request login"). */
    private void signIn(String email, String password) {
        // The service must exist before the event is posted, since the request goes to it through
        // the EventBus.
        service();
        MessageEvent e = new MessageEvent("");
        e.setRequest("request login");
        e.setEmailMessage(new EmailMessage(email, password));
        EventBus.getDefault().post(e);
        // Signed in means both the saved e-mail matches and a non-empty token is stored; checking
        // only one could pass while the sign-in is half done.
        TestEnv.waitUntil("signed in", () -> email.equals(DateUtil.readEmailID(app))
                && !SharedPreferencesHelper.getInstance(app).getToken().isEmpty());
    }

    private boolean hasDevice(String mac) {
        // Compares ignoring case because serverTracker formats the MAC with upper-case hex while
        // the service's list may use either case.
        for (BleConnStateData d : service().getConnStateList()) {
            if (mac.equalsIgnoreCase(d.getAddress())) return true;
        }
        return false;
    }

    /** Runs the splash as the launcher starts it and returns the screen it opens. */
    private Intent splash(Intent start) {
        // A new splash is built for every call, so repeated calls in one test see the preferences
        // as they stand at that moment; the splash is not put in the opened list.
        StartFlashActivity a = Robolectric.buildActivity(StartFlashActivity.class, start).setup().get();
        return waitStarted(a, "splash to open the next screen");
    }

    /**
     * Throws if the intent has no explicit component, which surfaces as a test error.
     */
    private static String cls(Intent i) {
        return i.getComponent().getClassName();
    }

    // ------------------------------------------------------------------ one test per job

    /** Fresh install → sign-in choice; saved e-mail+password → permission screen while the flag is unset, home once set. */
    @Test
    public void splashRouting() {
        // The three checks build on each other: nothing saved, then a saved e-mail and password,
        // then the same plus the permission flag, each read by a fresh splash.
        assertEquals(NetReadyCreateSignInActivity.class.getName(), cls(splash(new Intent(Intent.ACTION_MAIN))));

        DateUtil.saveEmailInfo(app, "a1@example.com", "secret1");
        assertEquals(NBPermissionActivity.class.getName(), cls(splash(new Intent(Intent.ACTION_MAIN))));

        SharedPreferencesHelper.getInstance(app).put(SharedPreferencesHelper.KEY_PERMISSION_FLAG, true);
        assertEquals(NewDeviceListActivity.class.getName(), cls(splash(new Intent(Intent.ACTION_MAIN))));
    }

    /** A share link opened on the splash joins the shared tracker for the signed-in user, then home. */
    @Test
    public void joinSharedTrackerByLink() throws Exception {
        // The owner's token is needed both to bind the tracker and to create the share, so the
        // share points at a tracker the server knows.
        String ownerToken = serverSignup(unique("a2owner"), "secret22");
        String imei = imei();
        String mac = serverTracker(ownerToken, imei);
        String shareId = "share" + System.nanoTime();
        JSONObject made = http("nb/api/share/createShare?token=" + ownerToken, "{\"shareId\":\"" + shareId + "\",\"imei\":\"" + imei + "\"}");
        assertTrue(made.toString(), made.optBoolean("result"));

        // The member is a separate account signed in through the service, so the tracker can only
        // reach the member's list through the share.
        String member = unique("a2member");
        serverSignup(member, "secret22");
        signIn(member, "secret22");
        // Set after sign-in so the splash routes to home rather than to the permission screen.
        SharedPreferencesHelper.getInstance(app).put(SharedPreferencesHelper.KEY_PERMISSION_FLAG, true);

        // The share id travels as the "share" query parameter of a VIEW intent, the way a link
        // opened from outside reaches the splash.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cubeapp://open?share=" + shareId));
        assertEquals(NewDeviceListActivity.class.getName(), cls(splash(link)));

        // The device list is asked for explicitly after the join, then polled until the shared
        // tracker's MAC shows up in the service.
        MessageEvent e = new MessageEvent("");
        e.setRequest("request get devices list");
        EventBus.getDefault().post(e);
        TestEnv.waitUntil("shared tracker in the device list", () -> hasDevice(mac));
    }

    /** Continue as guest from the sign-in choice: the guest confirmation, then home in guest mode. */
    @Test
    public void continueAsGuest() {
        // Service and permission flag are prepared first so the guest path can bind and then route
        // to home instead of the permission screen.
        service();
        SharedPreferencesHelper.getInstance(app).put(SharedPreferencesHelper.KEY_PERMISSION_FLAG, true);
        NetReadyCreateSignInActivity choice = open(NetReadyCreateSignInActivity.class, new Intent());
        click(choice, R.id.createsignin_guest);
        // The guest choice asks for confirmation before doing anything; pressing yes is what turns
        // guest mode on.
        dialogYes();
        TestEnv.waitUntil("guest mode", () -> DateUtil.readGuestMode(app));
        assertEquals(NewDeviceListActivity.class.getName(), cls(shadowOf(choice).getNextStartedActivity()));
        // Guest mode stores no e-mail, which is what marks it apart from a signed-in session.
        assertEquals("", DateUtil.readEmailID(app));
    }

    /** The permission screen shows each permission's state, asks when a toggle is switched on, and "Continue" sets the flag and opens home. */
    @Test
    public void permissionOnboarding() {
        DateUtil.saveEmailInfo(app, "a3@example.com", "secret3");
        // Undoes the location grant from setUp so the toggle starts unchecked and switching it on
        // has something to request.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The splash intent is opened as is, so the permission screen receives whatever extras the
        // splash put in it.
        NBPermissionActivity p = open(NBPermissionActivity.class, splash(new Intent(Intent.ACTION_MAIN)));
        ToggleButton location = p.findViewById(R.id.tb_location_permission);
        assertFalse(location.isChecked());

        // A click on the unchecked toggle must issue a runtime request that includes fine
        // location; only the request is checked, not its answer.
        click(p, R.id.tb_location_permission);
        assertNotNull("location permission not asked", shadowOf(p).getLastRequestedPermission());
        assertTrue(Arrays.asList(shadowOf(p).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        click(p, R.id.permission_done);
        assertTrue(SharedPreferencesHelper.getInstance(app).getPermissionFlag());
        // Continue opens home even though location stayed denied.
        Intent home = shadowOf(p).getNextStartedActivity();
        assertEquals(NewDeviceListActivity.class.getName(), cls(home));
    }

    /** Create account from the sign-in choice: the account exists on the server and the app is signed in. */
    @Test
    public void createAccount() throws Exception {
        // The permission flag is not set in this test, so the screen opened after sign-up is the
        // permission screen, not home.
        service();
        NetReadyCreateSignInActivity choice = open(NetReadyCreateSignInActivity.class, new Intent());
        click(choice, R.id.createsignin_create);
        NetCreateAccountActivity create = follow(choice, NetCreateAccountActivity.class);

        String email = unique("a4");
        type(create, R.id.createaccount_email, email);
        type(create, R.id.createaccount_password, "secret44");
        click(create, R.id.button_createaccount);

        // Sign-up is asynchronous, so the test waits for the next screen instead of reading it
        // right after the click.
        Intent next = waitStarted(create, "sign-up to finish");
        assertEquals(NBPermissionActivity.class.getName(), cls(next));
        // Checked against the server with a separate sign-in, so the account really exists there
        // and not just in the app's preferences.
        assertTrue(serverSignsIn(email, "secret44"));
        assertEquals(email, DateUtil.readEmailID(app));
        assertTrue(service().getEmailLogIn());
    }

    /** Sign in with the right password → home, and the service has the user's tracker from the server. */
    @Test
    public void signInWithTheRightPassword() throws Exception {
        String email = unique("a5");
        // The tracker is bound before the app signs in, so finding it in the service proves the
        // list came from the server for this user.
        String token = serverSignup(email, "secret55");
        String mac = serverTracker(token, imei());
        SharedPreferencesHelper.getInstance(app).put(SharedPreferencesHelper.KEY_PERMISSION_FLAG, true);
        service();

        NetReadyCreateSignInActivity choice = open(NetReadyCreateSignInActivity.class, new Intent());
        click(choice, R.id.createsignin_signin);
        NetSignInActivity signIn = follow(choice, NetSignInActivity.class);
        type(signIn, R.id.signinaccount_email, email);
        type(signIn, R.id.signinaccount_password, "secret55");
        click(signIn, R.id.button_signin);

        Intent home = waitStarted(signIn, "sign-in to finish");
        assertEquals(NewDeviceListActivity.class.getName(), cls(home));
        // Home is told by this extra that it was reached from a sign-in.
        assertTrue(home.getBooleanExtra("com.dalnero.cube.EXTRA_LOGIN_FLAG", false));
        TestEnv.waitUntil("the user's tracker in the device list", () -> hasDevice(mac));
    }

    /** Admin path: the server's "code missing" refusal opens the verification-code dialog; the code then signs in. */
    @Test
    public void adminSignInWithVerificationCode() throws Exception {
        String email = unique("a5admin");
        serverSignup(email, "secret55");
        // makeAdmin ties the code "424242" to the account, which makes the server answer the first
        // sign-in with its "code missing" refusal.
        assertTrue(TestEnv.store().makeAdmin(email, "424242"));
        SharedPreferencesHelper.getInstance(app).put(SharedPreferencesHelper.KEY_PERMISSION_FLAG, true);
        service();
        NetSignInActivity signIn = open(NetSignInActivity.class, new Intent());
        type(signIn, R.id.signinaccount_email, email);
        type(signIn, R.id.signinaccount_password, "secret55");
        click(signIn, R.id.button_signin);

        // The code dialog is told apart from other dialogs by its edit_currentpassword field; a
        // message dialog would not match.
        TestEnv.waitUntil("verification-code dialog", () -> latestShowing() != null
                && latestShowing().findViewById(R.id.edit_currentpassword) != null);
        Dialog codeDialog = latestShowing();
        ((EditText) codeDialog.findViewById(R.id.edit_currentpassword)).setText("424242");
        // No looper idle after this click; waitStarted below polls until the resulting start
        // appears.
        assertTrue(codeDialog.findViewById(R.id.yes).performClick());

        Intent home = waitStarted(signIn, "admin sign-in to finish");
        assertEquals(NewDeviceListActivity.class.getName(), cls(home));
        assertEquals(email, DateUtil.readEmailID(app));
    }

    /** Forgot password (from sign-in): the server records the reset for that e-mail and the app says the mail went out. */
    @Test
    public void forgotPassword() throws Exception {
        // The account must exist because the server makes a reset only for known e-mails, as
        // forgotPasswordUnknownEmail shows.
        String email = unique("a7");
        serverSignup(email, "secret77");
        service();
        NetSignInActivity signIn = open(NetSignInActivity.class, new Intent());
        click(signIn, R.id.button_forgotpassword);
        NetForgotPasswordActivity forgot = follow(signIn, NetForgotPasswordActivity.class);

        type(forgot, R.id.forgot_email, email);
        click(forgot, R.id.button_forgot);
        // The success dialog's text is matched word for word against the app's own string
        // resource.
        TestEnv.waitUntil("success dialog", () -> app.getString(R.string.forgot_send_success_message).equals(shownMessage()));
        assertNotNull(TestEnv.store().resetTokenOf(email));
    }

    /** Password e-mail for a "new login" account (from the sign-in choice), then on to sign-in. */
    @Test
    public void passwordEmailForNewLogin() throws Exception {
        String email = unique("a8");
        serverSignup(email, "secret88");
        service();
        NetReadyCreateSignInActivity choice = open(NetReadyCreateSignInActivity.class, new Intent());
        // This button leads to the screen that sends a password e-mail to an existing account
        // rather than creating one.
        click(choice, R.id.login_button_new);
        NetFBEmailActivity fb = follow(choice, NetFBEmailActivity.class);

        type(fb, R.id.signinaccount_email, email);
        click(fb, R.id.button_signin);
        TestEnv.waitUntil("success dialog", () -> app.getString(R.string.forgot_send_success_message).equals(shownMessage()));
        assertNotNull(TestEnv.store().resetTokenOf(email));
        // Confirming the success dialog is what moves on to the sign-in screen.
        dialogYes();
        assertEquals(NetSignInActivity.class.getName(), cls(shadowOf(fb).getNextStartedActivity()));
    }

    /** Change password from About: afterwards only the new password signs in. */
    @Test
    public void changePassword() throws Exception {
        String email = unique("a9");
        serverSignup(email, "secret99");
        signIn(email, "secret99");
        NewAboutActivity about = open(NewAboutActivity.class, new Intent());
        // The view id is used exactly as the layout defines it.
        click(about, R.id.tv_cahngepassword);
        NewNetChangePasswordActivity change = follow(about, NewNetChangePasswordActivity.class);

        type(change, R.id.edt_old_password, "secret99");
        type(change, R.id.edt_new_password, "newpass99");
        type(change, R.id.edt_confirm_password, "newpass99");
        click(change, R.id.button_changepassword);
        // The screen finishes synchronously on a valid submission, before the server has answered.
        assertTrue(change.isFinishing());
        // The locally saved password changes only once the server accepted the change, so waiting
        // on it marks the end of the round trip.
        TestEnv.waitUntil("new password stored", () -> "newpass99".equals(DateUtil.readEmailPassword(app)));
        assertTrue(serverSignsIn(email, "newpass99"));
        // The old password must now fail, proving a real change and not a second valid password.
        assertFalse(serverSignsIn(email, "secret99"));
    }

    /** Sign out from About: back to the sign-in choice, session gone on the server and in the app. */
    @Test
    public void signOut() throws Exception {
        String email = unique("a10");
        serverSignup(email, "secret10");
        service();
        // Signs in through the screen rather than signIn() so the token read next is the one this
        // session stores.
        NetSignInActivity signIn = open(NetSignInActivity.class, new Intent());
        type(signIn, R.id.signinaccount_email, email);
        type(signIn, R.id.signinaccount_password, "secret10");
        click(signIn, R.id.button_signin);
        waitStarted(signIn, "sign-in to finish");
        String token = SharedPreferencesHelper.getInstance(app).getToken();
        NewAboutActivity about = open(NewAboutActivity.class, new Intent());

        click(about, R.id.tv_logout);
        dialogYes();
        Intent next = waitStarted(about, "sign-in choice after sign-out");
        assertEquals(NetReadyCreateSignInActivity.class.getName(), cls(next));
        // The stored token is replayed directly; 403 shows the server ended the session and not
        // just the app.
        assertEquals(403, http("api/users/me?token=" + token, null).getInt("httpCode"));
        assertEquals("", DateUtil.readEmailID(app));
        // The app clears both the saved e-mail and the token, and the service no longer counts an
        // e-mail login.
        assertEquals("", SharedPreferencesHelper.getInstance(app).getToken());
        assertFalse(service().getEmailLogIn());
        // the next start of the app asks again
        assertEquals(NetReadyCreateSignInActivity.class.getName(), cls(splash(new Intent(Intent.ACTION_MAIN))));
    }

    /** Profile photo picked through the image picker is uploaded; the e-mail-alert switch is stored on the server. */
    @Test
    public void profilePhotoAndEmailAlerts() throws Exception {
        String email = unique("a11");
        serverSignup(email, "secret11");
        signIn(email, "secret11");
        String token = SharedPreferencesHelper.getInstance(app).getToken();
        // Granted so the gallery path goes straight to the picker instead of asking for media
        // access.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        NewAboutActivity about = open(NewAboutActivity.class, new Intent());
        // The alert toggle turns checked once the profile has loaded, so this wait doubles as
        // "profile loaded" and as the starting state for the switch below.
        TestEnv.waitUntil("profile loaded", () -> ((ToggleButton) about.findViewById(R.id.send_email_btn)).isChecked());

        click(about, R.id.nb_iv_user_image);
        ViewGroup sheet = latestShowing().findViewById(R.id.lLayout_content);
        // The sheet's last child is taken as the gallery entry; clicking it starts the picker for
        // a result.
        sheet.getChildAt(sheet.getChildCount() - 1).performClick(); // the gallery
        Intent pick = shadowOf(about).getNextStartedActivityForResult().intent;
        assertEquals(ImageGridActivity.class.getName(), cls(pick));
        // A small temp file is enough, as only the upload is checked, not the image.
        File photo = File.createTempFile("a11", ".jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        ImageItem item = new ImageItem();
        item.path = photo.getAbsolutePath();
        ArrayList<ImageItem> items = new ArrayList<>();
        items.add(item);
        // Delivers the picker's answer as ImagePicker does, with the result code and the item list
        // under its extra, so the screen runs its normal upload path.
        shadowOf(about).receiveResult(pick, ImagePicker.RESULT_CODE_ITEMS, new Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, items));
        // The lambda cannot throw checked exceptions, so a failed HTTP call is rethrown as an
        // AssertionError and ends the wait with that cause.
        TestEnv.waitUntil("photo on the server", () -> {
            try {
                return http("api/users/me?token=" + token, null).optString("profileImageURL").contains("uploads/users/");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        ((ToggleButton) about.findViewById(R.id.send_email_btn)).performClick();
        TestEnv.waitUntil("e-mail alerts off on the server", () -> {
            try {
                // optBoolean defaults to true, so a missing field counts as still on and only an
                // explicit false ends the wait.
                return !http("api/users/me?token=" + token, null).optBoolean("isSendEmailAlert", true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** About shows the manifest's version and asks the server for the latest; a newer build shows the label and the version row opens the store. */
    @Test
    public void appUpdateCheck() throws Exception {
        String email = unique("a12");
        serverSignup(email, "secret12");
        signIn(email, "secret12");
        // The installed build is read from the package manager so the server's build can be set
        // relative to it.
        int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // One above the installed build, so the server reports a newer one;
        // noUpdateWhenServerBuildIsNotNewer uses the same build instead.
        setLatestBuild(installed + 1);
        NewAboutActivity about = open(NewAboutActivity.class, new Intent());
        // The version text comes from the manifest, not from the server.
        assertEquals("1.0 (build: 1)", ((TextView) about.findViewById(R.id.tv_app_firmware)).getText().toString());
        TestEnv.waitUntil("update label", () -> about.findViewById(R.id.appversion_tx).getVisibility() == View.VISIBLE);

        click(about, R.id.cube_appversion_rl);
        Intent store = shadowOf(about).getNextStartedActivity();
        assertNotNull(store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The row opens the store page for this package, not the downloadUrl sent by the server.
        assertEquals("market://details?id=" + app.getPackageName(), store.getData().toString());
    }

    /**
     * Only the build number differs between the update and no-update tests, while "version" is
     * "9.9." plus the build in both (e.g. build 2 gives "9.9.2"), so the label follows the build;
     * the key names are those the server's store reads.
     */
    private static void setLatestBuild(int build) {
        JsonObject v = new JsonObject();
        v.addProperty("version", "9.9." + build);
        v.addProperty("description", "test build");
        v.addProperty("releaseDate", "2026-01-01");
        v.addProperty("downloadUrl", "https://play.example/app");
        v.addProperty("buildVerison", build);
        v.addProperty("isMandatory", false);
        v.addProperty("isForce", false);
        // Stored under the "Android" platform.
        TestEnv.store().setLatestVersion("Android", v);
    }

    /** Delete account from About: after the confirmation the account is gone on the server and the app is at the sign-in choice. */
    @Test
    public void deleteAccount() throws Exception {
        String email = unique("a13");
        serverSignup(email, "secret13");
        signIn(email, "secret13");
        NewAboutActivity about = open(NewAboutActivity.class, new Intent());
        click(about, R.id.removeaccount_tx);
        RemoveAccountActivity remove = follow(about, RemoveAccountActivity.class);
        // The removal screen shows the signed-in account's e-mail, so the user sees which account
        // goes.
        assertEquals(email, ((TextView) remove.findViewById(R.id.removeaccount_email)).getText().toString());

        click(remove, R.id.removeaccount_confirm);
        // Nothing is removed until the confirmation dialog's yes.
        dialogYes();
        Intent next = waitStarted(remove, "sign-in choice after removal");
        assertEquals(NetReadyCreateSignInActivity.class.getName(), cls(next));
        // A refused sign-in shows the account is gone on the server.
        assertFalse(serverSignsIn(email, "secret13"));
        assertEquals("", DateUtil.readEmailID(app));
    }

    // ------------------------------------------------------------------ rules and error paths

    /** Splash branches besides the fresh-install and saved-sign-in routing: guest mode counts only with a stored session cookie; an old install (version stored, no build) without Dialog-CUBE records starts in guest mode. */
    @Test
    public void splashGuestAndOldInstallBranches() {
        // Guest mode without a stored session cookie is not enough; the splash still opens the
        // sign-in choice.
        DateUtil.saveGuestMode(app, true);
        assertEquals(NetReadyCreateSignInActivity.class.getName(), cls(splash(new Intent(Intent.ACTION_MAIN))));

        // The cookie is parsed against the server's base URL so its domain matches the one the app
        // sends cookies to.
        HttpUrl url = HttpUrl.get(TestEnv.server().baseUrl());
        new SPCookieStore(app).saveCookie(url, Collections.singletonList(Cookie.parse(url, "token=guest123; Path=/")));
        // The flag is needed too; without it the splash would stop at the permission screen rather
        // than home.
        SharedPreferencesHelper.getInstance(app).put(SharedPreferencesHelper.KEY_PERMISSION_FLAG, true);
        assertEquals(NewDeviceListActivity.class.getName(), cls(splash(new Intent(Intent.ACTION_MAIN))));

        // Clears the cookie and guest mode so the third check starts from neither.
        new SPCookieStore(app).removeAllCookie();
        DateUtil.saveGuestMode(app, false);
        // commit() writes synchronously, so the splash built next already sees a stored version
        // with no build.
        app.getSharedPreferences("szeureka_bleinstall", android.content.Context.MODE_PRIVATE).edit()
                .putString("szeureka_version", "1.0.0").remove("szeureka_build").commit();
        assertEquals(NewDeviceListActivity.class.getName(), cls(splash(new Intent(Intent.ACTION_MAIN))));
        // The old-install branch switches guest mode on by itself.
        assertTrue(DateUtil.readGuestMode(app));
    }

    /** Sign-up checks in the code's order: empty, short password, malformed e-mail; a taken e-mail shows the server's reason and stays. */
    @Test
    public void createAccountRefusals() throws Exception {
        String taken = unique("taken");
        serverSignup(taken, "secret00");
        service();
        NetCreateAccountActivity create = open(NetCreateAccountActivity.class, new Intent());

        // An e-mail of only spaces counts as empty, so the e-mail is trimmed before the check.
        type(create, R.id.createaccount_email, "   ");
        type(create, R.id.createaccount_password, "secret00");
        click(create, R.id.button_createaccount);
        assertEquals(app.getString(R.string.email_or_password_empty), dialogMessage());

        // A malformed e-mail with a five-character password reports the length, which shows length
        // is checked before format.
        type(create, R.id.createaccount_email, "not-an-email");
        type(create, R.id.createaccount_password, "12345");
        click(create, R.id.button_createaccount);
        assertEquals(app.getString(R.string.password_less_length), dialogMessage());

        // Six characters pass the length check, so the format message appears next.
        type(create, R.id.createaccount_password, "123456");
        click(create, R.id.button_createaccount);
        assertEquals(app.getString(R.string.email_format_incorrect), dialogMessage());

        type(create, R.id.createaccount_email, taken);
        click(create, R.id.button_createaccount);
        // Waits for the server's own text; nothing the app shows locally contains "already".
        TestEnv.waitUntil("server refusal", () -> shownMessage().contains("already"));
        // No screen started and no e-mail saved: a refused sign-up leaves the user on the form.
        assertNull(shadowOf(create).getNextStartedActivity());
        assertEquals("", DateUtil.readEmailID(app));
    }

    /** A wrong password shows the server's reason in the code's dialog and leaves the app signed out; empty fields never reach the server. */
    @Test
    public void signInRefusals() throws Exception {
        String email = unique("wrongpw");
        serverSignup(email, "secret00");
        service();
        NetSignInActivity signIn = open(NetSignInActivity.class, new Intent());

        // Both fields are still empty, so the message appears synchronously without any server
        // call.
        click(signIn, R.id.button_signin);
        assertEquals(app.getString(R.string.email_or_password_empty), dialogMessage());

        type(signIn, R.id.signinaccount_email, email);
        type(signIn, R.id.signinaccount_password, "wrong000");
        click(signIn, R.id.button_signin);
        // The refusal text comes from the server, so the test waits for it instead of reading it
        // right after the click.
        TestEnv.waitUntil("refusal dialog", () -> shownMessage().contains("Invalid"));
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertEquals("", DateUtil.readEmailID(app));
        assertFalse(service().getEmailLogIn());
    }

    /** Signing in with another account than the saved one drops the old account's trackers from the list. */
    @Test
    public void signInWithAnotherAccountDropsOldDevices() throws Exception {
        String first = unique("first");
        String firstMac = serverTracker(serverSignup(first, "secret00"), imei());
        String second = unique("second");
        String secondMac = serverTracker(serverSignup(second, "secret00"), imei());
        SharedPreferencesHelper.getInstance(app).put(SharedPreferencesHelper.KEY_PERMISSION_FLAG, true);
        // The first account signs in through the service and the device list is requested
        // explicitly, so its tracker is known to be present before the switch.
        signIn(first, "secret00");
        MessageEvent e = new MessageEvent("");
        e.setRequest("request get devices list");
        EventBus.getDefault().post(e);
        TestEnv.waitUntil("first account's tracker", () -> hasDevice(firstMac));

        // The second account signs in through the screen, the path that has to notice the account
        // differs from the saved one.
        NetSignInActivity signIn = open(NetSignInActivity.class, new Intent());
        type(signIn, R.id.signinaccount_email, second);
        type(signIn, R.id.signinaccount_password, "secret00");
        click(signIn, R.id.button_signin);
        waitStarted(signIn, "sign-in to finish");
        TestEnv.waitUntil("second account's tracker", () -> hasDevice(secondMac));
        // Checked only after the second tracker arrived, so the list was already rebuilt for the
        // new account.
        assertFalse(hasDevice(firstMac));
    }

    /** Change password: a wrong current password, a confirmation that differs and a short new one are refused and the server keeps the old one. */
    @Test
    public void changePasswordRefusals() throws Exception {
        String email = unique("chgpw");
        serverSignup(email, "secret00");
        signIn(email, "secret00");
        NewNetChangePasswordActivity change = open(NewNetChangePasswordActivity.class, new Intent());

        // The current password is checked against the one the app stored at sign-in, so this
        // refusal needs no server call.
        type(change, R.id.edt_old_password, "notmine0");
        type(change, R.id.edt_new_password, "newpass00");
        type(change, R.id.edt_confirm_password, "newpass00");
        click(change, R.id.button_changepassword);
        assertEquals(app.getString(R.string.pleaseinput_rightpassword), dialogMessage());

        // Each attempt changes only some fields; the others keep their earlier text, so here only
        // the confirmation differs.
        type(change, R.id.edt_old_password, "secret00");
        type(change, R.id.edt_confirm_password, "newpass01");
        click(change, R.id.button_changepassword);
        assertEquals(app.getString(R.string.newpasword_verifypassword_notsame), dialogMessage());

        // With current password right and both new fields equal, only the three-character length
        // is left to fail.
        type(change, R.id.edt_new_password, "abc");
        type(change, R.id.edt_confirm_password, "abc");
        click(change, R.id.button_changepassword);
        assertEquals(app.getString(R.string.password_less_length), dialogMessage());
        // Still open after three refusals, and the server still accepts the original password.
        assertFalse(change.isFinishing());
        assertTrue(serverSignsIn(email, "secret00"));
    }

    /** Forgot password for an e-mail the server does not know: no reset is made and no success dialog appears. */
    @Test
    public void forgotPasswordUnknownEmail() throws Exception {
        service();
        NetForgotPasswordActivity forgot = open(NetForgotPasswordActivity.class, new Intent());
        String email = unique("nobody");
        type(forgot, R.id.forgot_email, email);
        click(forgot, R.id.button_forgot);
        // the refusal comes back within milliseconds; give it 1.5 s on the main looper
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(25)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No dialog at all, neither success nor error, is left on screen for an unknown e-mail.
        assertNull(latestShowing());
        assertNull(TestEnv.store().resetTokenOf(email));
    }

    /** A share link the server refuses still leaves the splash for home, and the user gets no device. */
    @Test
    public void refusedShareLinkStillGoesHome() throws Exception {
        String email = unique("badlink");
        serverSignup(email, "secret00");
        signIn(email, "secret00");
        String token = SharedPreferencesHelper.getInstance(app).getToken();
        SharedPreferencesHelper.getInstance(app).put(SharedPreferencesHelper.KEY_PERMISSION_FLAG, true);

        // No share with this id exists on the server.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cubeapp://open?share=no-such-share"));
        assertEquals(NewDeviceListActivity.class.getName(), cls(splash(link)));
        // A missing list counts the same as an empty one.
        JSONArray list = http("api/devices?token=" + token, null).optJSONArray("list");
        assertTrue(list == null || list.length() == 0);
    }

    /** The same build on the server as installed: no update label and the version row opens nothing. */
    @Test
    public void noUpdateWhenServerBuildIsNotNewer() throws Exception {
        String email = unique("samebuild");
        serverSignup(email, "secret00");
        signIn(email, "secret00");
        int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        setLatestBuild(installed);
        NewAboutActivity about = open(NewAboutActivity.class, new Intent());
        // The label is read as GONE after the screen has started.
        TestEnv.waitUntil("version answer", () -> about.findViewById(R.id.appversion_tx).getVisibility() == View.GONE);
        // Drains every start queued while About was opening, so the check after the click sees
        // only what the click started.
        while (shadowOf(about).getNextStartedActivity() != null) {
            // screens About itself opened while starting
        }
        click(about, R.id.cube_appversion_rl);
        // With the same build on the server the row starts nothing.
        assertNull(shadowOf(about).getNextStartedActivity());
    }
}
