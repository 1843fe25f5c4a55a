package com.dalnero.nbiot.ui.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dalnero.cube.R;
import com.dalnero.cube.TestEnv;
import com.dalnero.cube.service.DfuService;
import com.dalnero.nbiot.ui.newDevice.NewNBTrackerSettingsActivity;
import com.dalnero.nbiot.ui.newDevice.SettingsFixture;
import com.dalnero.stub.server.ApiStore;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.zip.ZipInputStream;

/** Tracker firmware, from the settings screen's version check to the update screen and its outcome. */
@RunWith(RobolectricTestRunner.class)
public class TrackerFirmwareTest {

    @Before
    public void server() {
        TestEnv.server();
    }

    @After
    public void close() {
        SettingsFixture.closeAll();
    }

    /** The server's latest tracker builds (deviceType N91), every model the check reads; V2 on CHA is at NCS build v2cha. */
    static void latest(int v2cha) {
        JsonObject v = new JsonObject();
        String v2 = "NCS_01_A" + v2cha + "V2_CHA";
        for (String k : new String[]{"CUBE_GPS_V2_CHA", "CUBE_GPS_V2_TRUPHONE", "CUBE_GPS_V2_S_G32W_CHA", "CUBE_GPS_V2_S_G32W_ONOMONDO"}) v.addProperty(k, v2);
        for (String k : new String[]{"CUBE_GPS_PRO_TRUPHONE", "CUBE_GPS_PRO_CHA", "CUBE_GPS_PRO_ONOMONDO", "CUBE_GPS_PRO_2_CHA",
                "CUBE_GPS_PRO_2_TRUPHONE", "CUBE_GPS_PRO_2_ONOMONDO", "CUBE_GPS_PRO_S_M64_CHA", "CUBE_GPS_PRO_S_M64_ONOMONDO",
                "CUBE_GPS_PRO_S_G32_CHA", "CUBE_GPS_PRO_S_G32_ONOMONDO", "CUBE_GPS_PRO_S_G32W_CHA", "CUBE_GPS_PRO_S_G32W_ONOMONDO"}) {
            v.addProperty(k, "NCS_01_A10PRO_CHA");
        }
        TestEnv.store().setLatestVersion("N91", v);
    }

