/*
 * Concrete step machine that hands every broadcast straight to the shared processSuotaStep and
 * adds no behaviour of its own.
 */
package com.dalnero.suta.bluetooth;

import android.app.Activity;
import android.content.Intent;

/**
 * SUOTA 升级 (镜像写到外部 flash 的镜像区, 设备重启后生效).
 */
public class SuotaManager extends BluetoothManager {

    public SuotaManager(Activity activity, String hardware) {
        super(activity, hardware);
    }

    @Override
    public void processStep(Intent intent) {
        processSuotaStep(intent);
    }
}
