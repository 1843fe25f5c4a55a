/*
 * Replacement for the XXPermissions library's OnPermissionCallback: what a permission request
 * reports. onGranted gets the granted ones (all = every asked one), onDenied the refused ones
 * (never = the user chose not to be asked again, so only the settings screen can grant them).
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    void onGranted(List<String> permissions, boolean all);

    default void onDenied(List<String> permissions, boolean never) {
    }
}
