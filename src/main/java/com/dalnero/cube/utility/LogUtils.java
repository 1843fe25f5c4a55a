/*
 * Thin wrappers over android.util.Log at info, debug and error levels, all gated by one static DBG
 * switch that starts true.
 */
package com.dalnero.cube.utility;

import android.util.Log;

public class LogUtils {

    private static boolean DBG = true;

    public static void i(String tag, String msg) {
        if (DBG) {
            Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (DBG) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (DBG) {
            Log.e(tag, msg);
        }
    }
}
