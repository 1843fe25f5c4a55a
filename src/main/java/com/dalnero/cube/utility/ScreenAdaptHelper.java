package com.dalnero.cube.utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;

// 增加系统字体对UI影响的工具类
public class ScreenAdaptHelper {
    /**
     * Pinning fontScale to 1.0 makes layouts ignore the user's system font size setting.
     */
    public static Context attachBaseContext(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.fontScale = 1.0f;
        return context.createConfigurationContext(configuration);
    }
    //增加传float类型行为，并保留起最小值和最大值，避免太大太小
    public static void fixDensity(Activity activity,float baseScaleDensity) {
        //设置最大和最小的density
        float minDensity = 1.0f;
        // The clamp keeps the density between 1.0 and 3.0; for example a 1080 px wide screen with
        // a base of 360 gives 3.0, and with a base of 240 it computes 4.5 and is cut back to 3.0.
        float maxDensity = 3.0f;
        DisplayMetrics realDm = new DisplayMetrics();
        // Real metrics include the system bars, so the width is the full physical width.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(realDm);
        // Scale the real screen width against the base width, clamped to [min, max]
        float targetDensity = Math.max(minDensity, Math.min(realDm.widthPixels / baseScaleDensity, maxDensity));
        // Get the default local display metric
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        LogUtils.i("targetDensity",realDm.toString());
        // Modify the system-defined density values
        dm.density = targetDensity;
        // DENSITY_DEFAULT is 160, so a density of 3.0 gives 480 dpi.
        dm.densityDpi = (int) (DisplayMetrics.DENSITY_DEFAULT * targetDensity);
        // scaledDensity is set equal to density, so sp sizes are no longer scaled by the system
        // font size.
        dm.scaledDensity = targetDensity;
        // Check if the device is Samsung, and modify the corresponding density property
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            try {
                // This lookup throws on Samsung builds without that class, which skips the field
                // write.
                Class.forName("com.samsung.android.hardware.display.DisplayManager");
                Field samsungDensityField = dm.getClass().getDeclaredField("samsungDensity");
                samsungDensityField.setAccessible(true);
                samsungDensityField.setFloat(dm, targetDensity);
            } catch (Exception e) {
                // A failed lookup leaves samsungDensity unchanged, while the values above are
                // already applied.
                return; // Unsupported device
            }
        }
    }
}
