package com.dalnero.cube.activity;

import android.content.Context;
import android.location.LocationManager;

/**
 * Base of the app's screens: the helpers of BaseFragmentActivity (the `activity` self field, the
 * wait dialog, the window-insets padding, the status bar colour, the start of the local service)
 * plus the GPS check.
 */
public class BaseActivity extends BaseFragmentActivity {

    // 判断是否打开gps
    public boolean isCanLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return true;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
