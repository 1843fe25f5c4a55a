package com.dalnero.cube.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job J5: the BLE scan worker, run by WorkManager when enqueued. */
@RunWith(RobolectricTestRunner.class)
public class BleWorkerTest {

    private static boolean logged(String part) {
        return ShadowLog.getLogsForTag("BleWorker").stream().anyMatch(l -> l.msg.contains(part));
    }

    /** Waits (on WorkManager's own threads) until the work has finished. */
    private static WorkInfo.State finished(WorkManager wm, OneTimeWorkRequest r) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            WorkInfo.State s = wm.getWorkInfoById(r.getId()).get().getState();
            if (s.isFinished()) return s;
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        throw new AssertionError("work not finished");
    }

    /** J5: enqueued with Bluetooth on, the worker scans for its 5 s and succeeds; with Bluetooth off it fails. */
    @Test
    public void enqueuedWorkerScansWhenBluetoothIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        WorkManager.initialize(app, new Configuration.Builder().build());
        WorkManager wm = WorkManager.getInstance(app);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        OneTimeWorkRequest off = OneTimeWorkRequest.from(BleWorker.class);
        wm.enqueue(off);
        assertEquals(WorkInfo.State.FAILED, finished(wm, off));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        OneTimeWorkRequest on = OneTimeWorkRequest.from(BleWorker.class);
        wm.enqueue(on);
        assertEquals(WorkInfo.State.SUCCEEDED, finished(wm, on));
        assertTrue(logged("开始 BLE 扫描"));
        assertTrue(logged("停止 BLE 扫描"));
    }
}
