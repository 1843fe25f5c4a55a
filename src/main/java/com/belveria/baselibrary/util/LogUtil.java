/*
 * Wraps android.util.Log so every message is tagged with the "easydev:" prefix and written only
 * while BuildConfigManager.getDebugValue() returns true; the o variants forward to info level.
 */
package com.belveria.baselibrary.util;

import android.util.Log;

@Deprecated
public class LogUtil {

    private static String PRE_TAG = "easydev:";

    public static void e(String tag, String log) {
        if (BuildConfigManager.getDebugValue()) {
            Log.e(PRE_TAG + tag, log);
        }
    }

    public static void e(String tag, String log, Throwable throwable)
    {
        if(BuildConfigManager.getDebugValue()){
            Log.e(PRE_TAG + tag , log , throwable);
        }
    }

    public static void v(String tag, String log) {
        if (BuildConfigManager.getDebugValue()) {
            Log.v(PRE_TAG + tag, log);
        }
    }

    public static void d(String tag, String log) {
        if (BuildConfigManager.getDebugValue()) {
            Log.d(PRE_TAG + tag, log);
        }
    }

    public static void w(String tag, String log) {
        if (BuildConfigManager.getDebugValue()) {
            Log.w(PRE_TAG + tag, log);
        }
    }

    /**
     * A null tag is replaced with "out" rather than passed on.
     */
    public static void o(String tag, String log) {
        if (tag != null) {
            i(tag, log);
        } else {
            i("out", log);
        }
    }

    public static void i(String tag, String log) {
        if (BuildConfigManager.getDebugValue()) {
            Log.i(PRE_TAG + tag, log);
        }
    }

    public static void o(String log) {
        i("out", log);
    }

    /**
     * A null object is logged as the text "null" instead of calling toString.
     */
    public static void o(Object log) {
        if (log != null)
            i("out", log.toString());
        else
            i("out", "null");
    }

}
