package com.dalnero.nbiot.ui.newDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalnero.cube.R;
import com.dalnero.cube.TestEnv;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.nbiot.model.FlyModeBean;
import com.dalnero.nbiot.ui.device.DeviceBleNameSetHind;
import com.dalnero.nbiot.ui.device.DeviceRingtoneActivity;
import com.dalnero.nbiot.ui.device.DeviceWorkingModeActivity;
import com.dalnero.nbiot.ui.device.FlyModeActivity;
import com.dalnero.nbiot.ui.device.PSMSteeingActivity;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.dalnero.stub.device.DeviceStandIn;
import com.dalnero.stub.server.ApiStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Tracker settings written over Bluetooth to the connected stand-in tracker. */
@RunWith(RobolectricTestRunner.class)
public class TrackerSettingsBleTest {

    @Before
    public void server() {
        TestEnv.server();
    }

    @After
    public void close() {
        // Closes every screen and device the fixtures opened, so nothing leaks into the next test.
        SettingsFixture.closeAll();
    }

    /** Frames (group, id) the app wrote to the tracker after the given count. */
    static List<byte[]> frames(DeviceStandIn d, int from, int group, int id) {
        List<byte[]> out = new ArrayList<>();
        List<DeviceStandIn.Write> w = d.getWrites();
        for (int i = from; i < w.size(); i++) {
            byte[] v = w.get(i).value;
            if (v.length > 5 && (v[0] & 0xff) == 0x55 && (v[3] & 0xff) == group && (v[4] & 0xff) == id) out.add(v);
        }
        return out;
    }

    static boolean logged(String path) {
        return logCount(path) > 0;
    }

    /**
     * Counts each stored log entry whose path contains the given text, so a shorter path also
     * matches longer paths that include it.
     */
    static int logCount(String path) {
        int n = 0;
        for (ApiStore.LogEntry e : TestEnv.store().getLogs()) if (e.path.contains(path)) n++;
        return n;
    }

