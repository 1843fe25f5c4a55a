/*
 * Thin static wrappers over Toast.makeText that show at once: a string resource shown long, or
 * literal text shown short.
 */
package com.dalnero.cube.utility;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 提示.
 */
public class ToastUtils {

    public static void showLong(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public static void showShort(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
