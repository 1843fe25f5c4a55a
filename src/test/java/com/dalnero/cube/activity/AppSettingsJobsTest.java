/*
 * Robolectric tests for two settings screens. DevicePermissionsActivity shows each permission as
 * on or off and, on a tap, starts either the app's notification settings or a runtime permission
 * request. NetRunBackgroundActivity's switch turns the user's BleProfileService (f.svc) in and out
 * of foreground mode, stores a local flag and reports the choice to the test server; on a first
 * start the screen hides its settings button and its back button goes to the home list.
 * TestEnv.server() runs before each test and PlanFixture.closeAll() after it, and backgroundRun
 * reads back from the server what the app reported.
 */
package com.dalnero.cube.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalnero.cube.R;
import com.dalnero.cube.TestEnv;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.nbiot.ui.device.PlanFixture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The permissions overview and running in the background. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsJobsTest {

    @Before
    public void server() {
        TestEnv.server();
    }

    @After
    public void close() {
        PlanFixture.closeAll();
    }

    /**
     * Casts the view to TextView, so a wrong id fails here with a ClassCastException, and returns
     * its current text as a String for assertEquals.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Each row shows the real permission state; the rows open the notification settings or ask Android. */
    @Test
    public void permissionRowsShowStateAndOpenRequests() {
        Application app = RuntimeEnvironment.getApplication();
        // A mix of granted and denied permissions, so the screen is expected to show three rows on
        // and one off.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // The adapter is enabled before the screen opens because the state texts are asserted
        // straight after set-up, with no idling in between.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<DevicePermissionsActivity> c = PlanFixture.open(DevicePermissionsActivity.class,
                new Intent(app, DevicePermissionsActivity.class));
        DevicePermissionsActivity a = c.get();
        // Expected labels come from the app's resources, so the checks hold in any locale.
        String on = a.getString(R.string.on), off = a.getString(R.string.off);
        assertEquals(on, text(a, R.id.tv_notifications_state));
        assertEquals(on, text(a, R.id.tv_bt_scan_state));
        assertEquals(on, text(a, R.id.tv_bt_state));
        assertEquals(off, text(a, R.id.tv_phone_steate_state));
        assertTrue(((ToggleButton) a.findViewById(R.id.tb_bluetooth_scan_permission)).isChecked());
        assertFalse(((ToggleButton) a.findViewById(R.id.tb_phone_steate__permission)).isChecked());

        // The notifications row asks for no runtime permission. It starts the system's per-app
        // notification settings, and the package extra names this app.
        a.findViewById(R.id.tb_notifications).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Tapping the denied row makes a runtime request, which the shadow records so the first
        // requested name can be checked.
        a.findViewById(R.id.tb_phone_steate__permission).performClick();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);
    }

    /** The switch starts and stops the service's foreground mode and reports it to the server. */
    @Test
    public void runInBackgroundSwitchesForegroundAndReports() throws Exception {
        PlanFixture.User f = PlanFixture.user();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<NetRunBackgroundActivity> c = PlanFixture.open(NetRunBackgroundActivity.class,
                new Intent(app, NetRunBackgroundActivity.class));
        NetRunBackgroundActivity a = c.get();
        // Opening the screen starts the battery-optimisation exemption request at once. Taking it
        // here leaves the started-activity queue empty for later checks.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());
        // Runs the posted main-thread work so the switch shows its initial state before it is
        // asserted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ToggleButton sw = a.findViewById(R.id.runbackground_switcher);
        assertFalse(sw.isChecked());

        // First click: a foreground notification is posted, the service is not in the stopped
        // state, and the local flag reads true. The server report is polled because it arrives
        // asynchronously.
        sw.performClick();
        assertNotNull(shadowOf(f.svc).getLastForegroundNotification());
        assertFalse(shadowOf(f.svc).isForegroundStopped());
        assertTrue(DateUtil.readRunBackgroundFlag(app));
        TestEnv.waitUntil("phone info on", () -> "true".equals(backgroundRun(f)));

        // Second click reverses all three and also shows a dialog with the switch-off description.
        sw.performClick();
        assertTrue(shadowOf(f.svc).isForegroundStopped());
        assertFalse(DateUtil.readRunBackgroundFlag(app));
        assertEquals(a.getString(R.string.runbackground_switch_off_descript), PlanFixture.message(PlanFixture.selfDialog()));
        TestEnv.waitUntil("phone info off", () -> "false".equals(backgroundRun(f)));
    }

    /** On the first start the screen explains battery optimisation and its back goes on to home. */
    @Test
    public void firstStartExplainsAndGoesHome() {
        Application app = RuntimeEnvironment.getApplication();
        PlanFixture.service();
        // This extra marks the screen's first start.
        ActivityController<NetRunBackgroundActivity> c = PlanFixture.open(NetRunBackgroundActivity.class,
                new Intent(app, NetRunBackgroundActivity.class).putExtra("szeureka_blefirst_start", true));
        NetRunBackgroundActivity a = c.get();
        // Takes the battery-optimisation request so the next call returns the home intent that the
        // back button starts.
        shadowOf(a).getNextStartedActivity();
        assertEquals(android.view.View.INVISIBLE, a.findViewById(R.id.button_gotosettings).getVisibility());
        a.findViewById(R.id.back_button_bg).performClick();
        assertEquals(com.dalnero.cube.newUI.NewDeviceListActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /**
     * Returns isBackgroundRun as the string "true" or "false", or null while the key is absent, so
     * waitUntil keeps polling until the report lands. Parse or store errors become an
     * AssertionError, so the lambdas need no checked exceptions.
     */
    private static String backgroundRun(PlanFixture.User f) {
        try {
            JSONObject extra = new JSONObject(TestEnv.store().getUserExtra(f.email));
            return extra.has("isBackgroundRun") ? String.valueOf(extra.get("isBackgroundRun")) : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
