package com.dalnero.cube.newUI.async.bluetooth;

import com.dalnero.suta.bluetooth.BluetoothGattReceiver;

/**
 * GPS 定位器升级广播的接收者基类.
 */
public abstract class GPSBluetoothGattReceiver extends BluetoothGattReceiver {
}
