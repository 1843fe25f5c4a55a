/*
 * Runs the Nordic DFU firmware upgrade as a service subclass; it names the activity opened from
 * the progress notification and reports debug mode as on.
 */
package com.dalnero.cube.service;

import android.app.Activity;

import com.dalnero.nbiot.ui.device.DeviceFOTANBActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic DFU 升级服务 (DeviceFOTANBActivity 用 DfuServiceInitiator 启动).
 */
public class DfuService extends DfuBaseService {

    /**
     * 点击升级通知时打开的页面.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DeviceFOTANBActivity.class;
    }

    @Override
    protected boolean isDebug() {
        return true;
    }
}
