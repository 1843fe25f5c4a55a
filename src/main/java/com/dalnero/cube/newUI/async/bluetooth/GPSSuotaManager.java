/*
 * Concrete tracker update manager: each incoming intent goes to BluetoothManager's SUOTA step
 * routine, and the constructor arguments pass through unchanged.
 */
package com.dalnero.cube.newUI.async.bluetooth;

import android.app.Activity;
import android.content.Intent;

/**
 * GPS 定位器的 SUOTA 升级 (initParameterSettings 的第二个参数是运营商).
 */
public class GPSSuotaManager extends GPSBluetoothManager {

    public GPSSuotaManager(Activity activity, String hardware) {
        super(activity, hardware);
    }

    @Override
    public void processStep(Intent intent) {
        processSuotaStep(intent);
    }
}
