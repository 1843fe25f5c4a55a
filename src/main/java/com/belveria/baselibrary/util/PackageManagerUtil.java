/*
 * Reads this app's version details through the activity's package manager; both public getters
 * share packageInfo, so a failed lookup becomes "" or 0 instead of an exception.
 */
package com.belveria.baselibrary.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 应用版本信息.
 */
public class PackageManagerUtil {

    private static PackageInfo packageInfo(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The app's versionName; "" when unknown.
     */
    public static String getVersionName(Activity activity) {
        PackageInfo info = packageInfo(activity);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * The app's versionCode; 0 when unknown.
     */
    public static int getVersionCode(Activity activity) {
        PackageInfo info = packageInfo(activity);
        // The cast keeps only the low 32 bits of the long code, which hold versionCode;
        // versionCodeMajor in the high bits is dropped.
        return info == null ? 0 : (int) info.getLongVersionCode();
    }
}
