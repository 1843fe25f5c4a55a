/*
 * Starts BleProfileService as a foreground service for any broadcast received, without checking
 * the intent's action.
 */
package com.dalnero.cube.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceRestartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //启动服务的方法
        context.startForegroundService(new Intent(context, BleProfileService.class));
    }
}
