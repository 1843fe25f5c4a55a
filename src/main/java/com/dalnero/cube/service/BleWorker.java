/*
 * Background work task that runs one five-second, low-latency BLE scan and logs each device the
 * scan reports. doWork checks that Bluetooth is present and enabled and that a scanner exists. It
 * starts the scan with the shared callback and blocks the worker thread by sleeping. It then stops
 * the scan with that same callback and reports success. A missing adapter, disabled Bluetooth or
 * missing scanner fails the work before any scan starts.
 */
package com.dalnero.cube.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class BleWorker extends Worker {
    private BluetoothLeScanner scanner;

    public BleWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @SuppressLint("MissingPermission")
    @Override
    public Result doWork() {
        BluetoothManager manager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // A null BluetoothManager yields a null adapter, so both cases fall into the single
        // failure check below.
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;

        if (adapter == null || !adapter.isEnabled()) {
            Log.e("BleWorker", "Bluetooth 不可用");
            return Result.failure();
        }

        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            Log.e("BleWorker", "获取 BLE 扫描器失败");
            return Result.failure();
        }

        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        Log.d("BleWorker", "开始 BLE 扫描");
        scanner.startScan(null, scanSettings, scanCallback);

        // The sleep blocks this worker thread; an interrupt only ends the wait early, and the scan
        // is still stopped and success returned.
        try {
            Thread.sleep(5000);  // BLE 扫描 5 秒
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // stopScan must get the same callback instance that was passed to startScan, which is why
        // the callback is kept in a field.
        scanner.stopScan(scanCallback);
        Log.d("BleWorker", "停止 BLE 扫描");
        return Result.success();
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            Log.d("BleWorker", "发现设备: " + device.getName() + " [" + device.getAddress() + "]");
        }
    };
}
