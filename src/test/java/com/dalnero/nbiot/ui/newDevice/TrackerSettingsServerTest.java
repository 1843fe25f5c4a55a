/*
 * Robolectric tests open the tracker settings screen, change one setting through its sub-screens,
 * and then check the server's device record, the local model, any writes to the simulated tracker,
 * and the row text after the settings screen is reopened. Reopening after destroying every screen
 * makes the checks depend on stored state, not on views still in memory. Results of sub-screens
 * started for a result are handed back by hand with receiveResult, using the intent peeked before
 * following. Also covered are removal (plain unbind, redirect to the plan screen while a
 * subscription is active, share-only removal) and the read-only behaviour of a tracker shared with
 * this user.
 */
package com.dalnero.nbiot.ui.newDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.TestEnv;
import com.dalnero.nbiot.ui.device.ReportIntervalActivity;
import com.dalnero.cube.newUI.NewDeviceListActivity;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import android.graphics.Bitmap;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import org.robolectric.RuntimeEnvironment;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.dalnero.nbiot.ui.device.DeviceAlertActivity;
import com.dalnero.nbiot.ui.device.DeviceSOSActivity;
import com.dalnero.nbiot.ui.device.DeviceWorkingModeActivity;
import com.dalnero.nbiot.ui.device.EditMessageActivity;
import com.dalnero.nbiot.ui.device.PetCategoryActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Settings the tracker settings screen keeps on the server. */
@RunWith(RobolectricTestRunner.class)
public class TrackerSettingsServerTest {

    @Before
    public void server() {
        // A fresh stub server per test keeps each device's stored settings separate between tests.
        TestEnv.server();
    }

    @After
    public void close() {
        // Closes the fixture's screens after each test so nothing carries over into the next one.
        SettingsFixture.closeAll();
    }

    /** The interval row opens ReportInterval; a choice goes to the server and the device and shows on reopening. */
    @Test
    public void reportingIntervalIsStoredAndShownAgain() throws Exception {
        // The tracker starts with a reporting interval of 0, so the later value 5 can only come
        // from the click.
        SettingsFixture f = SettingsFixture.create("CUBE_GPS_V2", "{\"workingMode\":\"Car\",\"reportingInterval\":0," + SettingsFixture.V2_REPORTED + "}", true);
        ActivityController<NewNBTrackerSettingsActivity> settings = f.openSettings();
        SettingsFixture.click(settings.get(), R.id.nb_reportinterval_select);
        
        
        ActivityController<ReportIntervalActivity> ri = SettingsFixture.follow(settings.get(), ReportIntervalActivity.class);
        TestEnv.waitUntil("service", () -> true);
        // Counts the writes before the click, so the later wait proves the choice produced a new
        // write to the tracker.
        int before = f.device.getWrites().size();
        SettingsFixture.click(ri.get(), R.id.nb_report_5);
        // Waits on the local model and then checks the server, so both copies must show the
        // interval 5.
        TestEnv.waitUntil("server interval", () -> f.model().reportingInterval == 5);
        assertEquals(5, f.serverDevice().getInt("reportingInterval"));
        TestEnv.waitUntil("BLE write", () -> f.device.getWrites().size() > before);
        // Both screens are destroyed before reopening, so the new settings screen must build its
        // row from stored data.
        ri.pause().stop().destroy();
        settings.pause().stop().destroy();

        ActivityController<NewNBTrackerSettingsActivity> again = f.openSettings();
        // The row text for the interval is the device_79 string.
        assertEquals(again.get().getString(R.string.device_79),
                ((TextView) again.get().findViewById(R.id.nb_reportinterval_descript)).getText().toString());
    }

