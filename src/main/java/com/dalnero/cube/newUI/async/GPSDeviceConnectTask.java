/*
 * Connection task for the tracker firmware update that passes the context and device unchanged to
 * DeviceConnectTask.
 */
package com.dalnero.cube.newUI.async;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dalnero.suta.async.DeviceConnectTask;

/**
 * GPS 定位器升级用的连接任务, 与标签的 DeviceConnectTask 相同.
 */
public class GPSDeviceConnectTask extends DeviceConnectTask {

    public GPSDeviceConnectTask(Context context, BluetoothDevice device) {
        super(context, device);
    }
}
