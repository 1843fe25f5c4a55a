package com.dalnero.cube.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dalnero.cube.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The BLE scan worker, enqueued by BleProfileService where it starts, run by WorkManager. */
@RunWith(RobolectricTestRunner.class)
public class BleWorkerTest {

    private static boolean logged(String part) {
        return ShadowLog.getLogsForTag("BleWorker").stream().anyMatch(l -> l.msg.contains(part));
    }

    /** The started service has the periodic BleWorker enqueued; WorkManager runs it and it scans for its 5 s. */
    @Test
    public void serviceEnqueuesThePeriodicScanWorker() throws Exception {
        TestEnv.server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);   // the phone's Bluetooth
        WorkManager wm = WorkManager.getInstance(app);
        // one WorkManager serves the whole run: drop the work an earlier test's service left
        wm.cancelUniqueWork("BleWorker").getResult().get();

        ServiceController<BleProfileService> sc = Robolectric.buildService(BleProfileService.class).create();
        List<WorkInfo> work = wm.getWorkInfosForUniqueWork("BleWorker").get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(BleWorker.class.getName()));
        assertFalse(work.get(0).getState().isFinished());   // periodic: enqueued again after each run
        TestEnv.waitUntil("the worker's scan", () -> logged("停止 BLE 扫描"));
        assertTrue(logged("开始 BLE 扫描"));
        sc.destroy();
    }
}