    /** Working mode Car -> Pets opens the pet size; the size goes to the server and the device; the row shows Pets again. */
    @Test
    public void workingModePetsWithPetSize() throws Exception {
        SettingsFixture f = SettingsFixture.create("CUBE_GPS_PRO_2", "{\"workingMode\":\"Car\",\"reportingInterval\":1}", true);
        ActivityController<NewNBTrackerSettingsActivity> settings = f.openSettings();
        SettingsFixture.click(settings.get(), R.id.nb_workingmode_select);
        ActivityController<DeviceWorkingModeActivity> mode = SettingsFixture.follow(settings.get(), DeviceWorkingModeActivity.class);
        SettingsFixture.click(mode.get(), R.id.nb_category_pet);
        ActivityController<PetCategoryActivity> pet = SettingsFixture.follow(mode.get(), PetCategoryActivity.class);
        // Counts the writes before the pet size is chosen, for the write check below.
        int before = f.device.getWrites().size();
        SettingsFixture.click(pet.get(), R.id.nb_pet_large);
        // Waits until the local model shows both the Pet mode and report mode 2, so the server
        // checks that follow see a finished update.
        TestEnv.waitUntil("pet size stored", () -> f.model().reportMode == 2 && "Pet".equals(f.model().workingMode));
        JSONObject server = f.serverDevice();
        assertEquals("Large-sized dogs", server.getString("petSize"));
        assertEquals("Pet", server.getString("workingMode"));
        assertEquals(2, server.getInt("reportMode"));
        assertEquals(2, server.getInt("reportingInterval")); // the first pet set-up pushes Medium with 2 min
        TestEnv.waitUntil("category written to the tracker", () -> f.device.getWrites().size() > before);
        // Closes the screens from the innermost out before reopening settings.
        pet.pause().stop().destroy();
        mode.pause().stop().destroy();
        settings.pause().stop().destroy();

        ActivityController<NewNBTrackerSettingsActivity> again = f.openSettings();
        // The working mode row shows the device_27 string.
        assertEquals(again.get().getString(R.string.device_27),
                ((TextView) again.get().findViewById(R.id.nb_workingmode_txt)).getText().toString());
    }

