/*
 * Drives the add-device flows from the home screen's "+" button through the intents the app really
 * starts. These cover serial entry and camera scan for trackers, connecting Bluetooth tags, naming
 * with category and photo, and the linked-device limit. HomeFixture signs up and verifies a user
 * before each test. Each following screen is built by follow(), which takes the intent the
 * previous screen started, checks its target and records the controller in opened. tearDown closes
 * those screens newest first, then the fixture. Server state is arranged through TestEnv.store()
 * and checked through HomeFixture.serverDevices().
 */
package com.dalnero.cube.newUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.EditText;

import com.dalnero.cube.R;
import com.dalnero.cube.TestEnv;
import com.dalnero.cube.service.BleProfileService;
import org.robolectric.shadows.ShadowToast;
import com.dalnero.cube.activity.ReadyScanActivity;
import com.dalnero.cube.domain.BleConnStateData;
import com.dalnero.stub.device.DeviceStandIn;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.nbiot.ui.newDevice.CustomCaptureActivity;
import com.dalnero.nbiot.ui.newDevice.NbSubscriptionActivity;
import com.dalnero.nbiot.ui.newDevice.NewNBReadyPowerUpActivity;
import com.dalnero.nbiot.ui.newDevice.NewNBReadyScanActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.dalnero.cube.activity.TutorialActivity;
import com.dalnero.cube.database.BleConnectedRecordDBManager;
import com.lzy.imagepicker.bean.ImageItem;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

