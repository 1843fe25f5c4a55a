/*
 * Holds process-wide static state for the upgrade: the one GATT connection and a cached MEM_INFO
 * characteristic. The connect task writes the connection, and the step machine reads it for every
 * GATT operation.
 */
package com.dalnero.suta.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 升级过程中共用的 GATT 连接 (DeviceConnectTask 连上后放在这里).
 */
public class BluetoothGattSingleton {

    private static BluetoothGatt gatt = null;
    /**
     * Cached characteristic, dropped together with the connection by releaseGatt.
     */
    private static BluetoothGattCharacteristic spotaMemInfoCharacteristic = null;

    public static BluetoothGatt getGatt() {
        return gatt;
    }

    public static void setGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
    }

    /**
     * Closes the connection (which also drops its callback) and forgets it.
     */
    public static void releaseGatt() {
        // Both fields are cleared even if close throws, so the next getGatt returns null.
        if (gatt != null) {
            try {
                gatt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        gatt = null;
        spotaMemInfoCharacteristic = null;
    }

    public static BluetoothGattCharacteristic getSpotaMemInfoCharacteristic() {
        return spotaMemInfoCharacteristic;
    }

    public static void setSpotaMemInfoCharacteristic(BluetoothGattCharacteristic characteristic) {
        spotaMemInfoCharacteristic = characteristic;
    }
}