    /** The alert switches go to the server (and prefs), and the settings row shows alerts on. */
    @Test
    public void alertsAreStoredAndShownAgain() throws Exception {
        SettingsFixture f = SettingsFixture.create("CUBE_GPS_PRO_2", "{\"workingMode\":\"Car\"}", false);
        ActivityController<NewNBTrackerSettingsActivity> settings = f.openSettings();
        SettingsFixture.click(settings.get(), R.id.nb_alert_select);
        // Keeps the request intent, so the alert screen's result can be delivered to settings as
        // the answer to it.
        Intent alertIntent = shadowOf(settings.get()).peekNextStartedActivityForResult().intent;
        ActivityController<DeviceAlertActivity> alert = SettingsFixture.follow(settings.get(), DeviceAlertActivity.class);
        SettingsFixture.idle(1000);
        ((ToggleButton) alert.get().findViewById(R.id.tb_alert_separation)).performClick();
        ((ToggleButton) alert.get().findViewById(R.id.tb_temperature)).performClick();
        // Polls until both clicked alerts are stored on the server, rethrowing any JSON error as
        // an AssertionError.
        TestEnv.waitUntil("alerts on the server", () -> {
            try {
                JSONObject d = f.serverDevice();
                return d.optBoolean("isBTDisconnectAlert") && d.optBoolean("enableHighTempAlert");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(!f.serverDevice().optBoolean("isBTConnectAlert"));
        SettingsFixture.click(alert.get(), R.id.nb_alert_backprox_button);
        // Settings receives the alert screen's result and must then show on in its alert row.
        shadowOf(settings.get()).receiveResult(alertIntent, shadowOf(alert.get()).getResultCode(), shadowOf(alert.get()).getResultIntent());
        assertEquals(settings.get().getString(R.string.on),
                ((TextView) settings.get().findViewById(R.id.nb_alert_descript)).getText().toString());
        alert.pause().stop().destroy();
        settings.pause().stop().destroy();

        // The new screen must show on from stored data alone.
        ActivityController<NewNBTrackerSettingsActivity> again = f.openSettings();
        assertEquals(again.get().getString(R.string.on),
                ((TextView) again.get().findViewById(R.id.nb_alert_descript)).getText().toString());
        // Opening the alert screen directly checks that both switches are restored as checked.
        ActivityController<DeviceAlertActivity> alert2 = f.open(DeviceAlertActivity.class);
        assertTrue(((ToggleButton) alert2.get().findViewById(R.id.tb_alert_separation)).isChecked());
        assertTrue(((ToggleButton) alert2.get().findViewById(R.id.tb_temperature)).isChecked());
    }

    /** An SOS message edited in EditMessage and the double-press switch go to the server and show again. */
    @Test
    public void sosMessageIsStoredAndShownAgain() throws Exception {
        SettingsFixture f = SettingsFixture.create("CUBE_GPS_PRO_2", "{\"workingMode\":\"Car\"}", false);
        ActivityController<NewNBTrackerSettingsActivity> settings = f.openSettings();
        SettingsFixture.click(settings.get(), R.id.nb_sos_select);
        ActivityController<DeviceSOSActivity> sos = SettingsFixture.follow(settings.get(), DeviceSOSActivity.class);
        SettingsFixture.click(sos.get(), R.id.rl_double_click);
        // Keeps the message editor's request intent, so its result can go back to the SOS screen.
        Intent editIntent = shadowOf(sos.get()).peekNextStartedActivityForResult().intent;
        ActivityController<EditMessageActivity> edit = SettingsFixture.follow(sos.get(), EditMessageActivity.class);
        ((EditText) edit.get().findViewById(R.id.nb_edit_message)).setText("Help me at the gate");
        SettingsFixture.click(edit.get(), R.id.nb_alert_backprox_button);
        // Pressing back on the editor must finish it; the typed message travels in its result
        // intent.
        assertTrue(edit.get().isFinishing());
        shadowOf(sos.get()).receiveResult(editIntent, shadowOf(edit.get()).getResultCode(), shadowOf(edit.get()).getResultIntent());
        // Lets the SOS screen apply the returned message before the switch is clicked.
        SettingsFixture.settle();
        ((ToggleButton) sos.get().findViewById(R.id.tb_double_click)).performClick();
        // Polls until the server has the double-press switch and the exact message, and the local
        // model has the switch on.
        TestEnv.waitUntil("SOS on the server", () -> {
            try {
                JSONObject d = f.serverDevice();
                return d.optBoolean("enableDoubleClickAlert") && "Help me at the gate".equals(d.optString("doubleClickMessage"))
                        && f.model().enableDoubleClickAlert;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        sos.pause().stop().destroy();
        settings.pause().stop().destroy();

        ActivityController<NewNBTrackerSettingsActivity> again = f.openSettings();
        assertEquals(again.get().getString(R.string.on),
                ((TextView) again.get().findViewById(R.id.nb_sos_descript)).getText().toString());
        ActivityController<DeviceSOSActivity> sos2 = f.open(DeviceSOSActivity.class);
        // The SOS screen shows the stored message in its double-press row, so a contains check is
        // enough.
        assertTrue(((TextView) sos2.get().findViewById(R.id.tv_double_click)).getText().toString().contains("Help me at the gate"));
        assertTrue(((ToggleButton) sos2.get().findViewById(R.id.tb_double_click)).isChecked());
    }

    /** A new name typed on the screen is saved when it is left (server, ObjectBox) and shown again; a picked photo is uploaded. */
    @Test
    public void renameAndPhoto() throws Exception {
        SettingsFixture f = SettingsFixture.create("CUBE_GPS_PRO_2", "{\"workingMode\":\"Car\"}", false);
        // Grants the media permission before the photo row is used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        ActivityController<NewNBTrackerSettingsActivity> settings = f.openSettings();
        ((EditText) settings.get().findViewById(R.id.nb_edit_rename)).setText("Rex collar");
        SettingsFixture.click(settings.get(), R.id.nb_iv_dev_image);
        // Picks the action sheet entry whose text is the action_sheet_3 string; the next started
        // activity must then be the image grid.
        SettingsFixture.clickDialogText(settings.get().getString(R.string.action_sheet_3));
        Intent picker = shadowOf(settings.get()).peekNextStartedActivityForResult().intent;
        assertEquals(ImageGridActivity.class.getName(), picker.getComponent().getClassName());
        // An 8x8 PNG is written to the cache directory, so the picked path points at a real image
        // file.
        File photo = new File(settings.get().getCacheDir(), "rex.png");
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageItem item = new ImageItem();
        item.path = photo.getAbsolutePath();
        ArrayList<ImageItem> items = new ArrayList<>();
        items.add(item);
        // Answers the picker request with code 1004 and a list holding the one image item, under
        // the extra key extra_result_items.
        shadowOf(settings.get()).receiveResult(picker, 1004, new Intent().putExtra("extra_result_items", items));
        // The image path is stored in preferences under the device's MAC plus "ImagePath"; it must
        // contain "uploads" once the server has the photo.
        TestEnv.waitUntil("photo uploaded", () -> SharedPreferencesHelper.getInstance().getString(f.mac + "ImagePath").contains("uploads"));
        // Pausing and stopping the screen is what saves the typed name; the screen is destroyed
        // only after the server has it.
        settings.pause().stop();
        TestEnv.waitUntil("name on the server", () -> {
            try {
                return "Rex collar".equals(f.serverDevice().optString("name"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The name reaches the local model as well as the server.
        assertEquals("Rex collar", f.model().name);
        assertTrue(f.serverDevice().optString("deviceImageURL").contains("uploads"));
        settings.destroy();

        ActivityController<NewNBTrackerSettingsActivity> again = f.openSettings();
        // After reopening, the name field is filled from the stored name.
        assertEquals("Rex collar", ((EditText) again.get().findViewById(R.id.nb_edit_rename)).getText().toString());
    }

    /** Remove, confirmed, unbinds the tracker on the server, drops it from ObjectBox and goes home. */
    @Test
    public void removeTracker() throws Exception {
        SettingsFixture f = SettingsFixture.create("CUBE_GPS_PRO_2", "{\"workingMode\":\"Car\"}", false);
        ActivityController<NewNBTrackerSettingsActivity> settings = f.openSettings();
        SettingsFixture.click(settings.get(), R.id.nb_tv_delete);
        // Delete first asks for confirmation; nothing is removed until yes is clicked.
        assertEquals(settings.get().getString(R.string.del_device_dialog), SettingsFixture.dialogMessage());
        SettingsFixture.clickDialog(R.id.yes);
        TestEnv.waitUntil("unbound", () -> settings.get().isFinishing());
        // After unbinding, the screen starts the home list and finishes.
        assertEquals(NewDeviceListActivity.class.getName(), shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
        // A null model means the tracker was also dropped from the local store.
        assertEquals(null, f.model());
        // The account's device list on the server no longer contains this IMEI.
        String mine = SettingsFixture.get("api/devices?token=" + SettingsFixture.token());
        assertTrue(mine, !mine.contains(f.imei));
    }

    /** With a running plan (set paid by this test): remove goes to DeviceDelStripe instead, and nothing is unbound. */
    @Test
    public void removeTrackerWithPlanGoesToPlanScreen() throws Exception {
        // The device starts with an active subscription that is not cancelled.
        SettingsFixture f = SettingsFixture.create("CUBE_GPS_PRO_2",
                "{\"workingMode\":\"Car\",\"nbCurrentSubscription\":{\"id\":\"sub_1\",\"status\":\"active\",\"isCanceled\":false,\"planCd\":\"monthly\"}}", false);
        ActivityController<NewNBTrackerSettingsActivity> settings = f.openSettings();
        SettingsFixture.click(settings.get(), R.id.nb_tv_delete);
        // Delete must go straight to the plan screen and pass it the IMEI and MAC.
        Intent next = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(com.dalnero.nbiot.ui.device.DeviceDelStripeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(f.imei, next.getStringExtra("imei"));
        assertEquals(f.mac, next.getStringExtra("mac"));
        // No confirmation dialog opens, the local model remains and the server still lists the
        // tracker.
        assertEquals(null, SettingsFixture.dialogMessage());
        assertTrue(f.model() != null);
        assertTrue(SettingsFixture.get("api/devices?token=" + SettingsFixture.token()).contains(f.imei));
    }

    /** A tracker shared with this user: its setting rows only say so (nothing opens, the name is read-only); remove drops just the share. */
    @Test
    public void sharedTrackerRowsRefuseAndRemoveDropsTheShare() throws Exception {
        // The fixture sets the tracker up as one shared with this user, which gives the model an
        // owner.
        SettingsFixture f = SettingsFixture.createShared("CUBE_GPS_PRO_2", "{\"workingMode\":\"Car\"}");
        assertTrue(f.model().owner != null);
        ActivityController<NewNBTrackerSettingsActivity> settings = f.openSettings();
        // For a shared tracker the rename field is hidden.
        assertEquals(android.view.View.GONE, settings.get().findViewById(R.id.nb_edit_rename).getVisibility());
        String notice = settings.get().getString(R.string.this_is_shared_device);
        // Each of the six setting rows shows the shared-device notice; yes only closes it, and no
        // screen is started.
        for (int row : new int[]{R.id.nb_workingmode_select, R.id.nb_reportinterval_select, R.id.nb_alert_select,
                R.id.nb_sos_select, R.id.nb_virtualfence_select, R.id.nb_safeplace_select}) {
            SettingsFixture.click(settings.get(), row);
            assertEquals(notice, SettingsFixture.dialogMessage());
            SettingsFixture.clickDialog(R.id.yes);
        }
        // None of the six clicks above started a screen.
        assertEquals(null, shadowOf(settings.get()).getNextStartedActivity());

        SettingsFixture.click(settings.get(), R.id.nb_tv_delete);
        SettingsFixture.clickDialog(R.id.yes);
        // Removing a shared tracker finishes the screen and drops the tracker both locally and
        // from the account's server list.
        TestEnv.waitUntil("share removed", () -> settings.get().isFinishing());
        assertEquals(null, f.model());
        assertTrue(!SettingsFixture.get("api/devices?token=" + SettingsFixture.token()).contains(f.imei));
    }
}