/**
 * Adding a device from the home screen's "+", on the server
 * replacement and the stand-in devices.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceJobsTest {

    /**
     * nameCategoryPhoto replaces this fixture mid-test to simulate a restart, and tearDown closes
     * whichever fixture is current.
     */
    private HomeFixture f;
    /**
     * Controllers in the order their screens were started.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        f = new HomeFixture().signUp().verified();
    }

    @After
    public void tearDown() {
        // Walks backwards so each screen is closed before the screen that started it.
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // finished by the app
            }
        }
        f.close();
    }

    /** Starts the activity the app just started (the intent as the app built it). */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T follow(Activity from, Class<T> expected) {
        // getNextStartedActivity consumes the intent, so a second follow on the same screen
        // expects a second start.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " opened nothing", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist when the caller clicks.
        ActivityController<T> c = Robolectric.buildActivity(expected, next).setup();
        opened.add(c);
        return c.get();
    }

    /** Home "+" -> product choice -> GPS Tracker -> power-up -> serial screen. */
    private NewNBReadyScanActivity openSerialScreen() {
        NewDeviceListActivity home = f.openHome(-1);
        home.findViewById(R.id.features_blescan).performClick();
        NewNetSelectProductActivity products = follow(home, NewNetSelectProductActivity.class);
        TestEnv.waitUntil("product screen bound", () -> true);
        products.findViewById(R.id.nb_iv_add_1).performClick();
        NewNBReadyPowerUpActivity powerUp = follow(products, NewNBReadyPowerUpActivity.class);
        powerUp.findViewById(R.id.nb_ready_category_7).performClick();
        return follow(powerUp, NewNBReadyScanActivity.class);
    }

    private static void typeSerialAndNext(NewNBReadyScanActivity scan, String serial) {
        ((EditText) scan.findViewById(R.id.scanBLE_no)).setText(serial);
        scan.findViewById(R.id.scanBLE_next).performClick();
    }

    /**
     * Walks the view tree depth first and clicks every TextView whose text matches exactly and
     * that has a click listener. Unlike findFirst, it does not stop at the first match.
     */
    private static void clickText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.hasOnClickListeners()) {
            v.performClick();
            return;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) clickText(((android.view.ViewGroup) v).getChildAt(i), text);
        }
    }

    /**
     * Returns null while no SelfNoTitleSingleButtonDialog is found, otherwise all texts in its
     * window. This lets waitUntil poll for a message.
     */
    private static String dialogMessage() {
        android.app.Dialog d = HomeFixture.dialog(SelfNoTitleSingleButtonDialog.class);
        return d == null ? null : HomeFixture.texts(d.getWindow().getDecorView());
    }

    /** "+" opens the product choice; a typed 9-character serial is bound on the server and the plan screen follows. */
    @Test
    public void c1c2_addTrackerBySerial() throws Exception {
        String sn = f.serial("CA");
        // An eight-digit prefix plus f.n padded to seven digits gives 15 digits. For example, n =
        // 42 yields 863000000000042.
        String imei = "86300000" + String.format("%07d", f.n);
        TestEnv.store().addTracker(sn, imei, f.mac(5), null);

        NewNBReadyScanActivity scan = openSerialScreen();
        // Typing the serial in lower case shows the screen still binds a serial written in upper
        // case on the server.
        typeSerialAndNext(scan, sn.toLowerCase());

        // peek leaves the intent in place, so getNextStartedActivity below still returns it.
        TestEnv.waitUntil("plan screen after binding", () -> shadowOf(scan).peekNextStartedActivity() != null);
        Intent plan = shadowOf(scan).getNextStartedActivity();
        String next = plan.getComponent().getClassName();
        // Either plan screen is accepted, as long as it carries the bound imei and the deviceBind
        // flag.
        assertTrue(next, next.equals(NbSubscriptionActivity.class.getName())
                || next.equals(NewDeviceStripeChoosePlanActivity.class.getName()));
        assertEquals(imei, plan.getStringExtra("imei"));
        assertTrue(plan.getBooleanExtra("deviceBind", false));
        assertTrue(HomeFixture.serverDevices().contains(imei));
    }

    /** By the scan screen: the code the camera reads comes back to the serial screen, which binds it; the plan screen follows. */
    @Test
    public void addTrackerByScan() throws Exception {
        String sn = f.serial("CS");
        String imei = "86310000" + String.format("%07d", f.n);
        TestEnv.store().addTracker(sn, imei, f.mac(15), null);
        shadowOf(f.app).grantPermissions(Manifest.permission.CAMERA);

        NewNBReadyScanActivity scan = openSerialScreen();
        scan.findViewById(R.id.scanBLE_continue).performClick();
        // Kept before follow() consumes it, because receiveResult must be given the same request
        // intent.
        Intent toCapture = shadowOf(scan).peekNextStartedActivity();
        CustomCaptureActivity capture = follow(scan, CustomCaptureActivity.class);
        // Lets pending main-thread work finish so the capture screen's views are in place before
        // the search.
        shadowOf(Looper.getMainLooper()).idle();
        EditText code = findFirst(capture.getWindow().getDecorView(), EditText.class);
        code.setText(sn);
        clickText(capture.getWindow().getDecorView(), "OK");
        assertTrue(capture.isFinishing());
        // Hands the capture screen's result back to the serial screen, which then binds the code
        // as if it had been typed.
        shadowOf(scan).receiveResult(toCapture, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());

        TestEnv.waitUntil("plan screen after binding", () -> shadowOf(scan).peekNextStartedActivity() != null);
        assertEquals(imei, shadowOf(scan).getNextStartedActivity().getStringExtra("imei"));
        assertTrue(HomeFixture.serverDevices().contains(imei));
    }

    /**
     * Depth-first search returning the first view of the given type, or null if the tree has none.
     */
    private static <V extends View> V findFirst(View v, Class<V> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                V found = findFirst(((android.view.ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Errors: a malformed serial is refused on the phone; a serial bound to another user gives the code's message. */
    @Test
    public void serialErrors() throws Exception {
        String taken = f.serial("CB");
        TestEnv.store().addTracker(taken, "86400000" + String.format("%07d", f.n), f.mac(6), null);
        // Once another user holds this serial, the server refuses it for this account.
        HomeFixture.otherUserBinds(taken);

        NewNBReadyScanActivity scan = openSerialScreen();
        String wrongSerial = scan.getString(R.string.please_input_correctsn);

        // After each refusal the dialog's yes button is pressed, so the next attempt starts with
        // no dialog open.
        typeSerialAndNext(scan, "C1234567");            // 8 characters
        assertTrue(dialogMessage(), dialogMessage().contains(wrongSerial));
        HomeFixture.dialogButton(SelfNoTitleSingleButtonDialog.class, R.id.yes);

        typeSerialAndNext(scan, "X12345678");           // first letter not C, T or P
        assertTrue(dialogMessage(), dialogMessage().contains(wrongSerial));
        HomeFixture.dialogButton(SelfNoTitleSingleButtonDialog.class, R.id.yes);

        typeSerialAndNext(scan, taken);
        String other = scan.getString(R.string.barcode_added_other_account);
        // This message appears only after the server replies, so it is polled.
        TestEnv.waitUntil("bound-elsewhere message", () -> dialogMessage() != null && dialogMessage().contains(other));
    }

    /** "+" -> Cube -> ready screen -> connecting with the stand-in tag advertising; returns the connecting screen once "done" shows. */
    private NewConnectingActivity connectNewTag(String mac, DeviceStandIn tag) {
        return connectNewTag(R.id.nb_iv_add_2, "Cube", tag);
    }

    /** As above through the product tile given. */
    private NewConnectingActivity connectNewTag(int tile, String product, DeviceStandIn tag) {
        // These permissions are granted before home opens so the scan and connection steps can
        // run.
        shadowOf(f.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        NewDeviceListActivity home = f.openHome(-1);
        // Adds the fixture's home controller to opened so tearDown also closes the home screen.
        opened.add(f.home);
        home.findViewById(R.id.features_blescan).performClick();
        NewNetSelectProductActivity products = follow(home, NewNetSelectProductActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        products.findViewById(tile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ReadyScanActivity ready = follow(products, ReadyScanActivity.class);
        // The ready screen must receive the product name that matches the tile that was clicked.
        assertEquals(product, ready.getIntent().getStringExtra("com.dalnero.cube.EXTRA_PRODUTTYPE"));
        ready.findViewById(R.id.readyscan_next).performClick();
        NewConnectingActivity connecting = follow(ready, NewConnectingActivity.class);

        // Waits first for DeviceStandIn to report a connection, then for the done button to be
        // visible with its final text.
        TestEnv.waitUntil("tag connected", tag::isConnected);
        TextView done = connecting.findViewById(R.id.bleconnect_done);
        TestEnv.waitUntil("done shown", () -> done.getVisibility() == View.VISIBLE
                && done.getText().toString().equals(connecting.getString(R.string.done)));
        return connecting;
    }

    /**
     * The plain stand-in tag is found, connected and kept in the user's devices (not on the server); "done" opens
     * naming with the tag. The net tags "CUBE Pro" and "CUBE Shadow" are bound on the server by the app.
     */
    @Test
    public void addBluetoothTag() throws Exception {
        String mac = f.mac(8);
        // advertise() is what lets the app's scan find the tag.
        DeviceStandIn tag = DeviceStandIn.tag(mac).advertise();
        NewConnectingActivity connecting = connectNewTag(mac, tag);

        connecting.findViewById(R.id.bleconnect_done).performClick();
        Intent rename = shadowOf(connecting).getNextStartedActivity();
        assertEquals(NewRenameActivity.class.getName(), rename.getComponent().getClassName());
        assertEquals(mac, ((BleConnStateData) rename.getParcelableExtra("devAddress")).getAddress());
        assertEquals("Cube", rename.getStringExtra("com.dalnero.cube.EXTRA_PRODUTTYPE"));
        // still the user's after the next list refreshes (a plain tag is not bound on the server)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        TestEnv.waitUntil("list refresh", () -> true);
        assertNotNull(f.svc.getDeviceManager(mac));
        // Null here means the server's list has no entry for this address.
        assertNull(serverHardware(mac));

        // net tags, told apart by their advertisement, are bound on the server by the app with their product's hardware
        String proMac = f.mac(10), shadowMac = f.mac(11);
        connectNewTag(R.id.nb_iv_add_3, "Cube Pro", DeviceStandIn.proTag(proMac).advertise());
        connectNewTag(R.id.nb_iv_add_4, "Cube Shadow", DeviceStandIn.shadowTag(shadowMac).advertise());
        // Both tags are checked in one poll because the app binds them asynchronously.
        TestEnv.waitUntil("net tags bound", () -> "Dia_002".equals(serverHardware(proMac)) && "Dia_003".equals(serverHardware(shadowMac)));
    }

    /**
     * Parses the server's device list from "list" and matches "mac" ignoring case. Returns that
     * entry's "hardware", or null when no entry matches. A parse failure is rethrown as an
     * AssertionError so it fails the test.
     */
    private static String serverHardware(String mac) {
        try {
            org.json.JSONArray list = new org.json.JSONObject(HomeFixture.serverDevices()).getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                if (mac.equalsIgnoreCase(list.getJSONObject(i).optString("mac"))) return list.getJSONObject(i).optString("hardware");
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The new tag's name, category and photo are kept; naming ends in the tutorial; the home list shows the name. */
    @Test
    public void nameCategoryPhoto() throws Exception {
        String mac = f.mac(9);
        DeviceStandIn tag = DeviceStandIn.tag(mac).advertise();
        NewConnectingActivity connecting = connectNewTag(mac, tag);
        connecting.findViewById(R.id.bleconnect_done).performClick();
        Intent renameIntent = shadowOf(connecting).getNextStartedActivity();
        ActivityController<NewRenameActivity> rc = Robolectric.buildActivity(NewRenameActivity.class, renameIntent).setup();
        opened.add(rc);
        NewRenameActivity rename = rc.get();
        shadowOf(Looper.getMainLooper()).idle();

        // category: the category screen answers with the chosen one
        rename.findViewById(R.id.gs_category_txt).performClick();
        // The category screen is started for a result, so the request intent is taken from the
        // for-result queue.
        Intent catReq = shadowOf(rename).getNextStartedActivityForResult().intent;
        assertEquals(mac, catReq.getStringExtra("com.dalnero.cube.EXTRA_DEVICE_MAC_ADDRESS"));
        // The category screen's answer is simulated with a result intent carrying the chosen name,
        // which the field then shows.
        shadowOf(rename).receiveResult(catReq, Activity.RESULT_OK, new Intent().putExtra("AlexaCategory", "Wallet"));
        assertEquals("Wallet", ((TextView) rename.findViewById(R.id.gs_category_txt)).getText().toString());

        // photo: the picker answers with one image
        shadowOf(f.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        rename.findViewById(R.id.iv_dev_image).performClick();
        // The photo button opens a sheet, and the action_sheet_3 entry in it starts the picker.
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        clickText(sheet.getWindow().getDecorView(), rename.getString(R.string.action_sheet_3));
        Intent pick = shadowOf(rename).getNextStartedActivityForResult().intent;
        ImageItem img = new ImageItem();
        img.path = "/sdcard/DCIM/wallet.jpg";
        ArrayList<ImageItem> items = new ArrayList<>();
        items.add(img);
        // Delivers a one-item ImageItem list as the picker's answer. Its path is what the records
        // must hold afterwards.
        shadowOf(rename).receiveResult(pick, 1004, new Intent().putExtra("extra_result_items", items));

        ((EditText) rename.findViewById(R.id.edit_rename)).setText("Wallet Tag");
        rename.findViewById(R.id.bleconnect_done).performClick();
        Intent tutorial = shadowOf(rename).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());

        // The name typed before done is what the service's device manager now reports.
        assertEquals("Wallet Tag", f.svc.getDeviceManager(mac).getName());
        // the list rows read a tag's photo from the connected-devices records
        BleConnectedRecordDBManager.getInstance().openDatabase();
        assertEquals(img.path, BleConnectedRecordDBManager.getInstance().queryImagePath(mac));
        BleConnectedRecordDBManager.getInstance().closeDatabase();
        // Closes the fixture and builds a new one over the same stored records. The new service
        // gets a start command before the home screen opens.
        f.close();
        f = new HomeFixture();
        f.service.get(); // a new service over the same records (app restart)
        f.svc.onStartCommand(new Intent(), 0, 1);
        NewDeviceListActivity home = f.openHome(-1);
        TestEnv.waitUntil("renamed tag on the home list", () -> HomeFixture.listRows(home).contains("Wallet Tag"));
    }

    /** With the maximum number of tags linked, every product tile only says so. */
    @Test
    public void deviceLimit() throws Exception {
        for (int i = 0; i < BleProfileService.LINK_DEVICE_MAX; i++) {
            // i in the second byte keeps this run's addresses apart. The third and last bytes come
            // from f.n. For example, i = 3 and n = 0x1234 give C6:03:12:33:44:34.
            f.bindTag(String.format(java.util.Locale.US, "C6:%02X:%02X:33:44:%02X", i, (f.n >> 8) & 0xff, f.n & 0xff), "Tag " + i);
        }
        NewDeviceListActivity home = f.openHome(-1);
        // Waits until the service lists at least the maximum, so the limit check below sees a full
        // set.
        TestEnv.waitUntil("tags linked", () -> f.svc.getBLEDeviceList().size() >= BleProfileService.LINK_DEVICE_MAX);
        home.findViewById(R.id.features_blescan).performClick();
        NewNetSelectProductActivity products = follow(home, NewNetSelectProductActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Both GPS tracker tiles and the plain Cube tile are tried.
        for (int tile : new int[]{R.id.nb_iv_add_1, R.id.nb_iv_add_2, R.id.gpspro_iv}) {
            // Reset so the toast checked is the one from this click, not the previous tile's.
            ShadowToast.reset();
            products.findViewById(tile).performClick();
            assertEquals(products.getString(R.string.had_max_device), ShadowToast.getTextOfLatestToast());
            // Null shows the click started no screen.
            assertNull(shadowOf(products).getNextStartedActivity());
        }
    }
}
