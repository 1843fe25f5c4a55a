/*
 * Base receiver that only logs each incoming action, so subclasses that call super first get every
 * upgrade broadcast logged before handling it.
 */
package com.dalnero.suta.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnero.cube.utility.LogUtils;

/**
 * 升级广播 (ConnectionState / BluetoothGattUpdate / ProgressUpdate / ProgressComplete) 的接收者基类;
 * 页面用匿名子类处理, 先调 super.onReceive.
 */
public abstract class BluetoothGattReceiver extends BroadcastReceiver {
    private static final String TAG = "BluetoothGattReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.i(TAG, "onReceive " + intent.getAction());
    }
}
