package com.dalnero.cube.utility;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * 系统工具.
 */
public class SystemUtils {

    /**
     * Whether Google Play services can be used on this phone (the maps need them).
     */
    public static boolean isGooglePlayServiceAvailable(Context context) {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (code != ConnectionResult.SUCCESS) {
            LogUtils.e("SystemUtils", "Google Play services not available: " + code);
            return false;
        }
        return true;
    }
}