    /**
     * Depth-first walk adding every NumberPicker under v to out, in child order; it returns the
     * same list it was given.
     */
    static List<NumberPicker> pickers(View v, List<NumberPicker> out) {
        if (v instanceof NumberPicker) out.add((NumberPicker) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pickers(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Flight mode (departure now, 2 h 30 m) from the working-mode screen goes to the tracker and shows again. */
    @Test
    public void flightMode() throws Exception {
        // The last argument is true here and false in bluetoothRowsNeedTheLink, the test whose
        // tracker is not connected.
        SettingsFixture f = SettingsFixture.create("CUBE_GPS_PRO_2", "{\"workingMode\":\"Car\"}", true);
        ActivityController<NewNBTrackerSettingsActivity> settings = f.openSettings();
        SettingsFixture.click(settings.get(), R.id.nb_workingmode_select);
        ActivityController<DeviceWorkingModeActivity> mode = SettingsFixture.follow(settings.get(), DeviceWorkingModeActivity.class);
        SettingsFixture.click(mode.get(), R.id.nb_fly_mode);
        ActivityController<FlyModeActivity> fly = SettingsFixture.follow(mode.get(), FlyModeActivity.class);
        SettingsFixture.click(fly.get(), R.id.tv_departure_time);
        // Accepts the departure dialog as it opens, without changing it.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_finish).performClick();
        SettingsFixture.click(fly.get(), R.id.tv_flighttime_time);
        Dialog hours = ShadowDialog.getLatestDialog();
        List<NumberPicker> wheels = pickers(hours.getWindow().getDecorView(), new ArrayList<>());
        // The duration dialog has exactly two wheels, hours first and then minutes; the two
        // setValue calls rely on that order.
        assertEquals(2, wheels.size());
        wheels.get(0).setValue(2);
        wheels.get(1).setValue(30);
        hours.findViewById(R.id.tv_finish).performClick();
        assertEquals("02:30", ((TextView) fly.get().findViewById(R.id.tv_flighttime_time)).getText().toString());
        // The write count before activation, so frames() only looks at what the activate click
        // sends.
        int before = f.device.getWrites().size();
        SettingsFixture.click(fly.get(), R.id.tv_activate);
        TestEnv.waitUntil("flight mode written", () -> !frames(f.device, before, 0x90, 0x07).isEmpty());
        byte[] cmd = frames(f.device, before, 0x90, 0x07).get(0);
        // Bytes 11 and 12 of the flight-mode frame carry the 2 hours and 30 minutes set on the
        // wheels.
        assertEquals(2, cmd[11]);
        assertEquals(30, cmd[12]);
        // Besides the frame, the duration is also kept in local preferences for this imei.
        FlyModeBean saved = SharedPreferencesHelper.getInstance().getDeviceFlyModeBean(f.imei);
        assertEquals("02:30", saved.flightTime);
        // Both screens are destroyed, so the checks below read freshly created ones.
        fly.pause().stop().destroy();
        mode.pause().stop().destroy();

        // shown again: the working-mode screen says on, the flight screen asks the tracker and shows its answer
        ActivityController<DeviceWorkingModeActivity> mode2 = f.open(DeviceWorkingModeActivity.class);
        // The working-mode screen reports flight mode as on after a fresh start.
        assertEquals(mode2.get().getString(R.string.on), ((TextView) mode2.get().findViewById(R.id.nb_fly_mode_descript)).getText().toString());
        ActivityController<FlyModeActivity> fly2 = f.open(FlyModeActivity.class);
        assertEquals("02:30", ((TextView) fly2.get().findViewById(R.id.tv_flighttime_time)).getText().toString());
    }

    /** A tone picked in the list is written to the tracker; the settings row shows it again from the tracker's status. */
    @Test
    public void trackerTone() throws Exception {
        SettingsFixture f = SettingsFixture.create("CUBE_GPS_PRO_2", "{\"workingMode\":\"Car\"}", true);
        ActivityController<NewNBTrackerSettingsActivity> settings = f.openSettings();
        // Before any change the row shows the first tone.
        assertEquals(settings.get().getString(R.string.ringtone_1), ((TextView) settings.get().findViewById(R.id.nb_ringtone_txt)).getText().toString());
        SettingsFixture.click(settings.get(), R.id.nb_ringtone_select);
        // The intent is only peeked, not taken, so it is still there to pair with the result
        // delivered after the tone screen closes.
        Intent toneIntent = shadowOf(settings.get()).peekNextStartedActivityForResult().intent;
        ActivityController<DeviceRingtoneActivity> tone = SettingsFixture.follow(settings.get(), DeviceRingtoneActivity.class);
        ListView lv = tone.get().findViewById(R.id.ringtone_listview);
        int before = f.device.getWrites().size();
        // Clicking the third row (position 2) must send a tone frame whose byte 5 is 3, one more
        // than the row position.
        lv.getAdapter().getView(2, null, lv).performClick();
        TestEnv.waitUntil("tone written", () -> !frames(f.device, before, 0x10, 0x0D).isEmpty());
        assertEquals(3, frames(f.device, before, 0x10, 0x0D).get(0)[5]);
        SettingsFixture.click(tone.get(), R.id.ringtone_backprox_button);
        // Robolectric does not pass the tone screen's result back by itself, so it is delivered to
        // the settings screen by hand.
        shadowOf(settings.get()).receiveResult(toneIntent, shadowOf(tone.get()).getResultCode(), shadowOf(tone.get()).getResultIntent());
        settings.pause().stop().destroy();

        ActivityController<NewNBTrackerSettingsActivity> again = f.openSettings();
        // The reopened settings screen shows the third tone, matching the value written to the
        // tracker.
        assertEquals(again.get().getString(R.string.ringtone_3), ((TextView) again.get().findViewById(R.id.nb_ringtone_txt)).getText().toString());
    }

    /** Hiding the Bluetooth name goes to the tracker, its answer is logged to the server and the row shows it. */
    @Test
    public void hideBleName() throws Exception {
        SettingsFixture f = SettingsFixture.create("CUBE_GPS_PRO_2", "{\"workingMode\":\"Car\"}", true);
        ActivityController<NewNBTrackerSettingsActivity> settings = f.openSettings();
        SettingsFixture.click(settings.get(), R.id.nb_show_ble_name_rl);
        ActivityController<DeviceBleNameSetHind> hide = SettingsFixture.follow(settings.get(), DeviceBleNameSetHind.class);
        ToggleButton btn = hide.get().findViewById(R.id.nb_hindname_btn);
        // Server log count before the toggle; each tracker answer adds one nbState entry.
        int logs = logCount("api/log/nbState");
        btn.performClick();
        // The tracker's first answer is counted by the first new nbState log entry.
        TestEnv.waitUntil("tracker answered show", () -> logCount("api/log/nbState") > logs);
        assertTrue(DateUtil.readHindBleNAmeStates(hide.get(), f.mac));
        btn.performClick();
        // The second toggle needs a second new entry, logs + 1 beyond the baseline, before its
        // state is read.
        TestEnv.waitUntil("tracker answered hide", () -> logCount("api/log/nbState") > logs + 1);
        assertFalse(DateUtil.readHindBleNAmeStates(hide.get(), f.mac));
        // After two clicks both the stored state and the toggle button are back to off.
        assertFalse(btn.isChecked());
        hide.pause().stop().destroy();
        settings.pause().stop().destroy();

        ActivityController<NewNBTrackerSettingsActivity> again = f.openSettings();
        // The reopened row shows off, agreeing with the stored state.
        assertEquals(again.get().getString(R.string.off), ((TextView) again.get().findViewById(R.id.nb_blename_hind_descript)).getText().toString());
    }

    /** Live (PSM off) mode goes to the server and the tracker; the settings row shows it again. */
    @Test
    public void powerSavingMode() throws Exception {
        SettingsFixture f = SettingsFixture.create("CUBE_GPS_PRO_2", "{\"workingMode\":\"Car\"}", true);
        ActivityController<NewNBTrackerSettingsActivity> settings = f.openSettings();
        // The row starts with the normal label before live mode is picked.
        assertEquals(settings.get().getString(R.string.normal_test), ((TextView) settings.get().findViewById(R.id.psm_stats_tx)).getText().toString());
        SettingsFixture.click(settings.get(), R.id.edrx_go_rl);
        ActivityController<PSMSteeingActivity> psm = SettingsFixture.follow(settings.get(), PSMSteeingActivity.class);
        int before = f.device.getWrites().size();
        SettingsFixture.click(psm.get(), R.id.live_mode_rl);
        // Live mode sets psmEnable to 1 in the fixture's local model, then on the server; the
        // tracker frame is awaited separately below.
        TestEnv.waitUntil("psm stored", () -> f.model().psmEnable == 1);
        assertEquals(1, f.serverDevice().getInt("psmEnable"));
        TestEnv.waitUntil("psm written", () -> !frames(f.device, before, 0x60, 0x01).isEmpty());
        psm.pause().stop().destroy();
        settings.pause().stop().destroy();

        ActivityController<NewNBTrackerSettingsActivity> again = f.openSettings();
        assertEquals(again.get().getString(R.string.live), ((TextView) again.get().findViewById(R.id.psm_stats_tx)).getText().toString());
    }

    /** Power off (confirmed) goes to the tracker and is logged; the info row cycles SN -> IMEI. */
    @Test
    public void powerOffAndImeiRow() throws Exception {
        SettingsFixture f = SettingsFixture.create("CUBE_GPS_PRO_2", "{\"workingMode\":\"Car\"}", true);
        ActivityController<NewNBTrackerSettingsActivity> settings = f.openSettings();
        TextView label = settings.get().findViewById(R.id.nb_imei_txt);
        TextView value = settings.get().findViewById(R.id.nb_imei_descript);
        // The info row starts by showing the serial number.
        assertEquals(f.sn, value.getText().toString());
        // One click switches the row to the IMEI, changing both its label and its value.
        SettingsFixture.click(settings.get(), R.id.nb_imei_select);
        assertEquals("IMEI", label.getText().toString());
        assertEquals(f.imei, value.getText().toString());

        int before = f.device.getWrites().size();
        SettingsFixture.click(settings.get(), R.id.nb_poweroff_txt);
        // Power off only goes ahead once the confirmation dialog's yes is clicked.
        SettingsFixture.clickDialog(R.id.yes);
        TestEnv.waitUntil("power off written", () -> !frames(f.device, before, 0x10, 0x0E).isEmpty());
        // The app logs the power-off to the server as well as sending the frame.
        TestEnv.waitUntil("power off logged", () -> logged("api/log/Poweroff"));
    }

    /** Rows that need the tracker's Bluetooth link say so when it is not connected, and write nothing. */
    @Test
    public void bluetoothRowsNeedTheLink() throws Exception {
        // The tracker's Bluetooth link is not connected in this test.
        SettingsFixture f = SettingsFixture.create("CUBE_GPS_PRO_2", "{\"workingMode\":\"Car\"}", false);
        ActivityController<NewNBTrackerSettingsActivity> settings = f.openSettings();
        SettingsFixture.click(settings.get(), R.id.nb_poweroff_txt);
        assertEquals(settings.get().getString(R.string.need_connected_ble), SettingsFixture.dialogMessage());
        // Dismisses the dialog so the next row can be clicked.
        SettingsFixture.clickDialog(R.id.yes);
        SettingsFixture.click(settings.get(), R.id.nb_ringtone_select);
        assertEquals(settings.get().getString(R.string.need_connected_ble), SettingsFixture.dialogMessage());
        // The ringtone row stops at the dialog and starts no activity.
        assertEquals(null, shadowOf(settings.get()).getNextStartedActivity());
        SettingsFixture.click(settings.get(), R.id.nb_show_ble_name_rl);
        // Unlike the other two rows, the hide-name screen still opens; only its toggle is refused.
        ActivityController<DeviceBleNameSetHind> hide = SettingsFixture.follow(settings.get(), DeviceBleNameSetHind.class);
        hide.get().findViewById(R.id.nb_hindname_btn).performClick();
        assertEquals(hide.get().getString(R.string.ble_conn_desc), SettingsFixture.dialogMessage());
        // The refused toggle leaves the stored hide-name state off.
        assertFalse(DateUtil.readHindBleNAmeStates(hide.get(), f.mac));
    }
}