    /** Waits until the tracker's update status on the server is the given one. */
    static void statusReported(SettingsFixture f, String status) {
        TestEnv.waitUntil("status " + status + " reported", () -> {
            try {
                return status.equals(f.serverDevice().optString("fotaStatus"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    static boolean logged(String path, String text) {
        for (ApiStore.LogEntry e : TestEnv.store().getLogs()) {
            if (e.path.contains(path) && (text == null || String.valueOf(e.body).contains(text))) return true;
        }
        return false;
    }

    /** NCS update "now": a V2 tracker (not in Bluetooth reach) behind the server's NCS build gets the badge; the row opens NCSFOTANB; "now" reports it and stores the target build. */
    @Test
    public void ncsUpdateNow() throws Exception {
        latest(85);
        SettingsFixture f = SettingsFixture.create("CUBE_GPS_V2", "{\"workingMode\":\"Car\"," + SettingsFixture.V2_REPORTED + "}", false);
        ActivityController<NewNBTrackerSettingsActivity> settings = f.openSettings();
        TestEnv.waitUntil("update badge", () -> settings.get().findViewById(R.id.nb_message_mark).getVisibility() == View.VISIBLE);
        SettingsFixture.click(settings.get(), R.id.nb_firmware);
        Intent next = shadowOf(settings.get()).peekNextStartedActivity();
        assertEquals("85", next.getStringExtra("NscVersion"));
        ActivityController<NCSFOTANBActivity> ncs = SettingsFixture.follow(settings.get(), NCSFOTANBActivity.class);
        SettingsFixture.click(ncs.get(), R.id.fota_ok);
        assertTrue(ncs.get().isFinishing());
        TestEnv.waitUntil("target build stored", () -> "85".equals(f.model().ncsFotaVersion));
        assertEquals("85", f.serverDevice().getString("ncsFotaVersion"));
        statusReported(f, "NeedFolaVersion-85");
    }

    /** NCS update "later": nothing is sent, the screen closes; an up-to-date tracker gets no badge and its row opens nothing. */
    @Test
    public void ncsLaterAndUpToDate() throws Exception {
        latest(85);
        SettingsFixture f = SettingsFixture.create("CUBE_GPS_V2", "{\"workingMode\":\"Car\"," + SettingsFixture.V2_REPORTED + "}", false);
        ActivityController<NewNBTrackerSettingsActivity> settings = f.openSettings();
        TestEnv.waitUntil("update badge", () -> settings.get().findViewById(R.id.nb_message_mark).getVisibility() == View.VISIBLE);
        SettingsFixture.click(settings.get(), R.id.nb_firmware);
        ActivityController<NCSFOTANBActivity> ncs = SettingsFixture.follow(settings.get(), NCSFOTANBActivity.class);
        SettingsFixture.click(ncs.get(), R.id.fota_later);
        assertTrue(ncs.get().isFinishing());
        SettingsFixture.idle(500);
        assertTrue(f.model().ncsFotaVersion == null);
        settings.pause().stop().destroy();

        latest(79);
        ActivityController<NewNBTrackerSettingsActivity> again = f.openSettings();
        SettingsFixture.idle(1000);
        assertTrue(again.get().findViewById(R.id.nb_message_mark).getVisibility() != View.VISIBLE);
        SettingsFixture.click(again.get(), R.id.nb_firmware);
        assertEquals(null, shadowOf(again.get()).getNextStartedActivity());
    }

    /**
     * V1 tracker (connected) behind on its Bluetooth build: the row opens DeviceFOTANB; OK starts the update on the
     * tracker, which answers and restarts into its bootloader; the screen's Nordic DFU (DfuService, run here as the
     * system would) sends the package's image, then the screen reports "Bluetooth-Complete" and shows it completed;
     * the tracker comes back with the new build.
     */
    @Test
    public void v1UpdateOverBluetooth() throws Exception {
        latest(79);
        SettingsFixture f = SettingsFixture.create("CUBE_GPS_V1.0_A",
                "{\"workingMode\":\"Car\",\"firmware\":\"v1.60\",\"carriers\":\"CHA\"}", true);
        ActivityController<NewNBTrackerSettingsActivity> settings = f.openSettings();
        TestEnv.waitUntil("update badge", () -> settings.get().findViewById(R.id.nb_message_mark).getVisibility() == View.VISIBLE);
        SettingsFixture.click(settings.get(), R.id.nb_firmware);
        Intent next = shadowOf(settings.get()).peekNextStartedActivity();
        assertEquals("N52", next.getStringExtra("fotaType"));
        ActivityController<DeviceFOTANBActivity> fota = SettingsFixture.follow(settings.get(), DeviceFOTANBActivity.class);
        assertEquals(View.VISIBLE, fota.get().findViewById(R.id.fota_ok).getVisibility());
        f.device.setDfuFirmware("v1.69");
        SettingsFixture.click(fota.get(), R.id.fota_ok);
        Intent[] dfu = new Intent[1];
        TestEnv.waitUntil("DFU started", () -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (DfuService.class.getName().equals(i.getComponent().getClassName())) dfu[0] = i;
            }
            return dfu[0] != null;
        });
        ServiceController<DfuService> service = Robolectric.buildService(DfuService.class, dfu[0]).create().startCommand(0, 1);
        statusReported(f, "Bluetooth-Complete");
        assertEquals(fota.get().getString(R.string.dfu_status_completed),
                ((android.widget.TextView) fota.get().findViewById(R.id.fota_percent)).getText().toString());
        ZipInputStream zip = new ZipInputStream(fota.get().getResources().openRawResource(R.raw.cube_gps_v10_a_cha));
        while (!zip.getNextEntry().getName().equals("application.bin")) ;
        assertArrayEquals(zip.readAllBytes(), f.device.getDfuBootloader().getImage());
        // the tracker is back in its application with the new build, and the service connects to it again
        TestEnv.waitUntil("new build read", () -> "v1.69".equals(f.svc.getNBDeviceBean(f.mac).firmware));
        service.destroy();
    }

    /**
     * V2 tracker (connected) behind on its Bluetooth build: the row opens DeviceGPSV2FOTANB; OK starts the update on
     * the tracker, which restarts into its update mode; the screen finds it by its SPOTA service, sends the SUOTA
     * image block by block and reboots it, then reports "Bluetooth-Complete-upatate-[1/1]" and shows it completed.
     */
    @Test
    public void v2ChipUpdateBySuota() throws Exception {
        latest(79);
        SettingsFixture f = SettingsFixture.create("CUBE_GPS_V2",
                "{\"workingMode\":\"Car\",\"firmware\":\"GPSV2_60\",\"ncsVersion\":\"NCS_01_A79V2_CHA\",\"carriers\":\"CHA\"}", true, "GPSV2_60");
        f.device.chipBySuota().setDfuFirmware("GPSV2_70");
        ActivityController<NewNBTrackerSettingsActivity> settings = f.openSettings();
        TestEnv.waitUntil("update badge", () -> settings.get().findViewById(R.id.nb_message_mark).getVisibility() == View.VISIBLE);
        SettingsFixture.click(settings.get(), R.id.nb_firmware);
        ActivityController<DeviceGPSV2FOTANBActivity> fota = SettingsFixture.follow(settings.get(), DeviceGPSV2FOTANBActivity.class);
        assertEquals("N52", fota.get().getIntent().getStringExtra("fotaType"));
        SettingsFixture.click(fota.get(), R.id.fota_ok);
        statusReported(f, "Bluetooth-Complete-upatate-[1/1]");
        assertEquals(fota.get().getString(R.string.dfu_status_completed),
                ((android.widget.TextView) fota.get().findViewById(R.id.fota_percent)).getText().toString());
        byte[] image = fota.get().getResources().openRawResource(R.raw.suota_image).readAllBytes();
        assertEquals(image.length + 1, f.device.getSuotaImage().length);
        TestEnv.waitUntil("new build read", () -> "GPSV2_70".equals(f.svc.getNBDeviceBean(f.mac).firmware));
    }

    /** V2 tracker (connected, Bluetooth build current) behind on NCS: the row opens DeviceGPSV2FOTANB; OK sends the image address, the tracker's progress and end show. */
    @Test
    public void v2NcsUpdateOverBluetooth() throws Exception {
        latest(85);
        SettingsFixture f = SettingsFixture.create("CUBE_GPS_V2",
                "{\"workingMode\":\"Car\",\"firmware\":\"GPSV2_70\",\"ncsVersion\":\"NCS_01_A79V2_CHA\",\"carriers\":\"CHA\"}", true, "GPSV2_70");
        ActivityController<NewNBTrackerSettingsActivity> settings = f.openSettings();
        TestEnv.waitUntil("update badge", () -> settings.get().findViewById(R.id.nb_message_mark).getVisibility() == View.VISIBLE);
        SettingsFixture.click(settings.get(), R.id.nb_firmware);
        ActivityController<DeviceGPSV2FOTANBActivity> fota = SettingsFixture.follow(settings.get(), DeviceGPSV2FOTANBActivity.class);
        int before = f.device.getWrites().size();
        SettingsFixture.click(fota.get(), R.id.fota_ok);
        SettingsFixture.idle(1000);
        TestEnv.waitUntil("update finished", () -> fota.get().getString(R.string.dfu_status_completed).equals(
                ((android.widget.TextView) fota.get().findViewById(R.id.fota_percent)).getText().toString()));
        boolean sent = false;
        for (int i = before; i < f.device.getWrites().size(); i++) {
            String text = new String(f.device.getWrites().get(i).value);
            if (text.startsWith("FOTA:") && text.contains("nb/api/device/fota?imei=" + f.imei)) sent = true;
        }
        assertTrue(sent);
        assertEquals(100, ((android.widget.ProgressBar) fota.get().findViewById(R.id.progressBar)).getProgress());
        assertEquals(View.VISIBLE, fota.get().findViewById(R.id.fota_ok).getVisibility());
    }
}
