/*
 * Abstract tracker-update step machine that only forwards the activity and hardware string to
 * BluetoothManager.
 */
package com.dalnero.cube.newUI.async.bluetooth;

import android.app.Activity;

import com.dalnero.suta.bluetooth.BluetoothManager;

/**
 * GPS 定位器升级的步骤机, 步骤与标签的 BluetoothManager 相同.
 */
public abstract class GPSBluetoothManager extends BluetoothManager {

    public GPSBluetoothManager(Activity activity, String hardware) {
        super(activity, hardware);
    }
}
