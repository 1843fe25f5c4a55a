/*
 * Receives proximity-alert broadcasts and reads the entering flag from the intent, which is false
 * when the extra is missing.
 */
package com.dalnero.cube.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

public class ProximityAlertReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 读取是否为到达通知
        intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
    }
}
