/*
 * Gives the screen width in pixels, read from the display metrics of the context's resources.
 */
package com.belveria.baselibrary.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸.
 */
public class ScreenUtil {

    /**
     * Screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }
}
