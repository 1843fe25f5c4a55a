package com.dalnero.cube.newUI.async.bluetooth;

import com.dalnero.suta.bluetooth.BluetoothGattSingleton;

/**
 * GPS 定位器升级的 GATT; 与 BluetoothGattSingleton 共用同一个连接.
 */
public class GPSBluetoothGattSingleton extends BluetoothGattSingleton {
}
